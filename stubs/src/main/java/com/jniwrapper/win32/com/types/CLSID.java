// Stand-in for the interop library's class identifier, a GUID like an IID.
package com.jniwrapper.win32.com.types;

public class CLSID extends IID {
    public CLSID(String guid) {
        super(guid);
    }

    /**
     * Returns null for text that is no GUID.
     */
    public static CLSID create(String guid) {
        try {
            return new CLSID(guid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
