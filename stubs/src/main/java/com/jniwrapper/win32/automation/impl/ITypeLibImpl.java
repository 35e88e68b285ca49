// Stand-in for the interop library's ITypeLib wrapper, over the stand-in's type library.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.ITypeInfo;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;

public class ITypeLibImpl extends IUnknownImpl {
    public ITypeInfo getTypeInfoOfGuid(IID guid) {
        ITypeInfoImpl typeInfo = new ITypeInfoImpl();
        typeInfo.setObject(((TypeLibObject) getObject()).getTypeInfoOfGuid(guid));
        return typeInfo;
    }
}
