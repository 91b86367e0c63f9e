/*
 * Stores downloaded translations in a local SQLite database and finds the best match for a
 * resource name in the user's locales. updateTranslations replaces all rows inside one transaction
 * and records the default language in preferences. getTranslation builds an argument array and a
 * matching SQL query, caching both until the locale key changes; the query's ORDER BY ranks the
 * user's locales ahead of the default language. The first two slots of that array are filled per
 * lookup with the key name and type, so getLanguageArgs and getLangQuery must agree on its layout.
 * The database handle is a static field shared by every instance.
 */
package co.ralverio.android.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.Nullable;
import android.util.Log;

import co.ralverio.android.sdk.api.Translations;
import co.ralverio.android.sdk.core.LokaliseContract.KeyEntry;
import co.ralverio.android.sdk.core.LokaliseContract.TranslationEntry;
import co.ralverio.android.sdk.core.models.LokaliseLocale;
import co.ralverio.android.sdk.library.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LokaliseDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 11;
    public static final String DATABASE_NAME = "LokaliseSDK.db";

    private static final String TAG = "LokaliseDBHelper";

    /**
     * Opened in the constructor; being static, each new helper reassigns it for all callers.
     */
    public static SQLiteDatabase db;


    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INT = " INTEGER";
    private static final String COMMA_SEP = ",";

    Context mContext;
    Resources mResources;
    Configuration mConfiguration;
    LokalisePreferences mPreferences;

    /**
     * Layout: index 0 is the resource name, 1 the type, then a language-region and a bare language
     * pair for each configured locale, then the default language when one is stored.
     */
    String[] mLangArgs;
    /**
     * SQL built by getLangQuery from mLangArgs; the two are always rebuilt together.
     */
    String mLangQuery;
    /**
     * Locale key the cached query was built for; an empty value forces a rebuild on the next
     * lookup.
     */
    String currentLocaleString = "";


    /**
     * Replaces the context and configuration; the cached query is not cleared here, but the next
     * lookup rebuilds it once getCurrentLocaleString differs from the cached key.
     */
    public void updateContext(Context context){
        mContext = context;
        mResources = context.getResources();
        mConfiguration = mResources.getConfiguration();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is only requested from Honeycomb on, and a failure to enable it is
        // only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                db.enableWriteAheadLogging();
            }catch (Exception e){
                Log.e("onOpen", e.getMessage());
            }
        }
    }

    public LokaliseDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Keeps the application context when one exists, so this long-lived helper does not hold a
        // shorter-lived context.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mResources = mContext.getResources();
        mConfiguration = mResources.getConfiguration();
        mPreferences = new LokalisePreferences(mContext);

        // Opening here runs onCreate or onUpgrade as needed before any lookup uses the handle.
        db = getReadableDatabase();
    }

    /**
     * KEYS
     */
    private static final String SQL_CREATE_KEYS =
            "CREATE TABLE " + KeyEntry.TABLE_NAME + " (" +
                    KeyEntry._ID + " INTEGER PRIMARY KEY,`" +
                    KeyEntry.COLUMN_NAME_KEY + "`" + TYPE_TEXT + COMMA_SEP +
                    KeyEntry.COLUMN_NAME_TYPE + TYPE_INT + " DEFAULT "
                    + KeyEntry.KEY_TYPE_STRING + COMMA_SEP +
                    KeyEntry.COLUMN_NAME_UPDATED_AT + TYPE_INT + " )";

    /**
     * TRANSLATIONS
     */
    private static final String SQL_CREATE_TRANSLATIONS =
            "CREATE TABLE " + TranslationEntry.TABLE_NAME + " (" +
                    TranslationEntry._ID + " INTEGER PRIMARY KEY,"+
                    TranslationEntry.COLUMN_NAME_KEY_ID + TYPE_INT + " NOT NULL CONSTRAINT fk_key REFERENCES " + KeyEntry.TABLE_NAME + "(" + KeyEntry._ID + ") ON DELETE CASCADE" + COMMA_SEP +
                    TranslationEntry.COLUMN_NAME_VALUE + TYPE_TEXT + COMMA_SEP +
                    TranslationEntry.COLUMN_NAME_LOCALE + TYPE_TEXT + COMMA_SEP +
                    TranslationEntry.COLUMN_NAME_LOCALE_LENGTH + TYPE_INT + " DEFAULT 0" + COMMA_SEP +
                    TranslationEntry.COLUMN_NAME_IS_DEFAULT + TYPE_INT + " DEFAULT 0" + COMMA_SEP +
                    TranslationEntry.COLUMN_NAME_UPDATED_AT + TYPE_INT + " )";

    private static final String SQL_DELETE_KEYS =
            "DROP TABLE IF EXISTS " + KeyEntry.TABLE_NAME;

    private static final String SQL_DELETE_TRANSLATIONS =
            "DROP TABLE IF EXISTS " + TranslationEntry.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_KEYS);
        db.execSQL(SQL_CREATE_TRANSLATIONS);
        //Indexing!
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_key ON " + KeyEntry.TABLE_NAME + " (`" + KeyEntry.COLUMN_NAME_KEY + "`," + KeyEntry.COLUMN_NAME_TYPE + ")");
        // Unique on key_id and locale, so a second value for the same key and locale replaces the
        // first under CONFLICT_REPLACE.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_translation ON " + TranslationEntry.TABLE_NAME + " (" + TranslationEntry.COLUMN_NAME_KEY_ID + "," + TranslationEntry.COLUMN_NAME_LOCALE + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale ON " + TranslationEntry.TABLE_NAME + " (" + TranslationEntry.COLUMN_NAME_LOCALE + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale_length ON " + TranslationEntry.TABLE_NAME + " (" + TranslationEntry.COLUMN_NAME_LOCALE_LENGTH + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_is_default ON " + TranslationEntry.TABLE_NAME + " (" + TranslationEntry.COLUMN_NAME_IS_DEFAULT + ")");
    }

    /**
     * Any version change drops both tables and rebuilds the empty schema, discarding all stored
     * translations.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_KEYS);
        db.execSQL(SQL_DELETE_TRANSLATIONS);
        onCreate(db);
    }
    /**
     * Downgrades take the same drop-and-recreate path.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Gets a query to match the following format:
     *
     * SELECT k.type, t.value FROM keys k
     JOIN translations t ON k._id = key_id
     WHERE k.key = ? AND k.type = ? AND (t.locale = ? OR t.locale = ?)
     ORDER BY CASE
     WHEN t.locale = 'en-us' THEN 0
     WHEN t.locale = 'en' THEN 1
     END ASC LIMIT 1
     */
    public String getLangQuery(){
        StringBuilder caseBuilder = new StringBuilder("CASE\n");
        // Ranks each locale argument from index 2 by position: with args [name, type, "en-us",
        // "en", "de"], en-us gets 0, en gets 1 and de gets 2, and the lowest rank sorts first.
        for (int i = 2; i < mLangArgs.length; i++) {
            caseBuilder.append("WHEN t.");caseBuilder.append(TranslationEntry.COLUMN_NAME_LOCALE); caseBuilder.append(" = ");
            // Locale values are spliced into the SQL text rather than bound, so they are quoted
            // and escaped here.
            caseBuilder.append(DatabaseUtils.sqlEscapeString(mLangArgs[i]));
            caseBuilder.append(" THEN "); caseBuilder.append(i-2); caseBuilder.append("\n");
        }
        // Adds a further clause for the stored default language, ranked after every argument.
        final String defaultLang = mPreferences.DEFAULT_LANG.get();
        if (!TextUtils.isStringEmpty(defaultLang)){
            caseBuilder.append("WHEN t.");caseBuilder.append(TranslationEntry.COLUMN_NAME_LOCALE); caseBuilder.append(" = ");
            caseBuilder.append(DatabaseUtils.sqlEscapeString(mPreferences.DEFAULT_LANG.get()));
            caseBuilder.append(" THEN "); caseBuilder.append(mLangArgs.length-2); caseBuilder.append("\n");
        }
        caseBuilder.append("END ASC");


        // One locale placeholder is bound per argument after the first two, so the placeholder
        // count equals mLangArgs.length and rawQuery takes the array as it is; LIMIT 1 keeps only
        // the best-ranked row.
        final String query = "SELECT k." + KeyEntry.COLUMN_NAME_TYPE + ", t." + TranslationEntry.COLUMN_NAME_VALUE
                + " FROM " + KeyEntry.TABLE_NAME + " k"
                + "   JOIN " + TranslationEntry.TABLE_NAME + " t ON k._id = " + TranslationEntry.COLUMN_NAME_KEY_ID
                + " WHERE"
                + " k." + KeyEntry.COLUMN_NAME_KEY + " = ? "
                + " AND k." + KeyEntry.COLUMN_NAME_TYPE + " = ? "
                + " AND ("+android.text.TextUtils.join(" OR ", Collections.nCopies(mLangArgs.length - 2, "t." + TranslationEntry.COLUMN_NAME_LOCALE + " = ? "))+"  "
                + " ) ORDER BY " + caseBuilder + " LIMIT 1";
        return query;
    }


    /**
     * Logs the id, key and type of the first keys row only.
     */
    private void viewAllStoredStrings(){
        Log.wtf("HELLO", "WORLD");
        Cursor tmp = db.rawQuery("SELECT * FROM " + KeyEntry.TABLE_NAME, null);
        if (tmp != null && !tmp.isClosed()) {
            if (tmp.moveToNext()) {
                Log.wtf("TRANS ITEM", tmp.getInt(0) + " : " + tmp.getString(1) + " : " + tmp.getInt(2));
            }
            tmp.close();
        }
    }

    /**
     * Gets the arguments to reflect user's current language preference
     */
    public String[] getLanguageArgs(){
        String[] returnArray = null;
        final String defaultLang = mPreferences.DEFAULT_LANG.get();
        // One extra slot at the end holds the default language when one is stored.
        final int bonusSize = TextUtils.isStringEmpty(defaultLang) ? 0 : 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Deep lang with multi-support
            final LocaleList localeList = mConfiguration.getLocales();
            int counter = 2;
            // Two reserved slots for key and type, then two per locale: with en-US and de-DE and
            // default "fr", the length is 2 + 4 + 1 = 7 and the array becomes [_, _, "en-us",
            // "en", "de-de", "de", "fr"].
            returnArray = new String[counter + (localeList.size() * 2) + bonusSize];

            Locale currentLocale;
            String currentRegion;
            for (int i = 0; i < localeList.size(); i++) {
                currentLocale = localeList.get(i);
                // The bare language goes in the slot after its regional form, so the query ranks
                // the regional value first.
                returnArray[counter + 1] = currentLocale.getLanguage().toLowerCase();
                currentRegion = currentLocale.getCountry();
                if (currentRegion != null) {
                    currentRegion = currentRegion.toLowerCase();
                    returnArray[counter] = returnArray[counter + 1] + "-" + currentRegion;
                } else {
                    returnArray[counter] = returnArray[counter + 1];
                }
                counter+=2;
            }
            if (bonusSize > 0)
                returnArray[returnArray.length - 1] = mPreferences.DEFAULT_LANG.get();
        }else{
            //Old skool
            final Locale currentLocale = mConfiguration.locale;

            // Older configurations expose a single locale, giving exactly two locale slots after
            // key and type.
            returnArray = new String[4 + bonusSize];
            returnArray[3] = currentLocale.getLanguage().toLowerCase();
            String currentRegion = currentLocale.getCountry();
            if (currentRegion != null) {
                currentRegion = currentRegion.toLowerCase();
                returnArray[2] = returnArray[3] + "-" + currentRegion;
            } else {
                returnArray[2] = returnArray[3];
            }
            if (bonusSize > 0)
                returnArray[returnArray.length - 1] = mPreferences.DEFAULT_LANG.get();
        }
        return returnArray;
    }

    /**
     * Builds the cache key from the first locale only, such as "en-US", so a change limited to
     * later locales in the list does not trigger a rebuild.
     */
    public String getCurrentLocaleString(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mConfiguration.getLocales().get(0).getLanguage() + "-" + mConfiguration.getLocales().get(0).getCountry();
        }else{
            return mConfiguration.locale.getLanguage() + "-" + mConfiguration.locale.getCountry();
        }

    }


    @Nullable
    public LokaliseTranslationItem getTranslation(final String resourceName, final int resourceType){
        LokaliseTranslationItem result = null;

        // An empty name skips the query and returns null.
        if (!TextUtils.isStringEmpty(resourceName)) {
            //Purge our cached arguments if languages have changed to reflect language changes
            final String localeString = getCurrentLocaleString();
            // The cached argument array and SQL are rebuilt only when this key changes. The key
            // starts empty, and is emptied by each stored bundle, so that lookup builds them.
            if (!currentLocaleString.equals(localeString)) {
                // Re-reads the configuration from the context so the rebuilt arguments reflect the
                // current locales.
                mConfiguration = mContext.getResources().getConfiguration();
                // Arguments must exist before getLangQuery, which sizes its clauses from them.
                mLangArgs = getLanguageArgs();
                mLangQuery = getLangQuery();
                currentLocaleString = localeString;
            }

            //Set the keys and actually get it
            mLangArgs[0] = resourceName;
            // Fills the two reserved slots; the type is bound as text, so 0 becomes "0".
            mLangArgs[1] = resourceType + "";
            final Cursor cursor = db.rawQuery(mLangQuery, mLangArgs);

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToNext()) {
                    // The key type from column 0 decides how the value in column 1 is parsed.
                    result = new LokaliseTranslationItem(cursor.getInt(0), cursor.getString(1));
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns one entry per distinct locale found in translations, in the order SQLite returns
     * them.
     */
    public List<LokaliseLocale> getAvailableLocales(){
        final List<LokaliseLocale> localeList = new ArrayList<>();
        final Cursor cursor = db.query(true, TranslationEntry.TABLE_NAME, new String[]{TranslationEntry.COLUMN_NAME_LOCALE}, null, null, null, null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            while (cursor.moveToNext()) {
                localeList.add(new LokaliseLocale(cursor.getString(0)));
            }
            cursor.close();
        }
        return localeList;
    }

    @Nullable
    public LokaliseTranslationItem getTranslation(final int resourceId, final int resourceType){
        // Matches on the resource's entry name; getResourceEntryName throws
        // Resources.NotFoundException for an unknown id.
        return getTranslation(mResources.getResourceEntryName(resourceId), resourceType);
    }

    public void clearTranslations(){
        // Deletes translations before keys, so no translation row is left pointing at a removed
        // key.
        db.execSQL("DELETE FROM " + TranslationEntry.TABLE_NAME);
        db.execSQL("DELETE FROM " + KeyEntry.TABLE_NAME);
    }
    public boolean updateTranslations(List<Translations.TranslationLanguage> translationLanguages){
        boolean returnBoolean = false;

        // Before Honeycomb only the exclusive form exists; the non-exclusive form lets readers
        // continue under write-ahead logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransaction();
        } else {
            db.beginTransactionNonExclusive();
        }

        try {
            // The old rows are removed inside the transaction, so an exception part-way rolls back
            // to the previous data.
            clearTranslations();

            ContentValues keyValues = new ContentValues();
            ContentValues translationValues = new ContentValues();

            int localeLength;

            Cursor keySelect;
            long keyId;

            for (Translations.TranslationLanguage translation : translationLanguages){
                //Keep language codes lowercase
                translation.iso = translation.iso.toLowerCase();
                // The lowercased code's length, so "en-us" stores 5.
                localeLength = translation.iso.length();
                // Each default-flagged language overwrites the preference, so the last one in the
                // list wins; this write is outside the database transaction and is not rolled
                // back.
                if (translation.is_default == 1){
                    mPreferences.DEFAULT_LANG.set(translation.iso);
                }

                for (Translations.TranslationLanguage.TranslationItem item : translation.items) {
                    //First check if we already have this key
                    keySelect = db.query(KeyEntry.TABLE_NAME, new String[]{KeyEntry._ID},
                            KeyEntry.COLUMN_NAME_KEY + " = ? AND "
                            + KeyEntry.COLUMN_NAME_TYPE + " = ?", new String[]{item.key, String.valueOf(item.type)}, null, null, null, "1");
                    // -1 marks a key not yet stored; a key shared by several languages is inserted
                    // once and then reused by its id.
                    keyId = -1;
                    if (keySelect != null && !keySelect.isClosed()){
                        if (keySelect.getCount() > 0 && keySelect.moveToNext())
                            keyId = keySelect.getLong(0);
                        keySelect.close();
                    }
                    if (keyId == -1) {
                        keyValues.put(KeyEntry.COLUMN_NAME_KEY, item.key);
                        keyValues.put(KeyEntry.COLUMN_NAME_TYPE, item.type);
                        keyId = db.insertWithOnConflict(KeyEntry.TABLE_NAME, null, keyValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    // The ContentValues object is reused, but every column is put on each pass, so
                    // no value carries over from the previous item.
                    translationValues.put(TranslationEntry.COLUMN_NAME_KEY_ID, keyId);
                    translationValues.put(TranslationEntry.COLUMN_NAME_LOCALE, translation.iso);
                    translationValues.put(TranslationEntry.COLUMN_NAME_LOCALE_LENGTH, localeLength);
                    translationValues.put(TranslationEntry.COLUMN_NAME_VALUE, item.value);
                    translationValues.put(TranslationEntry.COLUMN_NAME_IS_DEFAULT, translation.is_default);
                    // Replace keeps one row per key and locale, so a duplicate item in the same
                    // language keeps the later value.
                    db.insertWithOnConflict(TranslationEntry.TABLE_NAME, null, translationValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Reached only when every insert ran without throwing, which commits the transaction.
            db.setTransactionSuccessful();
            returnBoolean = true;
            // The default language may have changed, so the next lookup rebuilds its arguments.
            currentLocaleString = "";
        }catch (Exception e){
            e.printStackTrace();

        }finally {
            try {
                // A failure while ending the transaction is reported as false even though it was
                // marked successful.
                db.endTransaction();
            }catch (Exception e){
                returnBoolean = false;
                e.printStackTrace();
            }
        }
        return returnBoolean;
    }
}
