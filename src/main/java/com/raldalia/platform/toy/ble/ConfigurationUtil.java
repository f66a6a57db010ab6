/*
 * Gives typed access to a configuration held as nested maps and lists of Object. Each accessor
 * casts a value, or a map's entry, to the requested type and returns null when it is missing. On a
 * type mismatch it logs the problem and returns null instead of throwing. Numbers are expected as
 * Double, as getInt shows.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.Logger;

import java.util.List;
import java.util.Map;

public class ConfigurationUtil {

    private static final String TAG = ConfigurationUtil.class.getSimpleName();

    /**
     * Only ClassCastException is caught, so a null configuration map throws NullPointerException
     * here and in the other keyed accessors.
     */
    public static String getString(Map<String, Object> configuration, String key) {
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            return (String) o;
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as String");
        }
        return null;
    }

    public static Integer getInt(Map<String, Object> configuration, String key) {
        Integer result = null;
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            // The value must be a Double, because the cast unboxes it. An Integer throws
            // ClassCastException and gives null. The result truncates toward zero, so 3.9 gives 3
            // and -2.5 gives -2.
            double doubleValue = (double) configuration.get(key);
            result = (int) doubleValue;
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as int");
        }
        return result;
    }

    public static List<Object> getList(Map<String, Object> configuration, String key) {
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            return (List) o;
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + key + " as list");
        }
        return null;
    }

    public static Map<Integer, Object> getIntegerMap(Object map) {
        try {
            if (map == null) {
                return null;
            } else {
                // The cast checks only that the object is a Map. Keys and values of the wrong type
                // get through and fail later, where they are read. The same holds for the other
                // map accessors.
                return (Map<Integer, Object>) map;
            }
        } catch (ClassCastException e) {
            Logger.e(TAG, "unable to parse " + map + " as map");
        }
        return null;
    }

    public static Map<String, Object> getMap(Object map) {
        try {
            if (map == null) {
                return null;
            } else {
                return (Map<String, Object>) map;
            }
        } catch (ClassCastException e) {
            // This is logged at debug level, unlike the error level used by the accessors above.
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return null;
    }

    public static Map<String, Integer> getMapOfIntegers(Object map) {
        try {
            if (map == null) {
                return null;
            } else {
                return (Map<String, Integer>) map;
            }
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return null;
    }

    public static Map<String, String> getMapOfStrings(Object map) {
        try {
            if (map == null) {
                return null;
            } else {
                return (Map<String, String>) map;
            }
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + map + " as map");
        }
        return null;
    }

    public static Map<String, Object> getMap(Map<String, Object> configuration, String key) {
        try {
            Object o = configuration.get(key);
            if (o == null) {
                return null;
            }
            return (Map<String, Object>) o;
        } catch (ClassCastException e) {
            Logger.d(TAG, "unable to parse " + configuration.get(key) + " as map");
        }
        return null;
    }
}
