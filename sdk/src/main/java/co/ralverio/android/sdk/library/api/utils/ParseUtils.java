/*
 * Turns JSON text into model objects with one shared Gson, returning null instead of throwing when
 * the text doesn't fit.
 */
package co.ralverio.android.sdk.library.api.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class ParseUtils {

    public static Gson gson = new Gson();

    /**
     * null when the text doesn't parse as the model.
     */
    public static <T> T getModelFromJSON(String json, Class<T> model) {
        return getModelFromJSON(json, (Type) model);
    }

    public static <T> T getModelFromJSON(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            // Malformed JSON and type mismatches alike end up as null.
            return null;
        }
    }
}
