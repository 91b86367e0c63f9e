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

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LokaliseSDK {
    public static final String TAG = "LokaliseSDK";

    private static LokaliseSDK instance;

    private static Locale defaultDeviceLocale = null;
    private static String defaultLocaleLanguage = null;
    private static String defaultLocaleRegion = null;
    private static boolean preRelease;
    private static boolean vectorCompatMode;

    public static final boolean DEBUG = false;
    public static final boolean LOGGING = false;

    private String apiKey = null;
    private String projectId = null;
    private String UID = null;
    private APIController apiController;
    private Context context;

    LokaliseDBHelper mDBHelper;

    private static List<LokaliseCallback> callbacks = new ArrayList<>();

    LokalisePreferences preferences;

    private LokaliseSDK(Context context) {
        // Holding the application context keeps an Activity from being retained by the singleton;
        // the given context is the fallback when none is attached.
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        }
        else this.context = context;

        preferences = new LokalisePreferences(this.context);

        // Order matters here. Stale translations are cleared before anything reads them, and the
        // device locale is captured before refreshLocale may replace Locale.getDefault with a
        // saved override.
        checkForApplicationUpdate(this.context);
        updateDefaultLocale();
        checkForVectorCompat();
        refreshLocale();
    }

    public static void addCallback(LokaliseCallback callback) {
        // Duplicates are ignored. The list is static, so callbacks stay referenced until removed.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void removeCallback(LokaliseCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    private void checkForApplicationUpdate(Context context) {
        String applicationBuild = PackageUtils.getApplicationVersionCode(context);
        // When the app's version code changes, translations from the older build are dropped and
        // the bundle id goes back to 0. The next server response then differs from the stored id
        // and triggers a fresh download.
        if (!applicationBuild.equals(preferences.CURRENT_APP_BUILD.get())) {
            preferences.BUNDLE_ID.set(0l);
            preferences.CURRENT_APP_BUILD.set(applicationBuild);
            getDatabase(context).clearTranslations();
        }
    }

    private void updateDefaultLocale() {
        // The device locale is captured only once per process. Later setLocale calls change
        // Locale.getDefault, so this keeps the original value for the device-language header.
        if (defaultDeviceLocale == null) {
            defaultDeviceLocale = Locale.getDefault();
            if (defaultDeviceLocale != null) {
                defaultLocaleLanguage = defaultDeviceLocale.getLanguage();
                defaultLocaleRegion = defaultDeviceLocale.getCountry();
            }
        }
    }

    private void initData(final String apiKey, final String projectId, final Context context) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.projectId = projectId;

        UID = Installation.id(context);

        apiController = APIController.init(this.context);
        apiController.addEnvironment("Production", "https://ota.ralverio.co/v2.0");

        // Headers are built for every request, so they carry the locale and bundle id current at
        // that moment.
        apiController.setHeaderProvider(new HeaderProvider() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new ArrayMap<>();

                String applicationBuild = PackageUtils.getApplicationVersionCode(context);
                Locale currentLocale = context.getResources().getConfiguration().locale;
                String currentLocaleLanguage = currentLocale.getLanguage();
                String currentLocaleRegion = currentLocale.getCountry();
                String appLanguage = currentLocaleLanguage;
                // For example, "en" with region "US" gives "en_US"; an empty region leaves plain
                // "en".
                if (!TextUtils.isStringEmpty(currentLocaleRegion)) {
                    appLanguage += "_" + currentLocaleRegion;
                }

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
                headers.put("X-Lokalise-SDK-Build", String.valueOf(BuildConfig.VERSION_CODE));
                headers.put("X-Lokalise-App-Build", applicationBuild);
                headers.put("X-Lokalise-UID", UID);
                if (preRelease) {
                    headers.put("X-Lokalise-Prerelease", "1");
                }

                StringBuilder userAgentBuilder = new StringBuilder("Lokalise SDK; ");
                userAgentBuilder
                        .append(BuildConfig.VERSION_CODE).append("; ")
                        .append("Android; ")
                        .append(context.getApplicationContext().getPackageName()).append("; ")
                        .append(applicationBuild).append("; ")
                        .append(currentLocale.toString()).append("; ")
                        .append(Build.MODEL).append(" (").append(Build.DEVICE).append("); ")
                        .append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(");");

                headers.put("User-Agent", userAgentBuilder.toString());

                return headers;
            }
        });
    }

    public static void checkForVectorCompat() {
        // When VectorEnabledTintResources is in use, AppCompat's vector-from-resources mode is
        // switched off and the compat flag is recorded for getVectorCompatMode.
        if (VectorEnabledTintResources.shouldBeUsed()) {
            setVectorCompatMode(true);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(false);
        }
    }

    public static void setVectorCompatMode(boolean enabled) {
        vectorCompatMode = enabled;
    }

    public static boolean getVectorCompatMode() {
        return vectorCompatMode;
    }

    private void setLocaleForContext(Context context, String language, String region) {
        // A null or empty language is ignored; an empty region is allowed and gives a
        // language-only Locale.
        if (context == null || language == null) return;
        if (TextUtils.isStringEmpty(language)) return;

        Locale locale = new Locale(language, region);
        // This must run before Locale.setDefault below, or the override would be recorded as the
        // device locale.
        updateDefaultLocale();
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    private void refreshLocale() {
        refreshLocale(context);
    }

    private void refreshLocale(Context context) {
        // The override is kept in preferences, so it is reapplied on every construction and
        // updateContext, across restarts.
        String language = preferences.LANG_OVERRIDE.get();
        String region = preferences.LANG_OVERRIDE_COUNTRY.get();
        if (!TextUtils.isStringEmpty(language)) {
            setLocaleInternal(context, language, region);
        }
    }

    private void setLocaleInternal(String language, String region) {
        setLocaleInternal(context, language, region);
    }

    private void setLocaleInternal(Context context, String language, String region) {
        if (!TextUtils.isStringEmpty(language)) {
            // setLocale(language) stores an empty region, which clears any region saved earlier.
            preferences.LANG_OVERRIDE.set(language);
            preferences.LANG_OVERRIDE_COUNTRY.set(region);
            if (context != null) {
                setLocaleForContext(context, language, region);
            }
            // Applied to both the given context and its application context, so both resolve
            // resources with the new locale.
            if (context.getApplicationContext() != null) {
                setLocaleForContext(context.getApplicationContext(), language, region);
            }
        }
    }

    public static void setLocale(String language) {
        getInstance().setLocaleInternal(language, "");
    }

    public static void setLocale(String language, String region) {
        getInstance().setLocaleInternal(language, region);
    }

    /**
     * The override is applied to the incoming context before it replaces the stored one.
     */
    public void updateContext(Context context) {
        refreshLocale(context);
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        getDatabase().updateContext(this.context);
    }

    public static void setPreRelease(boolean useBeta) {
        preRelease = useBeta;
    }

    public static synchronized LokaliseSDK getInstance() {
        if (instance == null) {
            // Only init or getInstance(Context) create the instance. An instance made by
            // getInstance(Context) alone has no API key, so updateTranslations just logs and
            // returns.
            throw new LokaliseInitException("Lokalise SDK was not initialised! Please call LokaliseSDK.init(<apiKey>, <projectId>) first.");
        }
        return instance;
    }

    public static synchronized LokaliseSDK getInstance(Context context) {
        if (instance == null) {
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            instance = new LokaliseSDK(context);
        }
        return instance;
    }

    @Nullable
    public LokaliseTranslationItem getTranslationInternal(int resourceId, int type) {
        return getDatabase().getTranslation(resourceId, type);
    }

    public static List<LokaliseLocale> getAvailableLocales() {
        return getInstance().getDatabase().getAvailableLocales();
    }

    public LokaliseDBHelper getDatabase() {
        return getDatabase(context);
    }

    public LokaliseDBHelper getDatabase(Context context) {
        // The helper is created lazily with whichever context arrives first; later calls ignore
        // their context argument. The constructor reaches this through checkForApplicationUpdate
        // before any other caller.
        if (mDBHelper == null) {
            mDBHelper = new LokaliseDBHelper(context);
        }
        return mDBHelper;
    }

    /**
     * Initialize LokaliseSDK and return the singleton instance.
     * Once you've called this, you can retrieve the SDK anywhere with a call to LokaliseSDK.getInstance();
     * @param apiKey api key
     * @param projectId project id
     * @param context a valid Android context
     * @return the singleton instance of the LokaliseSDK
     */
    public static synchronized LokaliseSDK init(String apiKey, String projectId, Context context) {
        // init reuses an instance already created by getInstance(Context) and only fills in
        // credentials. Calling it again replaces the key, project id and API controller.
        if (instance == null) {
            instance = new LokaliseSDK(context);
        }

        instance.initData(apiKey, projectId, context);
        return instance;
    }

    public static void updateTranslations() {
        getInstance().updateTranslationsInternal();
    }

    private void updateTranslationsInternal() {
        // Blank or missing credentials skip the request entirely.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            Log.w(TAG, "API key is empty! Aborting update.");
            return;
        }
        if (projectId == null || projectId.trim().isEmpty()) {
            Log.w(TAG, "Project id is empty! Aborting update.");
            return;
        }

        APIController.getInstance().makeRequest(Translations.GET_TRANSLATIONS, new APICallback<Translations.TranslationResponse>() {
            @Override
            public void onSuccess(APIRequest request, APIResponse<Translations.TranslationResponse> response) {
                super.onSuccess(request, response);
                try {

                    Translations.TranslationResponse translationResponse = response.getModel();
                    if (translationResponse.error != null) {
                        // Server reported an error; keep the current translations
                    }
                    else {
                        if (translationResponse.bundle != null) {
                            // A non-numeric version throws NumberFormatException. The catch below
                            // prints it and nothing is downloaded.
                            long newBundleId = Long.parseLong(translationResponse.bundle.version);
                            // The bundle is downloaded only when the server's version differs from
                            // the stored one.
                            if (preferences.BUNDLE_ID.get() != newBundleId) {
                                updateTranslationsFromS3(translationResponse.bundle.file, newBundleId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateTranslationsFromS3(String uri, final long bundleId) {
        APIRequest request = new APIRequest(uri, "", APIRequest.Method.GET);

        APIController.getInstance().makeRequest(request, new APICallback() {
            @Override
            public void onSuccess(APIRequest request, APIResponse response) {
                super.onSuccess(request, response);

                //parse response
                Type typetoken = new TypeToken<List<Translations.TranslationLanguage>>(){}.getType();
                List<Translations.TranslationLanguage> result = ParseUtils.getModelFromJSON(response.getResponseText(), typetoken);

                // The new bundle id is stored only after the database accepts the data. A failed
                // parse or write leaves the old id, so the next update tries again.
                if (result != null && getDatabase().updateTranslations(result)) {
                    // The old id is read before it is overwritten, because both the broadcast and
                    // the callbacks report the old and new versions.
                    long oldBundleId = preferences.BUNDLE_ID.get();
                    preferences.BUNDLE_ID.set(bundleId);
                    if (context != null) {
                        Intent updateIntent = new Intent("co.ralverio.android.sdk.TRANSLATIONS_UPDATED");
                        updateIntent.putExtra("bundle_version_old", oldBundleId);
                        updateIntent.putExtra("bundle_version_new", bundleId);
                        context.sendBroadcast(updateIntent);
                    }
                    if (!callbacks.isEmpty()) {
                        // A callback that adds or removes callbacks from inside
                        // onTranslationsUpdated makes this loop throw
                        // ConcurrentModificationException.
                        for (LokaliseCallback callback : callbacks) {
                            callback.onTranslationsUpdated(oldBundleId, bundleId);
                        }
                    }
                }
            }
        });
    }
}
