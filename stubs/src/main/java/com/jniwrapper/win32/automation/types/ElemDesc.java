// Stand-in for the interop library's ELEMDESC structure.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

public class ElemDesc extends Parameter {
    private final TypeDesc tdesc = new TypeDesc();
    private final IdlDesc idldesc = new IdlDesc();

    public TypeDesc getTdesc() {
        return tdesc;
    }

    public IdlDesc getIdldesc() {
        return idldesc;
    }
}
