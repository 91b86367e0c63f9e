/*
 * Binds one string key to a default, an optional Getter that rewrites the read value, and an
 * optional list of allowed values. The default is either fixed or produced on each read by a
 * DefaultGenerator. get() chooses the default, then get(String) reads, transforms and validates in
 * that order. UpperCaseGetter and LowerCaseGetter are ready-made getters that pass null through
 * unchanged.
 */
package co.ralverio.android.sdk.library.preferences.types;

import android.support.annotation.Nullable;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

import java.util.Arrays;

public class StringPreference
{
	private String name;
	private String defaultValue = null;
	SharedPreferenceHelper mSharedPreferences;
	private String[] allowedValues;
	private Getter getter;
	private DefaultGenerator defaultGenerator;

	public StringPreference (SharedPreferenceHelper preferences, String name)
	{
		this.name = name;
		mSharedPreferences = preferences;
	}

	public StringPreference ( SharedPreferenceHelper preferences, String name, String[] allowedValues, String defaultValue )
	{
		this( preferences, name, defaultValue );
		this.allowedValues = allowedValues;
	}

	public StringPreference (SharedPreferenceHelper preferences, String name, String defaultValue)
	{
		this(preferences, name);
		this.defaultValue =  defaultValue;
	}

	public StringPreference (SharedPreferenceHelper preferences, String name, String defaultValue, Getter getter)
	{
		this(preferences, name, defaultValue);
		this.getter = getter;
	}

	public StringPreference (SharedPreferenceHelper preferences, String name, DefaultGenerator defaultGenerator )
	{
		this(preferences, name);
		this.defaultGenerator = defaultGenerator;
	}

	public StringPreference (SharedPreferenceHelper preferences, String name, Getter getter)
	{
		this(preferences, name);
		this.getter = getter;
	}

	@Nullable
	public String get ()
	{
		String defaultValue = this.defaultValue;

		// The generator runs on every read and replaces the fixed default. If it throws, the fixed
		// default is kept.
		if ( defaultGenerator != null ){
			try {
				defaultValue = defaultGenerator.generate();
			}
			catch (Exception e) {
			}
		}

		return get(defaultValue);
	}

	@Nullable
	public String get (String defaultValue)
	{
		String value = mSharedPreferences.getString(this.name, defaultValue);
		if ( getter != null ){
			try{
				// A throwing getter leaves the raw stored value in place.
				value = getter.generate(value);
			}catch (Exception e){}
		}

		// Validation runs after the getter, so the allowed list must match the transformed text.
		// For example, with allowed {"A","B"}, a stored "a" passes as "A" under UpperCaseGetter,
		// while a stored "c" falls back to the default. The default itself is never checked
		// against the list.
		if ( allowedValues != null && allowedValues.length > 0 && !Arrays.asList(allowedValues).contains(value)){
			value = defaultValue;
		}

		return value;
	}

	public String getDefault (){ return defaultValue; }

	public void set (String value)
	{
		// Passing null deletes the key through the helper, so the next get returns the default.
		mSharedPreferences.putString(this.name, value);
	}

	public interface Getter
	{
		String generate (String value);
	}

	public interface DefaultGenerator {
		String generate ();
	}

	public static Getter UpperCaseGetter = new Getter()
	{
		@Override public String generate (String value)
		{
			return value != null ? value.toUpperCase() : value;
		}
	};

	public static Getter LowerCaseGetter = new Getter()
	{
		@Override public String generate (String value)
		{
			return value != null ? value.toLowerCase() : value;
		}
	};
}
