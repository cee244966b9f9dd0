package biblia.jfa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import biblia.jfa.offline.houveslevarao.FicouOprobr;
import biblia.jfa.offline.houveslevarao.TomadaIrmao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the database after the start, on the shipped bible.db. Book id 1 is book number 10.
 */
@RunWith(RobolectricTestRunner.class)
public class FicouOprobrTest
{
    FicouOprobr db;

    @Before
    public void start() throws Exception
    {
        db = SalienXswrbTest.launchFresh();
        db.openDb();
    }

    @Test
    public void bookmarkTogglesOnAndOff()
    {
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
        assertTrue(db.toggleMark("3", 0xFFFFEB3B));
        Cursor marked = db.queryMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(0xFFFFEB3B, marked.getInt(marked.getColumnIndexOrThrow(FicouOprobr.MARK)));
        assertFalse(db.toggleMark("3", 0xFFFFEB3B));
        assertFalse(db.isMarked("3"));
        assertEquals(0, db.queryMarkedVerses().getCount());
    }

    @Test
    public void oneNoteAVerseListedWithItsVerse()
    {
        db.saveNote(10, 1, 2, "primera");
        db.saveNote(500, 1, 1, "otra");
        int id = db.getNoteId(10, 1, 2);
        db.saveNote(10, 1, 2, "cambiada");
        assertEquals(id, db.getNoteId(10, 1, 2));
        String[] note = db.getNote(10, 1, 2).split("\\|");
        assertEquals("cambiada", note[0]);
        assertTrue(note[1], note[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = db.queryNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals(db.getVerseText(1, 1, 2), notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("cambiada", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals("(" + TomadaIrmao.lsoproCultiv.wetiopiaTerror(note[1]) + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        assertFalse(notes.getString(notes.getColumnIndexOrThrow("date")).contains(note[1]));

        db.deleteNote(id);
        assertNull(db.getNote(10, 1, 2));
        assertEquals(1, db.queryNotes().getCount());
    }

    @Test
    public void fileClosesWhenEveryOpenIsClosed()
    {
        db.openDb();
        db.closeDb();
        assertTrue(db.isDbOpen());
        db.closeDb();
        assertFalse(db.isDbOpen());
    }
}
