// Stand-in for the SDN controller's utility library (served by no registry): the member that the app calls.
package com.hp.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
