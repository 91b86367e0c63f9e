/*
 * Opens one shared SQLite file and lets registered module classes build their own parts of it,
 * keeping each module's schema version in shared preferences. init creates the singleton. Its
 * constructor opens the writable database, so SQLiteOpenHelper's callbacks record an action before
 * initiateModules runs each registered module. addModule registers a class by name and, once init
 * has run, initiates that module at once. Modules are built by reflection, and getInstance and
 * getModule throw unless init was called first.
 */
package co.ralverio.android.sdk.library.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.lang.reflect.Constructor;

import co.ralverio.android.sdk.library.preferences.SharedPreferenceHelper;

public class MainDatabase extends SQLiteOpenHelper
{
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "roamer.db";
	public static final String PREFERENCE_NAME = "database_versions";

	private static MainDatabase instance;
	/**
	 * Keyed by class name, so adding a class twice keeps one entry. ArrayMap also allows the index
	 * access that initiateModules uses.
	 */
	private static ArrayMap<String, Class> mDatabaseHelpers = new ArrayMap<String, Class>();
	private SQLiteDatabase database;
	private Context mContext;
	private SharedPreferenceHelper mPreferences;

	private enum InitiateAction {
		NONE,
		CREATE,
		UPGRADE,
		DOWNGRADE
	}

	/**
	 * Only the helper callbacks set this, and it is never reset. It therefore applies to every
	 * module initiated later, including ones added through addModule.
	 */
	private InitiateAction mInitiateAction = InitiateAction.NONE;

	private MainDatabase (Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
		// Opening the database here triggers onCreate, onUpgrade or onDowngrade before any module
		// is initiated.
		database = this.getWritableDatabase();
		mPreferences = new SharedPreferenceHelper(context, PREFERENCE_NAME);
	}

	public static synchronized MainDatabase init (Context context){
		if (instance == null){
			instance = new MainDatabase(context);
			instance.initiateModules();
		}
		return instance;
	}

	public static synchronized MainDatabase getInstance ()
	{
		checkIfInitialized();
		return instance;
	}

	public static synchronized void addModule (Class moduleClass)
	{
		mDatabaseHelpers.put(moduleClass.getName(), moduleClass);
		if (instance != null){
			instance.initiateModule(getModule(moduleClass));
		}
	}

	@Nullable
	private static <T> T instantiateModule (Class moduleClass)
	{
		checkIfInitialized();
		try {
			// The module class needs a public (Context, SQLiteDatabase) constructor. Any failure
			// is printed and yields null.
			Constructor constructor = moduleClass.getConstructor(Context.class, SQLiteDatabase.class);
			return (T) constructor.newInstance(instance.mContext, instance.database);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static <T> T getModule (Class moduleClass)
	{
		checkIfInitialized();
		try {
			// A class never passed to addModule looks up null here. The resulting exception is
			// caught, and null is returned.
			return instantiateModule(mDatabaseHelpers.get(moduleClass.getName()));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public static <T> T getModule (int index)
	{
		checkIfInitialized();
		try {
			return instantiateModule(mDatabaseHelpers.valueAt(index));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCreate (SQLiteDatabase db)
	{
		mInitiateAction = InitiateAction.CREATE;
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		mInitiateAction = InitiateAction.UPGRADE;
	}

	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		mInitiateAction = InitiateAction.DOWNGRADE;
	}

	private void initiateModule (DatabaseModule module)
	{
		// -1 marks a module that has never been initiated under its class name.
		int oldVersion = mPreferences.getInteger(module.getClass().getName(), -1);

		// CREATE outranks the version checks. For example, with a stored 2, a module version 3 and
		// action NONE, onUpgrade(2) runs. If the stored version equals the module's and the action
		// is NONE, no callback runs.
		if (oldVersion == -1 || mInitiateAction == InitiateAction.CREATE){
			module.onCreate();
		}
		else if  (oldVersion < module.getDBVersion() || mInitiateAction == InitiateAction.UPGRADE){
			module.onUpgrade(oldVersion);
		}
		else if  (oldVersion > module.getDBVersion() || mInitiateAction == InitiateAction.DOWNGRADE){
			module.onDowngrade(oldVersion);
		}

		// The module's current version is saved after every initiation, even when no callback ran.
		mPreferences.putInteger(module.getClass().getName(), module.getDBVersion());
	}

	private void initiateModules ()
	{
		for (int i=0 ; i < mDatabaseHelpers.size() ; i++){
			try {
				// A null module from a failed instantiation makes initiateModule throw. That
				// exception is only printed, so the remaining modules still run.
				DatabaseModule module = getModule(i);
				initiateModule(module);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void checkIfInitialized ()
	{
		if (instance == null){
			throw new RuntimeException("The database was not initialized! Please call MainDatabase.init(Context) first!");
		}
	}
}
