/*
 * Checks, on files made in a temporary folder, that JarDirectoryFilter picks files ending in .jar
 * in either letter case, and also subfolders unless it is built with false. The filter is checked
 * both as a file list filter and as a Swing file chooser filter.
 */
package com.jniwrapper.win32.tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

public class JarDirectoryFilterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptsJarFilesInAnyCaseAndDirectories() throws Exception {
        File lib = folder.newFolder("lib");
        // The names cover both letter cases, a name that is only the extension, another extension,
        // and the extension's letters in the wrong place; only the first two are expected to pass.
        File[] files = {new File(lib, "a.jar"), new File(lib, "B.JAR"), new File(lib, ".jar"), new File(lib, "c.txt"), new File(lib, "jar.")};
        for (int i = 0; i < files.length; i++) {
            files[i].createNewFile();
        }
        File sub = folder.newFolder("lib", "sub");

        assertEquals(new HashSet(Arrays.asList(new File[]{files[0], files[1], sub})),
                new HashSet(Arrays.asList(lib.listFiles(new JarDirectoryFilter()))));
        assertEquals(new HashSet(Arrays.asList(new File[]{files[0], files[1]})),
                new HashSet(Arrays.asList(lib.listFiles(new JarDirectoryFilter(false)))));
        FileFilter chooserFilter = new JarDirectoryFilter();
        assertTrue(chooserFilter.accept(sub));
        assertFalse(chooserFilter.accept(files[2]));
    }
}
