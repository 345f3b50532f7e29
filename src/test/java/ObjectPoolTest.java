/*
 * Checks that a ship reuses a spent missile from the entity pool, and adds a second missile when
 * its first is still alive. missiles counts the Missile objects in every slot, live or spent.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ObjectPoolTest {

    private static int missiles() {
        int count = 0;
        for (Object slot : CryexCanvas.entityList.slots) {
            count += slot instanceof Missile ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aSpentMissileIsFiredAgainWhileALiveOneIsNot() {
        CryexCanvas.entityList = new ObjectPool(512);
        Ship ship = new Ship();
        ship.setSpawn(100, 100);
        ship.respawn();
        ship.fire();
        Missile missile = (Missile) CryexCanvas.entityList.slots[511];
        assertEquals(511, missile.group);
        for (int i = 0; i < 50; i++) {
            missile.update();
            ship.update();
        }
        // Fifty updates let the first missile expire; findByType(3) then returns its slot, 511,
        // for reuse.
        assertTrue(!missile.alive && missile.destroyed);
        assertEquals(511, CryexCanvas.entityList.findByType(3));
        ship.fire();
        assertEquals(1, missiles());
        assertTrue(missile.alive);
        // Fire comes again after three ship updates. The first missile is still alive at that
        // point, so a new one is added, and no spent missile is left to find (-1).
        for (int i = 0; i < 3; i++) {
            ship.update();
        }
        ship.fire();
        assertEquals(2, missiles());
        assertEquals(-1, CryexCanvas.entityList.findByType(3));
    }
}
