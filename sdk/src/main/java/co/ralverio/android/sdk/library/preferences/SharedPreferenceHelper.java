package co.ralverio.android.sdk.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SharedPreferenceHelper
{
	private Context mContext;
	private String mName;

	public SharedPreferenceHelper ( @NonNull Context context, @NonNull String name ){
		// The application context is kept so the helper does not hold a shorter-lived context. The
		// passed context is used when it has none.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		mName = name;
	}

	private SharedPreferences getPrefs (){
		// MODE_MULTI_PROCESS makes getSharedPreferences recheck the file, and it is called on
		// every read and write.
		return mContext.getSharedPreferences(
				mName,
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
		);
	}

	private SharedPreferences.Editor getEditor (){
		return getPrefs().edit();
	}

	//region String

	@Nullable
	public String getString (@NonNull String key, String defaultvalue)
	{
		// Any failure, for example a non-string stored under the key, returns defaultvalue.
		try{
			return getPrefs().getString(key, defaultvalue);
		}catch (Exception e){
			// TODO: Add logs
		}
		return defaultvalue;
	}

	public void putString (@NonNull String key, String value)
	{
		SharedPreferences.Editor mEditor = getEditor();
		// Null removes the key, so later reads return the caller's default.
		if (value == null){
			mEditor.remove(key).commit();
			return;
		}
		// commit writes synchronously before returning.
		mEditor.putString(key, value).commit();
	}

	//endregion

	//region Integer

	/**
	 * Get integer
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public int getInteger (@NonNull String key, int defaultValue)
	{
		// Unlike getString, a value of another type under this key throws here.
		return getPrefs().getInt(key, defaultValue);
	}

	/**
	 * Put Integer
	 * @param key
	 * @param value
	 */
	public void putInteger (@NonNull String key, int value)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putInt(key, value).commit();
	}

	//endregion

	//region Long

	public long getLong (@NonNull String key, long defaultValue)
	{
		return getPrefs().getLong(key, defaultValue);
	}

	public void putLong (@NonNull String key, long value)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putLong(key, value).commit();
	}

	//endregion

	//region Boolean

	public boolean getBoolean (@NonNull String key, boolean defaultValue)
	{
		return getPrefs().getBoolean(key, defaultValue);
	}

	public void putBoolean (@NonNull String key, boolean value)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putBoolean(key, value).commit();
	}

	//endregion
}
