// Stand-in for the interop library's TYPEDESC structure.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.Parameter;

public class TypeDesc extends Parameter {
    private final IntegerParameter vt = new IntegerParameter(0);
    private TypeDesc lptdesc;

    public IntegerParameter getVt() {
        return vt;
    }

    public TypeDesc getLptdesc() {
        return lptdesc;
    }

    public void setLptdesc(TypeDesc lptdesc) {
        this.lptdesc = lptdesc;
    }
}
