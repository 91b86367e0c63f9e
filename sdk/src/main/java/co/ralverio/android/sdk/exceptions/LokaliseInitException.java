package co.ralverio.android.sdk.exceptions;

/**
 * Thrown when the SDK is used before LokaliseSDK.init or getInstance(Context) made an instance.
 */
public class LokaliseInitException extends RuntimeException {

    public LokaliseInitException(String message) {
        super(message);
    }
}
