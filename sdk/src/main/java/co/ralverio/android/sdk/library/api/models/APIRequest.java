package co.ralverio.android.sdk.library.api.models;

import co.ralverio.android.sdk.library.api.callbacks.APICallback;

import java.util.UUID;

/**
 * One endpoint call. The same object may be sent again: APIController calls prepare() before each
 * send, which gives it a new UID and resets its counters and flags.
 */
public class APIRequest {

    public enum Method {
        GET, POST
    }

    public Method method;
    public String baseURL;
    public String methodURL;
    public boolean needAuthorization = false;

    /**
     * Set only for a request to a full URL outside the environments; APIController's baseURL is then
     * not used.
     */
    private String fixedBaseURL;
    private String uid;
    private int retryCount;
    private int repeatCount;
    private boolean timeWasSynced;
    private boolean canceled;
    private APICallback apiCallback;
    private long requestDuration;
    private RetryListener retryListener;

    /**
     * A request to methodURL under the current environment's base URL.
     */
    public APIRequest(String methodURL, Method method) {
        this.methodURL = methodURL;
        this.method = method;
        prepare();
    }

    /**
     * A request to url + methodURL, whatever the current environment is.
     */
    public APIRequest(String url, String methodURL, Method method) {
        this(methodURL, method);
        fixedBaseURL = url;
    }

    public void prepare() {
        uid = UUID.randomUUID().toString();
        retryCount = 0;
        repeatCount = 0;
        timeWasSynced = false;
        canceled = false;
    }

    public String getFullURL() {
        return (fixedBaseURL != null ? fixedBaseURL : baseURL) + methodURL;
    }

    public String getUID() {
        return uid;
    }

    public String getUIDShort() {
        return uid.substring(0, 8);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void incrementRepeatCount() {
        repeatCount++;
    }

    public boolean wasTimeSynced() {
        return timeWasSynced;
    }

    public void setTimeWasSynced(boolean timeWasSynced) {
        this.timeWasSynced = timeWasSynced;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean wasCanceled() {
        return canceled;
    }

    public APICallback getAPICallback() {
        return apiCallback;
    }

    public void setAPICallback(APICallback apiCallback) {
        this.apiCallback = apiCallback;
    }

    public void setRequestDuration(long requestDuration) {
        this.requestDuration = requestDuration;
    }

    public RetryListener getRetryListener() {
        return retryListener;
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Told before each attempt of the request, the first one included.
     */
    public interface RetryListener {
        void onRetry(APIRequest request);
    }
}
