package co.ralverio.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ralverio.android.sdk.core.LokaliseContract.KeyEntry;
import co.ralverio.android.sdk.core.LokaliseTranslationItem;

import java.util.Map;

/**
 * Shared lookup logic for both Resources subclasses. A translation item, keyed by id or name and a
 * type (0 text, 1 array, 2 plural), wins over the packaged value.
 */
public class LokaliseResourcesHelper {
    private static final String TAG = "LokaliseResourcesHelper";

	private static final String PLACEHOLDER_TEXT_ORIGINAL = " (Original)";
	private static final String PLACEHOLDER_TEXT = " (LokaliseSDK)";

	LokaliseResourcesInterface resources;
	LokaliseSDK mLokaliseSDK;

    public LokaliseResourcesHelper(Context context, LokaliseResourcesInterface resources) {
		this.resources = resources;
		mLokaliseSDK = LokaliseSDK.getInstance(context);
	}

	@NonNull
	public String getString(int id) throws Resources.NotFoundException {
		return getText(id).toString();
	}

	@NonNull
	public String getString(int id, Object... formatArgs) throws Resources.NotFoundException {
		String returnString = getString(id);
		// Formats with the configuration's locale so digits and separators match the displayed
		// language.
		returnString = String.format(resources.getConfiguration().locale, returnString, formatArgs);
		return returnString;
	}

	@Nullable
	public String getString(String resourceName) throws Resources.NotFoundException {
		CharSequence result = getText(resourceName);
		// Null means no stored translation exists for that name.
		if (result != null) {
			return getText(resourceName).toString();
		}
		return null;
	}

	@Nullable
	public String getString(String resourceName, Object... formatArgs) throws Resources.NotFoundException {
		String returnString = getString(resourceName);
		if (returnString != null) {
			returnString = String.format(resources.getConfiguration().locale, returnString, formatArgs);
		}
		return returnString;
	}

	@NonNull
	public CharSequence getText(int id) throws Resources.NotFoundException {
		CharSequence returnText = null;

		// Translation type 0: plain text value
		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, KeyEntry.KEY_TYPE_STRING);
		if (translationItem != null) {
			returnText = translationItem.getTextValue();
		} else {
			// Falls back to the packaged text; superGetText avoids re-entering the overriding
			// getText and looping.
			returnText = resources.superGetText(id);
		}

