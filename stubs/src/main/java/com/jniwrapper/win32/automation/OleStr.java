// Stand-in for the interop library's OLE string.
package com.jniwrapper.win32.automation;

import com.jniwrapper.Parameter;

public class OleStr extends Parameter {
    private final String value;

    public OleStr(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
