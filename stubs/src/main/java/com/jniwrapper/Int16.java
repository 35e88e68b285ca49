// Stand-in for the interop library's 16-bit integer.
package com.jniwrapper;

public class Int16 extends IntegerParameter {
    public Int16(long value) {
        super(value);
    }
}
