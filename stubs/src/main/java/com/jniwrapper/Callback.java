// Stand-in for the interop library's callback: a method that native code calls, with its native parameters.
package com.jniwrapper;

public class Callback extends Parameter {
    private final String name;
    private final Parameter[] parameters;

    /**
     * The interface pointer comes first, then the given parameters; a method that returns a value
     * ends them with a Pointer to it.
     */
    public Callback(String name, Parameter... parameters) {
        this.name = name;
        this.parameters = new Parameter[parameters.length + 1];
        this.parameters[0] = new Pointer(null);
        System.arraycopy(parameters, 0, this.parameters, 1, parameters.length);
    }

    protected Parameter[] getParameters() {
        return parameters;
    }

    public String toString() {
        return name;
    }
}
