// Stand-in for the interop library's exception for a failing HRESULT.
package com.jniwrapper.win32.com;

import com.jniwrapper.win32.HResult;

public class ComException extends RuntimeException {
    public ComException(HResult hresult) {
        super("COM call failed, HRESULT 0x" + Long.toHexString(hresult.getValue() & 0xFFFFFFFFL).toUpperCase());
    }

    public static void checkResult(HResult hresult) {
        if ((int) hresult.getValue() < 0) {
            throw new ComException(hresult);
        }
    }
}
