/*
 * Drives the launcher activity through Robolectric as a device start would: the helper singleton
 * is reset by reflection, the activity's AsyncTask is held on a paused executor and then run to
 * its end, and the main looper is idled so its results arrive. launchFresh first removes the
 * database and its -wal, -shm and -journal files, so the launch has to copy bible.db from the
 * assets. Tests then read the preferences and open the file on their own connection to check the
 * copy, the bless upgrade and a failed open.
 */
package biblia.jfa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import biblia.jfa.offline.houveslevarao.DatabaseHelper;
import biblia.jfa.offline.houveslevarao.Decoder;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: Android creates the launcher activity, which prepares the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SalienXswrbTest
{
    /** The device's database path, relative to the working folder as on a device. */
    static final File DB = new File("data/data/biblia.jfa.offline/databases/bible.db");

    /**
     * Activity from the latest launch; prefs and the asset reads use it as their context.
     */
    static SalienXswrb activity;
    /**
     * Tasks the paused executor ran in the latest launch; 0 means the database was ready with no
     * background work.
     */
    static int tasksRun;

    /**
     * Launches the app as in a new process: no helper yet, the background task run to its end.
     */
    static DatabaseHelper launch() throws Exception
    {
        // The private static singleton is cleared so the next getInstance builds a new helper, as
        // in a new process; the old one is closed first so it does not hold the file.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper last = (DatabaseHelper) instance.get(null);
        if (last != null) last.close();
        instance.set(null, null);
        // This static flag would otherwise carry over from the previous launch.
        SalienXswrb.databaseReady = false;
        // Tasks queue on the paused executor instead of running, so setup returns before the
        // background work; runAll then runs them and reports how many.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(SalienXswrb.class).setup().get();
        tasksRun = executor.runAll();
        // Idling the main looper delivers what the task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return DatabaseHelper.getInstance(activity);
    }

    /** First launch on a device: the databases folder is there, the database not. */
    static DatabaseHelper launchFresh() throws Exception
    {
        DB.getParentFile().mkdirs();
        // The side files are deleted too, so SQLite finds no journal or WAL left over from the
        // removed database.
        for (String end : new String[]{"", "-wal", "-shm", "-journal"}) new File(DB.getPath() + end).delete();
        return launch();
    }

    /** The database file, on a connection of the test's own. */
    static SQLiteDatabase openFile()
    {
        return SQLiteDatabase.openDatabase(DB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    static SharedPreferences prefs()
    {
        return Decoder.INSTANCE.getPrefs(activity);
    }

    @Test
    public void firstLaunchCopiesTheDatabaseAndSecondIsReadyAtOnce() throws Exception
    {
        launchFresh();
        assertTrue(DB.isFile());
        assertTrue(prefs().getBoolean("isUpgraded", false));
        assertTrue(prefs().getBoolean("restouPerten", false));
        assertTrue(SalienXswrb.databaseReady);
        assertEquals(3, prefs().getInt("bookTotal", 0));

        // With the file present and the flags set by the first launch, no task runs and the
        // database is ready at once.
        launch();
        assertEquals(0, tasksRun);
        assertTrue(SalienXswrb.databaseReady);
    }

    @Test
    public void databaseWithoutBlessIsUpgradedFromBlessSql() throws Exception
    {
        launchFresh();
        SQLiteDatabase db = openFile();
        db.execSQL("DROP TABLE bless");
        db.close();
        // Dropping bless and clearing isUpgraded makes the next launch rebuild the table, one row
        // per line of bless.sql.
        prefs().edit().putBoolean("isUpgraded", false).commit();

        launch();
        assertTrue(prefs().getBoolean("isUpgraded", false));
        long lines = 0;
        Scanner sql = new Scanner(activity.getAssets().open("bless.sql"));
        for (; sql.hasNextLine(); sql.nextLine()) lines++;
        db = openFile();
        assertEquals(lines, DatabaseUtils.queryNumEntries(db, "bless"));
        db.close();
    }

    @Test
    public void failedOpenIsLoggedAndALaterOpenTriesAgain() throws Exception
    {
        DatabaseHelper helper = launchFresh();
        // With the file deleted under the helper, openDb fails without throwing and logs under tag
        // DB Helper an error naming CantOpen.
        DB.delete();
        ShadowLog.clear();
        helper.openDb();
        assertFalse(helper.isDbOpen());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("DB Helper").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg, item.msg.startsWith("Open db: Error: ") && item.msg.contains("CantOpen"));

        // Once the file is back, the same helper answers a query, so a failed open does not stop a
        // later one.
        Files.copy(activity.getAssets().open("bible.db"), DB.toPath());
        assertEquals(3, helper.queryBooks(1, 3).getCount());
    }
}
