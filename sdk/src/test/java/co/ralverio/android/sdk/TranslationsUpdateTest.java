/*
 * Runs the whole update flow against the local server: updateTranslations asks /android for the
 * latest bundle, downloads the file it names when the version differs from the stored one, stores
 * it, and reports the change through the registered callback and a broadcast. The second test
 * shows that an error body or a blank key leaves everything untouched.
 */
package co.ralverio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import co.ralverio.android.sdk.library.api.APIController;

import com.sun.net.httpserver.Headers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationsUpdateTest {
    private Context app;
    private TestSupport.Server server;
    /**
     * A thread-safe list, since the SDK callback may run on a thread other than the test's.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        server = new TestSupport.Server();
        TestSupport.useEnvironment(app, server.url());
        // Added after reset, because reset clears the callbacks; each update is recorded as
        // old->new, for example 0->7.
        LokaliseSDK.addCallback((oldVersion, newVersion) -> updates.add(oldVersion + "->" + newVersion));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveVersion(String version) {
        // The file URL points back at this server, so the download is recorded too.
        server.on("/android", 200, "{\"bundle\":{\"version\":\"" + version + "\",\"file\":\"" + server.url() + "/bundle.json\"}}")
                .on("/bundle.json", 200, "[{\"iso\":\"en\",\"is_default\":1,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hello from the bundle\"}]}]");
    }

    @Test
    public void newBundleIsDownloadedAndStored() throws Exception {
        serveVersion("7");
        LokaliseSDK.init("key", "project", app);
        LokaliseSDK.updateTranslations();
        TestSupport.awaitRequests();

        assertEquals(List.of("GET /android", "GET /bundle.json"), server.requests);
        Headers headers = server.headers.get(0);
        assertEquals("key", headers.getFirst("X-Lokalise-Api-Key"));
        assertEquals("project", headers.getFirst("X-Lokalise-Project-Id"));
        // A fresh install reports bundle 0; once version 7 is stored, the next check reports 7, as
        // asserted below.
        assertEquals("0", headers.getFirst("X-Lokalise-Current-Bundle"));
        assertEquals(LokaliseSDK.getCurrentUUID(), headers.getFirst("X-Lokalise-UID"));
        // The User-Agent begins with fixed fields and the package name; whatever follows the last
        // separator is not checked.
        assertTrue(headers.getFirst("User-Agent").startsWith("Lokalise SDK; 142; Android; " + app.getPackageName() + "; "));

        assertEquals(7L, LokaliseSDK.getInstance().preferences.BUNDLE_ID.get());
        assertEquals(List.of("0->7"), updates);
        Intent broadcast = shadowOf((android.app.Application) app).getBroadcastIntents().get(0);
        assertEquals(LokaliseDefines.INTENT_TRANSLATIONS_UPDATED, broadcast.getAction());
        assertEquals(0L, broadcast.getLongExtra(LokaliseDefines.EXTRA_BUNDLE_VERSION_OLD, -1));
        assertEquals(7L, broadcast.getLongExtra(LokaliseDefines.EXTRA_BUNDLE_VERSION_NEW, -1));
        // When read by id, the downloaded value replaces the packaged greeting.
        assertEquals("Hello from the bundle", new LokaliseResources(app).getString(R.string.greeting));

        // The same version again downloads nothing.
        LokaliseSDK.updateTranslations();
        TestSupport.awaitRequests();
        // Only the /android check is sent again; with version 7 already stored there is no second
        // download and no second callback.
        assertEquals(List.of("GET /android", "GET /bundle.json", "GET /android"), server.requests);
        assertEquals("7", server.headers.get(2).getFirst("X-Lokalise-Current-Bundle"));
        assertEquals(1, updates.size());
    }

    @Test
    public void errorBodyOrEmptyKeyStoresNothing() throws Exception {
        // A 401 with an error body: the version check is sent but nothing is downloaded.
        server.on("/android", 401, "{\"error\":{\"code\":\"401\",\"message\":\"Invalid API key\"}}");
        LokaliseSDK.init("key", "project", app);
        LokaliseSDK.updateTranslations();
        TestSupport.awaitRequests();
        assertEquals(List.of("GET /android"), server.requests);

        // A key of a single space counts as empty, so no request is made and the count stays at
        // one.
        LokaliseSDK.init(" ", "project", app);
        LokaliseSDK.updateTranslations();
        TestSupport.awaitRequests();
        assertEquals(1, server.requests.size());
        assertTrue(updates.isEmpty());
        assertEquals(0L, LokaliseSDK.getInstance().preferences.BUNDLE_ID.get());
        // With nothing stored, there are no locales at all.
        assertTrue(LokaliseSDK.getAvailableLocales().isEmpty());
    }
}
