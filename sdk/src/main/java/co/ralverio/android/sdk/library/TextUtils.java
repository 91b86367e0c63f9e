package co.ralverio.android.sdk.library;

public class TextUtils {

    /**
     * Null, empty or blank text counts as empty.
     */
    public static boolean isStringEmpty(String text) {
        return isStringEmpty(text, true);
    }

    /**
     * Null or empty text counts as empty; blankIsEmpty says whether text of spaces does too.
     */
    public static boolean isStringEmpty(String text, boolean blankIsEmpty) {
        return text == null || (blankIsEmpty ? text.trim() : text).isEmpty();
    }
}
