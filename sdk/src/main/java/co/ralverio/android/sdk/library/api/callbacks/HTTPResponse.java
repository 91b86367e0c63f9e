package co.ralverio.android.sdk.library.api.callbacks;

/**
 * What one request got back. The error code is -1 for none; otherwise it is the body's error code,
 * the HTTP status, or 0 (an exception), 408 (too many timeouts or repeats), 422 (a model that won't
 * parse).
 */
public class HTTPResponse {
    private String responseText;
    private int responseStatusCode;
    private int errorCode = -1;
    private String errorMessage;

    public boolean hasError() {
        return errorCode != -1;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public void setResponseStatusCode(int responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
