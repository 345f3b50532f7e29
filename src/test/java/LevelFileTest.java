/*
 * Checks loadMap, reached by reflection, against a level file built in the test and against the
 * thirty level resources. A level file is a run of ints in groups of four. The first group places
 * the target and the ship's spawn, and each later group is a block; the loader fills the pool from
 * slot 511 downward. Each call gets a fresh 512-slot pool and ship, because loadMap writes into
 * the static ones.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.*;

public class LevelFileTest {

    private static void loadMap(byte[] data) throws Exception {
        CryexCanvas.entityList = new ObjectPool(512);
        CryexCanvas.player = new Ship();
        Method loadMap = CryexCanvas.class.getDeclaredMethod("loadMap", byte[].class);
        loadMap.setAccessible(true);
        loadMap.invoke(null, data);
    }

    @Test
    public void theFirstRecordIsTheSpawnAndTargetTheRestAreBlocks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Ten ints make two whole records, the target at 100,120 and a 30 by 12 block at 200,210,
        // followed by a two-int tail.
        for (int value : new int[] {100, 120, 14, 14, 200, 210, 30, 12, 7, 7}) {
            out.writeInt(value);
        }
        loadMap(bytes.toByteArray());
        Sprite target = (Sprite) CryexCanvas.entityList.slots[511];
        assertTrue(target instanceof Highlight);
        assertEquals(100, target.bounds.x);
        assertEquals(120, target.bounds.y);
        Sprite block = (Sprite) CryexCanvas.entityList.slots[510];
        assertTrue(block instanceof Block);
        assertEquals(30, block.bounds.width);
        assertEquals(12, block.bounds.height);
        // a short last record is left out
        assertNull(CryexCanvas.entityList.slots[509]);
        // respawn puts the ship 2 pixels in from the target's corner: 100 + 2 = 102 and 120 + 2 =
        // 122.
        CryexCanvas.player.respawn();
        assertEquals(102, CryexCanvas.player.bounds.x);
        assertEquals(122, CryexCanvas.player.bounds.y);
    }

    @Test
    public void everyLevelKeepsItsBlocksInsideTheWallsAndOffTheTarget() throws Exception {
        for (int level = 1; level <= 30; level++) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(String.format("/level%02d.bin", level)));
            loadMap(in.readAllBytes());
            Sprite target = (Sprite) CryexCanvas.entityList.slots[511];
            // Blocks are walked down from slot 510 to the first empty slot, so every block a level
            // places is checked to lie within 10 to 590 on both axes and to stay clear of the
            // target.
            for (int i = 510; CryexCanvas.entityList.slots[i] != null; i--) {
                Bounds block = ((Sprite) CryexCanvas.entityList.slots[i]).bounds;
                assertTrue("level " + level, block.x >= 10 && block.y >= 10 && block.x + block.width <= 590 && block.y + block.height <= 590);
                assertFalse("level " + level, block.overlaps(target.bounds));
            }
        }
    }
}
