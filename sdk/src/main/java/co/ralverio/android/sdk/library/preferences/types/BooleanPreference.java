/*
 * Binds one boolean key in a SharedPreferenceHelper to a default and an optional Getter that
 * rewrites the value on read. set writes straight through the helper. get reads the stored value,
 * or the default when the key is missing, and passes it through the Getter.
 */
package co.ralverio.android.sdk.library.preferences.types;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

public class BooleanPreference
{
	private String name;
	private Boolean defaultValue = false;
	SharedPreferenceHelper mSharedPreferences;
	private Getter getter;

	public BooleanPreference (SharedPreferenceHelper preferences, String name)
	{
		this.name = name;
		mSharedPreferences = preferences;
	}

	public BooleanPreference (SharedPreferenceHelper preferences, String name, boolean value)
	{
		this(preferences, name);
		this.defaultValue = value;
	}

	public BooleanPreference (SharedPreferenceHelper preferences, String name, Getter getter)
	{
		this(preferences, name);
		this.getter = getter;
	}

	public boolean get ()
	{
		boolean value = mSharedPreferences.getBoolean(name, defaultValue);
		if (getter != null) {
			try {
				// If the getter throws, the exception is swallowed and the untransformed value is
				// returned.
				return getter.generate(value);
			}
			catch (Exception e) {
			}
		}
		return value;
	}

	public boolean getDefault (){ return defaultValue; }

	public void set (boolean value)
	{
		mSharedPreferences.putBoolean(this.name, value);
	}

	public interface Getter
	{
		boolean generate (boolean value);
	}
}
