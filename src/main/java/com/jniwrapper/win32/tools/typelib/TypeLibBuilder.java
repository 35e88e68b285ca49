/*
 * Sends the calls that build and save a type library through invoke, each on a fixed vtable slot
 * of the wrapped object. createTypeInfo fills a TypeInfoBuilder for each type, the setters
 * describe the library itself, and saveAllChanges writes it out.
 */
package com.jniwrapper.win32.tools.typelib;

import com.jniwrapper.Int16;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.OleStr;
import com.jniwrapper.win32.automation.types.TypeKind;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.com.types.LocaleID;

/**
 * Wraps OLE Automation's ICreateTypeLib2; each method calls its slot of that interface's vtable.
 */
public class TypeLibBuilder extends IUnknownImpl
{
    public void createTypeInfo(String name, TypeKind kind, TypeInfoBuilder typeInfo)
    {
        invoke(3, new OleStr(name), kind, new Pointer(typeInfo));
    }

    public void setName(String name)
    {
        invoke(4, new OleStr(name));
    }

    public void setVersion(int major, int minor)
    {
        // Both parts go as 16-bit integers, so 1 and 0 give version 1.0.
        invoke(5, new Int16(major), new Int16(minor));
    }

    public void setGuid(IID guid)
    {
        invoke(6, guid);
    }

    public void setDocString(String docString)
    {
        invoke(7, new OleStr(docString));
    }

    public void setLcid(LocaleID lcid)
    {
        invoke(10, lcid);
    }

    public void saveAllChanges()
    {
        invoke(12);
    }
}
