package es.mimerio.android.request.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values of a JSON object without checked exceptions: a missing key gives null, or -1 for
 * numbers.
 */
public class JsonUtils {

    public static JSONArray getArray(JSONObject json, String key) {
        // Null also when the value is there but is not an array.
        return json.optJSONArray(key);
    }

    /**
     * A value that is not a number (or a numeric text) also gives -1.
     */
    public static int getInt(JSONObject json, String key) {
        return json.optInt(key, -1);
    }

    public static long getLong(JSONObject json, String key) {
        // A stored -1 cannot be told apart from a missing key.
        return json.optLong(key, -1L);
    }

    public static JSONObject getObject(JSONObject json, String key) {
        // Null also when the value is there but is not an object.
        return json.optJSONObject(key);
    }

    /**
     * A JSON null gives null too; other values are turned into text.
     */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

}
