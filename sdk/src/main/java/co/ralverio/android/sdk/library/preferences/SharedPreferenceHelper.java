/*
 * Wraps one named SharedPreferences file with typed getters and setters. Each call fetches the
 * file again through the stored context. Every setter writes through a fresh editor with commit,
 * which finishes the write before returning. Only getString catches read failures; the other
 * getters let platform exceptions through.
 */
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
		// Prefers the application context, so the helper does not hold a shorter-lived context
		// such as an activity. It falls back to the given context when that one has no application
		// context.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		mName = name;
	}

	private SharedPreferences getPrefs (){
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
	public String getString (@NonNull String key, String defaultValue)
	{
		// Any failure, for example a non-string stored under the key, returns defaultValue.
		try{
			return getPrefs().getString(key, defaultValue);
		}catch (Exception e){
			// TODO: Add logs
		}
		return defaultValue;
	}

	public void putString (@NonNull String key, String value)
	{
		SharedPreferences.Editor editor = getEditor();
		// A null value removes the key instead of storing null, so later reads return the caller's
		// default.
		if (value == null){
			editor.remove(key).commit();
			return;
		}
		editor.putString(key, value).commit();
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
		// Unlike getString, a value of another type stored under this key makes this call throw.
		return getPrefs().getInt(key, defaultValue);
	}

	/**
	 * Put Integer
	 * @param key
	 * @param value
	 */
	public void putInteger (@NonNull String key, int value)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(key, value).commit();
	}

	//endregion

	//region Long

	public long getLong (@NonNull String key, long defaultValue)
	{
		return getPrefs().getLong(key, defaultValue);
	}

	public void putLong (@NonNull String key, long value)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putLong(key, value).commit();
	}

	//endregion

	//region Boolean

	public boolean getBoolean (@NonNull String key, boolean defaultValue)
	{
		return getPrefs().getBoolean(key, defaultValue);
	}

	public void putBoolean (@NonNull String key, boolean value)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(key, value).commit();
	}

	//endregion
}
