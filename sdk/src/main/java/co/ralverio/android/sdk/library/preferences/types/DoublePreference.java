/*
 * Keeps a double under a string key, because the helper has no double methods. set stores
 * Double.toString, and get parses that text back, falling back to the default only when the key is
 * missing.
 */
package co.ralverio.android.sdk.library.preferences.types;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

public class DoublePreference
{
	private String name;
	private Double defaultValue = 0.0;
	SharedPreferenceHelper mSharedPreferences;

	public DoublePreference (SharedPreferenceHelper preferences, String name)
	{
		this.name = name;
		mSharedPreferences = preferences;
	}

	public DoublePreference (SharedPreferenceHelper preferences, String name, double value)
	{
		this.name = name;
		mSharedPreferences = preferences;
		this.defaultValue = value;
	}

	public Double get ()
	{
		Double value = defaultValue;

		// Doubles are stored as strings
		String string = mSharedPreferences.getString(name, null);
		if ( string != null ){
			// A stored string that is not a number makes parseDouble throw NumberFormatException
			// to the caller.
			value = Double.parseDouble(string);
		}

		return value;
	}

	public Double getDefault (){ return defaultValue; }

	public void set (Double value)
	{
		// A null value throws here rather than removing the key.
		mSharedPreferences.putString(this.name, value.toString());
	}
}
