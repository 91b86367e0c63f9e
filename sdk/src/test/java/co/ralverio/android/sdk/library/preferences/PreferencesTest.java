/*
 * Declares typed preferences over one "settings" store and checks defaults, getter transforms,
 * allowed-value lists and null handling. It then checks that values written through one Settings
 * instance are read back by a fresh one.
 */
package co.ralverio.android.sdk.library.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.ralverio.android.sdk.library.preferences.types.BooleanPreference;
import co.ralverio.android.sdk.library.preferences.types.DoublePreference;
import co.ralverio.android.sdk.library.preferences.types.IntegerPreference;
import co.ralverio.android.sdk.library.preferences.types.LongPreference;
import co.ralverio.android.sdk.library.preferences.types.StringPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Bumped by TOKEN's default supplier on each read of the unset key, so reads give "token1"
     * then "token2" and the generated default is not saved.
     */
    private int generated = 0;

    class Settings extends SharedPreferenceInitializer {
        Settings(Context context) {
            super(new SharedPreferenceHelper(context, "settings"));
        }

        /**
         * Only "A" and "B" are allowed; setting "C" later reads back the default "A".
         */
        StringPreference MODE = StringPreference("mode", new String[]{"A", "B"}, "A");
        /**
         * The getter uppercases on read: the default "xx" reads "XX" and a stored "de" reads "DE".
         */
        StringPreference CODE = StringPreference("code", "xx", StringPreference.UpperCaseGetter);
        StringPreference TOKEN = StringPreference("token", () -> "token" + (++generated));
        StringPreference NAME = StringPreference("name", "nobody");
        /**
         * Without a default, integer and long preferences read -1 and the boolean FLAG reads
         * false.
         */
        IntegerPreference COUNT = IntegerPreference("count");
        /**
         * The getter doubles the stored value: the default 3 reads 6, and a stored 4 reads 8.
         */
        IntegerPreference DOUBLED = IntegerPreference("doubled", 3, value -> value * 2);
        LongPreference ID = LongPreference("id");
        DoublePreference RATIO = DoublePreference("ratio", 0.5);
        BooleanPreference FLAG = BooleanPreference("flag");
        /**
         * The getter inverts the stored value: unset (false) reads true, and a stored true reads
         * false.
         */
        BooleanPreference NEGATED = BooleanPreference("negated", value -> !value);
    }

    @Test
    public void typedPreferences() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        assertEquals("A", settings.MODE.get());
        assertEquals("XX", settings.CODE.get());
        assertEquals("token1", settings.TOKEN.get());
        assertEquals("token2", settings.TOKEN.get());
        assertEquals(-1, settings.COUNT.get());
        assertEquals(6, settings.DOUBLED.get());
        assertEquals(-1L, settings.ID.get());
        assertEquals(0.5, settings.RATIO.get(), 0);
        assertFalse(settings.FLAG.get());
        assertTrue(settings.NEGATED.get());

        settings.MODE.set("B");
        assertEquals("B", settings.MODE.get());
        settings.MODE.set("C");
        assertEquals("A", settings.MODE.get());
        settings.CODE.set("de");
        assertEquals("DE", settings.CODE.get());
        settings.NAME.set("Ana");
        assertEquals("Ana", settings.NAME.get());
        // Setting null makes get fall back to the default "nobody".
        settings.NAME.set(null);
        assertEquals("nobody", settings.NAME.get());
        settings.COUNT.set(4);
        settings.DOUBLED.set(4);
        // 2^40 is beyond int range, so reading it back checks that the full long is kept.
        settings.ID.set(1L << 40);
        settings.RATIO.set(0.1);
        settings.FLAG.set(true);
        settings.NEGATED.set(true);
        // A second instance over the same "settings" store shows that the values written above
        // were persisted, not just held in memory.
        Settings reread = new Settings(RuntimeEnvironment.getApplication());
        assertEquals(4, reread.COUNT.get());
        assertEquals(8, reread.DOUBLED.get());
        assertEquals(1L << 40, reread.ID.get());
        assertEquals(0.1, reread.RATIO.get(), 0);
        assertTrue(reread.FLAG.get());
        assertFalse(reread.NEGATED.get());
    }
}
