// Stand-in for the interop library's FUNCDESC structure.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;

public class FuncDesc extends Parameter {
    private final IntegerParameter memid = new IntegerParameter(0);
    private final IntegerParameter funckind = new IntegerParameter(0);
    private final IntegerParameter invkind = new IntegerParameter(0);
    private final ElemDesc elemdescFunc = new ElemDesc();
    private final Pointer lprgelemdescParam = new Pointer(null);
    private short cParams;
    private short cParamsOpt;
    private short oVft;
    private short cScodes;
    private int wFuncFlags;

    public IntegerParameter getMemid() {
        return memid;
    }

    public IntegerParameter getFunckind() {
        return funckind;
    }

    public IntegerParameter getInvkind() {
        return invkind;
    }

    public ElemDesc getElemdescFunc() {
        return elemdescFunc;
    }

    public Pointer getLprgelemdescParam() {
        return lprgelemdescParam;
    }

    public void setCParams(short cParams) {
        this.cParams = cParams;
    }

    public void setCParamsOpt(short cParamsOpt) {
        this.cParamsOpt = cParamsOpt;
    }

    public void setOVft(short oVft) {
        this.oVft = oVft;
    }

    public void setCScodes(short cScodes) {
        this.cScodes = cScodes;
    }

    public void setWFuncFlags(int wFuncFlags) {
        this.wFuncFlags = wFuncFlags;
    }
}
