// Stand-in for the interop library's unsigned 32-bit integer.
package com.jniwrapper;

public class UInt32 extends IntegerParameter {
    public UInt32() {
        this(0);
    }

    public UInt32(long value) {
        super(value);
    }
}
