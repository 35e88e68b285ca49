// Stand-in for the interop library's table of OLE Automation exports.
package com.jniwrapper.win32.com;

import com.jniwrapper.Function;

public class ComFunctions {
    private static final ComFunctions instance = new ComFunctions();

    public static ComFunctions getInstance() {
        return instance;
    }

    public Function getFunction(String name) {
        throw new UnsatisfiedLinkError("No such function in oleaut32.dll: " + name);
    }
}
