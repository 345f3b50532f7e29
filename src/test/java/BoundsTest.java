/*
 * Checks Bounds.overlaps on boxes built field by field: boxes that share only an edge do not
 * overlap, a box of zero width or height never does, and any shared area counts.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class BoundsTest {

    private static Bounds box(int x, int y, int width, int height) {
        Bounds bounds = new Bounds();
        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
        bounds.height = height;
        return bounds;
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        Bounds a = box(0, 0, 10, 10);
        assertFalse(a.overlaps(box(10, 0, 10, 10)));
        assertFalse(box(10, 0, 10, 10).overlaps(a));
        assertFalse(a.overlaps(box(0, 10, 10, 10)));
        // Box (9,9) spans 9 to 19 on each axis and box a spans 0 to 10, so they share a single
        // pixel at (9,9), which is enough.
        assertTrue(a.overlaps(box(9, 9, 10, 10)));
        assertTrue(a.overlaps(box(2, 2, 2, 2)));
    }

    @Test
    public void anEmptyBoxNeverOverlaps() {
        assertFalse(box(0, 0, 10, 10).overlaps(box(5, 5, 0, 4)));
        assertFalse(box(5, 5, 4, 0).overlaps(box(0, 0, 10, 10)));
    }
}
