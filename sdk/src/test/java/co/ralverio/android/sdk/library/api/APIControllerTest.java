/*
 * Tests the HTTP client APIController against the local server: choice of environment and key,
 * encoding of request data for each method and post format, the order of per-request and global
 * callbacks, failure codes, polling of accepted jobs, retry after a timeout, and custom and WSSE
 * headers. setUp registers Production and then points the debug preferences at Custom with the
 * server's address, so every request reaches the server; send waits for the active list to empty
 * before the test asserts.
 */
package co.ralverio.android.sdk.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import co.ralverio.android.sdk.TestSupport;
import co.ralverio.android.sdk.library.api.HTTPRequestController.RequestProgressModel;
import co.ralverio.android.sdk.library.api.callbacks.APICallback;
import co.ralverio.android.sdk.library.api.callbacks.HTTPResponse;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;
import co.ralverio.android.sdk.library.api.interfaces.WSSEAuthenticator;
import co.ralverio.android.sdk.library.api.models.APIRequest;
import co.ralverio.android.sdk.library.api.models.APIResponse;
import co.ralverio.android.sdk.library.api.models.data.APIObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIControllerTest {
    private Context app;
    private TestSupport.Server server;
    private APIController controller;
    /** What the callbacks were told, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Public, with a public field, so the JSON parser can fill text from a body such as
     * {"text":"hi"}.
     */
    public static class Greeting {
        public String text;
    }

    /** Records every call; T is read from an anonymous subclass's type argument. */
    private class Recorder<T> extends APICallback<T> {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onStart(APIRequest request) {
            events.add(name + " start");
        }

        @Override
        public void onSuccess(APIRequest request, APIResponse<T> response) {
            Object model = response.getModel();
            // A parsed Greeting contributes its text; otherwise the raw response text is used,
            // which is how done and late are recorded.
            events.add(name + " success " + (model instanceof Greeting ? ((Greeting) model).text : response.getResponseText()));
        }

        @Override
        public void onFail(APIRequest request, HTTPResponse response, int code) {
            // A null response, as in the offline case, adds nothing; otherwise getErrorMessage is
            // appended even when it is null, which shows up as the word null.
            events.add(name + " fail " + code + (response == null ? "" : " " + response.getErrorMessage()));
        }

        @Override
        public void onEnd(APIRequest request, boolean done) {
            events.add(name + " end " + done);
        }

        @Override
        public void onRepeat(APIRequest request, RequestProgressModel progress) {
            events.add(name + " repeat " + progress.current + "/" + progress.total + " " + progress.message);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        server = new TestSupport.Server();
        controller = APIController.init(app);
        // Environments are kept in the order added, and index 0 is the fallback for unknown or
        // null names, as environmentsAndStripeKeys checks.
        controller.addEnvironment("Production", "https://production.invalid");
        TestSupport.useEnvironment(app, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(APIRequest request, APICallback callback) throws InterruptedException {
        controller.makeRequest(request, callback);
        TestSupport.awaitRequests();
    }

    @Test
    public void environmentsAndStripeKeys() {
        controller.addEnvironment("Staging", "https://staging.invalid");
        // Custom is reserved because its URL comes from the debug preferences, so adding it
        // throws.
        assertThrows(RuntimeException.class, () -> controller.addEnvironment("Custom", "https://custom.invalid"));
        assertEquals("https://staging.invalid", controller.getEnvironmentURL("Staging"));
        assertEquals(server.url(), controller.getEnvironmentURL("Custom"));
        String first = controller.getEnvironmentURL(0);
        // Unknown and null names both fall back to the environment at index 0.
        assertEquals(first, controller.getEnvironmentURL("Unknown"));
        assertEquals(first, controller.getEnvironmentURL((String) null));

        DebugPreferences debugPreferences = new DebugPreferences(app);
        // The live key belongs to Production alone; Staging, with no key of its own, gets the test
        // key and uses the sandbox.
        controller.addStripeKeyForEnvironment("Production", "pk_live");
        controller.setStripeKeyTest("pk_test");
        debugPreferences.API_ENVIRONMENT.set("Production");
        assertEquals("pk_live", controller.geStripeKeyForCurrentEnvironment());
        assertFalse(controller.useSandboxForCurrentEnvironment());
        debugPreferences.API_ENVIRONMENT.set("Staging");
        assertEquals("pk_test", controller.geStripeKeyForCurrentEnvironment());
        assertTrue(controller.useSandboxForCurrentEnvironment());
    }

    @Test
    public void requestDataFormatsAndCallbacks() throws Exception {
        server.on("/greeting", 200, "{\"text\":\"hi\"}");
        controller.setGlobalCallback(new Recorder<>("global"));
        APIObject fields = new APIObject(2);
        fields.put("name", "Ana Maria");
        // The fields keep insertion order in every encoding below: name, then age.
        fields.put("age", 7);

        APIRequest get = new APIRequest("/greeting", APIRequest.Method.GET);
        controller.makeRequest(get, fields, new Recorder<Greeting>("request") {});
        // The request counts as active from makeRequest until its callbacks have finished.
        assertTrue(controller.isRequestActive(get));
        TestSupport.awaitRequests();
        assertFalse(controller.isRequestActive(get));
        // At each stage the request's own callback runs before the global one, and end reports
        // true after a success.
        assertEquals(List.of("request start", "global start", "request success hi", "global success hi", "request end true", "global end true"), events);

        APIRequest post = new APIRequest("/greeting", APIRequest.Method.POST);
        // No callback here; by default POST fields are form-encoded in the body with spaces as +,
        // while GET put them in the query string.
        controller.makeRequest(post, fields);
        TestSupport.awaitRequests();
        // The JSON format changes only how an APIObject is sent; a JSONObject or a raw string is
        // sent as given.
        controller.setPostFormat(APIController.PostFormat.JSON);
        controller.makeRequest(post, fields);
        TestSupport.awaitRequests();
        controller.makeRequest(post, new JSONObject().put("name", "Ana"));
        TestSupport.awaitRequests();
        controller.makeRequest(post, "raw text", null);
        TestSupport.awaitRequests();
        assertEquals(List.of("GET /greeting?name=Ana+Maria&age=7", "POST /greeting name=Ana+Maria&age=7",
                "POST /greeting {\"name\":\"Ana Maria\",\"age\":7}", "POST /greeting {\"name\":\"Ana\"}", "POST /greeting raw text"), server.requests);
    }

    @Test
    public void failures() throws Exception {
        // Four failing endpoints: a body that is not a Greeting, a 500, an empty 404, and a 200
        // whose body holds an error object.
        server.on("/text", 200, "not a model")
                .on("/broken", 500, "{\"message\":\"down\"}")
                .on("/gone", 404, "")
                .on("/refused", 200, "{\"error\":{\"code\":\"1201\",\"message\":\"Not allowed\"}}");
        send(new APIRequest("/text", APIRequest.Method.GET), new Recorder<Greeting>("model") {});
        send(new APIRequest("/broken", APIRequest.Method.GET), new Recorder<>("status"));
        send(new APIRequest("/gone", APIRequest.Method.GET), new Recorder<>("empty"));
        send(new APIRequest("/refused", APIRequest.Method.GET), new Recorder<>("body"));
        // Without an active network the request never reaches the server and start is not
        // reported; the failure code is 499.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(new APIRequest("/text", APIRequest.Method.GET), new Recorder<>("offline"));
        // A body that does not parse into the expected model fails with 422, while an error object
        // inside a 200 reports its own code and message.
        assertEquals(List.of("model start", "model fail 422 null", "model end false",
                "status start", "status fail 500 null", "status end false",
                "empty start", "empty fail 404 null", "empty end false",
                "body start", "body fail 1201 Not allowed", "body end false",
                "offline fail 499", "offline end false"), events);
        // Four, not five, because the offline request was never sent.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void acceptedRequestIsPolledWithItsKey() throws Exception {
        // The POST is answered with 202, a request_key and progress; the follow-up GET gets 200
        // with the final text.
        server.on("/job", exchange -> TestSupport.Server.send(exchange, exchange.getRequestMethod().equals("POST") ? 202 : 200,
                exchange.getRequestMethod().equals("POST") ? "{\"request_key\":\"k1\",\"progress\":{\"current\":1,\"total\":2,\"message\":\"working\"}}" : "done"));
        send(new APIRequest("/job", APIRequest.Method.POST), new Recorder<>("job"));
        // The controller polls the same path with GET and passes the key as request_key.
        assertEquals(List.of("POST /job", "GET /job?request_key=k1"), server.requests);
        // The progress from the 202 reaches onRepeat as current/total and message before the
        // poll's success.
        assertEquals(List.of("job start", "job repeat 1/2 working", "job success done", "job end true"), events);
    }

    @Test
    public void timeoutIsRetried() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.on("/slow", exchange -> {
            if (calls.incrementAndGet() == 1) {
                try {
                    // Only the first call sleeps past APIConfig.REQUEST_TIMEOUT, so the client
                    // gives up on it and the retry is answered at once.
                    Thread.sleep(APIConfig.REQUEST_TIMEOUT + 1000);
                } catch (InterruptedException ignored) {
                }
            }
            TestSupport.Server.send(exchange, 200, "late");
        });
        send(new APIRequest("/slow", APIRequest.Method.GET), new Recorder<>("slow"));
        assertNull(server.headers.get(0).getFirst("X-Retry"));
        // The retry carries X-Retry 1 and the first attempt none, yet the callback sees only one
        // start and one success.
        assertEquals("1", server.headers.get(1).getFirst("X-Retry"));
        assertEquals(List.of("slow start", "slow success late", "slow end true"), events);
    }

    @Test
    public void headersAndWSSEWithOneTimeResync() throws Exception {
        // Error code 100 makes the client resend once, with a token made for another server time
        // offset; the second reply has the same error and is reported as the failure.
        server.on("/secure", 200, "{\"error\":{\"code\":\"100\",\"message\":\"Expired\"}}");
        boolean[] authorized = {true};
        // Provider headers go out with each request, blank values included.
        controller.setHeaderProvider(() -> Map.of("X-App", "demo", "X-Blank", "  "));
        controller.setAuthenticator(new WSSEAuthenticator() {
            @Override
            public boolean isAuthorized() {
                return authorized[0];
            }

            @Override
            public String generateWSSE(long serverTimeOffset) {
                return "token " + serverTimeOffset;
            }
        });
        APIRequest request = new APIRequest("/secure", APIRequest.Method.GET);
        request.needAuthorization = true;
        send(request, new Recorder<>("secure"));
        // Two requests from one send: the original and the single resend.
        assertEquals(2, server.requests.size());
        assertEquals("demo", server.headers.get(0).getFirst("X-App"));
        // A value of spaces is still sent; HTTP trims it on the way.
        assertEquals("", server.headers.get(0).getFirst("X-Blank"));
        assertEquals("token 0", server.headers.get(0).getFirst("X-WSSE"));
        assertNotEquals("token 0", server.headers.get(1).getFirst("X-WSSE"));
        // The failure with the body's code and message comes second to last, just before end.
        assertEquals("secure fail 100 Expired", events.get(events.size() - 2));

        // When the authenticator reports not authorized, no X-WSSE header is sent, even though the
        // request needs authorization.
        authorized[0] = false;
        send(request, new Recorder<>("secure"));
        assertNull(server.headers.get(2).getFirst("X-WSSE"));
    }
}
