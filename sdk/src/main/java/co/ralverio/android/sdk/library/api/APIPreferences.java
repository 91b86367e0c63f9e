/*
 * Holds a typed long preference for the server time offset, created by the base class on the
 * preference helper passed in.
 */
package co.ralverio.android.sdk.library.api;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;
import co.ralverio.android.sdk.library.preferences.SharedPreferenceInitializer;
import co.ralverio.android.sdk.library.preferences.types.LongPreference;

public class APIPreferences extends SharedPreferenceInitializer {

    public APIPreferences(SharedPreferenceHelper sharedPreference) {
        // Java runs super() before field initializers, so the base class already has the helper
        // when SERVER_TIME_OFFSET is built.
        super(sharedPreference);
    }

    /**
     * Stored under "time_offset". It reads 0 until a value has been saved.
     */
    public LongPreference SERVER_TIME_OFFSET = LongPreference("time_offset", 0L);

}
