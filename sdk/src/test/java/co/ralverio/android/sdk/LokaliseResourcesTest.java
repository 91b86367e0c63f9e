/*
 * Checks how LokaliseResources picks text: translations stored in the SDK database come first,
 * looked up either by resource id or by key name, and packaged resources fill in only for lookups
 * by id. The bundle holds en-US, en and a default fr, and the expected values show the order
 * region, then language, then default language.
 */
package co.ralverio.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LokaliseResourcesTest {
    /**
     * Bundle in the format the database stores: type 0 items are plain strings, type 2 plurals
     * hold a JSON map from quantity to text, and type 1 arrays hold a JSON list. Only en has
     * welcome, files, items and colours, and only fr, the default, has farewell.
     */
    private static final String BUNDLE = "[{\"iso\":\"en-US\",\"is_default\":0,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hi from en-us\"}]},"
            + "{\"iso\":\"en\",\"is_default\":0,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Hi from en\"},"
            + "{\"type\":0,\"key\":\"welcome\",\"value\":\"Welcome back, %1$s\"},"
            + "{\"type\":2,\"key\":\"files\",\"value\":\"{\\\"one\\\":\\\"%d stored file\\\",\\\"other\\\":\\\"%d stored files\\\"}\"},"
            + "{\"type\":2,\"key\":\"items\",\"value\":\"{\\\"other\\\":\\\"some items\\\"}\"},"
            + "{\"type\":1,\"key\":\"colours\",\"value\":\"[\\\"Crimson\\\",\\\"Lime\\\"]\"}]},"
            + "{\"iso\":\"fr\",\"is_default\":1,\"items\":[{\"type\":0,\"key\":\"greeting\",\"value\":\"Salut\"},{\"type\":0,\"key\":\"farewell\",\"value\":\"Au revoir\"}]}]";

    private LokaliseResources resources;

    @Before
    public void setUp() {
        Context app = TestSupport.reset();
        // Written into a database that reset has just emptied, so no rows from an earlier test
        // remain.
        LokaliseSDK.getInstance(app).getDatabase().updateTranslations(TestSupport.bundle(BUNDLE));
        resources = new LokaliseResources(app);
    }

    @Test
    public void storedTranslationWinsByIdAndPackagedValueIsTheFallback() {
        assertEquals("Hi from en-us", resources.getString(R.string.greeting));
        assertEquals("Your name", resources.getString(R.string.name_hint));
        // Adding 0xffff gives an id with no stored or packaged string, so getText returns the
        // given default.
        assertEquals("default", resources.getText(R.string.name_hint + 0xffff, "default"));
        assertEquals("Welcome back, Ana", resources.getString(R.string.welcome, "Ana"));
        // Quantity 1 selects the one form and the trailing 1 fills %d, giving 1 stored file;
        // quantity 5 selects other.
        assertEquals("1 stored file", resources.getQuantityString(R.plurals.files, 1, 1));
        assertEquals("5 stored files", resources.getQuantityString(R.plurals.files, 5, 5));
        assertArrayEquals(new String[]{"Crimson", "Lime"}, resources.getStringArray(R.array.colours));
    }

    @Test
    public void byNameOnlyStoredValuesCount() {
        assertEquals("Hi from en-us", resources.getString("greeting"));
        // name_hint exists only as a packaged resource, so a lookup by name returns null rather
        // than the packaged text.
        assertNull(resources.getString("name_hint"));
        assertEquals("default", resources.getText("name_hint", "default"));
        assertEquals("2 stored files", resources.getQuantityString("files", 2, 2));
        // No "one" is stored for this plural, so "other" is used.
        assertEquals("some items", resources.getQuantityString("items", 1));
        // A key with no stored plural gives null, and so does an array lookup on a key stored as a
        // plain string, as greeting shows below.
        assertNull(resources.getQuantityString("name_hint", 1));
        assertArrayEquals(new String[]{"Crimson", "Lime"}, resources.getStringArray("colours"));
        assertNull(resources.getStringArray("greeting"));
    }

    @Test
    public void regionBeforeLanguageThenTheDefaultLanguage() {
        assertEquals("Hi from en-us", resources.getString("greeting"));
        // welcome is absent from en-US, so the en row answers, and by name it comes back
        // unformatted.
        assertEquals("Welcome back, %1$s", resources.getString("welcome"));
        // farewell exists only in fr, which is reached because fr is the default language.
        assertEquals("Au revoir", resources.getString("farewell"));
    }
}
