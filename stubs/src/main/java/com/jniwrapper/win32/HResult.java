// Stand-in for the interop library's HRESULT.
package com.jniwrapper.win32;

import com.jniwrapper.IntegerParameter;

public class HResult extends IntegerParameter {
    public HResult() {
        this(0);
    }

    public HResult(long value) {
        super(value);
    }
}
