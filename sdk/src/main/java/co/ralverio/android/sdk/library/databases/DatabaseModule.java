package co.ralverio.android.sdk.library.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A part of MainDatabase's file with its own tables and schema version. MainDatabase makes it
 * through this constructor and calls onCreate, onUpgrade or onDowngrade as the version moves.
 */
public abstract class DatabaseModule {
    protected SQLiteDatabase mDatabase;

    public DatabaseModule(Context context, SQLiteDatabase database) {
        mDatabase = database;
    }

    public abstract int getDBVersion();

    public abstract void onCreate();

    /**
     * @param version the version stored before
     */
    public abstract void onUpgrade(int version);

    public abstract void onDowngrade(int version);

    public abstract void clearDatabase();
}
