/*
 * Takes a translations server's base URL from the command line and records the example screen at
 * three points: with packaged texts, after an update arrives, and after switching to German. main
 * passes the URL through a system property and runs only the single test method, and that method
 * points the SDK's debug environment at the URL before it requests anything.
 */
package co.ralverio.android.sdk.example;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import co.ralverio.android.sdk.LokaliseSDK;
import co.ralverio.android.sdk.core.models.LokaliseLocale;
import co.ralverio.android.sdk.library.api.debug.DebugPreferences;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app on Robolectric, the Android host here, against the translations service
 * whose base URL is the first argument, and prints what its screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static void main(String[] args) {
        // The test reads the URL back from this property, so it must be set before the run starts;
        // with no argument this throws ArrayIndexOutOfBoundsException.
        System.setProperty("example.server", args[0]);
        Result result = new JUnitCore().run(Request.method(ExampleRun.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The service is reached through the debug environment setting.
        DebugPreferences debugPreferences = new DebugPreferences(app);
        debugPreferences.API_ENVIRONMENT.set("Custom");
        debugPreferences.API_ENVIRONMENT_CUSTOM.set(System.getProperty("example.server"));

        show("Packaged texts, before updateTranslations");

        // The count of 1 is released by the first callback, which the SDK fires only after a new
        // bundle is stored.
        CountDownLatch updated = new CountDownLatch(1);
        // Registered before the update is requested so the callback cannot be missed.
        LokaliseSDK.addCallback((oldVersion, newVersion) -> {
            System.out.println("LokaliseCallback: bundle " + oldVersion + " -> " + newVersion);
            updated.countDown();
        });
        LokaliseSDK.updateTranslations();
        // A timeout returns without failing, so the run still exits with 0.
        if (!updated.await(30, TimeUnit.SECONDS)) {
            System.out.println("No translations came from " + System.getProperty("example.server") + "; is the stand-in running?");
            return;
        }
        show("Stored translations");

        // The override is saved and applied to the application's resources; show then builds a
        // fresh Activity that reads with it.
        LokaliseSDK.setLocale("de");
        show("After LokaliseSDK.setLocale(\"de\"), in a new Activity");

        StringBuilder locales = new StringBuilder("getAvailableLocales():");
        for (LokaliseLocale locale : LokaliseSDK.getAvailableLocales()) {
            // A hyphen and the region are added only when the region is non-empty, giving "de" or
            // "en-GB".
            locales.append(' ').append(locale.getLanguage()).append(locale.getRegion().isEmpty() ? "" : "-" + locale.getRegion());
        }
        System.out.println(locales);
    }

    private static void show(String title) {
        // Each call creates a new Activity, so every snapshot reads resources afresh.
        Activity activity = Robolectric.setupActivity(ExampleActivity.class);
        System.out.println(title + ":");
        System.out.println("  greeting: " + ((TextView) activity.findViewById(R.id.greeting)).getText());
        System.out.println("  name hint: " + ((TextView) activity.findViewById(R.id.name)).getHint());
        System.out.println("  messages: " + ((TextView) activity.findViewById(R.id.messages)).getText());
        System.out.println("  planet: " + ((TextView) activity.findViewById(R.id.planet)).getText());
    }
}
