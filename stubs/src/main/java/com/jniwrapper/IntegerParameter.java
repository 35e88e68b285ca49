// Stand-in for the interop library's integer values: keeps the value set on it.
package com.jniwrapper;

public class IntegerParameter extends Parameter {
    private long value;

    public IntegerParameter(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
