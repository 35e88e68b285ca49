// Stand-in for the interop library's platform facts, read from the running JVM.
package com.jniwrapper;

public class PlatformContext {
    public static boolean isX32() {
        return "32".equals(System.getProperty("sun.arch.data.model"));
    }

    public static boolean isX64() {
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }
}
