// Stand-in for the interop library's locale identifier (LCID).
package com.jniwrapper.win32.com.types;

import com.jniwrapper.IntegerParameter;

public class LocaleID extends IntegerParameter {
    public LocaleID(long value) {
        super(value);
    }
}
