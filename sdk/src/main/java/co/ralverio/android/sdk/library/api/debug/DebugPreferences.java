package co.ralverio.android.sdk.library.api.debug;

import android.content.Context;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;
import co.ralverio.android.sdk.library.preferences.SharedPreferenceInitializer;
import co.ralverio.android.sdk.library.preferences.types.BooleanPreference;
import co.ralverio.android.sdk.library.preferences.types.StringPreference;

/**
 * Debug settings of the API client, read by APIController and HTTPRequestController.
 */
public class DebugPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "api_debug";

    public DebugPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }

    /**
     * The environment name requests go to; "Custom" selects API_ENVIRONMENT_CUSTOM. Unset, the
     * first environment is used.
     */
    public StringPreference API_ENVIRONMENT = StringPreference("api_environment");
    public StringPreference API_ENVIRONMENT_CUSTOM = StringPreference("api_environment_custom");
    /**
     * Writes every request's log lines to the system log and stores them in LogDatabaseModule.
     */
    public BooleanPreference API_LOG = BooleanPreference("api_log");
}
