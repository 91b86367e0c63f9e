/*
 * Shared helpers for the Robolectric tests. reset closes the SDK's databases, nulls its static
 * singletons through reflection and restores its static switches, so each test builds a fresh SDK
 * on the same application. useEnvironment and Server point the API client at a local HTTP server
 * that records each request, and awaitRequests blocks until the client's active request list is
 * empty. Each setUp calls reset before any other setup.
 */
package co.ralverio.android.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.ralverio.android.sdk.api.Translations;
import co.ralverio.android.sdk.library.api.APIController;
import co.ralverio.android.sdk.library.api.HTTPRequestController;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;
import co.ralverio.android.sdk.library.api.utils.ParseUtils;
import co.ralverio.android.sdk.library.databases.MainDatabase;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * Resets the SDK's process-wide singletons, which outlive a Robolectric test, and serves HTTP on
 * this machine's loopback address.
 */
public final class TestSupport {

    /**
     * Returns the application so setUp can keep it; only the SDK's statics are cleared, so files
     * and preferences written earlier in the same test remain.
     */
    public static Context reset() {
        // Closed first, so that no open database is left for the garbage collector to report.
        LokaliseSDK sdk = (LokaliseSDK) getStatic(LokaliseSDK.class, "instance");
        // Both are read before any field is cleared, because the loop below drops the only static
        // references to them.
        MainDatabase mainDatabase = (MainDatabase) getStatic(MainDatabase.class, "instance");
        // Either singleton may be absent when the test never created it.
        if (sdk != null && sdk.mDBHelper != null) {
            sdk.mDBHelper.close();
        }
        if (mainDatabase != null) {
            mainDatabase.close();
        }
        // Each of the four classes keeps its singleton in a static field named instance; a renamed
        // field makes getDeclaredField fail and the test stops with an AssertionError.
        for (Class<?> owner : new Class<?>[]{LokaliseSDK.class, APIController.class, HTTPRequestController.class, MainDatabase.class}) {
            setStatic(owner, "instance", null);
        }
        ((Map<?, ?>) getStatic(MainDatabase.class, "mDatabaseHelpers")).clear();
        LokaliseSDK.clearCallbacks();
        // The switches go back to the values each test expects at its start: protection on, vector
        // compat mode off.
        LokaliseSDK.setCrossProcessProtection(true);
        LokaliseSDK.setVectorCompatMode(false);
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the API client's requests to url, through the debug "Custom" environment. */
    public static void useEnvironment(Context context, String url) {
        DebugPreferences debugPreferences = new DebugPreferences(context);
        // The Custom environment takes its address from API_ENVIRONMENT_CUSTOM, as
        // APIControllerTest checks through getEnvironmentURL.
        debugPreferences.API_ENVIRONMENT.set("Custom");
        debugPreferences.API_ENVIRONMENT_CUSTOM.set(url);
    }

    public static List<Translations.TranslationLanguage> bundle(String json) {
        // The anonymous TypeToken subclass keeps the generic list type at run time, so Gson builds
        // TranslationLanguage objects rather than maps.
        return ParseUtils.getModelFromJSON(json, new TypeToken<List<Translations.TranslationLanguage>>(){}.getType());
    }

    /** Waits until the API client has no request left, those that its callbacks started included. */
    public static void awaitRequests() throws InterruptedException {
        APIController controller = APIController.getInstance();
        // Reading the field gives the controller's own list, so the loop also sees requests that
        // callbacks add after the wait began.
        List<?> active = (List<?>) getField(controller, APIController.class, "mActiveRequests");
        // 600 polls 50 ms apart allow about 30 seconds before the test fails.
        for (int i = 0; i < 600; i++) {
            synchronized (controller) {
                if (active.isEmpty()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        // Reached only when the list is still not empty after the last poll.
        assertTrue("requests still running", false);
    }

    static Object getStatic(Class<?> owner, String name) {
        // A null target reads the static value.
        return getField(null, owner, name);
    }

    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become AssertionErrors, so callers need no checked exceptions and
            // the test simply fails.
            throw new AssertionError(e);
        }
    }

    static Object getField(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An HTTP server on 127.0.0.1 that records each request as "METHOD path?query body". */
    public static class Server {
        /**
         * Thread-safe lists, because handlers run on the server's executor threads while the test
         * reads the lists.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final List<Headers> headers = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, which url reports; a backlog of 0 means the
            // system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool lets a slow handler, such as the one in the timeout test, block
            // without holding up later requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public Server on(String path, int status, String body) {
            return on(path, exchange -> send(exchange, status, body));
        }

        public Server on(String path, HttpHandler handler) {
            server.createContext(path, exchange -> {
                // The body is read so it can be logged; an empty body adds nothing, giving entries
                // such as GET /android.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
                headers.add(exchange.getRequestHeaders());
                // Recording comes before the handler, so a request counts even when its handler
                // sleeps or throws.
                handler.handle(exchange);
            });
            return this;
        }

        public void stop() {
            server.stop(0);
        }

        public static void send(HttpExchange exchange, int status, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; otherwise a fixed-length body
            // of that many bytes is sent, and writing zero bytes sends nothing.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }
}
