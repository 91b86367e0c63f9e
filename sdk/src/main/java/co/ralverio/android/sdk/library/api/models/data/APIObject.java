package co.ralverio.android.sdk.library.api.models.data;

import java.util.LinkedHashMap;

/**
 * Request fields in the order they were put, sent as a JSON body or URL-encoded.
 */
public class APIObject extends LinkedHashMap<String, Object> {

    public APIObject(int initialCapacity) {
        super(initialCapacity);
    }
}
