// Stand-in for the interop library's registry error.
package com.jniwrapper.win32.registry;

public class RegistryException extends RuntimeException {
    public RegistryException(String message) {
        super(message);
    }
}
