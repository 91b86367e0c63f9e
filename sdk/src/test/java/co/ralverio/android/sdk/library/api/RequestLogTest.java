/*
 * Drives a GET to "/ping" through APIController against a local test server and checks what
 * LogDatabaseModule records while the API log preference is on. It then deletes and clears those
 * records, turns the log off, and checks that nothing is stored and no line tagged "HTTPRequest "
 * is written.
 */
package co.ralverio.android.sdk.library.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.ralverio.android.sdk.TestSupport;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.databases.MainDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestLogTest {

    @Test
    public void requestLinesAreStoredWhileTheLogIsOn() throws Exception {
        Context app = TestSupport.reset();
        TestSupport.Server server = new TestSupport.Server().on("/ping", 200, "pong");
        TestSupport.useEnvironment(app, server.url());
        APIController controller = APIController.init(app);
        controller.addEnvironment("Production", "https://production.invalid");
        DebugPreferences debugPreferences = new DebugPreferences(app);

        // Taken before logging is enabled, so the stored request date must be at or after it.
        long before = System.currentTimeMillis();
        debugPreferences.API_LOG.set(true);
        APIRequest request = new APIRequest("/ping", APIRequest.Method.GET);
        controller.makeRequest(request);
        TestSupport.awaitRequests();
        LogDatabaseModule log = MainDatabase.getModule(LogDatabaseModule.class);
        assertArrayEquals(new String[]{"/ping"}, log.getUrls());
        assertArrayEquals(new String[]{request.getUID()}, log.getRequests("/ping"));
        // The test asserts on key order, so getRequest must return its lines in the order they
        // were recorded: five fixed opening lines and "Request end" last.
        List<String> lines = new ArrayList<>(log.getRequest(request.getUID()).keySet());
        assertEquals(List.of("Request start", "Timeout value", "URL", "Final URL", "Method"), lines.subList(0, 5));
        assertEquals("pong", log.getRequest(request.getUID()).get("Response text"));
        assertEquals("Request end", lines.get(lines.size() - 1));
        assertTrue(log.getRequestDate(request.getUID()) >= before);
        assertEquals(1, log.getRequestCount("/ping"));

        // After the only entry is deleted, the same request is sent again so that clearRequests
        // has something to remove; clearing also drops "/ping" from getUrls.
        log.deleteRequest(request.getUID());
        assertEquals(0, log.getRequests("/ping").length);
        controller.makeRequest(request);
        TestSupport.awaitRequests();
        log.clearRequests("/ping");
        assertEquals(0, log.getUrls().length);

        debugPreferences.API_LOG.set(false);
        // Cleared here so that the check below sees only log output from the request sent with
        // logging off.
        ShadowLog.clear();
        controller.makeRequest(request);
        TestSupport.awaitRequests();
        assertEquals(0, log.getUrls().length);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(line -> line.tag.startsWith("HTTPRequest ")));
        // Three, one for each makeRequest call, so turning the log off does not stop requests from
        // reaching the server.
        assertEquals(3, server.requests.size());
        server.stop();
    }
}
