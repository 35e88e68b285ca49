// Stand-in for the interop library's array of structures: keeps the elements set on it.
package com.jniwrapper;

import java.util.Arrays;

public class ComplexArray extends Parameter {
    private final Parameter[] elements;

    /**
     * Every element is the given one until another is set in its place.
     */
    public ComplexArray(Parameter element, int length) {
        elements = new Parameter[length];
        Arrays.fill(elements, element);
    }

    public void setElement(int index, Parameter element) {
        elements[index] = element;
    }

    public Parameter[] getElements() {
        return elements;
    }
}
