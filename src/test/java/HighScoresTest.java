/*
 * Checks the HighScores table directly on the in-memory record store of one launched emulator.
 * Each test starts from a deleted store, so the game's default ten entries are rebuilt. After
 * addScore, the tests call load and then closeStore, and only then read the rows with getEntry.
 * Each row reads as a six-character name, a space and a six-digit, zero-padded score.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The table's insert and sort, on the host's record store.
 */
public class HighScoresTest {

    @BeforeClass
    public static void start() {
        Host.launch();
        // Waiting for the menu lets the game finish its own loading before the tests touch the
        // store.
        Host.awaitState(1);
    }

    @Before
    public void seededTable() throws Exception {
        Host.deleteStore("HighScores");
    }

    @Test
    public void aScoreThatEntersIsSortedInAndTheLowestDropsOut() {
        HighScores.addScore(12000, "newbie");
        HighScores.load();
        HighScores.closeStore();
        // 12000 goes in between 15000 and 10000 at index 7, which pushes 1000 off the end and
        // leaves 5000 tenth.
        assertEquals("cryex  045000", HighScores.getEntry(0));
        assertEquals("cryex  015000", HighScores.getEntry(6));
        assertEquals("newbie 012000", HighScores.getEntry(7));
        assertEquals("cryex  010000", HighScores.getEntry(8));
        assertEquals("cryex  005000", HighScores.getEntry(9));
        assertEquals(5000, HighScores.getLowestScore(9));
    }

    @Test
    public void aScoreBelowTheTenthLeavesTheTableAsItWas() {
        HighScores.addScore(999, "loser ");
        HighScores.load();
        HighScores.closeStore();
        for (int i = 0; i < 10; i++) {
            assertTrue(HighScores.getEntry(i).startsWith("cryex "));
        }
        assertEquals("cryex  001000", HighScores.getEntry(9));
    }

    @Test
    public void aStoreWithMoreThanTenRecordsIsReadAsItIs() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HighScores", true);
        // Eleven records are written with scores falling from 1100, named by the letter 'a' + i.
        // load keeps the first ten in stored order, so 1100 ("l") is first and 200 ("c") is tenth,
        // and the record with 100 is not among them.
        for (int i = 11; i > 0; i--) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(i * 100);
            data.writeUTF("old" + (char) ('a' + i) + "  ");
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
        HighScores.load();
        HighScores.closeStore();
        assertEquals("oldl   001100", HighScores.getEntry(0));
        assertEquals("oldc   000200", HighScores.getEntry(9));
    }
}
