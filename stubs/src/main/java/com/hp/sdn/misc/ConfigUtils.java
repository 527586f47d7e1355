// Stand-in for the SDN controller's API (served by no registry): reads values from a component's configuration.
package com.hp.sdn.misc;

import java.util.Map;

public final class ConfigUtils {

    private ConfigUtils() {
    }

    /** The configured number (an Integer or its text), else the default, which a value the validator refuses also gives. */
    public static int readInt(Map<String, Object> config, String key, Validator<Integer> validator, int defaultValue) {
        Object value = config == null ? null : config.get(key);
        Integer number;
        try {
            number = value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                    : value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            number = null;
        }
        return number != null && validator.isValid(number) ? number : defaultValue;
    }

    /** The configured flag (a Boolean or its text), else the default. */
    public static boolean readBoolean(Map<String, Object> config, String key, boolean defaultValue) {
        Object value = config == null ? null : config.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }
}
