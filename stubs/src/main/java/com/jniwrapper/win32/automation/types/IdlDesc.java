// Stand-in for the interop library's IDLDESC structure.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

public class IdlDesc extends Parameter {
    private long wIDLFlags;

    public long getWIDLFlags() {
        return wIDLFlags;
    }

    public void setWIDLFlags(long wIDLFlags) {
        this.wIDLFlags = wIDLFlags;
    }
}
