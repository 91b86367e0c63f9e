package co.ralverio.android.sdk.library.preferences;

import co.ralverio.android.sdk.library.preferences.types.BooleanPreference;
import co.ralverio.android.sdk.library.preferences.types.DoublePreference;
import co.ralverio.android.sdk.library.preferences.types.IntegerPreference;
import co.ralverio.android.sdk.library.preferences.types.LongPreference;
import co.ralverio.android.sdk.library.preferences.types.StringPreference;

/**
 * Factory methods named after each preference type, all bound to one helper. They are protected,
 * so they are used from subclasses to declare typed preferences.
 */
public class SharedPreferenceInitializer
{
	private SharedPreferenceHelper mPreferenceHelper;

	public SharedPreferenceInitializer ( SharedPreferenceHelper helper )
	{
		mPreferenceHelper = helper;
	}

	// region IntegerPreference

	protected IntegerPreference IntegerPreference (String name, int value, IntegerPreference.Getter getter)
	{
		return new IntegerPreference(mPreferenceHelper, name, value, getter);
	}

	/**
	 * Default is -1. getter transforms the stored value.
	 */
	protected IntegerPreference IntegerPreference (String name, IntegerPreference.Getter getter)
	{
		return new IntegerPreference(mPreferenceHelper, name, getter);
	}

	/**
	 * Creates an Integer preference with the given default and no getter.
	 */
	protected IntegerPreference IntegerPreference (String name, int value)
	{
		return new IntegerPreference(mPreferenceHelper, name, value);
	}

	/**
	 * Creates an Integer preference.
	 *
	 * Default value will be set to -1.
	 * @param name
	 * @return
	 */
	protected IntegerPreference IntegerPreference (String name)
	{
		return new IntegerPreference(mPreferenceHelper, name);
	}
	//endregion

	//region LongPreference

	/**
	 * Creates a LongPreference
	 * @param name
	 * @param value
	 * @return
	 */
	protected LongPreference LongPreference (String name, long value)
	{
		return new LongPreference(mPreferenceHelper, name, value);
	}

	/**
	 * Creates a LongPreference. Default value will be set to -1.
	 * @param name
	 * @return
	 */
	protected LongPreference LongPreference (String name)
	{
		return new LongPreference(mPreferenceHelper, name);
	}

	//endregion

	//region String

	/**
	 * Creates a string preference
	 * @param name
	 * @param getter
	 * @return
	 */
	protected StringPreference StringPreference (String name, StringPreference.Getter getter)
	{
		return new StringPreference(mPreferenceHelper, name, getter);
	}

	/**
	 * defaultGenerator runs on every get, so the default can differ between calls. It has no
	 * getter or allowed list.
	 */
	protected StringPreference StringPreference (String name, StringPreference.DefaultGenerator defaultGenerator )
	{
		return new StringPreference(mPreferenceHelper, name, defaultGenerator);
	}

	/**
	 * Creates a string preference, with possible values defined in allowedValues. If no allowed value is found, defaultValue will be used.
	 * @param name
	 * @param allowedValues
	 * @param defaultValue
	 * @return
	 */
	protected StringPreference StringPreference (String name, String[] allowedValues, String defaultValue )
	{
		return new StringPreference(mPreferenceHelper, name, allowedValues, defaultValue );
	}

	/**
	 * Creates a string preference with the given default value.
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	protected StringPreference StringPreference ( String name, String defaultValue )
	{
		// No getter and no allowed list. The stored value, or defaultValue when missing, is
		// returned as is.
		return new StringPreference(mPreferenceHelper, name, defaultValue );
	}

	/**
	 * Creates a string preference.
	 * @param name
	 * @param getter
	 * @return
	 */
	protected StringPreference StringPreference ( String name, String defaultValue, StringPreference.Getter getter)
	{
		return new StringPreference(mPreferenceHelper, name, defaultValue, getter );
	}

	/**
	 * Creates a string preference. Default would be null.
	 * @param name
	 * @return
	 */
	protected StringPreference StringPreference (String name)
	{
		return new StringPreference(mPreferenceHelper, name);
	}

	//endregion

	//region DoublePreference

	protected DoublePreference DoublePreference (String name, Double defaultValue)
	{
		// The default is unboxed here, so a null Double throws NullPointerException.
		return new DoublePreference(mPreferenceHelper, name, defaultValue.doubleValue());
	}

	/**
	 * Creates a DoublePreference
	 *
	 * Default value will be set to 0.0
	 * @param name
	 * @return
	 */
	protected DoublePreference DoublePreference (String name)
	{
		return new DoublePreference(mPreferenceHelper, name);
	}

	//endregion

	//region BooleanPreference

	/**
	 * Creates a BooleanPreference
	 * @param name
	 * @param getter
	 * @return
	 */
	protected BooleanPreference BooleanPreference (String name, BooleanPreference.Getter getter)
	{
		// The default stays false. getter transforms the stored or default value.
		return new BooleanPreference(mPreferenceHelper, name, getter);
	}

	/**
	 * defaultValue is returned when the key is missing. No getter is applied.
	 */
	protected BooleanPreference BooleanPreference (String name, boolean defaultValue)
	{
		return new BooleanPreference(mPreferenceHelper, name, defaultValue);
	}

	/**
	 * Creates a BooleanPreference. Default value will be set as false.
	 * @param name
	 * @return
	 */
	protected BooleanPreference BooleanPreference (String name)
	{
		return new BooleanPreference(mPreferenceHelper, name);
	}
	//endregion
}
