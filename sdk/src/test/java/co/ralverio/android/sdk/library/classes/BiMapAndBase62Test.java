/*
 * Checks that BiMap keeps its inverse in step with each put. It also checks that Base62
 * round-trips numbers, follows a custom alphabet, and rejects negatives, unknown characters and a
 * short alphabet.
 */
package co.ralverio.android.sdk.library.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import co.ralverio.android.sdk.library.crypt.Base62;

import java.util.Map;

import org.junit.Test;

public class BiMapAndBase62Test {

    @Test
    public void inverseMapFollowsPuts() {
        BiMap<String, Integer> map = new BiMap<>(16);
        map.put("one", 1);
        map.put("two", 2);
        // A second key with value 1 takes over the inverse entry for 1, while "one" still maps
        // forward to 1.
        map.put("uno", 1);
        assertEquals(Map.of(1, "uno", 2, "two"), map.inverse());
        assertEquals(Integer.valueOf(1), map.get("one"));
        // Re-putting a key drops its old value from the inverse, so 2 disappears.
        map.put("two", 3);
        map.put("one", 4);
        assertEquals(Map.of(1, "uno", 3, "two", 4, "one"), map.inverse());
    }

    @Test
    public void base62EncodesDecodesAndRejects() {
        Base62 base62 = new Base62();
        assertEquals("qZ", base62.encodeBase10(1673));
        assertEquals("", base62.encodeBase10(0));
        assertEquals(32442342L, base62.decodeBase62(base62.encodeBase10(32442342)));
        assertEquals(Long.MAX_VALUE, base62.decodeBase62(base62.encodeBase10(Long.MAX_VALUE)));
        // 1673 = 26*62 + 61; in this alphabet index 26 is 'A' and index 61 is '9'.
        assertEquals("A9", new Base62("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").encodeBase10(1673));
        assertThrows(IllegalArgumentException.class, () -> base62.encodeBase10(-1));
        assertThrows(IllegalArgumentException.class, () -> base62.decodeBase62("_j+j%"));
        assertThrows(IllegalArgumentException.class, () -> new Base62("abc"));
    }
}
