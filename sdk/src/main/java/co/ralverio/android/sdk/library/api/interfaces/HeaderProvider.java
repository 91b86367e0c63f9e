package co.ralverio.android.sdk.library.api.interfaces;

import java.util.Map;

/**
 * Asked for the headers of every request as it is sent.
 */
public interface HeaderProvider {

    Map<String, String> getHeaders();
}
