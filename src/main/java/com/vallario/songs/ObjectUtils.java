package com.vallario.songs;

public class ObjectUtils {

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        // Only a.equals is called, so a's equals decides for mixed types.
        return a == null ? b == null : a.equals(b);
    }
}
