// Stand-in for the interop library's ITypeInfo wrapper.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.ITypeInfo;
import com.jniwrapper.win32.com.impl.IUnknownImpl;

public class ITypeInfoImpl extends IUnknownImpl implements ITypeInfo {
    public ITypeInfoImpl() {
    }

    public ITypeInfoImpl(IUnknownImpl other) {
        super(other);
    }
}
