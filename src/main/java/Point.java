/**
 * A mutable integer pair, passed to render methods as the camera offset.
 */
public final class Point {
    public int x;
    public int y;

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
