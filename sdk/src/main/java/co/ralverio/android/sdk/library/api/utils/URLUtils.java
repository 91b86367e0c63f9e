/*
 * Builds form bodies from either request field maps or JSON objects, both through one shared
 * appender.
 */
package co.ralverio.android.sdk.library.api.utils;

import co.ralverio.android.sdk.library.api.models.data.APIObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Form encoding of request fields: key=value pairs, UTF-8 URL-encoded and joined by &amp;. No data
 * gives an empty string.
 */
public class URLUtils {

    public static String getURLEncodedString(APIObject data) {
        StringBuilder encoded = new StringBuilder();
        if (data != null) {
            // Pairs come out in insertion order, since APIObject is a LinkedHashMap.
            for (Map.Entry<String, Object> field : data.entrySet()) {
                append(encoded, field.getKey(), field.getValue());
            }
        }
        return encoded.toString();
    }

    public static String getURLEncodedString(JSONObject data) {
        StringBuilder encoded = new StringBuilder();
        if (data != null) {
            // The pair order here is whatever the JSONObject's keys() iterator gives.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                append(encoded, key, data.opt(key));
            }
        }
        return encoded.toString();
    }

    private static void append(StringBuilder encoded, String key, Object value) {
        // The separator goes before every pair but the first, so {a:1, b:2} becomes a=1&b=2 with
        // no trailing ampersand.
        if (encoded.length() > 0) {
            encoded.append('&');
        }
        try {
            // String.valueOf turns a null value into the text null, and URLEncoder turns spaces
            // into plus signs.
            encoded.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }
}
