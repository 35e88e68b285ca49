// Stand-in for the interop library's table of OLE Automation exports; the stand-in's type library does their work.
package com.jniwrapper.win32.com;

import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.TypeLibObject;
import com.jniwrapper.win32.registry.RegistryKey;

import java.util.function.ToLongFunction;

public class ComFunctions {
    private static final ComFunctions instance = new ComFunctions();

    public static ComFunctions getInstance() {
        return instance;
    }

    public Function getFunction(String name) {
        switch (name) {
            case "CreateTypeLib2":
                return export(arguments -> TypeLibObject.create(arguments[1].toString(), (Pointer) arguments[2]));
            case "LoadTypeLib":
                return export(arguments -> TypeLibObject.load(arguments[0].toString(), (Pointer) arguments[1]));
            case "RegisterTypeLib":
                return export(arguments -> TypeLibObject.register(RegistryKey.LOCAL_MACHINE, arguments));
            case "RegisterTypeLibForUser":
                return export(arguments -> TypeLibObject.register(RegistryKey.CURRENT_USER, arguments));
        }
        throw new UnsatisfiedLinkError("No such function in oleaut32.dll: " + name);
    }

    /**
     * The body gives the HRESULT, which is set on the return value when one is passed.
     */
    private static Function export(ToLongFunction<Parameter[]> body) {
        return (returnValue, arguments) -> {
            long hresult = body.applyAsLong(arguments);
            if (returnValue != null) {
                ((HResult) returnValue).setValue(hresult);
            }
        };
    }
}
