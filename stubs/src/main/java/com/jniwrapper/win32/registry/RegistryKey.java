// Stand-in for the interop library's Windows registry key: a folder in a 32-bit or 64-bit view under the registry.dir folder.
package com.jniwrapper.win32.registry;

import com.jniwrapper.PlatformContext;

import java.io.File;

public class RegistryKey {
    public static final RegistryKey CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER", null);
    public static final RegistryKey LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE", null);

    public enum RegistryAccessMode {
        DEFAULT, WOW32, WOW64
    }

    private final String rootName;
    private final File folder;

    private RegistryKey(String rootName, File folder) {
        this.rootName = rootName;
        this.folder = folder;
    }

    public RegistryKey openSubKey(String name, RegistryAccessMode mode) {
        return openSubKey(name, false, false, mode);
    }

    public RegistryKey openSubKey(String name, boolean writable, RegistryAccessMode mode) {
        return openSubKey(name, writable, false, mode);
    }

    /**
     * The store keeps no access rights, so the flags that ask for them change nothing.
     */
    public RegistryKey openSubKey(String name, boolean writable, boolean allAccess, RegistryAccessMode mode) {
        if (!exists(name, mode)) {
            throw new RegistryException("Registry key not found: " + name);
        }
        return new RegistryKey(rootName, subKey(name, mode));
    }

    public RegistryKey createSubKey(String name, boolean writable, RegistryAccessMode mode) {
        File key = subKey(name, mode);
        key.mkdirs();
        return new RegistryKey(rootName, key);
    }

    public boolean exists(String name) {
        return exists(name, RegistryAccessMode.DEFAULT);
    }

    public boolean exists(String name, RegistryAccessMode mode) {
        return subKey(name, mode).isDirectory();
    }

    public RegistryKeyValues values() {
        return new RegistryKeyValues(new File(folder(RegistryAccessMode.DEFAULT), ".values"));
    }

    public void deleteSubTree(String name) {
        delete(subKey(name, RegistryAccessMode.DEFAULT));
    }

    public void close() {
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private File subKey(String name, RegistryAccessMode mode) {
        return new File(folder(mode), name.replace('\\', File.separatorChar));
    }

    /**
     * An opened key keeps the view it was opened in; a root's view is the one asked for, and a new
     * view holds Software\Classes\CLSID, as every Windows machine does.
     */
    private File folder(RegistryAccessMode mode) {
        if (folder != null) {
            return folder;
        }
        boolean x64 = mode == RegistryAccessMode.WOW64 || mode == RegistryAccessMode.DEFAULT && PlatformContext.isX64();
        String store = System.getProperty("registry.dir", new File(System.getProperty("user.home"), ".registry").getPath());
        File view = new File(new File(store, rootName), x64 ? "64" : "32");
        if (!view.exists()) {
            new File(view, "Software" + File.separator + "Classes" + File.separator + "CLSID").mkdirs();
        }
        return view;
    }
}
