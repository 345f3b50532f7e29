/*
 * Keeps a ten-entry high-score table in the record store "HighScores", one record per rank with
 * IDs 1-10, each an int score followed by a UTF name. load reads the records into scores and
 * names, first creating and seeding the store if it is incomplete. addScore reloads, puts the
 * candidate in a spare eleventh slot, sorts an index permutation by score and writes the top ten
 * back. The arrays and buffers are static and shared by every method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores {
    /**
     * Entries 0-9 mirror records 1-10; index 10 is a scratch slot for the score being added.
     */
    private static int[] scores = new int[11];
    /**
     * Six characters per entry, with entry i at offset 6*i; 66 covers the ten stored names plus
     * the candidate.
     */
    private static StringBuffer names = new StringBuffer(66);
    private static StringBuffer lineBuffer = new StringBuffer("      ");
    private static RecordStore store;
    /**
     * Permutation of entry indexes: after sortOrder, order[r] is the entry at rank r. addScore
     * resets it to the identity when done.
     */
    private static int[] order = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    private HighScores() {
    }

    static final void load() {
        // Cleared so the names appended below line up with offsets 6*i.
        names.delete(0, names.length());
        try {
            store = RecordStore.openRecordStore("HighScores", true);
            // Ten records take IDs 1-10, so the next free ID is below 11 only until the store is
            // complete.
            if (store.getNextRecordID() < 11) {
                // The store is closed and reopened around creating the blank records. The final
                // close leaves store null for the seeding calls below, each of which runs load
                // again.
                closeStore();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeInt(0);
                        dos.writeUTF("      ");
                        // Every blank record holds score 0 and six spaces, so the names buffer
                        // stays aligned at six characters per entry.
                        byte[] data = baos.toByteArray();
                        dos.close();
                        store = RecordStore.openRecordStore("HighScores", true);
                        // Ten records move the next ID to 11, so the nested load inside each
                        // addScore below skips this branch and only reads.
                        for (int i = 0; i < 10; i++) {
                            store.addRecord(data, 0, data.length);
                        }
                        store.closeRecordStore();
                        store = null;
                    } catch (IOException e) {
                        throw new RecordStoreException();
                    }
                } catch (RecordStoreException e2) {
                    closeStore();
                    return;
                }
                // Each call keeps the higher scores already written, so the table ends as 45000
                // down to 1000. The last call's 0 is below all ten stored scores and is dropped,
                // rewriting the same table.
                addScore(45000, "cryex ");
                addScore(40000, "cryex ");
                addScore(35000, "cryex ");
                addScore(30000, "cryex ");
                addScore(25000, "cryex ");
                addScore(20000, "cryex ");
                addScore(15000, "cryex ");
                addScore(10000, "cryex ");
                addScore(5000, "cryex ");
                addScore(1000, "cryex ");
                addScore(0, "      ");
            }
            // Seeding leaves the store closed; otherwise the handle opened above is read.
            if (store == null) {
                store = RecordStore.openRecordStore("HighScores", true);
            }
            // Record IDs start at 1, so record i+1 fills entry i.
            for (int i = 0; i < 10; i++) {
                byte[] data = store.getRecord(i + 1);
                if (data != null) {
                    try {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        scores[i] = dis.readInt();
                        names.append(dis.readUTF());
                        dis.close();
                    } catch (IOException e3) {
                    }
                }
            }
        } catch (RecordStoreException e4) {
            closeStore();
        }
    }

    static final void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    static final void addScore(int score, String name) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Reloading first makes scores and names match the store, and seeds the store on first
        // use.
        load();
        // Names that load could not read are left blank.
        while (names.length() < 60) {
            names.append(' ');
        }
        scores[10] = score;
        if (name.length() == 6) {
            // Offset 60 is the slot of entry 10; a name of any length other than six is stored as
            // six spaces.
            names.insert(60, name);
        } else {
            names.insert(60, "      ");
        }
        // sortOrder compares strictly, so the candidate moves only past lower scores: with 45000
        // down to 1000 stored, adding 1000 leaves it at rank 10 and it is not written.
        sortOrder();
        int i = 0;
        try {
            // Ranks 0-9 are written to IDs 1-10 through order, dropping whichever entry sorts
            // last; a failed write closes the store and ends the loop.
            for (; i < 10 && store != null; i++) {
                try {
                    lineBuffer.delete(0, lineBuffer.length());
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    lineBuffer.append(names.charAt((order[i] * 6) + 0));
                    lineBuffer.append(names.charAt((order[i] * 6) + 1));
                    lineBuffer.append(names.charAt((order[i] * 6) + 2));
                    lineBuffer.append(names.charAt((order[i] * 6) + 3));
                    lineBuffer.append(names.charAt((order[i] * 6) + 4));
                    lineBuffer.append(names.charAt((order[i] * 6) + 5));
                    dos.writeInt(scores[order[i]]);
                    dos.writeUTF(lineBuffer.toString());
                    byte[] data = baos.toByteArray();
                    store.setRecord(i + 1, data, 0, data.length);
                } catch (RecordStoreException e) {
                    closeStore();
                }
            }
            dos.close();
            // Only the scratch state is reset here; scores and names are left as loaded, not
            // re-sorted.
            scores[10] = 0;
            order[0] = 0;
            order[1] = 1;
            order[2] = 2;
            order[3] = 3;
            order[4] = 4;
            order[5] = 5;
            order[6] = 6;
            order[7] = 7;
            order[8] = 8;
            order[9] = 9;
            order[10] = 10;
            closeStore();
        } catch (IOException e2) {
            return;
        }
    }

    public static final String getEntry(int index) {
        // Returns null when names is too short to hold the entry, for example after load could not
        // read the records.
        if ((order[index] * 6) + 5 > names.length()) {
            return null;
        }
        lineBuffer.delete(0, lineBuffer.length());
        lineBuffer.append(names.charAt((order[index] * 6) + 0));
        lineBuffer.append(names.charAt((order[index] * 6) + 1));
        lineBuffer.append(names.charAt((order[index] * 6) + 2));
        lineBuffer.append(names.charAt((order[index] * 6) + 3));
        lineBuffer.append(names.charAt((order[index] * 6) + 4));
        lineBuffer.append(names.charAt((order[index] * 6) + 5));
        lineBuffer.append(" ");
        // Scores are padded to six digits: 1000 takes the "00" case and gives 001000.
        if (scores[index] == 0) {
            lineBuffer.append("000000");
        } else if (scores[index] < 1000 && scores[index] >= 100) {
            lineBuffer.append("000");
            lineBuffer.append(scores[index]);
        } else if (scores[index] < 10000 && scores[index] >= 1000) {
            lineBuffer.append("00");
            lineBuffer.append(scores[index]);
        } else if (scores[index] < 100000 && scores[index] >= 10000) {
            lineBuffer.append("0");
            lineBuffer.append(scores[index]);
        } else if (scores[index] < 1000000 && scores[index] >= 100000) {
            lineBuffer.append(scores[index]);
        }
        return lineBuffer.toString();
    }

    public static final int getLowestScore(int index) {
        // This is the tenth stored score, which a new score must exceed to enter the table.
        return scores[9];
    }

    // Bubble sort of the order indices by descending score
    private static void sortOrder() {
        // Each pass moves the lowest remaining score to the end and shortens the next pass by one;
        // the method returns once n falls below 0.
        int n = order.length;
        while (true) {
            int i = n - 1;
            if (n >= 0) {
                int j = 0;
                while (true) {
                    n = i;
                    if (j >= n) {
                        break;
                    }
                    if (scores[order[j]] < scores[order[j + 1]]) {
                        int temp = order[j];
                        order[j] = order[j + 1];
                        order[j + 1] = temp;
                    }
                    j++;
                }
            } else {
                return;
            }
        }
    }
}
