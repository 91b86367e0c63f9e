/*
 * Binds one integer key in a SharedPreferenceHelper to a default, -1 unless given, and an optional
 * Getter that transforms values on read. get() delegates to get(int) with the stored default, so
 * callers can also pass a one-off fallback. set writes through the helper with no transformation.
 */
package co.ralverio.android.sdk.library.preferences.types;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

public class IntegerPreference
{
	private String name;
	private Integer defaultValue = -1;
	SharedPreferenceHelper mSharedPreferences;
	private Getter getter;

	public IntegerPreference (SharedPreferenceHelper preferences, String name)
	{
		this.name = name;
		mSharedPreferences = preferences;
	}

	public IntegerPreference (SharedPreferenceHelper preferences, String name, int value)
	{
		this.name = name;
		mSharedPreferences = preferences;
		this.defaultValue = value;
	}

	public IntegerPreference (SharedPreferenceHelper preferences, String name, Getter getter)
	{
		this.name = name;
		mSharedPreferences = preferences;
		this.getter = getter;
	}

	public IntegerPreference (SharedPreferenceHelper preferences, String name, int value, Getter getter)
	{
		this.name = name;
		mSharedPreferences = preferences;
		this.defaultValue = value;
		this.getter = getter;
	}

	public int get ()
	{
		return get(defaultValue.intValue());
	}

	public int get ( int defaultValue ){
		int value = mSharedPreferences.getInteger(name, defaultValue);
		if (getter != null) {
			try {
				// The getter also receives the fallback when the key is absent. For example, with
				// nothing stored, a default of -1 and a getter returning value + 1, get() yields
				// 0. If the getter throws, the raw value is returned.
				return getter.generate(value);
			}
			catch (Exception e) {
			}
		}
		return value;
	}

	public int getDefault (){ return defaultValue; }

	public void set (int value)
	{
		mSharedPreferences.putInteger(this.name, value);
	}

	public interface Getter
	{
		int generate (int value);
	}
}
