/*
 * Reads one value from a JSON object text with org.json: either a key's value as a string, or the
 * first element of the array under a key.
 */
package Common;

import org.json.JSONObject;

public class CJson {

    public static String parseJsonString(String json, String key) {
        return new JSONObject(json).get(key).toString();
    }

    public static String parseJsonArray(String json, String key) {
        return new JSONObject(json).getJSONArray(key).get(0).toString();
    }
}
