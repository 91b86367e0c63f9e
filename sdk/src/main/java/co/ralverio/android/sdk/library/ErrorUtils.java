package co.ralverio.android.sdk.library;

import org.json.JSONObject;

/**
 * Reads the error object of a response body: {"error":{"code":"…","message":"…"}}.
 */
public class ErrorUtils {

    /**
     * -1 when the body holds no error code or is not a JSON object.
     */
    public static int getErrorCodeFromJSON(String json) {
        JSONObject error = getError(json);
        return error == null ? -1 : error.optInt("code", -1);
    }

    public static String getErrorMessageFromJSON(String json) {
        JSONObject error = getError(json);
        return error == null ? null : error.optString("message", null);
    }

    private static JSONObject getError(String json) {
        try {
            return new JSONObject(json).optJSONObject("error");
        } catch (Exception e) {
            return null;
        }
    }
}
