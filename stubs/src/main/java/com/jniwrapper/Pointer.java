// Stand-in for the interop library's pointer: refers to the value that native code reads or fills.
package com.jniwrapper;

public class Pointer extends Parameter {
    private Parameter referencedObject;

    public Pointer(Parameter referencedObject) {
        this.referencedObject = referencedObject;
    }

    public Parameter getReferencedObject() {
        return referencedObject;
    }

    public void setReferencedObject(Parameter referencedObject) {
        this.referencedObject = referencedObject;
    }
}
