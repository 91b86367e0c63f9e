/*
 * Initialises the SDK at application start with a fixed API key and project id.
 */
package co.ralverio.android.sdk.example;

import android.app.Application;

import co.ralverio.android.sdk.LokaliseSDK;

public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LokaliseSDK.init("example-api-key", "example-project", this);
    }
}
