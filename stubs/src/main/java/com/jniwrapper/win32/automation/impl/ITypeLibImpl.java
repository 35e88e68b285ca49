// Stand-in for the interop library's ITypeLib wrapper.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.ITypeInfo;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;

public class ITypeLibImpl extends IUnknownImpl {
    public ITypeInfo getTypeInfoOfGuid(IID guid) {
        throw new ComException(new HResult(0x8002802BL));
    }
}
