/*
 * Binds one long key in a SharedPreferenceHelper to a default, -1 unless given. get returns the
 * stored value or that default, and set overwrites the key. Unlike IntegerPreference, there is no
 * Getter step.
 */
package co.ralverio.android.sdk.library.preferences.types;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

public class LongPreference
{
	private String name;
	private long defaultValue = -1;
	SharedPreferenceHelper mSharedPreferences;

	public LongPreference (SharedPreferenceHelper preferences, String name)
	{
		this.name = name;
		mSharedPreferences = preferences;
	}

	public LongPreference (SharedPreferenceHelper preferences, String name, long value)
	{
		this.name = name;
		mSharedPreferences = preferences;
		this.defaultValue =  value;
	}

	public long get ()
	{
		return mSharedPreferences.getLong(this.name, defaultValue);
	}

	public long getDefault (){ return defaultValue; }

	public void set (long value)
	{
		mSharedPreferences.putLong(this.name, value);
	}
}
