package ch.lordaro.mtel.selfcare.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe readers for server replies. No method throws: a null object, a missing key or a value
 * of the wrong type gives the documented fallback ("" for text, -1 for numbers, an empty object or
 * array for containers), because many callers use the result without checking it.
 */
public class JSONHelper {

    private static final String DTAG = "DTag";

    /**
     * Returns the value as text (numbers and booleans as their JSON text, a JSON null as "null"),
     * or "" when the object is null or the key is missing.
     */
    public static String getJSONValue(JSONObject object, String key) {
        // A null key returns here before has() or optString sees it.
        if (object == null || key == null || !object.has(key)) {
            return "";
        }
        return object.optString(key, "");
    }

    /** Returns a new object holding only {key: value}. */
    public static JSONObject setJSONValue(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            // A null key makes put throw, and the empty object is returned. A null value leaves
            // the key out.
            object.put(key, value);
        } catch (JSONException e) {
            Log.e(DTAG, "JSONHelper: setJSONValue -> " + e.toString());
        }
        return object;
    }

    /** Returns the array under key, or an empty array when it is missing or not an array. */
    public static JSONArray getJSONArray(JSONObject object, String key) {
        // optJSONArray gives null both for a missing key and for a value of another type.
        JSONArray array = (object == null || key == null) ? null : object.optJSONArray(key);
        // Each call makes a new empty array, so a caller that adds to it changes nothing shared.
        return array != null ? array : new JSONArray();
    }

    /** Returns the object under key, or an empty object when it is missing or not an object. */
    public static JSONObject getJSONObject(JSONObject object, String key) {
        JSONObject value = (object == null || key == null) ? null : object.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /** Returns the value as a long (numeric text is parsed), or -1 when missing or not a number. */
    public static long getLongJSONValue(JSONObject object, String key) {
        if (object == null || key == null) {
            return -1;
        }
        // optLong also reads numeric text and drops any fraction: "12.7" gives 12, and "abc" gives
        // -1.
        return object.optLong(key, -1);
    }

    /** Splits "a, b, c" on commas into ["a","b","c"]; blank parts are skipped, null gives []. */
    public static JSONArray getJSONArrayFromCSV(String csv) {
        JSONArray array = new JSONArray();
        if (csv != null) {
            // split drops trailing empty pieces, and the check below drops the rest: "a,,b, "
            // gives ["a","b"].
            for (String part : csv.split(",")) {
                String value = part.trim();
                if (value.length() > 0) {
                    array.put(value);
                }
            }
        }
        return array;
    }

    /**
     * Parses jsonText and returns the value under key as text. Text that is not a JSON object
     * (e.g. "keep-alive") or a missing key gives "".
     */
    public static String getValueWithKeyFromStringJSON(String key, String jsonText) {
        if (jsonText == null) {
            return "";
        }
        try {
            // Text that parses as a JSON array, such as "[1]", also throws here and gives "".
            return getJSONValue(new JSONObject(jsonText), key);
        } catch (JSONException e) {
            return "";
        }
    }
}
