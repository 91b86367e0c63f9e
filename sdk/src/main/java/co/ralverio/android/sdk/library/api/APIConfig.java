/*
 * Groups static integer constants for request timeout, retry, cancel and repeat settings; the
 * class has no behavior of its own.
 */
package co.ralverio.android.sdk.library.api;

public class APIConfig {

    public static final int REQUEST_TIMEOUT = 5000;
    public static final int REQUEST_TIMEOUT_RETRY_INCREMENT = 2000;
    public static final int REQUEST_CANCEL_THRESHOLD = 2;
    public static final int REQUEST_RETRY_COUNT = 5;

    public static final int REQUEST_REPEAT_DELAY = 2000;
    public static final int REQUEST_REPEAT_MAX_COUNT = 40;
}
