// Stand-in for the interop library's interface identifier: a GUID in the {8-4-4-4-12} form.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

import java.util.regex.Pattern;

public class IID extends Parameter {
    private static final Pattern GUID = Pattern.compile("\\{[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}\\}");

    private final String value;

    public IID(String guid) {
        if (!GUID.matcher(guid).matches()) {
            throw new IllegalArgumentException("Not a GUID: " + guid);
        }
        value = guid.toUpperCase();
    }

    public String toString() {
        return value;
    }
}
