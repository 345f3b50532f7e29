/*
 * Base class of the game's sprites. Each one holds a position in 8.8 fixed point beside its pixel
 * bounds, a velocity, alive and destroyed flags, a collision group and a type code. Subclasses
 * override update and render, and setPosition keeps both coordinate forms in step.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    // Direction tables for 24 headings, scaled by 64
    public static final int[] sinTable = {0, 17, 32, 45, 55, 62, 64, 62, 55, 45, 32, 17, 0, -17, -32, -45, -55, -62, -64, -62, -55, -45, -32, -17};
    public static final int[] cosTable = {64, 62, 55, 45, 32, 17, 0, -17, -32, -45, -55, -62, -64, -62, -55, -45, -32, -17, 0, 17, 32, 45, 55, 62};
    public int dx;
    public int dy;
    // Position in fixed point with 8 fractional bits
    protected int x;
    protected int y;
    protected Bounds bounds = new Bounds();
    public boolean alive;
    public boolean destroyed;
    /**
     * -1 by default; subclasses skip collisions with sprites of the same group.
     */
    public int group = -1;
    protected int type;

    public final Bounds getBounds() {
        return this.bounds;
    }

    public final boolean collidesWith(Bounds another) {
        return another.overlaps(this.bounds);
    }

    public void update() {
    }

    public void render(Point camera, Graphics g) {
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
        // setPosition(5, 7) stores 1280 and 1792 in the fixed-point fields.
        this.x = x << 8;
        this.y = y << 8;
    }

    public final void setVelocity(int x, int y) {
        // Velocity is in 1/256 pixel per update; each subclass picks the signs when it moves.
        this.dx = x;
        this.dy = y;
    }
}
