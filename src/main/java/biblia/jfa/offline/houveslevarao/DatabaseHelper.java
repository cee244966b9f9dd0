package biblia.jfa.offline.houveslevarao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.jfa.offline.R;
import biblia.jfa.offline.SalienXswrb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Manages a local database that is copied from the app's assets
 * if it doesn't already exist.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * One shared helper per process. The context passed on the first getInstance call is the one
     * every later caller uses.
     */
    private static DatabaseHelper instance;
    private final Decoder decoder = Decoder.INSTANCE;
    private final Logger logger = Logger.INSTANCE;
    private Context context;
    private SQLiteDatabase database;
    private SharedPreferences prefs;
    private boolean upgraded;
    private AtomicInteger openCount = new AtomicInteger();

    public static final String LIBROS = "libros";
    public static final String VERSICULOS = "versiculos";

    public static final String ID = "_id";
    public static final String NOMBRE = "nombre";
    public static final String LIBRO = "libro";
    public static final String CAPITULO = "capitulo";
    /**
     * This holds the same column name as CAPITULO.
     */
    public static final String CAPITULO_NAME = "capitulo";
    public static final String NUMERO = "numero";
    public static final String TEXTO = "texto";
    public static final String BIS = "bis";
    public static final String MARK = "mark";
    public static final String COMENTARIOS = "comentarios";
    public static final String NOTAS = "notas";
    public static final String TEXT = "text";
    public static final String BLESS = "bless";

    /**
     * This holds the same column name as ID.
     */
    public static final String ROW_ID = "_id";
    public static final String CHAPTER_NUMBER_FROM = "chapter_number_from";
    public static final String VERSE_NUMBER_FROM = "verse_number_from";
    public static final String BOOK_NUMBER = "book_number";

    public DatabaseHelper(Context ctx)
    {
        super(ctx, "bible.db", null, 1);
        context = ctx;
        prefs = decoder.getPrefs(ctx);
        // This is the value at construction. applyUpgrade and getRandomBlessVerse read it again
        // because the background task may have changed it since.
        upgraded = prefs.getBoolean("isUpgraded", false);
        // "DEFAULT" is used when the key has never been stored.
        SalienXswrb.decoderKey = prefs.getString("ahacaliTriunf", "DEFAULT");
        // Asking for the path makes the app's databases folder, which copyDatabaseFromAssets
        // writes into.
        ctx.getDatabasePath("bible.db");
    }

    public static synchronized DatabaseHelper getInstance(Context ctx)
    {
        if (instance == null) instance = new DatabaseHelper(ctx);
        return instance;
    }

    @Override
    public synchronized void close()
    {
        if(database != null) database.close();
        super.close();
    }

    /**
     * Opens the database if not already open
     */
    public void openDb()
    {
        // Opens are counted. The first caller opens the file, and so does a later one while it is
        // not open, as after a failed open. Every openDb must be balanced by one closeDb, or the
        // file stays open.
        if (openCount.incrementAndGet() == 1 || !isDbOpen()) {
            try {
                // This path matches the one in copyDatabaseFromAssets and databaseFileExists. If
                // one changes, all three must change together.
                database = SQLiteDatabase.openDatabase("data/data/biblia.jfa.offline/databases/bible.db",
                        null, SQLiteDatabase.OPEN_READWRITE);
                // WAL mode lets readers run while a write is in progress.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db",
                        "Error: " + e);
            }
        }
    }

    /**
     * Closes the database if not already closed
     */
    public void closeDb()
    {
        // The file closes only when the count falls back to zero.
        if (openCount.decrementAndGet() == 0 && database != null) database.close();
    }

    /**
     * Check if database is open
     *
     * @return bool         true if database is open, false if not
     */
    public boolean isDbOpen()
    {
        if (database != null) return database.isOpen();
        return false;
    }

    /**
     * Prepares the databases, either with an asynchronous task that copies or updates the
     * database, or by marking the existing upgraded database as ready
     */
    public void prepareDatabase()
    {
        // A copy or upgrade runs when the file is missing or the bless upgrade has not been
        // recorded. Otherwise the database is marked ready at once, with the same two flags
        // onPostExecute sets.
        if (!databaseFileExists() || !upgraded) {
            new CopyDatabaseTask().execute();
        } else {
            prefs.edit().putBoolean("restouPerten", true).apply();
            SalienXswrb.databaseReady = true;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Creates the bless table and fills it from the bundled SQL file
     */
    private void applyUpgrade()
    {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDb();
                // All bless statements share one transaction, so they are committed together in
                // the finally block.
                database.beginTransactionNonExclusive();
                // Create the bless table
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                // Insert the values in sql file
                String sql = readStream(context.getResources().getAssets().open("bless.sql"));
                // Each line of bless.sql goes to execSQL on its own, so every line must be one
                // complete statement.
                Scanner scanner = new Scanner(sql);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.log(context, "DB Helper", "Add update",
                        "Error: " + e);
                e.printStackTrace();
            } finally {
                // This runs in finally, so the transaction is committed even after an IOException.
                // The table and any lines already executed are kept, and isUpgraded becomes true,
                // so this method does nothing on later calls.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDb();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Convert file contents into a string
     *
     * @param   stream      file stream
     * @return  content     string
     */
    private static String readStream(InputStream stream) throws IOException
    {
        // The stream is closed in finally, even when a read throws.
        final char[] buffer = new char[2048];
        Writer writer = new StringWriter();

        try {
            // Bytes are decoded as UTF-8 whatever the platform default is.
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            int r;
            while ((r = reader.read(buffer)) != -1) writer.write(buffer, 0, r);
        } finally {
            stream.close();
        }
        return writer.toString();
    }

    /**
     * Copies the database from the assets of this app to the app's databases folder
     * which it will then use
     */
    private void copyDatabaseFromAssets()
    {
        byte[] buffer;
        // Open the file in the assets and copy it somewhere as you can't read a database directly from assets
        try {
            InputStream input = context.getAssets().open("bible.db");
            OutputStream output = new FileOutputStream("data/data/biblia.jfa.offline/databases/bible.db");

            buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) output.write(buffer, 0, bytesRead);
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file",
                    "Error: " + e);
            // The IOException is rethrown as an Error, which ends the background task before
            // isUpgraded is written. A later prepareDatabase will then try the copy again.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Check if database exists by opening it
     *
     * @return boolean          true or false
     */
    private boolean databaseFileExists()
    {
        SQLiteDatabase checkDb = null;
        try {
            File dbFile = new File("data/data/biblia.jfa.offline/databases/bible.db");
            // A missing path, or a directory with that name, counts as no database without calling
            // SQLite.
            if (!dbFile.exists() || dbFile.isDirectory()) return false;
            // The result depends only on whether this open succeeds. If it throws, checkDb stays
            // null and the method reports false.
            checkDb = SQLiteDatabase.openDatabase("data/data/biblia.jfa.offline/databases/bible.db",
                    null, SQLiteDatabase.OPEN_READWRITE);
            checkDb.setLocale(Locale.getDefault());
            checkDb.setLockingEnabled(true);
            // This stamps user_version 1, the same version passed to the SQLiteOpenHelper
            // constructor.
            checkDb.setVersion(1);
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?",
                    "Error: " + e);
        }
        if (checkDb != null) checkDb.close();
        // After close, checkDb is still non-null, so this returns true for any file that opened.
        return checkDb != null;
    }

    /**
     * Asynchronous task that copies or updates the database to the app's data/database folder
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // A freshly copied file is marked upgraded without running applyUpgrade.
            if (!databaseFileExists()) { // Check if database file exists
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after doInBackground, so readiness is
            // published only when the copy or upgrade has finished.
            prefs.edit().putBoolean("restouPerten", true).apply();
            SalienXswrb.databaseReady = true;
            // A stored 0 means the count has not been cached yet. An empty libros table is
            // therefore counted again on every run.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDb();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDb();
            }
        }
    }

    /**
     * Queries the database and returns a cursor for a range of book names
     *
     * @param startBook      book id for first book in range
     * @param endBook        book id for last book in range
     * @return               cursor list of books
     */
    public Cursor queryBooks(int startBook, int endBook)
    {
        String[] projectionBooks = {ID, NOMBRE};
        Cursor cursor = null;
        if (database == null || !database.isOpen()) openDb();
        if (database != null && database.isOpen())
            cursor = database.query(LIBROS, projectionBooks, "_id BETWEEN " + startBook + " AND " + endBook, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Queries the database and returns a cursor a list of chapter numbers that have verses
     *
     * @param bookId        book id to return chapters from
     * @return              cursor list of chapters
     */
    public Cursor queryChapters(int bookId)
    {
        String[] projectionChapters = {ID, CAPITULO};
        // Grouping by capitulo gives one row per chapter that has verses. The _id in each row
        // comes from one of that chapter's verses. The database must already be open, because this
        // method does not open it.
        Cursor cursor = database.query(VERSICULOS, projectionChapters, "libro = " + bookId, null, CAPITULO, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Queries the database and returns a cursor a list of verses from a book and chapter
     *
     * @param   bookId      book id
     * @param   chapterId   chapter id
     * @return  cursor      list of verses
     */
    public Cursor queryVerses(int bookId, int chapterId)
    {
        prefs = decoder.getPrefs(context);

        // The value is read once so every row of this chapter is decoded with the same value.
        String key = SalienXswrb.decoderKey;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        // Rows are copied into a MatrixCursor so callers receive texto after decode, and
        // the database cursor can be closed before returning.
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        String[] projectionVerses = {ID, NUMERO, CAPITULO, LIBRO, TEXTO, BIS, MARK};
        Cursor c = database.query(VERSICULOS, projectionVerses, "libro = " + bookId + " AND capitulo = " + chapterId, null, null, null, null);
        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                String texto = c.getString(c.getColumnIndexOrThrow(TEXTO));
                texto = decoder.decode(texto, key);
                int id = c.getInt(c.getColumnIndexOrThrow(ID));
                int numero = c.getInt(c.getColumnIndexOrThrow(NUMERO));
                int numeroCap = c.getInt(c.getColumnIndexOrThrow(CAPITULO));
                int numeroLibro = c.getInt(c.getColumnIndexOrThrow(LIBRO));
                int bis = c.getInt(c.getColumnIndexOrThrow(BIS));
                int mark = c.getInt(c.getColumnIndexOrThrow(MARK));

                Object[] row = {id, numero, numeroCap, numeroLibro, texto, bis, mark};
                matrixCursor.addRow(row);
                c.moveToNext();
            }
            c.close();
        }
        return matrixCursor;
    }


    /**
     * Returns the total number of chapters in a book
     *
     * @param   bookId  book id
     * @return  int     chapters total
     */

    public int getChapterCount(int bookId)
    {
        // 0 doubles as "not cached", so a book with no chapters is queried on every call.
        int chapters = prefs.getInt("upiedoCercara_" + bookId, 0);

        if (chapters == 0) {
            if (database == null || !database.isOpen()) openDb();
            if (database != null && database.isOpen()) {
                // Counts chapters that have at least one verse. Verses in chapters 1, 1, 2 and 5
                // give 3.
                Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    chapters = cursor.getInt(0);
                    prefs.edit().putInt("upiedoCercara_" + bookId, chapters).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return chapters;
    }

    /**
     * Get a total count number of books in the database
     *
     * @return          book total count
     */
    public int getBookCount()
    {
        int bookCount = 0;
        // This never opens the database itself and returns 0 when no database object exists.
        // Callers open it first, as onPostExecute does.
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) bookCount = cursor.getInt(0);
            if (cursor != null) cursor.close();
        }
        return bookCount;
    }

    /**
     * Returns the name of a book given its id
     *
     * @param   bookId      book identifier
     * @return  String      book name
     */
    public String getBookName(int bookId)
    {
        // The cached name is stored after decode and keyed only by book id. A later
        // change to decoderKey does not refresh names that are already cached.
        String bookName = prefs.getString("ajuizoFalsida_" + bookId, null);

        if (bookName == null) {
            if (database == null || !database.isOpen()) openDb();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    bookName = decoder.decode(name, SalienXswrb.decoderKey);
                    prefs.edit().putString("ajuizoFalsida_" + bookId, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookName;
    }

    /**
     * Returns the name of a book given its book number in the database
     *
     * @param   bookNumber   book number
     * @return  String       book name
     */
    public String getBookNameByNumber(int bookNumber)
    {
        // Uses a separate cache key from getBookName, because this one is keyed by book number,
        // not id.
        String bookName = prefs.getString("vdesampFazia_" + bookNumber, null);

        if (bookName == null) {
            if (database == null || !database.isOpen()) openDb();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = decoder.decode(bookName, SalienXswrb.decoderKey);
                    prefs.edit().putString("vdesampFazia_" + bookNumber, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookName;
    }

    /**
     * Returns book id given its book number in the database
     *
     * @param   bookNumber   book number
     * @return  int          book id
     */
    public int getBookId(int bookNumber)
    {
        // 0 means not cached. When no row matches, 0 is returned and nothing is stored.
        int bookId = prefs.getInt("pcomerasOcultar_" + bookNumber, 0);

        if (bookId == 0) {
            if (database == null || !database.isOpen()) openDb();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("pcomerasOcultar_" + bookNumber, bookId).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookId;
    }

    /**
     * Returns book number based on a given book id
     *
     * @param   bookId      book id
     * @return  int         book number
     */
    public int getBookNumber(int bookId)
    {
        int bookNumber = prefs.getInt("gmeninGamali_" + bookId, 0);

        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) openDb();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("gmeninGamali_" + bookId, bookNumber).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookNumber;
    }
    /**
     * Queries the database and returns a cursor a list of bookmarked verses
     *
     * @return              cursor list of bookmarked verses
     */
    public Cursor queryBookmarkedVerses()
    {
        String[] projection = {ID, NUMERO, CAPITULO, LIBRO, TEXTO, BIS, MARK};
        Cursor cursor = database.query(VERSICULOS, projection, BIS + " = 1", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Queries the database and returns a cursor a list of marked verses
     *
     * @return              cursor list of marked verses
     */
    public Cursor queryMarkedVerses()
    {
        String[] projection = {ID, NUMERO, CAPITULO, LIBRO, TEXTO, BIS, MARK};
        Cursor cursor = database.query(VERSICULOS, projection, MARK + " != 0", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }
    /**
     * Returns a random verse from the bless table
     *
     * @return array            verse: verse number, book id, chapter, book name, text
     */
    public ArrayList<String> getRandomBlessVerse()
    {
        ArrayList<String> verse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                // Pick one of the least sent verses at random
                try {
                    // Sorting by sent first and RANDOM() second picks at random only among the
                    // least-sent rows. With sent counts 0, 0 and 3, one of the two zero rows is
                    // chosen, and the row with 3 is reached only after both zeros have been raised
                    // to 3.
                    Cursor bless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor verseCursor = null;

                    if (bless != null && bless.moveToFirst()) {
                        // Bless columns are read by position in the order of the CREATE TABLE in
                        // applyUpgrade: 1 is book, 2 is chapter and 3 is verse. queryVerse treats
                        // the first value as a book number and maps it to a book id through
                        // getBookId.
                        verseCursor = queryVerse(bless.getInt(1), bless.getInt(2), bless.getInt(3));
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(DatabaseHelper.NUMERO)));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(DatabaseHelper.LIBRO)));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(DatabaseHelper.CAPITULO)));
                            verse.add(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow(DatabaseHelper.LIBRO)))));
                            verse.add(decoder.decode(verseCursor.getString(verseCursor.getColumnIndexOrThrow(DatabaseHelper.TEXTO)), SalienXswrb.decoderKey));
                            // Increment sent count
                            ContentValues cv = new ContentValues();
                            // Column 4 is sent. The raised count makes this row sort after its
                            // peers on the next pick.
                            cv.put("sent", bless.getInt(4) + 1);
                            String[] args = new String[1];
                            args[0] = String.valueOf(bless.getInt(0));
                            try {
                                // Each update runs in its own transaction. endTransaction in
                                // finally rolls it back if update throws before
                                // setTransactionSuccessful.
                                database.beginTransaction();
                                database.update("bless", cv, "id=?", args);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null) verseCursor.close();
                    if (bless != null) bless.close();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Try again if there is no result
                if (verse.isEmpty() && ++SalienXswrb.blessRetries < 10) {
                    verse = getRandomBlessVerse();
                }
            } else {
                // This branch also runs when the table exists but isUpgraded is false.
                // applyUpgrade returns at once if the flag is already true, so a missing table
                // with the flag set stays missing.
                if (!tableExists(database, "bless")) applyUpgrade();
            }
        }
        return verse;
    }

    public boolean tableExists(SQLiteDatabase database, String tableName)
    {
        // sqlite_master also lists indexes and triggers under the name of their table, so any
        // object on that table counts as a match. The name is passed as a bound argument.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns a cursor of list of verses with words highlighted in a verse text based on a
     * search query
     *
     * @param bookId        book id to search in
     * @param chapterId     chapter id tp search in
     * @param query         search term (from user)
     * @return cursor       cursor list of matched verses
     */
    public Cursor queryHighlightedVerses(int bookId, int chapterId, String query)
    {
        // Masking with 0x00ffffff drops the alpha byte so the value fits an HTML colour:
        // 0xFF3366CC gives "3366cc".
        String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.highlightText) & 0x00ffffff);
        String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.highlightBackground) & 0x00ffffff);
        int id;
        int num;
        int cNum;
        int book;
        int bis;
        int mark;
        String text;
        String newText;

        String[] columns = {DatabaseHelper.ID, DatabaseHelper.NUMERO, DatabaseHelper.CAPITULO, DatabaseHelper.LIBRO, DatabaseHelper.TEXTO, DatabaseHelper.BIS, DatabaseHelper.MARK};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // The verses come from queryVerses, so the text being searched has already passed through
        // decode.
        Cursor verses = queryVerses(bookId, chapterId) ;

        if (verses != null) {
            verses.moveToFirst();
            int matched = 0;

            while (!verses.isAfterLast()) {
                text = verses.getString(verses.getColumnIndexOrThrow(DatabaseHelper.TEXTO));
                // (?i) makes the match case-insensitive, and Pattern.quote makes the query match
                // literally, so characters like '.' or '(' do not act as regex syntax. $0 puts
                // back the matched text in its original case.
                newText = text.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)), "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                id = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.ID));
                num = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.NUMERO));
                cNum = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.CAPITULO));
                book = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.LIBRO));
                bis = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.BIS));
                mark = verses.getInt(verses.getColumnIndexOrThrow(DatabaseHelper.MARK));
                // A verse is kept only if the replacement changed it, that is, only if the query
                // occurred at least once.
                if (!newText.equals(text)) {
                    Object[] row = {id, num, cNum, book, newText, bis, mark};
                    matrixCursor.addRow(row);
                    ++matched;
                }
                verses.moveToNext();
            }
            // No matches: the returned cursor is closed
            if (matched == 0) matrixCursor.close();
        }
        return matrixCursor;
    }

    // Verse modifications

    /**
     * Check if verse is bookmarked
     * @param       id indicates verse
     * @return      true if bookmarked, false if not
     */
    public boolean isBookmarked(String id)
    {
        boolean bookmark = false;

        String[] projection = {BIS};
        String[] args = new String[1];
        args[0] = id;
        Cursor cursor = database.query(VERSICULOS, projection, "_id = ?", args, null, null, null);
        // Only the stored text "1" counts as bookmarked. Any other value, including 0, reads as
        // not bookmarked.
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1")) bookmark = true;
        if (cursor != null) cursor.close();
        return bookmark;
    }

    /**
     * Check if verse is marked
     * @param       id indicates verse
     * @return      true if verse is marked, false if its not
     */
    public boolean isMarked(String id)
    {
        boolean marked = false;

        String[] projection = {MARK};
        String[] args = new String[1];
        args[0] = id;
        Cursor cursor = database.query(VERSICULOS, projection, "_id = ?", args, null, null, null);
        // mark holds the chosen colour, so any value but 0 counts as marked.
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) marked = true;
        if (cursor != null) cursor.close();
        return marked;
    }

    /**
     * Bookmarks or unBookmarks a verse
     *
     * @param   verseId             verse id
     * @return  boolean             true if verse is added, false if removed
     */
    public boolean toggleBookmark(String verseId)
    {
        boolean value = false;
        ContentValues cv = new ContentValues();
        // The new value is the opposite of the current state, and the returned value reports the
        // state after the update.
        if (!isBookmarked(verseId)) {
            cv.put("bis", "1");
            value = true;
        } else {
            cv.put("bis", "0");
        }
        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return value;
    }

    /**
     * Marks or Un-marks a verse
     *
     * @param   verseId             verse id
     * @param   color               marker selected color
     * @return  boolean             true if verse is marked, false if the mark is removed
     */
    public boolean toggleMark(String verseId, int color)
    {
        boolean value = false;
        ContentValues cv = new ContentValues();
        // When the verse is being marked, the chosen colour is stored in mark. Unmarking stores
        // "0", the value queryMarkedVerses excludes.
        if (!isMarked(verseId)) {
            cv.put("mark", color);
            value = true;
        } else {
            cv.put("mark", "0");
        }
        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return value;
    }

    /**
     * Gets a corresponding book, chapter and verse commentary
     *
     * @param   bookId      book id to get commentary for
     * @param   chapterId   chapter id to get commentary for
     * @param   verse       verse to get commentary for
     * @return  comment     string containing the commentary
     */
    public String getCommentary(int bookId, int chapterId, int verse)
    {
        String comment = null;
        // The comentarios table is optional. The result is null when the table is missing or no
        // row matches.
        if (tableExists(database, "comentarios")) {
            Cursor cursor = database.rawQuery("SELECT " + TEXT +
                    " FROM " + COMENTARIOS +
                    " WHERE " + BOOK_NUMBER + " = " + bookId + " AND " + CHAPTER_NUMBER_FROM + " = " + chapterId + " AND " + VERSE_NUMBER_FROM + " = " + verse, null);
            if (cursor != null && cursor.moveToFirst()) comment = decoder.decode(cursor.getString(0), SalienXswrb.decoderKey);
            if (cursor != null) cursor.close();
        }
        return comment;
    }

    /**
     * Gets the subheading for a verse
     *
     * @param   bookId      book number
     * @param   chapter     chapter number
     * @param   verse       verse number
     * @return  String      Verse subheading
     */
    public String getSubheading(int bookId, int chapter, int verse)
    {
        String subheading = null;
        // Create the subheading table
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor c = database.rawQuery("SELECT subheading" +
                " FROM cabezales" +
                " WHERE " + DatabaseHelper.BOOK_NUMBER + " = " + bookId +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        if (c != null && c.moveToFirst()) {
            subheading = decoder.decode(c.getString(0), SalienXswrb.decoderKey);
        }
        if (c != null) c.close();
        return subheading;
    }

    /**
     * Gets the note for a verse
     *
     * @param   bookId      book number
     * @param   chapter     chapter number
     * @param   verse       verse number
     * @return  String      Verse note
     */
    public String getNote(int bookId, int chapter, int verse)
    {

        String note = null;
        Cursor c = database.rawQuery("SELECT " + ID + "," + TEXT + ",date" +
                " FROM " + NOTAS +
                " WHERE " + BOOK_NUMBER + " = " + bookId +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        // The three fields are joined with "|" in the order text, date, id.
        if (c != null && c.moveToFirst()) note = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
        if (c != null) c.close();
        return note;
    }

    /**
     * Gets the note id for a verse
     *
     * @param   bookId      book number
     * @param   chapter     chapter number
     * @param   verse       verse number
     * @return  int         Verse note id
     */
    public int getNoteId(int bookId, int chapter, int verse)
    {
        int noteId = 0;
        Cursor c = database.rawQuery("SELECT " + ID +
                " FROM " + NOTAS +
                " WHERE " + BOOK_NUMBER + " = " + bookId +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        if (c != null && c.moveToFirst()) noteId = c.getInt(0);
        if (c != null) c.close();
        return noteId;
    }

    /**
     * Queries the database and returns a cursor a verse (based on its id)
     *
     * @param   id          verse id
     * @return  cursor      verse
     */
    public Cursor queryVerseById(int id)
    {
        String[] projectionVerses = {ID, NUMERO, CAPITULO, LIBRO, TEXTO, BIS};
        Cursor cursor = database.query(VERSICULOS, projectionVerses, "_id = " + id, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Gets the text of a verse based on the book, chapter and verse number
     *
     * @param   book        book id
     * @param   chapter   chapter number
     * @param   number      verse number
     * @return  verse       verse
     */
    public String getVerseText(int book, int chapter, int number)
    {
        String verse = null;
        Cursor c = database.rawQuery("SELECT " + TEXTO +
                " FROM " + VERSICULOS +
                " WHERE " + LIBRO + " = " + book +
                " AND " + CAPITULO + " = " + chapter +
                " AND " + NUMERO + " = " + number, null);
        if (c != null && c.moveToFirst()) verse = decoder.decode(c.getString(c.getColumnIndexOrThrow(TEXTO)), SalienXswrb.decoderKey);
        if (c != null) c.close();
        return verse;
    }

    /**
     * Queries the database and returns a cursor a verse (based on the book, chapter and verse number)
     *
     * @param   book        book number
     * @param   chapter   chapter number
     * @param   number      verse number
     * @return  cursor      verse
     */
    public Cursor queryVerse(int book, int chapter, int number)
    {
        // The book argument is a book number and is replaced by the matching book id. It becomes 0
        // when getBookId finds no row.
        book = getBookId(book);
        String[] columns = {DatabaseHelper.ID, DatabaseHelper.NUMERO, DatabaseHelper.CAPITULO, DatabaseHelper.LIBRO, DatabaseHelper.TEXTO, DatabaseHelper.BIS, DatabaseHelper.MARK};
        String query = LIBRO + " = " + book + " AND " + CAPITULO + " = " + chapter + " AND " + NUMERO + " = " + number;
        Cursor cursor = database.query(VERSICULOS, columns, query, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Delete a note
     *
     * @param   noteId      note id
     */
    public void deleteNote(int noteId)
    {
        try {
            database.beginTransaction();
            database.delete(NOTAS,   ID + " = " + noteId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Save a note
     *
     * @param   bookId      book to save note on
     * @param   chapter     chapter to save note on
     * @param   verse       verse to save note on
     * @param   note        note string
     */
    public void saveNote(int bookId, int chapter, int verse, String note)
    {
        // Notes are dated with this fixed pattern. queryNotes passes the stored string to
        // formatDate for display.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        // Set from existing note on the verse
        int noteId = getNoteId(bookId, chapter, verse);

        // Save note
        ContentValues cv = new ContentValues();
        cv.put("book_number", bookId);
        cv.put("chapter", chapter);
        cv.put("verse", verse);
        cv.put("text", note);
        cv.put("date", dateFormat.format(date));
        // At most one note is kept per verse. When getNoteId finds a note, it is updated instead
        // of a second one being inserted.
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, cv);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update(NOTAS, cv, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Queries the database and returns a cursor a list of notes
     *
     * @return cursor       list of notes
     */
    public Cursor queryNotes()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] projectionNotes = {DatabaseHelper.ID, DatabaseHelper.BOOK_NUMBER, "chapter", "verse", DatabaseHelper.TEXT, "date"};
        // Notes are listed in order of note id.
        Cursor notesCur = database.query(DatabaseHelper.NOTAS, projectionNotes, null, null, null, null, DatabaseHelper.ID);
        Cursor verse = null;
        if (notesCur != null) {
            notesCur.moveToFirst();

            while (!notesCur.isAfterLast()) {
                verse = queryVerse(notesCur.getInt(notesCur.getColumnIndexOrThrow("book_number")),
                        notesCur.getInt(notesCur.getColumnIndexOrThrow("chapter")), notesCur.getInt(notesCur.getColumnIndexOrThrow("verse")));

                int id = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.ID));
                int number = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.NUMERO));
                int chapter = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.CAPITULO));
                int book = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.LIBRO));
                String text = verse.getString(verse.getColumnIndexOrThrow(DatabaseHelper.TEXTO));
                int bis = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.BIS));
                int mark = verse.getInt(verse.getColumnIndexOrThrow(DatabaseHelper.MARK));
                // The displayed date is wrapped in parentheses.
                String noteDate = "(" + decoder.formatDate(notesCur.getString(notesCur.getColumnIndexOrThrow("date"))) + ")";

                // The notas column carries the note text, and texto carries the verse text.
                Object[] row = {id, number, chapter, book, text, bis, mark, notesCur.getString(notesCur.getColumnIndexOrThrow(DatabaseHelper.TEXT)), noteDate};
                matrixCursor.addRow(row);
                verse.close();
                notesCur.moveToNext();
            }
            notesCur.close();
        }
        if (verse != null) verse.close();
        return matrixCursor;
    }
}
