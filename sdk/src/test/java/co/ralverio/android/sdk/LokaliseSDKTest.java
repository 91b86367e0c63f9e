/*
 * Exercises the LokaliseSDK singleton: creation with and without credentials, clearing of stored
 * translations when the app's version code changes, locale overrides that persist across
 * instances, and the guard against running outside the main process. Each test starts from
 * TestSupport.reset, which drops the singletons but keeps the application, so a later getInstance
 * in the same test reads what an earlier instance saved.
 */
package co.ralverio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;

import co.ralverio.android.sdk.core.models.LokaliseLocale;
import co.ralverio.android.sdk.exceptions.LokaliseInitException;
import co.ralverio.android.sdk.library.api.APIController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LokaliseSDKTest {
    /**
     * en is the default language; de-AT has only greeting, so under de-AT welcome has to fall back
     * to de.
     */
    private static final String BUNDLE = "[{\"iso\":\"en\",\"is_default\":1,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hi\"}]},"
            + "{\"iso\":\"de\",\"is_default\":0,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hallo\"},{\"type\":0,\"key\":\"welcome\",\"value\":\"Willkommen\"}]},"
            + "{\"iso\":\"de-AT\",\"is_default\":0,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Servus\"}]}]";

    private Context app;

    @Before
    public void setUp() {
        app = TestSupport.reset();
    }

    @Test
    public void startUp() {
        // Before init or getInstance(context) there is no instance, and the no-argument
        // getInstance throws instead of returning null.
        assertThrows(LokaliseInitException.class, LokaliseSDK::getInstance);
        LokaliseSDK sdk = LokaliseSDK.init("key", "project", app);
        assertSame(sdk, LokaliseSDK.getInstance());

        TestSupport.reset();
        // getInstance(context) creates an instance without an API key, so updateTranslations logs
        // and stops instead of sending a request.
        LokaliseSDK.getInstance(app);
        LokaliseSDK.updateTranslations();
        assertEquals("API key is empty! Aborting update.", ShadowLog.getLogsForTag(LokaliseSDK.TAG).get(0).msg);
    }

    @Test
    public void changedAppVersionClearsTranslations() throws Exception {
        LokaliseSDK sdk = LokaliseSDK.getInstance(app);
        sdk.getDatabase().updateTranslations(TestSupport.bundle(BUNDLE));
        // BUNDLE_ID is the stored bundle version; setting it shows whether a later instance keeps
        // it or clears it.
        sdk.preferences.BUNDLE_ID.set(5L);

        TestSupport.reset();
        sdk = LokaliseSDK.getInstance(app);
        // The version code is unchanged, so the new instance keeps both the preference and the
        // database rows.
        assertEquals(5L, sdk.preferences.BUNDLE_ID.get());
        assertNotNull(sdk.getDatabase().getTranslation("greeting", 0));

        // A higher versionCode makes the next instance treat the stored bundle as stale: BUNDLE_ID
        // goes back to 0 and the translations are dropped.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        TestSupport.reset();
        sdk = LokaliseSDK.getInstance(app);
        assertEquals(0L, sdk.preferences.BUNDLE_ID.get());
        assertNull(sdk.getDatabase().getTranslation("greeting", 0));
    }

    @Test
    public void languageSwitch() {
        LokaliseSDK sdk = LokaliseSDK.init("key", "project", app);
        sdk.getDatabase().updateTranslations(TestSupport.bundle(BUNDLE));
        LokaliseResources resources = new LokaliseResources(app);
        assertEquals("Hi", resources.getString("greeting"));

        // Stored translations switch at once, and packaged resources follow the new locale too, as
        // the German name_hint shows.
        LokaliseSDK.setLocale("de");
        assertEquals("Hallo", resources.getString("greeting"));
        assertEquals("Dein Name", app.getString(R.string.name_hint));
        LokaliseSDK.setLocale("de", "AT");
        assertEquals("Servus", resources.getString("greeting"));
        // de-AT has greeting but not welcome, so welcome comes from de.
        assertEquals("Willkommen", resources.getString("welcome"));

        // The override is saved: the next instance and updateContext apply it again.
        app.getResources().getConfiguration().setLocale(Locale.US);
        TestSupport.reset();
        LokaliseSDK.getInstance(app);
        // The new instance applied the saved de-AT override to the application configuration,
        // replacing the en-US set above.
        assertEquals(new Locale("de", "AT"), app.getResources().getConfiguration().locale);
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        Context other = app.createConfigurationContext(english);
        // updateContext applies the override to whatever context it is given, here one created for
        // English.
        LokaliseSDK.getInstance().updateContext(other);
        assertEquals(new Locale("de", "AT"), other.getResources().getConfiguration().locale);

        List<String> locales = new ArrayList<>();
        for (LokaliseLocale locale : LokaliseSDK.getAvailableLocales()) {
            locales.add(locale.getLanguage() + "/" + locale.getRegion());
        }
        Collections.sort(locales);
        // Available locales come from the stored bundle; the region is lower-cased and empty when
        // there is none, so de-AT becomes de/at.
        assertEquals(List.of("de/", "de/at", "en/"), locales);
    }

    @Test
    public void processGuardAndInstallationId() throws Exception {
        TestSupport.Server server = new TestSupport.Server().on("/android", 200, "{}");
        TestSupport.useEnvironment(app, server.url());
        // Robolectric reports this pid as the package's :sync process, whose name differs from the
        // main process name, so the SDK sees itself in the wrong process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":sync", Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        LokaliseSDK.init("key", "project", app);
        assertTrue(LokaliseSDK.getInstance().isWrongProcess());
        LokaliseSDK.updateTranslations();
        // With the guard on, updateTranslations returns before any API controller is created, so
        // its instance stays null.
        assertNull(APIController.instance);

        // Turning protection off changes isWrongProcess at once, and the next init can send the
        // request.
        LokaliseSDK.setCrossProcessProtection(false);
        assertFalse(LokaliseSDK.getInstance().isWrongProcess());
        LokaliseSDK.init("key", "project", app);
        LokaliseSDK.updateTranslations();
        TestSupport.awaitRequests();
        assertEquals(List.of("GET /android"), server.requests);
        server.stop();

        String id = LokaliseSDK.getCurrentUUID();
        // A UUID string is 36 characters long; the same value comes back on later calls and after
        // a reset followed by a new init.
        assertEquals(36, id.length());
        assertEquals(id, LokaliseSDK.getCurrentUUID());
        TestSupport.reset();
        LokaliseSDK.init("key", "project", app);
        assertEquals(id, LokaliseSDK.getCurrentUUID());
    }
}
