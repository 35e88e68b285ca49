/*
 * Holds one shared instance that gives the path of the java launcher in the bin folder under the
 * running JVM's java.home.
 */
package com.jniwrapper.win32.tools;

import java.io.File;

/**
 * The Java installation that the running JVM belongs to.
 */
public class JvmInstallation {
    private static final JvmInstallation instance = new JvmInstallation();

    private JvmInstallation() {
    }

    public static JvmInstallation getInstance() {
        return instance;
    }

    public String getJavaExecutablePath() {
        return new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
    }
}
