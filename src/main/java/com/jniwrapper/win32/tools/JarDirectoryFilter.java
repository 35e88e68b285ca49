/*
 * Accepts files with a case-insensitive .jar extension and, depending on a flag, directories, for
 * both Swing file choosers and File.listFiles.
 */
package com.jniwrapper.win32.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class JarDirectoryFilter extends FileFilter implements java.io.FileFilter {
    private boolean directoriesAccepted;

    /**
     * Directories are accepted by default.
     */
    public JarDirectoryFilter() {
        this(true);
    }

    public JarDirectoryFilter(boolean directoriesAccepted) {
        this.directoriesAccepted = directoriesAccepted;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return directoriesAccepted;
        }

        String extension = null;
        String name = f.getName();
        int i = name.lastIndexOf(".");
        // A dot at index 0 or at the end gives no extension, so ".jar" and "lib." are rejected
        // while "lib.JAR" yields "jar" and passes.
        if (i > 0 && i < name.length() - 1) {
            extension = name.substring(i + 1).toLowerCase();
            if (extension != null) {
                if ("jar".equals(extension)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public String getDescription() {
        return "Java Archives and Directories";
    }

}
