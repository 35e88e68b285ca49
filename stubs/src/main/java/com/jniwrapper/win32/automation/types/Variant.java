// Stand-in for the interop library's VARIANT: maps Java types to Windows' VARTYPE numbers.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Int16;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.automation.OleStr;

public class Variant {
    private static final Object[] VARIANT_TYPES = {
            Short.TYPE, 2L, Integer.TYPE, 3L, Float.TYPE, 4L, Double.TYPE, 5L, String.class, 8L,
            Boolean.TYPE, 11L, Byte.TYPE, 16L, Character.TYPE, 18L, Long.TYPE, 20L,
            Int16.class, 2L, UInt32.class, 19L, OleStr.class, 8L
    };

    /**
     * Any other type travels as a VARIANT (VT_VARIANT, 12).
     */
    public static long getVariantType(Class type) {
        for (int i = 0; i < VARIANT_TYPES.length; i += 2) {
            if (VARIANT_TYPES[i] == type) {
                return ((Long) VARIANT_TYPES[i + 1]).longValue();
            }
        }
        return 12;
    }
}
