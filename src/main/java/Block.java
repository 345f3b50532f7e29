/*
 * A fixed rectangle of type 1 whose bounds are set in pixels and filled in one constant color.
 */
import javax.microedition.lcdui.Graphics;

public final class Block extends Sprite {
    Block(int x, int y, int width, int height) {
        this.type = 1;
        this.bounds.x = x;
        this.bounds.y = y;
        this.bounds.width = width;
        this.bounds.height = height;
        this.alive = true;
    }

    /**
     * The caller's Graphics color is saved and restored, so later drawing is not affected.
     */
    public final void render(Point camera, Graphics g) {
        int color = g.getColor();
        g.setColor(2972300);
        g.fillRect(this.bounds.x - camera.x, this.bounds.y - camera.y, this.bounds.width, this.bounds.height);
        g.setColor(color);
    }
}
