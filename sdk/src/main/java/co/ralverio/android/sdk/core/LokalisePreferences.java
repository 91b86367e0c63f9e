/*
 * Typed preference entries stored in the shared preferences file named by PREFERENCE_NAME, each
 * with a key and a default value.
 */
package co.ralverio.android.sdk.core;

import android.content.Context;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;
import co.ralverio.android.sdk.library.preferences.SharedPreferenceInitializer;
import co.ralverio.android.sdk.library.preferences.types.LongPreference;
import co.ralverio.android.sdk.library.preferences.types.StringPreference;

public class LokalisePreferences extends SharedPreferenceInitializer{
    public static final String PREFERENCE_NAME = "topup";

    public LokalisePreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }

    /**
     * Field initializers run after the super constructor, so the helper exists before these
     * entries are created.
     */
    public StringPreference CURRENT_APP_BUILD = StringPreference("current_app_build", "0");
    public LongPreference BUNDLE_ID = LongPreference("bundle_id", 0L);
    /**
     * Empty means no default language; LokaliseDBHelper then adds no default slot to its lookup
     * arguments.
     */
    public StringPreference DEFAULT_LANG = StringPreference("default_lang", "");
    public StringPreference LANG_OVERRIDE = StringPreference("lang_override", "");
    public StringPreference LANG_OVERRIDE_COUNTRY = StringPreference("lang_override_country", "");
}
