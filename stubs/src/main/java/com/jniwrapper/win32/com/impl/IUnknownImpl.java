// Stand-in for the interop library's base of COM interface wrappers: the object behind one answers its vtable slots.
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.ComException;

public class IUnknownImpl extends Parameter {
    /**
     * What stands behind an interface pointer: answers the call at a vtable slot with an HRESULT.
     */
    public interface ComObject {
        long invoke(int slot, Parameter[] arguments);
    }

    private ComObject object;

    public IUnknownImpl() {
    }

    /**
     * Sees the object behind the other wrapper, as QueryInterface does.
     */
    public IUnknownImpl(IUnknownImpl other) {
        object = other.object;
    }

    public ComObject getObject() {
        return object;
    }

    public void setObject(ComObject object) {
        this.object = object;
    }

    protected void invoke(int slot, Parameter... arguments) {
        ComException.checkResult(new HResult(object.invoke(slot, arguments)));
    }

    /**
     * Nothing behind the stand-in is freed on its own, so there is nothing to switch off.
     */
    public void setAutoDelete(boolean autoDelete) {
    }

    public void release() {
        object = null;
    }
}
