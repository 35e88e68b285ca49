/*
 * Sends the calls that describe one type of a type library through invoke, each on a fixed vtable
 * slot, with its arguments wrapped as native parameters. An instance is filled when it is passed
 * to TypeLibBuilder.createTypeInfo. Its setters and add methods then describe the type, and layOut
 * ends it.
 */
package com.jniwrapper.win32.tools.typelib;

import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.automation.ITypeInfo;
import com.jniwrapper.win32.automation.OleStr;
import com.jniwrapper.win32.automation.types.FuncDesc;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wraps OLE Automation's ICreateTypeInfo; each method calls its slot of that interface's vtable.
 */
public class TypeInfoBuilder extends IUnknownImpl
{
    public void setGuid(IID guid)
    {
        invoke(3, guid);
    }

    public void setTypeFlags(int flags)
    {
        invoke(4, new UInt32(flags));
    }

    public void setDocString(String docString)
    {
        invoke(5, new OleStr(docString));
    }

    public void addRefTypeInfo(ITypeInfo typeInfo, UInt32 refType)
    {
        // The handle of the referenced type comes back through the pointer to refType, and that
        // number is what addImplType later takes as its refType.
        invoke(8, (Parameter)typeInfo, new Pointer(refType));
    }

    public void addFuncDesc(int index, FuncDesc funcDesc)
    {
        // The FuncDesc goes by pointer, and index is the function's position within the type.
        invoke(9, new UInt32(index), new Pointer(funcDesc));
    }

    public void addImplType(int index, long refType)
    {
        invoke(10, new UInt32(index), new UInt32(refType));
    }

    /**
     * The first count names are passed: the function's, then its parameters'.
     */
    public void setFuncAndParamNames(int index, String[] names, int count)
    {
        // Each element starts as an OleStr holding no string, and the loop replaces the first
        // count of them, so names must hold at least count entries or the loop throws
        // ArrayIndexOutOfBoundsException; for greet(name), names {"greet", "name"} go with count
        // 2.
        ComplexArray array = new ComplexArray(new OleStr(null), count);
        for (int i = 0; i < count; i++)
        {
            array.setElement(i, new OleStr(names[i]));
        }
        invoke(15, new UInt32(index), new Pointer(array), new UInt32(count));
    }

    public void layOut()
    {
        invoke(25);
    }
}
