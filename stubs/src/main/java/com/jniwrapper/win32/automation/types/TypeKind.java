// Stand-in for the interop library's TYPEKIND.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.IntegerParameter;

public class TypeKind extends IntegerParameter {
    public TypeKind(long value) {
        super(value);
    }
}
