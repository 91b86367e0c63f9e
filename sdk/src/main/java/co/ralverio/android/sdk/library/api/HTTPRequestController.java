/*
 * Runs the SDK's HTTP calls over HttpURLConnection and logs each step of every request. A single
 * instance, created once by init and fetched by getInstance, holds the header provider, the
 * authenticator, the preference with the server time offset and the debug logging switch.
 * doRequest builds the connection, adds provider headers, a request id and optional WSSE
 * authorization, writes the body for POST, reads the response and derives an error code. It then
 * calls itself again with the same apiRequest to retry timeouts, to resync the clock once on
 * certain error codes, and to poll while the server answers 202. When API logging is on, each log
 * line goes both to logcat and to LogDatabaseModule rows keyed by the request's uid.
 */
package co.ralverio.android.sdk.library.api;

import android.content.Context;
import android.util.Log;

import co.ralverio.android.sdk.library.ErrorUtils;
import co.ralverio.android.sdk.library.TextUtils;
import co.ralverio.android.sdk.library.api.callbacks.HTTPResponse;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;
import co.ralverio.android.sdk.library.api.interfaces.Authenticator;
import co.ralverio.android.sdk.library.api.interfaces.HeaderProvider;
import co.ralverio.android.sdk.library.api.interfaces.WSSEAuthenticator;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.api.models.data.APIObject;
import co.ralverio.android.sdk.library.api.utils.ParseUtils;
import co.ralverio.android.sdk.library.api.utils.URLUtils;
import co.ralverio.android.sdk.library.databases.MainDatabase;
import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HTTPRequestController {

    /**
     * Name of the shared-preferences file behind mPreferences, which keeps the server time offset
     * between launches.
     */
    public static final String PREFERENCE_NAME = "http_controller";

    private static final String TAG = "HTTPRequest";

    HeaderProvider headerProvider;

    Authenticator authenticator;

    APIPreferences mPreferences;

    DebugPreferences mDebugPreferences;

    private Context mContext;

    /**
     * JSON field read from a 202 body and sent back as the only GET parameter while polling;
     * setExpected202Key can replace it.
     */
    private String mExpected202Key = "request_key";

    /**
     * Static, so a change through setRequestRepeatMaxCount applies to every request; doRequest
     * returns 408 once a request's repeat count goes past it.
     */
    private static int requestRepeatMaxCount = APIConfig.REQUEST_REPEAT_MAX_COUNT;

    public static void setRequestRepeatMaxCount(int requestRepeatMaxCount) {

        HTTPRequestController.requestRepeatMaxCount = requestRepeatMaxCount;

    }

    public static int getRequestRepeatMaxCount() {
        return requestRepeatMaxCount;
    }

    /**
     * Progress parsed from the "progress" field of a 202 body and passed to the callback's
     * onRepeat; it stays null when parsing throws.
     */
    public static class RequestProgressModel {

        public int current = 0;

        public int total = 0;

        public String message = null;

        public RequestProgressModel(int current, int total, String message) {

            this.current = current;

            this.total = total;

            this.message = message;

        }
    }

    private static HTTPRequestController instance;

    /**
     * Keeping the application context instead of the passed one ties the singleton to the app's
     * lifetime. The log table module is only registered here; log opens the database later.
     */
    private HTTPRequestController(Context context) {

        mContext = context.getApplicationContext();

        mPreferences = new APIPreferences(new SharedPreferenceHelper(mContext, PREFERENCE_NAME));

        mDebugPreferences = new DebugPreferences(mContext);

        MainDatabase.addModule(LogDatabaseModule.class);

    }

    // ============================================================================================
    // INIT
    // ============================================================================================

    static synchronized HTTPRequestController getInstance() {

        // Fails at once when init was never called, so init must run once before any request.
        if (instance == null) {
            throw new RuntimeException("HTTPRequestController is not initialized! Did you forgot to call HTTPRequestController.init(context)?");
        } else {
            return instance;
        }

    }

    static synchronized HTTPRequestController init(Context context) {

        // A second call throws rather than replacing the instance and the providers already set on
        // it.
        if (instance == null) {

            instance = new HTTPRequestController(context);

            return instance;

        } else {
            throw new RuntimeException("HTTPRequestController is already initialized!");

        }

    }

    // ============================================================================================
    // PARAMETERS & PROVIDERS
    // ============================================================================================

    void setExpected202Key(String key) {

        this.mExpected202Key = key;

    }

    void setHeaderProvider(HeaderProvider headerProvider) {

        this.headerProvider = headerProvider;

    }

    void setAuthenticator(Authenticator authenticator) {

        this.authenticator = authenticator;

    }

    // ============================================================================================
    // ADD HEADERS & AUTHORIZATION
    // ============================================================================================

    private boolean addHeader(HttpURLConnection connection, String key, String value) {

        // Blank values are skipped so no empty header is sent; the return value tells the caller
        // whether the header was added.
        if (!TextUtils.isStringEmpty(value, false)) {

            connection.addRequestProperty(key, value);

            return true;

        } else {

            return false;

        }
    }

    private void addHeaders(HttpURLConnection connection) {

        if (headerProvider != null) {

            // The provider is asked for its headers again on every request, so changed values take
            // effect on the next call.
            for (Map.Entry<String, String> headerEntry : headerProvider.getHeaders().entrySet()) {

                addHeader(connection, headerEntry.getKey(), headerEntry.getValue());

            }
        }
    }

    private void printHeaders(Map<String, List<String>> headers, APIRequest apiRequest) {

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {

            String headerName = entry.getKey();

            List<String> headerArray = entry.getValue();

            int headerLength = headerArray.size();

            for (int i = 0; i < headerLength; i++) {

                // The authorization header carries credentials and is never logged in clear
                logInfo(apiRequest, headerName, "X-WSSE".equalsIgnoreCase(headerName) ? "***" : headerArray.get(i));

            }
        }
    }

    /**
     * Adds X-WSSE only when an authenticator is set, reports itself authorized and is a
     * WSSEAuthenticator. The token is built from the stored server time offset in milliseconds.
     * Every other case sends no authorization header and returns false.
     */
    private boolean authorizeRequest(HttpURLConnection connection) {

        if (authenticator != null) {

            if (authenticator.isAuthorized()) {

                if (authenticator instanceof WSSEAuthenticator) {

                    WSSEAuthenticator wsseAuthenticator = (WSSEAuthenticator) authenticator;

                    return addHeader(connection, "X-WSSE", wsseAuthenticator.generateWSSE(mPreferences.SERVER_TIME_OFFSET.get()));

                }
            }
        }

        return false;

    }

    // ============================================================================================
    // REQUESTS
    // ============================================================================================

    HTTPResponse doRequest(APIRequest apiRequest) {

        return doRequest(apiRequest, null);

    }

    /**
     * Returns null whenever a checkpoint finds the request cancelled, so callers must read null as
     * cancellation, not as failure. Retries, clock resync and 202 polling all recurse with the
     * same apiRequest, whose counters and flags carry state from one call to the next.
     */
    HTTPResponse doRequest(APIRequest apiRequest, String parameters) {

        // Request CANCEL Block. If request was cancelled returns null.
        if (wasRequestCanceled(apiRequest)) {

            return null;

        }

        // The listener runs on every entry: the first attempt and each recursive retry or poll.
        if (apiRequest.getRetryListener() != null) {

            apiRequest.getRetryListener().onRetry(apiRequest);

        }

        HTTPResponse httpResponse = new HTTPResponse();

        // A repeat count above zero means this call is a 202 poll. Past the maximum it gives up
        // with 408; otherwise it first waits the repeat delay. With a maximum of 3, polls 1 to 3
        // go ahead and the fourth returns 408 without contacting the server.
        if (apiRequest.getRepeatCount() > 0) {

            if (apiRequest.getRepeatCount() > getRequestRepeatMaxCount()) {

                httpResponse.setErrorCode(408);

                return httpResponse;

            } else {

                try {

                    // An interrupt only cuts the wait short; the poll still goes ahead.
                    Thread.sleep(APIConfig.REQUEST_REPEAT_DELAY);

                } catch (InterruptedException ignore) {
                }
            }
        }

        String urlForRequest = apiRequest.getFullURL();

        HttpURLConnection connection = null;

        // The timeout grows linearly with retries and applies to both connect and read. On the
        // second retry it is the base timeout plus twice the increment.
        int requestTimeout = APIConfig.REQUEST_TIMEOUT + APIConfig.REQUEST_TIMEOUT_RETRY_INCREMENT * apiRequest.getRetryCount();

        try {

            if (apiRequest.getRepeatCount() > 0 || apiRequest.getRetryCount() > 0) {

                logAssert(apiRequest, "Request re-start", "" + Calendar.getInstance().getTimeInMillis());


            } else {

                logAssert(apiRequest, "Request start", "" + Calendar.getInstance().getTimeInMillis());

            }

            logInfo(apiRequest, "Timeout value", "" + requestTimeout);

            logInfo(apiRequest, "URL", urlForRequest);

            if (!TextUtils.isStringEmpty(parameters)) {

                logInfo(apiRequest, "Parameters", parameters);

            }

            // GET carries the parameters as a query string; POST sends them in the body further
            // down.
            if (apiRequest.method == APIRequest.Method.GET) {

                if (!TextUtils.isStringEmpty(parameters)) {

                    urlForRequest += "?" + parameters;

                }

                logInfo(apiRequest, "Final URL", urlForRequest);

                logInfo(apiRequest, "Method", "GET");

            }

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            // openConnection does not contact the server yet, so a cancel caught just after it
            // costs no network traffic.
            URL connectionURL = new URL(urlForRequest);

            connection = (HttpURLConnection) connectionURL.openConnection();

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            addHeaders(connection);

            // Add unique ID to request headers
            addHeader(connection, "X-Request-Id", apiRequest.getUID());

            // Left out on the first attempt and on each poll, where resetRetryCount has set the
            // count back to zero.
            if (apiRequest.getRetryCount() > 0) {

                addHeader(connection, "X-Retry", String.valueOf(apiRequest.getRetryCount()));

            }

            // The result is ignored, so a request that needs authorization still goes out without
            // X-WSSE when no authorized WSSE authenticator is set.
            if (apiRequest.needAuthorization) {

                authorizeRequest(connection);

            }

            // Caches are off so that repeated polls of the same URL reach the server each time.
            connection.setUseCaches(false);

            connection.setConnectTimeout(requestTimeout);

            connection.setReadTimeout(requestTimeout);

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            if (apiRequest.method == APIRequest.Method.POST) {

                logInfo(apiRequest, "Method", "POST");

                connection.setRequestMethod("POST");

                if (!TextUtils.isStringEmpty(parameters)) {

                    // Content-Length counts UTF-8 bytes, not characters. A body "a=é" is 3
                    // characters but 4 bytes, and fixed-length streaming needs the exact byte
                    // count or the write fails.
                    int contentLength = parameters.getBytes("UTF-8").length;

                    connection.setRequestProperty("Content-Length", Integer.toString(contentLength));

                    // Headers are printed before getOutputStream because getRequestProperties
                    // throws once the connection is established.
                    printHeaders(connection.getRequestProperties(), apiRequest);

                    connection.setDoOutput(true);

                    connection.setFixedLengthStreamingMode(contentLength);

                    OutputStream outputStream = connection.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(parameters);

                    writer.flush();

                    writer.close();

                    outputStream.close();

                } else {

                    printHeaders(connection.getRequestProperties(), apiRequest);

                }

            } else {

                printHeaders(connection.getRequestProperties(), apiRequest);

            }

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            // For GET, reading the response is what sends the request and waits for the server; a
            // POST body was already written above.
            httpResponse.setResponseText(getResponseText(connection));

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            httpResponse.setResponseStatusCode(connection.getResponseCode());

            // Request CANCEL Block. If request was cancelled returns.
            if (wasRequestCanceled(apiRequest)) {

                return null;

            }

            // With an empty body the HTTP status becomes the error code; otherwise the code and
            // message are parsed from the JSON body.
            if (TextUtils.isStringEmpty(httpResponse.getResponseText())) {

                httpResponse.setErrorCode(httpResponse.getResponseStatusCode());

            } else {

                httpResponse.setErrorCode(ErrorUtils.getErrorCodeFromJSON(httpResponse.getResponseText()));

                httpResponse.setErrorMessage(ErrorUtils.getErrorMessageFromJSON(httpResponse.getResponseText()));

            }

            logInfo(apiRequest, "Response status", "" + httpResponse.getResponseStatusCode());

            logInfo(apiRequest, "Response text", httpResponse.getResponseText());

            // These error codes trigger a single resync of the server time offset followed by a retry
            if (httpResponse.getErrorCode() == 100 || httpResponse.getErrorCode() == 101 || httpResponse.getErrorCode() == 1104 || httpResponse.getErrorCode() == 1105) {

                // The Date header of this response is the source of the new offset.
                logAssert(apiRequest, "Server Date", connection.getHeaderField("Date"));

                // wasTimeSynced allows one resync per request, so a clock error that persists
                // after it returns the response instead of recursing again.
                if (!apiRequest.wasTimeSynced()) {

                    saveTimeOffset(connection.getHeaderField("Date"), apiRequest);

                    apiRequest.setTimeWasSynced(true);

                    return doRequest(apiRequest, parameters);

                } else {

                    return httpResponse;

                }

            } else if (httpResponse.getResponseStatusCode() == 202) {

                // Switch to polling via GET with the key received in the response
                if (apiRequest.method == APIRequest.Method.POST) {

                    // If the key is missing or the body is not JSON, the method and parameters
                    // stay as they were and the same request is sent again.
                    String receivedKey = null;

                    try {

                        receivedKey = new JSONObject(httpResponse.getResponseText()).optString(mExpected202Key);

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                    if (!TextUtils.isStringEmpty(receivedKey)) {

                        // The switch to GET is stored on apiRequest itself, so every later poll
                        // and its retries use GET with only the key as the query.
                        apiRequest.method = APIRequest.Method.GET;

                        APIObject newRequestData = new APIObject(1);

                        newRequestData.put(mExpected202Key, receivedKey);

                        parameters = URLUtils.getURLEncodedString(newRequestData);

                    }

                }

                // Notify the callback with progress data
                if (apiRequest.getAPICallback() != null) {

                    RequestProgressModel progressData = null;

                    try {

                        progressData = ParseUtils.getModelFromJSON(new JSONObject(httpResponse.getResponseText()).optString("progress"),
                                RequestProgressModel.class);

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                    // onRepeat fires before each next poll, even when progressData is null.
                    apiRequest.getAPICallback().onRepeat(apiRequest, progressData);

                }

                // Each poll gets a fresh retry budget: the repeat count rises and the timeout
                // retry count goes back to zero.
                apiRequest.incrementRepeatCount();

                apiRequest.resetRetryCount();

                return doRequest(apiRequest, parameters);

            } else if (httpResponse.getResponseStatusCode() != 200) {

                // A non-200 status whose parsed code is -1 falls back to the HTTP status; a 503
                // with such a body ends with error code 503.
                if (httpResponse.getErrorCode() == -1) {

                    httpResponse.setErrorCode(httpResponse.getResponseStatusCode());

                }

            }

        } catch (SocketTimeoutException e) {

            String exceptionMessage = e.getClass().getName();

            if (e.getLocalizedMessage() != null) {

                exceptionMessage += " - " + e.getMessage();

            }

            logInfo(apiRequest, "EXCEPTION", exceptionMessage);

            // Only timeouts are retried, each time with a longer timeout. Once REQUEST_RETRY_COUNT
            // retries are used, the result is 408.
            if (apiRequest.getRetryCount() < APIConfig.REQUEST_RETRY_COUNT) {

                apiRequest.incrementRetryCount();

                return doRequest(apiRequest, parameters);

            } else {

                httpResponse.setErrorCode(408);

                return httpResponse;

            }

        } catch (Exception e) {

            e.printStackTrace();

            String exceptionMessage = e.getClass().getName();

            if (e.getLocalizedMessage() != null) {

                exceptionMessage += " - " + e.getMessage();

            }

            logInfo(apiRequest, "EXCEPTION", exceptionMessage);

            // Every other failure, such as a malformed URL or an I/O error, ends with error code 0
            // and no retry.
            httpResponse.setErrorCode(0);

        } finally {

            if (connection != null) {

                connection.disconnect();

            }

            // The counters live on the shared apiRequest. Once a retry or poll has happened, no
            // call of that request logs "Request end", not even the outer ones as they unwind.
            if (!apiRequest.wasCanceled() && apiRequest.getRepeatCount() == 0 && apiRequest.getRetryCount() == 0) {

                logAssert(apiRequest, "Request end", "" + Calendar.getInstance().getTimeInMillis());

            }
        }

        return httpResponse;

    }

    /**
     * Each detected cancel is logged. A cancel takes effect at the next checkpoint in doRequest,
     * not in the middle of a step.
     */
    private boolean wasRequestCanceled(APIRequest apiRequest) {

        if (apiRequest.wasCanceled()) {

            logAssert(apiRequest, "Request cancelled", "" + Calendar.getInstance().getTimeInMillis());

            return true;

        } else {

            return false;

        }
    }

    // ============================================================================================
    // PARSERS
    // ============================================================================================

    private void saveTimeOffset(String serverTime, APIRequest apiRequest) {

        // Any parse failure is swallowed and the stored offset stays as it was.
        try {

            // Matches the RFC 1123 form of the HTTP Date header; the US locale lets the English
            // day and month names parse whatever the device language is.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

            Date date = formatter.parse(serverTime);

            Calendar c = Calendar.getInstance();

            // Both values are whole seconds at this point, despite the variable names.
            long serverTimeInMillis = date.getTime() / 1000;

            long currentTimeInMillis = c.getTimeInMillis() / 1000;

            long delta = 40;

            // The device time is moved 40 seconds forward before subtracting. Server 1000 s and
            // device 990 s give 1000 - (990 + 40) = -30, stored as -30000 ms.
            long offset = serverTimeInMillis - (currentTimeInMillis + delta);

            logInfo(apiRequest, "Server time", "" + serverTimeInMillis);

            logInfo(apiRequest, "Device time", "" + currentTimeInMillis);

            logInfo(apiRequest, "New offset", offset + "\n\n");

            mPreferences.SERVER_TIME_OFFSET.set(offset * 1000);

        } catch (Exception e) {
        }

    }

    private String getResponseText(HttpURLConnection connection) throws Exception {

        InputStream responseStream;

        // For statuses of 400 and above the body is only on the error stream; getInputStream would
        // throw instead.
        int responseStatus = connection.getResponseCode();

        if (responseStatus >= 400) {

            responseStream = connection.getErrorStream();

        } else {

            responseStream = connection.getInputStream();

        }

        // A response without a body has no stream to read.
        if (responseStream == null) {

            return "";

        }

        // Decodes as UTF-8 and appends one character at a time until the end of the stream.
        Reader in = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));

        StringBuffer response = new StringBuffer();

        int c;

        while ((c = in.read()) != -1) {

            response.append((char) c);

        }

        return response.toString();

    }

    // ============================================================================================
    // LOGGING
    // ============================================================================================

    private void logAssert(APIRequest apiRequest, String key, String value) {

        log(Log.ASSERT, apiRequest, key, value);

    }

    private void logInfo(APIRequest apiRequest, String key, String value) {

        log(Log.INFO, apiRequest, key, value);

    }

    private void log(int type, APIRequest apiRequest, String key, String value) {

        // Stored rows are grouped by the request's methodURL and full uid; the short uid only tags
        // the logcat line.
        String logURL = apiRequest.methodURL;

        String logKey = apiRequest.getUIDShort();

        if (mDebugPreferences.API_LOG.get()) {

            Log.println(type, TAG + " " + logURL + " " + logKey, key + ": " + value);

            // The database is opened on the first stored line, not at start-up.
            MainDatabase.init(mContext);

            MainDatabase.<LogDatabaseModule>getModule(LogDatabaseModule.class).addLog(logURL, apiRequest.getUID(), key, value);

        }
    }
}