		return returnText;
	}

	public CharSequence getText(int id, CharSequence def) {
		CharSequence returnText;
		// An unknown id throws NotFoundException in the lookup; def is returned for it, as for null.
		try {
			returnText = getText(id);
		} catch (Resources.NotFoundException e) {
			returnText = null;
		}

		if (returnText != null) {
			return returnText;
		}

		return def;
	}

	@Nullable
	public CharSequence getText(String resourceName) throws Resources.NotFoundException {
		return getText(resourceName, null);
	}

	@Nullable
	public CharSequence getText(String resourceName, CharSequence def) {
		// Name lookups have no packaged fallback, so def is returned whenever no plain-text
		// translation is stored.
		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, KeyEntry.KEY_TYPE_STRING);
		if (translationItem != null) {
			return translationItem.getTextValue();
		}

		return def;
	}

	// (Plural form getQuantityString - uses getQuantityText to get translation, then returns toString()
	@NonNull
	public String getQuantityString(int id, int quantity) throws Resources.NotFoundException  {
		return getQuantityText(id, quantity).toString();
	}

	@NonNull
	public String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException  {
		// Unlike getString(id, formatArgs), this formats with the default locale, not the
		// configuration's.
		return String.format(getQuantityString(id, quantity), formatArgs);
	}

	// Plural form getQuantityText - general implementation
	@NonNull
	public CharSequence getQuantityText(int id, int quantity) throws Resources.NotFoundException {
		// The placeholder plural resource yields the plural form key used to look up the translated plural value
		String pluralForm = resources.superGetQuantityText(R.plurals.lokalise_placeholder_plural, quantity).toString();

		// Attempt to load the original getQuantityText translation if present and use as fall back
		CharSequence originalQuantityText = resources.superGetQuantityText(id, quantity);
		// The packaged plural stays the result when there is no item, no plural map, or neither
		// the form nor "other" is present. Under English rules, quantity 1 gives key "one" and 5
		// gives "other".
		CharSequence returnText = originalQuantityText;

		// Translation type 2: plural values
		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, KeyEntry.KEY_TYPE_PLURAL);
		if (translationItem != null) {
			Map<String, CharSequence> pluralValues = translationItem.getPluralTextValues();

			if (pluralValues != null) {
				// Try and get the select pluralised text for the extracted pluralForm out of the pluralValues array. If this is not present
				// always fall back to "other"
				if (pluralValues.containsKey(pluralForm)) {
					returnText = pluralValues.get(pluralForm);
				} else if (pluralValues.containsKey("other")) {
					returnText = pluralValues.get("other");
				}
			}
		}

		return returnText;
	}

	// Plural form getQuantityString - general implementation (uses getQuantityText to get translation, then returns toString())
	@Nullable
	public String getQuantityString(String resourceName, int quantity) throws Resources.NotFoundException  {
		CharSequence returnText = getQuantityText(resourceName, quantity);
		if (returnText != null) {
			return getQuantityText(resourceName, quantity).toString();
		}

		return null;
	}

	@Nullable
	public String getQuantityString(String resourceName, int quantity, Object... formatArgs) throws Resources.NotFoundException  {
		String returnString = getQuantityString(resourceName, quantity);
		if (returnString != null) {
			return String.format(returnString, formatArgs);
		}

		return null;
	}

	// Plural form getQuantityText - general implementation
	@Nullable
	public CharSequence getQuantityText(String resourceName, int quantity) throws Resources.NotFoundException {
		// The placeholder plural resource yields the plural form key used to look up the translated plural value
		String pluralForm = resources.superGetQuantityText(R.plurals.lokalise_placeholder_plural, quantity).toString();

		// Stays null when there is no item, no plural map, or no matching form or "other"; names
		// have no packaged fallback.
		CharSequence returnText = null;

		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, KeyEntry.KEY_TYPE_PLURAL);
		if (translationItem != null) {
			Map<String, CharSequence> pluralValues = translationItem.getPluralTextValues();

			if (pluralValues != null) {
				// Try and get the select pluralised text for the extracted pluralForm out of the pluralValues array. If this is not present
				// always fall back to "other"
				if (pluralValues.containsKey(pluralForm)) {
					returnText = pluralValues.get(pluralForm);
				} else if (pluralValues.containsKey("other")) {
					returnText = pluralValues.get("other");
				}
			}
		}

		return returnText;
	}

	@NonNull
	public String[] getStringArray(int id) throws Resources.NotFoundException {
		String[] returnStringArray = null;

		boolean textWasLokalised = false;

		// Translation type 1: string array
		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(id, KeyEntry.KEY_TYPE_ARRAY);
		if (translationItem != null) {
			CharSequence[] resultArray = translationItem.getTextArrayValue();
			if (resultArray != null) {
                // toString() drops any styling spans from the translated values.
                returnStringArray = new String[resultArray.length];
                for (int i=0; i< resultArray.length; i++) {
                    returnStringArray[i] = resultArray[i].toString();
                }
				textWasLokalised = true;
			}
		}

		// FALLBACK TO ORIGINAL TRANSLATION
		if (!textWasLokalised) {
			// Also reached when an item exists but holds no array value.
			returnStringArray = resources.superGetStringArray(id);
		}

		return returnStringArray;
	}

	@NonNull
	public CharSequence[] getTextArray(int id) throws Resources.NotFoundException {
		// Returns the String[] itself; packaged arrays come from getStringArray, so styled text
		// arrays arrive as plain strings.
		return getStringArray(id);
	}

	@Nullable
	public String[] getStringArray(String resourceName) throws Resources.NotFoundException {
		String[] returnStringArray = null;

		// Null when no item or no array value is stored under this name.
		LokaliseTranslationItem translationItem = mLokaliseSDK.getDatabase().getTranslation(resourceName, KeyEntry.KEY_TYPE_ARRAY);
		if (translationItem != null) {
			CharSequence[] resultArray = translationItem.getTextArrayValue();
			if (resultArray != null) {
				returnStringArray = new String[resultArray.length];
				for (int i=0; i< resultArray.length; i++) {
					returnStringArray[i] = resultArray[i].toString();
				}
			}
		}

		return returnStringArray;
	}

	@Nullable
	public CharSequence[] getTextArray(String resourceName) throws Resources.NotFoundException {
		return getStringArray(resourceName);
	}

}
