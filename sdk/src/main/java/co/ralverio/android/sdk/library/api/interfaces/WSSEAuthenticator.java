package co.ralverio.android.sdk.library.api.interfaces;

/**
 * Gives the X-WSSE header of a request that needs authorization.
 */
public interface WSSEAuthenticator extends Authenticator {

    /**
     * @param serverTimeOffset milliseconds to add to the device's time to get the server's
     */
    String generateWSSE(long serverTimeOffset);
}
