/*
 * Runs HTTP API calls through one process-wide controller, which init must create before
 * getInstance is used. Apps register named base URLs, header and auth providers and Stripe keys on
 * it. Each makeRequest overload serializes its payload as JSON or URL-encoded text and passes it
 * to the synchronized String variant. That variant records the request as active, then on a new
 * thread resolves the base URL from debug preferences and calls HTTPRequestController. It parses
 * any response model and reports onStart, onSuccess or onFail, then onEnd, to both the per-request
 * and the global callback.
 */
package co.ralverio.android.sdk.library.api;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import co.ralverio.android.sdk.library.TextUtils;
import co.ralverio.android.sdk.library.api.callbacks.APICallback;
import co.ralverio.android.sdk.library.api.callbacks.HTTPResponse;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;
import co.ralverio.android.sdk.library.api.interfaces.Authenticator;
import co.ralverio.android.sdk.library.api.interfaces.HeaderProvider;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.api.models.APIResponse;
import co.ralverio.android.sdk.library.api.models.data.APIObject;
import co.ralverio.android.sdk.library.api.utils.ConnectionUtils;
import co.ralverio.android.sdk.library.api.utils.ParseUtils;
import co.ralverio.android.sdk.library.api.utils.URLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class APIController {
    /**
     * Set only by init; getInstance throws while it is still null.
     */
    public static APIController instance;

    public enum PostFormat {
        URL, JSON
    }

    /**
     * Static and set to the application context in the constructor, so no Activity is held; the
     * request thread uses it to build fresh DebugPreferences.
     */
    private static Context mContext;
    /**
     * Defaults to URL, so bodies are URL-encoded unless setPostFormat switches POST bodies to
     * JSON.
     */
    private PostFormat mPostFormat = PostFormat.URL;

    private HTTPRequestController httpRequestController;
    ConnectionUtils mConnectionUtils;
    DebugPreferences mDebugPreferences;

    /**
     * Environment title to production Stripe key; a missing or empty entry makes the selected
     * environment fall back to the test key.
     */
    private ArrayMap<String, String> mProductionStripeKeys = new ArrayMap<>();
    private String mStripeKeyTest = null;

    /**
     * Environment title to base URL; makeRequest throws while this map is empty.
     */
    private ArrayMap<String, String> mAPIEnvironments = new ArrayMap<>();
    private APICallback mGlobalCallback;
    /**
     * Requests currently in flight, guarded by this controller's lock and used to drop duplicate
     * submissions of the same request.
     */
    private List<APIRequest> mActiveRequests = new ArrayList<>();

    /**
     * Private so that init, which enforces a single instance, is the only way to construct one.
     */
    private APIController(Context context) {
        mContext = context.getApplicationContext();
        httpRequestController = HTTPRequestController.init(mContext);
        mConnectionUtils = new ConnectionUtils(context);
        mDebugPreferences = new DebugPreferences(context);
    }

    public static synchronized APIController getInstance() {
        if (instance == null) {
            throw new RuntimeException("APIController is not initialized! Did you forgot to call APIController.init(context) in the Application class?");
        }
        return instance;
    }

    /**
     * Must run once; a second call throws rather than replacing the instance and the settings
     * already registered on it.
     */
    public static synchronized APIController init(Context context) {
        if (instance != null) {
            throw new RuntimeException("APIController is already initialized!");
        }
        instance = new APIController(context);
        return instance;
    }

    public void setPostFormat(PostFormat format) {
        this.mPostFormat = format;
    }

    /**
     * Adding an existing title overwrites its URL. "Custom" is rejected because getEnvironmentURL
     * resolves that name from the custom URL in debug preferences, not from this map.
     */
    public void addEnvironment(String environmentTitle, String environmentUrl) {
        if (environmentTitle.equals("Custom")) {
            throw new RuntimeException("\"Custom\" is a reserved environment name! Please use other environment names!");
        }
        mAPIEnvironments.put(environmentTitle, environmentUrl);

    }

    /**
     * "Custom" reads the debug-preference URL and any other title is looked up in the map. A null,
     * empty or unknown title, or an empty custom URL, falls back to valueAt(0), the first entry in
     * ArrayMap's internal order, which follows key hash codes and so need not be the first
     * environment added.
     */
    @Nullable
    public String getEnvironmentURL(String environment) {
        String environmentURL = null;
        if(!TextUtils.isStringEmpty(environment)) {

            if(environment.equals("Custom")) {
                environmentURL = mDebugPreferences.API_ENVIRONMENT_CUSTOM.get();
            } else {
                environmentURL = mAPIEnvironments.get(environment);
            }

        }
        if(TextUtils.isStringEmpty(environmentURL)) {
            environmentURL = mAPIEnvironments.valueAt(0);
        }
        return environmentURL;
    }

    /**
     * The index follows the same ArrayMap ordering that getEnvironments exposes.
     */
    @Nullable
    public String getEnvironmentURL(int environmentIndex) {
        return mAPIEnvironments.valueAt(environmentIndex);
    }

    /**
     * Returns the live map, so changes made by the caller affect later URL resolution.
     */
    public ArrayMap<String, String> getEnvironments() {
        return mAPIEnvironments;
    }

    public void setHeaderProvider(HeaderProvider headerProvider) {
        httpRequestController.setHeaderProvider(headerProvider);
    }

    public void setAuthenticator(Authenticator authenticator) {
        httpRequestController.setAuthenticator(authenticator);
    }

    public void setExpected202Key(String key) {
        httpRequestController.setExpected202Key(key);
    }

    /**
     * True when the environment selected in debug preferences has no production Stripe key
     * registered.
     */
    public boolean useSandboxForCurrentEnvironment() {
        return TextUtils.isStringEmpty(mProductionStripeKeys.get(mDebugPreferences.API_ENVIRONMENT.get()));
    }

    /**
     * Production key for the selected environment, else the test key; null when neither was set.
     */
    public String geStripeKeyForCurrentEnvironment() {
        String stripeKey = mProductionStripeKeys.get(mDebugPreferences.API_ENVIRONMENT.get());
        if (TextUtils.isStringEmpty(stripeKey)) {
            stripeKey = mStripeKeyTest;
        }

        return stripeKey;
    }

    public void addStripeKeyForEnvironment(String environment, String key) {
        mProductionStripeKeys.put(environment, key);
    }

    public void setStripeKeyTest(String stripeKeyTest) {
        this.mStripeKeyTest = stripeKeyTest;
    }

    public String getStripeKeyTest() {
        return mStripeKeyTest;
    }

    /**
     * Receives the same lifecycle calls as each per-request callback, just after it, for every
     * request made through this controller.
     */
    public void setGlobalCallback(APICallback callback) {
        mGlobalCallback = callback;
    }

    /**
     * Overloads without a callback pass null, so only the global callback hears about the result.
     */
    public void makeRequest(APIRequest request){
        makeRequest(request, (APIObject)null);
    }

    public void makeRequest(APIRequest request, JSONObject data) {
        makeRequest(request, data, null);
    }

    public void makeRequest(APIRequest request, APICallback callback) {
        makeRequest(request, (APIObject)null, callback);
    }

    public void makeRequest(APIRequest request, APIObject dataModel) {
        makeRequest(request, dataModel, null);
    }

    public void makeRequest(APIRequest request, APIObject dataModel, APICallback callback) {
        String data = null;
        // Only POST in JSON mode sends a Gson-serialized body, and a null model then sends no
        // body; any other method or format URL-encodes the model.
        if(request.method == APIRequest.Method.POST && mPostFormat == PostFormat.JSON) {
            if(dataModel != null) {
                data = ParseUtils.gson.toJson(dataModel);
            }
        } else {
            data = URLUtils.getURLEncodedString(dataModel);
        }

        makeRequest(request, data, callback);
    }

    public void makeRequest(APIRequest request, JSONObject jsonObject, APICallback callback) {
        String data = null;
        // Same rule as the APIObject variant: the JSON text is sent only for POST in JSON mode.
        if(request.method == APIRequest.Method.POST && mPostFormat == PostFormat.JSON) {
            if (jsonObject != null) {
                data = jsonObject.toString();
            }
        } else {
            data = URLUtils.getURLEncodedString(jsonObject);
        }

        makeRequest(request, data, callback);
    }

    /**
     * Synchronized so the duplicate check and the add to mActiveRequests happen atomically; the
     * work runs on a new thread, so every callback fires off the caller's thread.
     */
    public synchronized void makeRequest(final APIRequest request, final String data, final APICallback callback) {
        if(mAPIEnvironments.size() <= 0) {
            throw new RuntimeException("No API environments provided! Please add at least one environment using the addEnvironment method!");
        }

        // A request already in flight, matched by equals, is ignored silently, and the new
        // callback is not attached.
        if(mActiveRequests.contains(request)) {
            return;
        }
        mActiveRequests.add(request);
        request.setAPICallback(callback);

        new Thread(new Runnable() {
            int cancelPressCounter = 0;
            Toast cancelToast;
            boolean wasCanceled = false;

            @Override
            public void run() {
                try {
                    boolean wasDone = true;
                    // With no connection the request fails with code 499 and a null response, then
                    // ends with wasDone false; the finally block still removes it from the active
                    // list.
                    if(!mConnectionUtils.hasConnection()) {
                        wasDone = false;
                        if (callback != null) {
                            callback.onFail(request, null, 499);
                            callback.onEnd(request, wasDone);
                        }
                        if (mGlobalCallback != null) {
                            mGlobalCallback.onFail(request, null, 499);
                            mGlobalCallback.onEnd(request, wasDone);
                        }
                        return;
                    }

                    // Taken before onStart, so the recorded duration includes time spent in the
                    // start callbacks.
                    long startTime = System.currentTimeMillis();

                    if (callback != null) {
                        callback.onStart(request);
                    }
                    if (mGlobalCallback != null) {
                        mGlobalCallback.onStart(request);
                    }

                    // Read fresh on each run, so switching the environment in debug preferences
                    // applies to the next request without a restart.
                    final DebugPreferences debugPreferences = new DebugPreferences(mContext);
                    String environment = debugPreferences.API_ENVIRONMENT.get();
                    // The base URL is assigned before prepare so the request is prepared against
                    // the resolved environment.
                    request.baseURL = getEnvironmentURL(environment);
                    request.prepare();

                    HTTPResponse response = httpRequestController.doRequest(request, data);
                    request.setRequestDuration(System.currentTimeMillis() - startTime);

                    if (!wasCanceled) {
                        boolean hasError = false;
                        if (!response.hasError()) {
                            APIResponse apiResponse = new APIResponse();
                            apiResponse.setResponseText(response.getResponseText());

                            if (callback != null) {
                                // Only the per-request callback's model class is parsed; a null
                                // parse result sets code 422, and the hasError recheck below can
                                // then send the response to onFail instead of onSuccess.
                                Class<?> model = callback.getResponseModelClass();
                                if (model != null) {
                                    apiResponse.setModel(ParseUtils.getModelFromJSON(response.getResponseText(), model));
                                    if (apiResponse.getModel() == null) {
                                        response.setErrorCode(422);
                                    }
                                }
                                if (!response.hasError()) {
                                    callback.onSuccess(request, apiResponse);
                                }
                            }

                            // The global callback gets the same APIResponse, including any model
                            // parsed for the per-request callback.
                            if (!response.hasError() && mGlobalCallback != null) {
                                mGlobalCallback.onSuccess(request, apiResponse);
                            }
                        }
                        // Covers both a transport error and a failed model parse; wasDone turns
                        // false for the onEnd calls below.
                        if (response.hasError()) {
                            wasDone = false;
                            if (callback != null) {
                                callback.onFail(request, response, response.getErrorCode());
                            }
                            if (mGlobalCallback != null) {
                                mGlobalCallback.onFail(request, response, response.getErrorCode());
                            }
                        }
                    }
                    // Reached after success or failure alike, with wasDone true only when no error
                    // was reported.
                    if (callback != null) {
                        callback.onEnd(request, wasDone);
                    }
                    if (mGlobalCallback != null) {
                        mGlobalCallback.onEnd(request, wasDone);
                    }

                } finally {
                    if (!wasCanceled) {
                        // The thread runs outside the synchronized makeRequest, so it takes the
                        // controller lock before changing the shared list.
                        synchronized (APIController.this) {
                            mActiveRequests.remove(request);
                        }
                    }
                }
            }
        }).start();

    }



    /**
     * Uses the same lock as makeRequest and the removal in the request thread.
     */
    public synchronized boolean isRequestActive(APIRequest request) {
        return mActiveRequests.contains(request);
    }

    private void cancelRequest(APIRequest request, APICallback callback) {
        if (callback != null) {
            request.cancel();
            callback.onCancel(request);
            callback.onEnd(request, false);

            mActiveRequests.remove(request);
        }
    }
}
