/*
 * Checks that an activity whose base context goes through LokaliseContextWrapper.wrap gets
 * LokaliseResources, so layout text comes from stored translations. One activity only wraps its
 * context; the other also installs its own Factory2 and passes each view it creates to
 * onActivityCreateView. An activity that never wrapped its context is refused.
 */
package co.ralverio.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.ralverio.android.sdk.LokaliseResources;
import co.ralverio.android.sdk.LokaliseResourcesVectorCompat;
import co.ralverio.android.sdk.LokaliseSDK;
import co.ralverio.android.sdk.R;
import co.ralverio.android.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LokaliseContextWrapperTest {

    public static class WrappedActivity extends Activity {
        @Override
        protected void attachBaseContext(Context base) {
            // Wrapping happens in attachBaseContext, before the activity first reads its
            // resources.
            super.attachBaseContext(LokaliseContextWrapper.wrap(base));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // test_layout holds the title, name and footer views that the tests read.
            setContentView(R.layout.test_layout);
        }
    }

    /** Sets a factory, as AppCompat does, and passes its own views through onActivityCreateView. */
    public static class FactoryActivity extends WrappedActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The factory has to be in place before super.onCreate inflates the layout; the views
            // it builds are plain TextViews.
            getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    // The four-argument call forwards to the three-argument one, so both paths
                    // give the same view.
                    return onCreateView(name, context, attrs);
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // Only TextView is built here; for any other name null lets the inflater fall
                    // back to its default creation.
                    return "TextView".equals(name) ? new TextView(context, attrs) : null;
                }
            });
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // The view the activity built, null or not, goes to onActivityCreateView together with
            // the name and attributes, and its return value is the view used.
            return LokaliseContextWrapper.onActivityCreateView(this, parent, super.onCreateView(parent, name, context, attrs), name, context, attrs);
        }
    }

    @Before
    public void setUp() {
        Context app = TestSupport.reset();
        // en is the default with Hi there and de has Hallo, so a locale switch shows in the next
        // activity created.
        LokaliseSDK.getInstance(app).getDatabase().updateTranslations(TestSupport.bundle(
                "[{\"iso\":\"en\",\"is_default\":1,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hi there\"}]},"
                        + "{\"iso\":\"de\",\"is_default\":0,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hallo\"}]}]"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wrappedActivityShowsStoredTranslations() {
        Activity activity = Robolectric.setupActivity(WrappedActivity.class);
        assertEquals("Hi there", text(activity, R.id.title));
        // The hint has no stored translation, so the packaged value is shown.
        assertEquals("Your name", ((TextView) activity.findViewById(R.id.name)).getHint().toString());
        assertTrue(activity.getResources() instanceof LokaliseResources);

        LokaliseSDK.setLocale("de");
        // A new activity is needed, because the one above was laid out before the switch.
        assertEquals("Hallo", text(Robolectric.setupActivity(WrappedActivity.class), R.id.title));

        LokaliseSDK.setVectorCompatMode(true);
        // With vector compat mode on, activities created afterwards get
        // LokaliseResourcesVectorCompat.
        assertTrue(Robolectric.setupActivity(WrappedActivity.class).getResources() instanceof LokaliseResourcesVectorCompat);
    }

    @Test
    public void factoryViewsAndActivityViewsAreTranslated() {
        Activity activity = Robolectric.setupActivity(FactoryActivity.class);
        // An exact class check: the title came from the test's factory and not from default
        // inflation.
        assertEquals(TextView.class, activity.findViewById(R.id.title).getClass());
        assertEquals("Hi there", text(activity, R.id.title));
        assertEquals("Hi there", text(activity, R.id.footer));
    }

    @Test
    public void unwrappedActivityIsRefused() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // On an activity whose base context was never wrapped, onActivityCreateView throws instead
        // of returning a view.
        assertThrows(RuntimeException.class, () -> LokaliseContextWrapper.onActivityCreateView(activity, null, null, "TextView", activity, null));
    }
}
