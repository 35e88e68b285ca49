// Stand-in for the interop library's native function: invoke does the call's work on its arguments.
package com.jniwrapper;

public interface Function {
    /**
     * Sets returnValue, when one is passed, to what the call returns.
     */
    void invoke(Parameter returnValue, Parameter... arguments);
}
