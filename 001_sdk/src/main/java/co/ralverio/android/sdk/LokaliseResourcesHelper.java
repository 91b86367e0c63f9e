package co.ralverio.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ralverio.android.sdk.core.LokaliseTranslationItem;

import java.util.Map;

public class LokaliseResourcesHelper {
    private static final String TAG = "LokaliseResourcesHelper";

    private static final String PLACEHOLDER_TEXT_ORIGINAL = " (Original)";
    private static final String PLACEHOLDER_TEXT = " (LokaliseSDK)";
    Context context;
    LokaliseResourcesInterface resources;
    LokaliseSDK mLokaliseSDK;

    public LokaliseResourcesHelper(Context context, LokaliseResourcesInterface resources) {
        this.context = context;
        this.resources = resources;

        // Passing a context creates the SDK singleton if init has not run yet, so the helper can
        // be built first. Lookups then see only what the local database already holds.
        mLokaliseSDK = LokaliseSDK.getInstance(context);
    }
/////////////////////////////////////////////////// String helpers
    @NonNull
    public String getString(int id) throws Resources.NotFoundException {
        return getText(id).toString();
    }

    @NonNull
    public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
        String returnString = getString(id);
        // Formatting uses the resources' configured locale, so digits and separators follow the
        // app language.
        returnString = String.format( resources.getConfiguration().locale, returnString, formatArgs );
        return returnString;
    }

    @Nullable
    public String getString(String resourceName) throws Resources.NotFoundException {
        CharSequence result = getText(resourceName);
        if (result != null) {
            return getText(resourceName).toString();
        } else {
            return null;
        }
    }

    @Nullable
    public String getString(String resourceName, Object... formatArgs) throws Resources.NotFoundException {
        String returnString = getString(resourceName);
        if (returnString != null) {
            returnString = String.format(resources.getConfiguration().locale, returnString, formatArgs);
        }
        return returnString;
    }

/////////////////////////////////////////////////// Text helpers
    // Translation types: 0 = string, 1 = string array, 2 = plurals
    @NonNull
    public CharSequence getText(int id) throws Resources.NotFoundException {
        CharSequence returnText = null;
        boolean textWasLokalised = false;
        // Type 0 is a plain string. A downloaded translation always wins over the bundled
        // resource, which is read only when the database has no entry for this id.
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, 0 );
        if (translationItem != null) {
            returnText = translationItem.getTextValue();
            textWasLokalised = true;
        } else {
            returnText = resources.superGetText(id);
        }
        return returnText;
    }

    public CharSequence getText(int id, CharSequence def) {
        CharSequence returnText = getText(id);
        // def is used only when both the database and the bundled lookup yield null.
        return returnText != null ? returnText : def;
    }

    @Nullable
    public CharSequence getText(String resourceName) throws Resources.NotFoundException {
        return getText(resourceName, null);
    }
    @Nullable
    public CharSequence getText(String resourceName, CharSequence def) {
        // Lookups by name consult only the downloaded database, with no bundled fallback. This
        // returns def, or null from the one-argument form, until a bundle containing the name has
        // been stored.
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, 0 );
        if ( translationItem != null) {
            return translationItem.getTextValue();
        }
        else return def;
    }

/////////////////////////////////////////////////// Text plurals helpers
    @NonNull
    public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
        String returnString = getQuantityText(id, quantity).toString();
        return returnString;
    }

    @NonNull
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        // This formats with the JVM default locale, which LokaliseSDK.setLocale also changes
        // through Locale.setDefault.
        String returnString = String.format(getQuantityString(id, quantity), formatArgs);
        return returnString;
    }

    @NonNull
    public CharSequence getQuantityText(int id, int quantity) throws Resources.NotFoundException {
        // The platform resolves the quantity against the placeholder plural, and the text it
        // returns is used as the key into the downloaded plural map. That resource's items must
        // therefore hold the same category names the map is keyed by, including "other".
        String pluralForm = resources.superGetQuantityText(R.plurals.lokalise_placeholder_plural, quantity).toString();
        CharSequence originalQuantityText = resources.superGetQuantityText(id, quantity);
        CharSequence returnText = originalQuantityText;
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, 2 );
        boolean textWasLokalised = false;
        if (translationItem != null) {
            Map<String, CharSequence> pluralValues = translationItem.getPluralTextValues();
            // Try the exact category first, then "other". If the translation has neither, the
            // bundled text read above stays as the result.
            if (pluralValues.containsKey(pluralForm)) {
                returnText = pluralValues.get(pluralForm);
            } else if (pluralValues.containsKey("other")) {
                returnText = pluralValues.get("other");
            }
            textWasLokalised = true;
        }
        return returnText;
    }

    @Nullable
    public String getQuantityString(String resourceName, int quantity) throws Resources.NotFoundException {
        CharSequence returnText = getQuantityText(resourceName, quantity);
        if (returnText != null) {
            return getQuantityText(resourceName, quantity).toString();
        } else {
            return null;
        }
    }

    @Nullable
    public String getQuantityString(String resourceName, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        String returnString = getQuantityString(resourceName, quantity);
        if (returnString != null) {
            return String.format(returnString, formatArgs);
        }
        return null;
    }

    @Nullable
    public CharSequence getQuantityText(String resourceName, int quantity) throws Resources.NotFoundException {
        String pluralForm = resources.superGetQuantityText(R.plurals.lokalise_placeholder_plural, quantity).toString();
        CharSequence returnText = null;
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, 2 );
        if (translationItem != null) {
            Map<String, CharSequence> pluralValues = translationItem.getPluralTextValues();
            // Same category choice as the id version, but with no bundled text behind it. The
            // result is null when no translation exists, or when it has neither the category nor
            // "other".
            if (pluralValues.containsKey(pluralForm)) {
                returnText = pluralValues.get(pluralForm);
            } else if (pluralValues.containsKey("other")) {
                returnText = pluralValues.get("other");
            }
        }
        return returnText;
    }

    @NonNull
    public String[] getStringArray(int id) throws Resources.NotFoundException {
        String[] returnStringArray = null;
        boolean textWasLokalised = false;
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, 1 );
        if (translationItem != null) {
            CharSequence[] resultArray = translationItem.getTextArrayValue();
            // Every stored element is converted to String; a null element in the stored array
            // throws NullPointerException here.
            returnStringArray = new String[resultArray.length];
            for (int i=0; i<resultArray.length; i++) {
                returnStringArray[i] = resultArray[i].toString();
            }
            textWasLokalised = true;
        } else {
            returnStringArray = resources.superGetStringArray(id);
        }
        return returnStringArray;
    }

    @NonNull
    public CharSequence[] getTextArray(int id) throws Resources.NotFoundException {
        // The result is a String[] seen as CharSequence[]. Storing a non-String element into it
        // throws ArrayStoreException.
        return getStringArray(id);
    }

    @Nullable
    public String[] getStringArray(String resourceName) throws Resources.NotFoundException {
        String[] returnStringArray = null;
        LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, 1 );
        if (translationItem != null) {
            CharSequence[] resultArray = translationItem.getTextArrayValue();
            returnStringArray = new String[resultArray.length];
            for (int i=0; i<resultArray.length; i++) {
                returnStringArray[i] = resultArray[i].toString();
            }
        }
        return returnStringArray;
    }

    @Nullable
    public CharSequence[] getTextArray(String resourceName) throws Resources.NotFoundException {
        return getStringArray(resourceName);
    }

}
