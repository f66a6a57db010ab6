package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Logger;

import java.util.List;
import java.util.Map;

/**
 * Typed readers for parsed configuration maps. A missing key or null input returns null. A value
 * of the wrong type is logged and also returns null, so callers get null rather than an exception.
 */
public class ConfigurationUtil {

    private static final String TAG = ConfigurationUtil.class.getSimpleName();

    /**
     * configuration itself must not be null.
     */
    public static String getString(Map<String, Object> configuration, String key) {
        String result = null;
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            return result = (String) configuration.get(key);
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as String");
        }
        return result;
    }

    public static Integer getInt(Map<String, Object> configuration, String key) {
        Integer result = null;
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            // Expects a Double, which is what Gson yields for JSON numbers in a Map<String,
            // Object>. An Integer value fails the cast and returns null. The cast truncates toward
            // zero: 3.9 gives 3, and -3.9 gives -3.
            double doubleValue = (double) configuration.get(key);
            result = (int) doubleValue;
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as int");
        }
        return result;
    }

    public static List<Object> getList(Map<String, Object> configuration, String key) {
        List<Object> result = null;
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            // Only checks that the value is a List. Its elements are not checked.
            return result = (List) configuration.get(key);
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as list");
        }
        return result;
    }

    public static Map<Integer, Object> getIntegerMap(Object map) {
        Map<Integer, Object> result = null;
        try {
            if (map == null) {
                return null;
            } else {
                // The generic cast is unchecked: only the value being a Map is checked, so wrong
                // key or value types surface later, where entries are read.
                return result = (Map<Integer, Object>) map;
            }
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + map + " as map");
        }
        return result;
    }

    public static Map<String, Object> getMap(Object map) {
        Map<String, Object> result = null;
        try {
            if (map == null) {
                return null;
            } else {
                return result = (Map<String, Object>) map;
            }
        } catch (ClassCastException e) {
            // Logged at debug level, unlike the String, int and list readers.
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return result;
    }

    public static Map<String, Integer> getMapOfIntegers(Object map) {
        Map<String, Integer> result = null;
        try {
            if (map == null) {
                return null;
            } else {
                return result = (Map<String, Integer>) map;
            }
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return result;
    }

    public static Map<String, String> getMapOfStrings(Object map) {
        Map<String, String> result = null;
        try {
            if (map == null) {
                return null;
            } else {
                return result = (Map<String, String>) map;
            }
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return result;
    }

    public static Map<String, Object> getMap(Map<String, Object> configuration, String key) {
        Map<String, Object> result = null;
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            return result = (Map<String, Object>) configuration.get(key);
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + configuration.get(key) + " as map");
        }
        return result;
    }
}
