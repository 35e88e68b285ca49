// Stand-in for the interop library's values of a registry key, kept in a properties file in the key's folder.
package com.jniwrapper.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Values live as text in a properties file, so get returns a String whatever was put; the Windows
 * registry keeps each value's type.
 */
public class RegistryKeyValues {
    private final File file;
    private final Properties values = new Properties();

    RegistryKeyValues(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new RegistryException("Cannot read " + file + ": " + e);
            }
        }
    }

    public Object get(String name) {
        return values.getProperty(name);
    }

    public void put(String name, Object value) {
        values.setProperty(name, value.toString());
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new RegistryException("Cannot write " + file + ": " + e);
        }
    }
}
