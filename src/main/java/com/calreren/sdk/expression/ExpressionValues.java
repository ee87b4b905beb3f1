/*
 * Converts loosely typed json-simple values into Java numbers, booleans, strings, maps and lists,
 * with fallbacks chosen by the caller. The getX methods look a key up in a JSONObject and delegate
 * to the matching asX converter, so a null map, a missing key and a wrong type all end in the
 * default. The parse methods build a new JSONParser per call and return null instead of throwing
 * on bad input. Only Integer, Long, Double, String and Boolean values are recognised; other types
 * fall back to the default.
 */
package com.calreren.sdk.expression;

import com.calreren.sdk.media.StringUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ExpressionValues {

    static {
        ExpressionValues.class.getSimpleName();
    }

    // JSONParser keeps parse state, and replies are parsed on several threads at once: one parser per call.

    /**
     * Return the Double representation of the Object
     *
     * @param value        Object to convert
     * @param defaultValue Value to return if Object cannot be converted
     * @return Double representation or default value
     */
    public static double asDouble(Object value, double defaultValue) {
        // Integer and Long widen to double, though a Long beyond 2^53 may round. Strings go
        // through parseDoubleOrDefault, and any other type, such as Boolean, keeps the default.
        double d = defaultValue;
        if (value != null) {
            if (value instanceof Double) {
                d = ((Double) value).doubleValue();
            } else if (value instanceof Integer) {
                d = ((Integer) value).doubleValue();
            } else if (value instanceof Long) {
                d = ((Long) value).doubleValue();
            } else if (value instanceof String) {
                String s = (String) value;
                d = StringUtils.parseDoubleOrDefault(s, defaultValue);
            }
        }

        return d;
    }

    /**
     * Get Double value for key in map.
     *
     * @param map          Map
     * @param key          Key in map
     * @param defaultValue Value to return if key missing, null map or the value cannot be converted to Double
     * @return Double value
     */
    public static double getDouble(JSONObject map, String key, double defaultValue) {
        if (map != null) {
            Object value = map.get(key);
            return asDouble(value, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Return the Integer representation of the Object
     *
     * @param value        Object to convert
     * @param defaultValue Value to return if cannot be converted
     * @return Integer representation or default value
     */
    public static int asInt(Object value, int defaultValue) {
        // A Double is truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3. A Long outside
        // the int range is narrowed and keeps only its low 32 bits, so 4294967297L becomes 1.
        int d = defaultValue;
        if (value != null) {
            if (value instanceof Integer) {
                d = ((Integer) value).intValue();
            } else if (value instanceof Long) {
                d = ((Long) value).intValue();
            } else if (value instanceof Double) {
                d = ((Double) value).intValue();
            } else if (value instanceof String) {
                String s = (String) value;
                d = StringUtils.parseIntOrDefault(s, defaultValue);
            }
        }

        return d;
    }

    /**
     * Get Integer value for key in map.
     *
     * @param map          Map
     * @param key          Key in map
     * @param defaultValue Value to return if key missing, null map or the value cannot be converted to Integer
     * @return Integer value
     */
    public static int getInt(JSONObject map, String key, int defaultValue) {
        if (map != null) {
            Object value = map.get(key);
            return asInt(value, defaultValue);
        } else {
            return defaultValue;
        }

    }

    /**
     * Returns the raw value with no conversion, and null for a null map or a missing key.
     */
    public static Object getValue(JSONObject map, String key) {
        if (map == null) {
            return null;
        } else {
            return map.get(key);
        }

    }

    /**
     * Return the String representation of the Object
     *
     * @param value        Object to convert
     * @param defaultValue Value to return if cannot be converted
     * @return String representation or default value
     */
    public static String asString(Object value, String defaultValue) {
        // Boolean and other types keep the default. A Double uses Double.toString, so 5.0 gives
        // "5.0", not "5".
        String defVal = defaultValue;
        if (value != null) {
            if (value instanceof String) {
                defVal = (String) value;
            } else if (value instanceof Integer) {
                defVal = ((Integer) value).toString();
            } else if (value instanceof Long) {
                defVal = ((Long) value).toString();
            } else if (value instanceof Double) {
                defVal = ((Double) value).toString();
            }
        }

        return defVal;
    }

    /**
     * Get String value for key in map.
     *
     * @param map          Map
     * @param key          Key in map
     * @param defaultValue Value to return if key missing, null map or the value cannot be converted to String
     * @return String value
     */
    public static String getString(JSONObject map, String key, String defaultValue) {
        if (map != null) {
            Object value = map.get(key);
            return asString(value, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null for null input, for text that is not valid JSON, and for valid JSON whose top
     * level is not an object, such as an array.
     */
    public static JSONObject parseMap(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        Object obj;
        try {
            obj = new JSONParser().parse(jsonString);
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * A position at or past the end gives null, but a negative position reaches list.get and
     * throws IndexOutOfBoundsException, since JSONArray is an ArrayList.
     */
    public static JSONObject getMapAt(JSONArray list, int pos) {
        if (list == null) {
            return null;
        }

        if (pos >= list.size()) {
            return null;
        }

        Object obj = list.get(pos);
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        } else {
            return null;
        }
    }

    /**
     * Get the "data" property of the map parameter as a map
     *
     * @param map Input map
     * @return Data map
     */
    public static JSONObject getDataMap(JSONObject map) {
        // map must not be null, since get is called on it without a check. A string value is
        // parsed as JSON, so data stored either as a nested object or as encoded JSON text yields
        // a map; anything else yields null.
        JSONObject dataMap = null;
        Object obj = map.get("data");
        if (obj != null) {
            if (obj instanceof JSONObject) {
                dataMap = (JSONObject) obj;
            } else if (obj instanceof String) {
                String jsonString = (String) obj;
                try {
                    Object jsonMap = new JSONParser().parse(jsonString);
                    if (jsonMap instanceof JSONObject) {
                        dataMap = (JSONObject) jsonMap;
                    }
                } catch (Exception e) {
                    // not parseable; no data map
                }
            }
        }

        return dataMap;
    }

    /**
     * Integers are true when non-zero but Doubles only when positive, so -1 gives true and -1.0
     * gives false. A Long is narrowed to int before the zero test, so 4294967296L gives false.
     */
    public static boolean asBoolean(Object value, boolean defaultValue) {
        boolean val = defaultValue;
        if (value != null) {
            if (value instanceof Boolean) {
                val = ((Boolean) value).booleanValue();
            } else if (value instanceof Integer) {
                val = (((Integer) value).intValue() != 0);
            } else if (value instanceof Long) {
                val = (((Long) value).intValue() != 0);
            } else if (value instanceof Double) {
                val = (((Double) value).doubleValue() > 0);
            } else if (value instanceof String) {
                String v = (String) value;
                val = StringUtils.parseBooleanOrDefault(v, defaultValue);
            }
        }

        return val;

    }

    /**
     * Get Boolean value for key in map. Returns false if cannot be converted.
     *
     * @param map          Map
     * @param key          Key in map
     * @param defaultValue Not used; false is returned if key missing, null map or the value cannot be converted to Boolean
     * @return Boolean value
     */
    public static boolean getBoolean(JSONObject map, String key, boolean defaultValue) {
        if (map != null) {
            Object value = map.get(key);
            return asBoolean(value, false);
        } else {
            return false;
        }

    }

    /**
     * There is no bounds check: an index outside the list throws from list.get.
     */
    public static Object getElement(JSONArray list, int position) {
        if (list == null) {
            return null;
        } else {
            return list.get(position);
        }

    }

    /**
     * JSON whose top level is not an array, or text that fails to parse, gives null.
     */
    public static JSONArray parseList(String jsonString) {
        Object obj;
        try {
            obj = new JSONParser().parse(jsonString);
            if (obj instanceof JSONArray) {
                return (JSONArray) obj;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Get the map for the key in the map
     *
     * @param map Input map
     * @param key Key in map of composite object
     * @return Map or null if key does not represent a map
     */
    public static JSONObject getMap(JSONObject map, String key) {
        // Unlike getDataMap, a string value is not parsed; only an actual JSONObject is returned.
        if (map == null) {
            return null;
        }

        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }

        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        } else {
            return null;
        }
    }

    /**
     * Any element type is accepted through toString, so 7 gives "7". A null element or a position
     * past the end gives null.
     */
    public static String getStringAt(JSONArray list, int pos) {
        String value = null;
        if (list != null && pos < list.size()) {
            Object obj = list.get(pos);
            if (obj != null) {
                value = obj.toString();
            }
        }

        return value;
    }

    /**
     * Returns null rather than an empty list for a null map, a missing key or a value that is not
     * an array.
     */
    public static JSONArray getList(JSONObject map, String key) {
        if (map == null) {
            return null;
        }

        Object obj = map.get(key);
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        } else {
            return null;
        }
    }

    /**
     * A null result covers a missing key, a null map, and a value that is neither text nor a
     * number.
     */
    public static String getStringOrNull(JSONObject map, String key) {
        return getString(map, key, null);
    }

    /**
     * Integer.MIN_VALUE marks a missing or unconvertible value, so callers can tell it apart from
     * a stored 0.
     */
    public static int getIntOrMinValue(JSONObject map, String key) {
        return getInt(map, key, Integer.MIN_VALUE);
    }

    /**
     * NaN marks a missing value; test for it with Double.isNaN, since NaN never equals itself.
     */
    public static double getDoubleOrNaN(JSONObject map, String key) {
        return getDouble(map, key, Double.NaN);
    }
}
