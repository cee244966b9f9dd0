/*
 * Checks what the helper returns after the app has started on a newly copied database: bookmarks
 * and colour marks that toggle, one note per verse, books, chapters and verses looked up by id and
 * by number, highlighted search, commentary and subheadings, and bless verses that are not
 * repeated. Before each test, start relaunches on a deleted file and opens the helper, so no test
 * sees another's changes. Some tests open the file on a separate connection to drop tables or
 * count rows behind the helper.
 */
package biblia.jfa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import biblia.jfa.offline.houveslevarao.DatabaseHelper;
import biblia.jfa.offline.houveslevarao.Decoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the database serves after the start, on the shipped bible.db. Book id 1 is book number 10.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest
{
    /**
     * Helper from the latest fresh launch, opened once by start before each test.
     */
    DatabaseHelper db;

    @Before
    public void start() throws Exception
    {
        // launchFresh deletes the database and its side files first, so the launch copies the
        // shipped database again.
        db = SalienXswrbTest.launchFresh();
        // This open counts toward the balance that fileClosesWhenEveryOpenIsClosed checks with its
        // two closeDb calls.
        db.openDb();
    }

    @Test
    public void bookmarkTogglesOnAndOff()
    {
        // toggleBookmark returns the new state, true on the first call and false on the second;
        // the cursor is read without moveToFirst, so it comes back already on its first row, whose
        // first column is the verse id 2.
        assertTrue(db.toggleBookmark("2"));
        assertTrue(db.isBookmarked("2"));
        Cursor bookmarks = db.queryBookmarkedVerses();
        assertEquals(1, bookmarks.getCount());
        assertEquals(2, bookmarks.getInt(0));
        assertFalse(db.toggleBookmark("2"));
        assertEquals(0, db.queryBookmarkedVerses().getCount());
    }

    @Test
    public void colourMarkIsStoredAndCleared()
    {
        // The colour int passed in is read back unchanged from the MARK column, and a second
        // toggle with the same colour clears the mark.
        assertTrue(db.toggleMark("3", 0xFFFFEB3B));
        Cursor marked = db.queryMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(0xFFFFEB3B, marked.getInt(marked.getColumnIndexOrThrow(DatabaseHelper.MARK)));
        assertFalse(db.toggleMark("3", 0xFFFFEB3B));
        assertFalse(db.isMarked("3"));
        assertEquals(0, db.queryMarkedVerses().getCount());
    }

    @Test
    public void oneNoteAVerseListedWithItsVerse()
    {
        // Notes are keyed by book number, chapter and verse; the second note gives queryNotes a
        // second row.
        db.saveNote(10, 1, 2, "primera");
        db.saveNote(500, 1, 1, "otra");
        int id = db.getNoteId(10, 1, 2);
        // Saving again for the same verse overwrites the note and keeps its id.
        db.saveNote(10, 1, 2, "cambiada");
        assertEquals(id, db.getNoteId(10, 1, 2));
        // getNote packs text, timestamp and id into one string joined by pipes.
        String[] note = db.getNote(10, 1, 2).split("\\|");
        assertEquals("cambiada", note[0]);
        assertTrue(note[1], note[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = db.queryNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        // The first row of queryNotes is the note on book number 10: its texto is that verse's
        // text looked up by book id 1, and its date is the timestamp passed through formatDate and
        // put in parentheses, never the raw yyyy-MM-dd form.
        assertEquals(db.getVerseText(1, 1, 2), notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("cambiada", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals("(" + Decoder.INSTANCE.formatDate(note[1]) + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        assertFalse(notes.getString(notes.getColumnIndexOrThrow("date")).contains(note[1]));

        // Deleting by id removes the note, so the verse has none and one row is left.
        db.deleteNote(id);
        assertNull(db.getNote(10, 1, 2));
        assertEquals(1, db.queryNotes().getCount());
    }

    @Test
    public void fileClosesWhenEveryOpenIsClosed()
    {
        // The file stays open until every openDb, including the one in start, has its closeDb.
        db.openDb();
        db.closeDb();
        assertTrue(db.isDbOpen());
        db.closeDb();
        assertFalse(db.isDbOpen());
    }

    @Test
    public void booksByIdAndByNumber()
    {
        // Ids 2 to 3 give two rows, the cursor already on the first; getBookName takes an id and
        // getBookNameByNumber a number, so id 10 gives null and number 1 maps to id 0.
        Cursor books = db.queryBooks(2, 3);
        assertEquals(2, books.getCount());
        assertEquals("Salmos", books.getString(books.getColumnIndexOrThrow(DatabaseHelper.NOMBRE)));
        assertEquals(3, db.getBookCount());
        assertEquals("Génesis", db.getBookName(1));
        assertEquals("Génesis", db.getBookNameByNumber(10));
        assertNull(db.getBookName(10));
        assertEquals(1, db.getBookId(10));
        assertEquals(10, db.getBookNumber(1));
        assertEquals(0, db.getBookId(1));
    }

    @Test
    public void chaptersThatHaveVerses()
    {
        // Only chapters with verses count: two for book id 1, one for book id 2.
        Cursor chapters = db.queryChapters(1);
        assertEquals(2, chapters.getCount());
        assertEquals(2, db.getChapterCount(1));
        assertEquals(1, db.getChapterCount(2));
    }

    @Test
    public void versesByChapterIdAndNumber()
    {
        // queryVerses takes book id and chapter, while queryVerse takes the book number, so 10, 2,
        // 2 finds row id 5 and 1, 2, 2 finds nothing.
        Cursor verses = db.queryVerses(1, 2);
        assertEquals(2, verses.getCount());
        verses.moveToFirst();
        assertEquals("El séptimo día trajo descanso a toda la obra.", verses.getString(verses.getColumnIndexOrThrow("texto")));
        Cursor byId = db.queryVerseById(5);
        assertEquals(2, byId.getInt(byId.getColumnIndexOrThrow(DatabaseHelper.NUMERO)));
        assertEquals("Un río nacía en el huerto y lo regaba.", db.getVerseText(1, 2, 2));
        assertEquals(5, db.queryVerse(10, 2, 2).getInt(0));
        assertEquals(0, db.queryVerse(1, 2, 2).getCount());
    }

    @Test
    public void searchWrapsMatchesInTheColoursOfTheResources()
    {
        // Matching ignores case: LUZ wraps both luz and Luz, each in its own case, in a background
        // span and a font colour.
        Cursor found = db.queryHighlightedVerses(1, 1, "LUZ");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Entonces se dijo que hubiera "
                + "<span style='background-color: #fff59d'><font color='#b71c1c'>luz</font></span>, y la "
                + "<span style='background-color: #fff59d'><font color='#b71c1c'>Luz</font></span> llegó.",
                found.getString(found.getColumnIndexOrThrow("texto")));
        // The query l.z comes back as an already closed cursor.
        assertTrue(db.queryHighlightedVerses(1, 1, "l.z").isClosed());
    }

    @Test
    public void commentaryAndSubheadingOfAVerse()
    {
        // Both lookups take book number, chapter and verse and give null for a verse without an
        // entry, and for every verse once the comentarios and cabezales tables are dropped.
        assertEquals("El relato empieza antes del tiempo.", db.getCommentary(10, 1, 1));
        assertNull(db.getCommentary(10, 1, 2));
        assertEquals("El comienzo", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));

        SQLiteDatabase file = SalienXswrbTest.openFile();
        file.execSQL("DROP TABLE comentarios");
        file.execSQL("DROP TABLE cabezales");
        file.close();
        assertNull(db.getCommentary(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 1));
    }

    @Test
    public void blessVersesGoLeastSentFirst()
    {
        // Each list holds verse number, book id, chapter, book name and text at indexes 0 to 4;
        // three draws give three different texts, and afterwards three bless rows have sent set to
        // 1.
        Set<String> verses = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ArrayList<String> verse = db.getRandomBlessVerse();
            assertEquals(db.getBookName(Integer.parseInt(verse.get(1))), verse.get(3));
            assertEquals(verse.get(4), db.getVerseText(Integer.parseInt(verse.get(1)), Integer.parseInt(verse.get(2)), Integer.parseInt(verse.get(0))));
            verses.add(verse.get(4));
        }
        assertEquals(3, verses.size());
        SQLiteDatabase file = SalienXswrbTest.openFile();
        assertEquals(3, DatabaseUtils.longForQuery(file, "SELECT count(*) FROM bless WHERE sent = 1", null));
        file.close();
    }
}
