/*
 * Registers a module whose reported version comes from a static field, then re-initialises
 * MainDatabase with different versions and records which lifecycle callback runs each time. It
 * also checks that getModule returns a registered module and null for an unregistered class.
 */
package co.ralverio.android.sdk.library.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.ralverio.android.sdk.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDatabaseTest {
    /**
     * addModule receives only the class, so a new version reaches the module through this static
     * field.
     */
    static int version = 1;
    static final List<String> calls = new ArrayList<>();

    public static class NotesModule extends DatabaseModule {
        public NotesModule(Context context, SQLiteDatabase database) {
            super(context, database);
        }

        @Override
        public int getDBVersion() {
            return version;
        }

        @Override
        public void onCreate() {
            calls.add("create");
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS notes (text TEXT)");
        }

        @Override
        public void onUpgrade(int oldVersion) {
            calls.add("upgrade from " + oldVersion);
        }

        @Override
        public void onDowngrade(int oldVersion) {
            calls.add("downgrade from " + oldVersion);
        }

        @Override
        public void clearDatabase() {
            mDatabase.execSQL("DELETE FROM notes");
        }
    }

    /**
     * Sets the version before init so that init compares this version with the one already stored.
     */
    private static void start(Context app, int moduleVersion) {
        TestSupport.reset();
        version = moduleVersion;
        MainDatabase.addModule(NotesModule.class);
        MainDatabase.init(app);
    }

    @Test
    public void modulesFollowTheirVersions() {
        Context app = TestSupport.reset();
        // Worked sequence: version 1 creates the table; 1 again runs no callback; 3 upgrades from
        // 1; 2 downgrades from 3. The expected list therefore requires the stored version to
        // survive each start.
        start(app, 1);
        start(app, 1);
        start(app, 3);
        start(app, 2);
        assertEquals(List.of("create", "upgrade from 1", "downgrade from 3"), calls);

        assertTrue(MainDatabase.getModule(NotesModule.class) instanceof NotesModule);
        assertNull(MainDatabase.getModule(MainDatabaseTest.class));
    }
}
