/*
 * Shows one screen whose resources are read through a context wrapped by LokaliseContextWrapper,
 * so the texts it sets depend on what that wrapper supplies.
 */
package co.ralverio.android.sdk.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import co.ralverio.android.sdk.core.LokaliseContextWrapper;

public class ExampleActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens here, before onCreate, so every resource read in this Activity goes
        // through the wrapped context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the layout is set, the messages view gets the plural for quantity 3, with 3 also
        // filling its format argument, and the planet view gets the array's third entry, index 2.
        setContentView(R.layout.activity_example);
        ((TextView) findViewById(R.id.messages)).setText(getResources().getQuantityString(R.plurals.messages, 3, 3));
        ((TextView) findViewById(R.id.planet)).setText(getResources().getStringArray(R.array.planets)[2]);
    }
}
