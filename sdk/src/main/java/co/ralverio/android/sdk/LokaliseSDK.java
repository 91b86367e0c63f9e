package co.ralverio.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.VectorEnabledTintResources;
import android.util.DisplayMetrics;
import android.util.Log;

import co.ralverio.android.sdk.api.Translations;
import co.ralverio.android.sdk.core.LokaliseDBHelper;
import co.ralverio.android.sdk.core.LokalisePreferences;
import co.ralverio.android.sdk.core.LokaliseTranslationItem;
import co.ralverio.android.sdk.core.callbacks.LokaliseCallback;
import co.ralverio.android.sdk.core.models.LokaliseLocale;
import co.ralverio.android.sdk.exceptions.LokaliseInitException;
import co.ralverio.android.sdk.library.PackageUtils;
import co.ralverio.android.sdk.library.TextUtils;
import co.ralverio.android.sdk.library.api.APIController;
import co.ralverio.android.sdk.library.api.callbacks.APICallback;
import co.ralverio.android.sdk.library.api.interfaces.HeaderProvider;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.api.models.APIResponse;
import co.ralverio.android.sdk.library.api.utils.ParseUtils;
import co.ralverio.android.sdk.utils.Installation;
import co.ralverio.android.sdk.utils.LokaliseUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Central class for Lokalise SDK.
 * <p>
 *     Manages initialization of main components and handles setting and changing of default locale and context.
 *     Use it to initialise Lokalise SDK on application start. <strong>Don't</strong> use in child processes created by service or receivers with <code>android:process</code> attribute.
 * </p>
 * <p>
 *     You can check whether you're in main application process with <code>isWrongProcess()</code> method.
 * </p>
 */
public class LokaliseSDK {
    /**
     * Tag for logging;
     */
    public static final String TAG = "LokaliseSDK";

    /**
     * Enable or disable debug output and debug mode of SDK.
     */
    public static final boolean DEBUG = false;
    /**
     * Suggests you whether to shown logs. Not recommended for production release.
     */
    public static final boolean LOGGING = DEBUG;

    /**
     * Instance of LokaliseSDK
     */
    private static LokaliseSDK instance;
    /**
     * List of callbacks for LokaliseSDK actions listeners
     */
    private static List<LokaliseCallback> callbacks = new ArrayList<>();
    /**
     * Determines, should we check for current process or not. Default value is <code>true</code>.<br/>
     * You can disable this behavior by calling <code>LokaliseSDK.setCrossProcessProtection(false)</code> method.
     */
    private static boolean crossProcessProtection = true;
    /**
     * Determines whether we are in prerelease mode or not. Default value is <code>false</code>.
     */
    private static boolean preRelease = false;
    /**
     * Determines whether to use compatibility mode for vector drawables or not. Default value is <code>false</code>.
     */
    private static boolean vectorCompatMode = false;
    /**
     * Default device locale
     */
    private static Locale defaultDeviceLocale = null;
    /**
     * Default language of device
     */
    private static String defaultLocaleLanguage = null;
    /**
     * Default region of device
     */
    private static String defaultLocaleRegion = null;
    /**
     * Current context of application
     */
    private Context context;
    /**
     * Shared preferences storage instance
     */
    LokalisePreferences preferences;
    /**
     * API Controller instance
     */
    private APIController apiController;
    /**
     * Lokalise API key
     */
    private String apiKey = null;
    /**
     * Lokalise Project id
     */
    private String projectId = null;
    /**
     * Current UID of installation. Will be generated on use <code>LokaliseSDK.init(apiKey, projectId)</code> method.<br/>
     * You can get it from another process by using <code>LokaliseSDK.getCurrentUUID()</code> method.
     */
    private String UID = null;
    /**
     * Private LokaliseSDK constructor.
     * <p>
     *     Can be only called in internal method or while initialization.<br/>
     *     It creates basic context, preferences instance and performs some basic checks.
     * </p>
     * @param context Initial context
     */
    private LokaliseSDK(Context context) {
        // The singleton keeps the application context where one exists, so it does not hold a
        // short-lived context such as an Activity.
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }

        preferences = new LokalisePreferences(this.context);

        // Preferences must exist before the update check, which reads and resets them. The device
        // locale must be captured before refreshLocale calls Locale.setDefault with a saved
        // override, or the override would be recorded as the device locale.
        checkForApplicationUpdate(this.context);
        updateDefaultLocale();
        checkForVectorCompat();
        refreshLocale();
    }

    LokaliseDBHelper mDBHelper;

    /**
     * Add a new {@link LokaliseCallback} into callbacks list.
     * @param callback Callback to add
     */
    public static void addCallback(LokaliseCallback callback) {
        // Each callback is kept at most once, compared by equals.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Remove a {@link LokaliseCallback} from callbacks list.
     * @param callback Callback to remove
     */
    public static void removeCallback(LokaliseCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /**
     * Remove all {@link LokaliseCallback} from callbacks list.
     */
    public static void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Allows to set cross-process protection to on/off state.
     * <p>
     *     Default value is <code>true</code>.
     * </p>
     * @param state State to set
     */
    public static void setCrossProcessProtection(boolean state) {
        crossProcessProtection = state;
    }

    /**
     * Check current process and context state.
     * <p>
     * Checks whether we're in currently running in some child process (with <code>android:process</code> attribute) on application, which can be as result of some Service or CloudMessaging receiver.
     * </p>
     * @return <code>true</code> when we're not in main context, <code>false</code> otherwise.
     */
    public boolean isWrongProcess() {
        if (crossProcessProtection) {
            String currentProcessName = LokaliseUtils.getCurrentProcessName(context);
            String mainProcessName = LokaliseUtils.getMainProcessName(context);
            // If either process name cannot be resolved, this reports the right process, so the
            // SDK proceeds rather than disabling itself.
            return (!TextUtils.isStringEmpty(currentProcessName) && !TextUtils.isStringEmpty(mainProcessName)) && !currentProcessName.equals(mainProcessName);
        }
        return false;
    }

    /**
     * Check current version of application and clears all translations if necessary.
     * <p>
     *     If the application build differs from the saved one, the bundle version is reset and old translations are removed from database. On first load it will be ran as well.
     * </p>
     * @param context Context to use
     */
    private void checkForApplicationUpdate(Context context) {
        String applicationBuild = PackageUtils.getApplicationVersionCode(context);
        // Runs whenever the stored build differs from the installed version code. Resetting
        // BUNDLE_ID to 0 and clearing the table makes the next update fetch the full bundle.
        if (!applicationBuild.equals(preferences.CURRENT_APP_BUILD.get())) {
            // Clear bundle version cache, cleanup db to get everything from network.
            preferences.BUNDLE_ID.set(0L);

            preferences.CURRENT_APP_BUILD.set(applicationBuild);
            getDatabase(context).clearTranslations();
        }
    }

    /**
     * Update device locale static vars
     */
    private void updateDefaultLocale() {
        // Captured once per process, because the fields are static. Later calls keep the first
        // value, so the Device-Language header still reports the device setting after setLocale
        // has changed the default.
        if (defaultDeviceLocale == null) {
            defaultDeviceLocale = Locale.getDefault();
            if (defaultDeviceLocale != null) {
                defaultLocaleLanguage = defaultDeviceLocale.getLanguage();
                defaultLocaleRegion = defaultDeviceLocale.getCountry();
            }
        }
    }

    /**
     * Initialize SDK Data, sets up API controller and set headers provider to work with Lokalise OTA API. Updates local current UUID for installation.
     * @see Installation
     * @param apiKey Lokalise API key
     * @param projectId Lokalise Project Id
     * @param context Current application context
     */
    private void initData(String apiKey, String projectId, Context context) {
        this.context = context.getApplicationContext();

        this.apiKey = apiKey;
        this.projectId = projectId;
        this.UID = Installation.id(context);

        // Key, project and UID are stored even in a child process, but no API controller is set up
        // there. updateTranslationsInternal repeats the process check and returns early.
        if (isWrongProcess()) {
            // currently in wrong process, return
            return;
        }

        apiController = APIController.instance == null ? APIController.init(this.context) : APIController.getInstance();
        apiController.addEnvironment("Production", "https://ota.ralverio.co/v2.0");
        apiController.setHeaderProvider(new HeaderProvider() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new ArrayMap<>();

                String versionCode = PackageUtils.getApplicationVersionCode(context);
                Locale appLocale = context.getResources().getConfiguration().locale;

                String currentLocaleLanguage = appLocale.getLanguage();
                String currentLocaleRegion = appLocale.getCountry();

                String appLanguage = currentLocaleLanguage;
                if (!TextUtils.isStringEmpty(currentLocaleRegion)) {
                    appLanguage += "_" + currentLocaleRegion;
                }

                // Uses the static device locale captured before any override, not the current
                // default.
                String deviceLanguage = defaultLocaleLanguage;
                if (!TextUtils.isStringEmpty(defaultLocaleRegion)) {
                    deviceLanguage += "_" + defaultLocaleRegion;
                }

                headers.put("X-Lokalise-Api-Key", apiKey);
                headers.put("X-Lokalise-Project-Id", projectId);
                headers.put("X-Lokalise-Current-Bundle", String.valueOf(preferences.BUNDLE_ID.get()));
                headers.put("X-Lokalise-Language", currentLocaleLanguage);
                headers.put("X-Lokalise-Region", currentLocaleRegion);
                headers.put("X-Lokalise-App-Language", appLanguage);
                headers.put("X-Lokalise-Device-Language", deviceLanguage);
                // This build number also appears in the User-Agent below. Both places must change
                // together.
                headers.put("X-Lokalise-SDK-Build", String.valueOf(142));
                headers.put("X-Lokalise-App-Build", versionCode);
                headers.put("X-Lokalise-UID", UID);

                if (preRelease) {
                    headers.put("X-Lokalise-Prerelease", "1");
                }

                // Format: "Lokalise SDK; 142; Android; <package>; <versionCode>; <locale>; <MODEL>
                // (<DEVICE>); <RELEASE> (<SDK_INT>);".
                StringBuilder userAgentString = new StringBuilder();
                userAgentString.append("Lokalise SDK; ").append(142).append("; ");
                userAgentString.append("Android; ").append(context.getApplicationContext().getPackageName()).append("; ").append(versionCode).append("; ").append(appLocale.toString()).append("; ");
                userAgentString.append(Build.MODEL).append(" (").append(Build.DEVICE).append("); ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(");");

                headers.put("User-Agent", userAgentString.toString());

                return headers;
            }
        });
    }

    /**
     * Using special library to check for compatibility of vector drawable or not.
     * @see VectorEnabledTintResources
     */
    static public void checkForVectorCompat(){
        // Only when AppCompat's vector tint resources wrapper is in use does this set the compat
        // flag and turn off AppCompat's vector-from-resources loading. Otherwise both stay
        // unchanged.
        if (VectorEnabledTintResources.shouldBeUsed()){
            setVectorCompatMode(true);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(false);
        }
    }

    /**
     * Set TRUE|FALSE to compatibility mode for vector drawables
     * @param state State to set
     */
    public static void setVectorCompatMode(boolean state){
        vectorCompatMode = state;
    }

    /**
     * Get current state of vector compatibility mode.
     * @return Current state of vector compatibile mode
     * @see #checkForVectorCompat()
     */
    public static boolean getVectorCompatMode(){
        return vectorCompatMode;
    }

    /**
     * Set forced locale for specified context.<br/>
     * @param context Context to set locale to.
     * @param language Language to set to. Should not be null.
     * @param region Region to set to. Leave empty for default.
     */
    private void setLocaleForContext(Context context, String language, String region) {
        // A null or empty language is a no-op. The region goes straight into the Locale
        // constructor, where an empty string yields a language-only locale.
        if (context != null && language != null && !TextUtils.isStringEmpty(language)) {
            Locale appLocale = new Locale(language, region);
            // Captures the device locale before Locale.setDefault below replaces the process
            // default. After that, Locale.getDefault no longer reports the device setting.
            updateDefaultLocale();

            Locale.setDefault(appLocale);

            Resources appResources = context.getResources();
            Configuration appConfig = appResources.getConfiguration();
            DisplayMetrics appDisplayMetrics = appResources.getDisplayMetrics();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                appConfig.setLocale(appLocale);
                // The context returned by createConfigurationContext is not kept; updateConfiguration
                // makes the context's own Resources look up the new locale.
                context.createConfigurationContext(appConfig);
                appResources.updateConfiguration(appConfig, appDisplayMetrics);
            } else {
                appConfig.locale = appLocale;
                appResources.updateConfiguration(appConfig, appDisplayMetrics);
            }
        }
    }

    /**
     * Refresh locale in context from preferences
     */
    private void refreshLocale() {
        refreshLocale(context);
    }
    /**
     * Refresh locale with given context from preferences
     * @param context Context to use
     */
    private void refreshLocale(Context context) {
        String language_code_tmp = preferences.LANG_OVERRIDE.get();
        String region_code_tmp = preferences.LANG_OVERRIDE_COUNTRY.get();
        if (!TextUtils.isStringEmpty(language_code_tmp)) {
            setLocaleInternal(context, language_code_tmp, region_code_tmp);
        }
    }

    /**
     * Set locale with shortcodes using the current context
     * @param language_code Language shortcode
     * @param region_code Region shortcode
     */
    private void setLocaleInternal(String language_code, String region_code) {
        setLocaleInternal(context, language_code, region_code);
    }

    /**
     * Set locale with shortcodes and given context to override language
     * @param context Context to use
     * @param language_code Language shortcode
     * @param region_code Region shortcode
     */
    private void setLocaleInternal(Context context, String language_code, String region_code) {
        // An empty language code is ignored entirely. Nothing is saved or applied.
        if (!TextUtils.isStringEmpty(language_code)) {
            // Saved before being applied, so refreshLocale reapplies the same override on the next
            // start or updateContext call.
            preferences.LANG_OVERRIDE.set(language_code);
            preferences.LANG_OVERRIDE_COUNTRY.set(region_code);
            if (context != null) {
                setLocaleForContext(context, language_code, region_code);
            }
            // Applied to the given context and to its application context, since an Activity and
            // the application hold separate Resources.
            if (context != null && context.getApplicationContext() != null) {
                setLocaleForContext(context.getApplicationContext(), language_code, region_code);
            }
        }
    }

    /**
     * You can call this method to set the locale of the application SDK without region shortcode. The locale is saved and overrides the device locale.
     * @param language_code Language shortcode
     */
    public static void setLocale(String language_code) {
        // An empty region gives a language-only locale.
        getInstance().setLocaleInternal(language_code, "");
    }

    /**
     * You can call this method to set the locale of the application SDK. The locale is saved and overrides the device locale.
     * @param language_code Language shortcode
     * @param region_code Country shortcode
     */
    public static void setLocale(String language_code, String region_code) {
        getInstance().setLocaleInternal(language_code, region_code);
    }

    /**
     * Update current context with new context and calls Refresh Locale to update current locale on application start.
     * @param context New context to use
     */
    public void updateContext(Context context) {
        // The locale is refreshed on the passed context before it is replaced by its application
        // context. That way the caller's own context, for example an Activity, gets the override
        // too.
        refreshLocale(context);
        this.context = (context.getApplicationContext() == null ? context : context.getApplicationContext());

        getDatabase().updateContext(this.context);
    }

    /**
     * Set current pre release state. When it's set to true, backend returns prerelease translations on current application.
     * <strong>Important:</strong> do not use on production.
     * @param state State of prerelease
     */
    public static void setPreRelease(boolean state) {
        LokaliseSDK.preRelease = state;
    }

    /**
     * Get current SDK instance. Should be called after the <code>LokaliseSDK.init(string, string, context)</code> method or will throw exception.
     * @return Current instance of LokaliseSDK
     */
    public static synchronized LokaliseSDK getInstance() {
        // Without a context there is no way to build the instance, so a missing init is reported
        // by throwing.
        if (instance == null) {
            throw new LokaliseInitException("Lokalise SDK was not initialised! Please call LokaliseSDK.init(<apiKey>, <projectId>) first.");
        }

        return instance;
    }

    /**
     * Get current SDK instance. Makes new Lokalise SDK instance, if it doesn't have one.
     * @return SDK instance
     */
    public static synchronized LokaliseSDK getInstance(Context context) {
        // Creates an instance without an API key or project id. Until init is called,
        // updateTranslations logs a warning and returns.
        if (instance == null) {
            instance = new LokaliseSDK(context);
        }
        return instance;
    }

    /**
     * Get {@link LokaliseTranslationItem} by string resource id
     * @param resId Id of string resource
     * @param plurals_number Quantity of resources
     * @return {@link LokaliseTranslationItem} if it's found or <code>null</code> if not.
     */
    @Nullable
    public LokaliseTranslationItem getTranslationInternal(int resId, int plurals_number) {
        return getDatabase().getTranslation(resId, plurals_number);
    }

    /**
     * Get list of available {@link LokaliseLocale} installed locally. Can be displayed in Locale selector.
     * @return List of available installed locales.
     */
    public static List<LokaliseLocale> getAvailableLocales() {
        return getInstance().getDatabase().getAvailableLocales();
    }

    /**
     * Gets local {@link LokaliseDBHelper} instance.
     * @return Current instance of {@link LokaliseDBHelper}
     */
    public LokaliseDBHelper getDatabase() {
        return getDatabase(context);
    }
    /**
     * Gets local {@link LokaliseDBHelper} instance.
     * @param context Context to use for DB connection
     * @return Current instance of {@link LokaliseDBHelper}
     */
    public LokaliseDBHelper getDatabase(Context context) {
        // Created once from the first context passed. Later calls return the same helper and
        // ignore their context argument.
        if (mDBHelper == null) {
            mDBHelper = new LokaliseDBHelper(context);
        }

        return mDBHelper;
    }

    /**
     * Initialize Lokalise SDK, creates new LokaliseSDK instance and initializes API Controller to work with Lokalise OTA API.<br/>
     * If instance of SDK was created, it returns it with new initialized data.
     * @param apiKey API Key to use for headers
     * @param projectId Project Id to use for headers
     * @param context Initial context
     * @return Current instance of Lokalise SDK
     */
    public static synchronized LokaliseSDK init(String apiKey, String projectId, Context context) {
        // A repeated init reuses the existing instance. It replaces the key, project id and UID,
        // and registers the API controller and header provider again.
        if (instance == null) {
            instance = new LokaliseSDK(context);
        }

        instance.initData(apiKey, projectId, context);

        return instance;
    }

    /**
     * Returns current UUID of installation
     * @return UUID of installation
     */
    public static String getCurrentUUID() {
        return Installation.id(getInstance().context);
    }

    /**
     * <p>
     *     You can initiate translations update, just call this static method to do it.<br/>
     *     It will get response from network, check bundle and will download new translations when the bundle version is new.
     * </p>
     */
    public static void updateTranslations() {
        getInstance().updateTranslationsInternal();
    }

    /**
     * Asks backend for the current translations bundle. If its version differs from the saved one, fetches the bundle from network and stores the translations in local database.
     */
    private void updateTranslationsInternal() {
        if (isWrongProcess()) {
            return;
        }

        // Keys made only of whitespace are treated as empty.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            Log.w(TAG, "API key is empty! Aborting update.");
            return;
        }

        if (projectId == null || projectId.trim().isEmpty()) {
            Log.w(TAG, "Project id is empty! Aborting update.");
            return;
        }

        APICallback<Translations.TranslationResponse> callback = new APICallback<Translations.TranslationResponse>() {
            @Override
            public void onSuccess(APIRequest apiRequest, APIResponse<Translations.TranslationResponse> apiResponse) {
                super.onSuccess(apiRequest, apiResponse);
                try {
                    Translations.TranslationResponse translationResponse = apiResponse.getModel();
                    if (translationResponse.error == null) {
                        if (translationResponse.bundle != null) {
                            // The version must parse as a long. A non-numeric value throws, is
                            // caught below, and only prints a stack trace. Any error response or
                            // missing bundle ends the update silently.
                            long newBundleId = Long.parseLong(translationResponse.bundle.version);
                            // Any difference triggers a download, not only a higher version, so a
                            // lower version from the backend is also applied. After an app update
                            // the saved id is 0, so any nonzero version downloads.
                            if (preferences.BUNDLE_ID.get() != newBundleId) {
                                updateTranslationsFromS3(translationResponse.bundle.file, newBundleId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        APIController.getInstance().makeRequest(Translations.GET_TRANSLATIONS, callback);
    }

    /**
     * Download translations bundle from network and save it into local database.
     * @param url Url of bundle from network
     * @param newBundleVersion Version of new bundle
     */
    private void updateTranslationsFromS3(String url, final long newBundleVersion) {
        APIRequest request = new APIRequest(url, "", APIRequest.Method.GET);
        APICallback callback = new APICallback() {
            @Override
            public void onSuccess(APIRequest apiRequest, APIResponse apiResponse) {
                super.onSuccess(apiRequest, apiResponse);

                Type listType = new TypeToken<List<Translations.TranslationLanguage>>(){}.getType();
                List<Translations.TranslationLanguage> translations = ParseUtils.getModelFromJSON(apiResponse.getResponseText(), listType);
                // A null parse result, or a failed database update, leaves BUNDLE_ID unchanged.
                // The next updateTranslations call then sees the same difference and downloads
                // again.
                if (translations != null) {
                    boolean updateResult = getDatabase().updateTranslations(translations);
                    if (updateResult) {
                        // Read before the overwrite below, so the broadcast and callbacks can
                        // report both versions.
                        long oldBundleVersion = preferences.BUNDLE_ID.get();
                        // Save new version of bundle only on successful database update
                        preferences.BUNDLE_ID.set(newBundleVersion);

                        if (context != null) {
                            // Context can be null, so we just won't send any notifications
                            Intent intent = new Intent(LokaliseDefines.INTENT_TRANSLATIONS_UPDATED);
                            intent.putExtra(LokaliseDefines.EXTRA_BUNDLE_VERSION_OLD, oldBundleVersion);
                            intent.putExtra(LokaliseDefines.EXTRA_BUNDLE_VERSION_NEW, newBundleVersion);
                            context.sendBroadcast(intent);
                        }
                        if (!callbacks.isEmpty()) {
                            // Iterates over a copy so a callback can add or remove callbacks
                            // without breaking the loop. The contains check skips any callback
                            // removed by an earlier one in this same pass.
                            List<LokaliseCallback> tmpCallbacks = new ArrayList<>(callbacks);
                            for (LokaliseCallback tmpCallback : tmpCallbacks) {
                                if (callbacks.contains(tmpCallback)) {
                                    tmpCallback.onTranslationsUpdated(oldBundleVersion, newBundleVersion);
                                }
                            }
                            tmpCallbacks.clear();
                        }
                    }
                }
            }
        };

        APIController.getInstance().makeRequest(request, callback);
    }
}
