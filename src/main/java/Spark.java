/*
 * Spark is a 2×2 white particle of type 4 that flies along a heading plus an added velocity. It
 * dies after 40 updates or on touching a live sprite of another group, then shows a small red ring
 * for two frames. spawn resets all of this, so the same object can be reused.
 */
import javax.microedition.lcdui.Graphics;

public final class Spark extends Sprite {
    private byte lifetime;
    private int deadFrames;

    Spark() {
        this.lifetime = 40;
        this.bounds.height = 2;
        this.bounds.width = 2;
        this.alive = true;
        this.type = 4;
    }

    public final void spawn(int x, int y, byte rot, int dx, int dy) {
        setPosition(x, y);
        // Speed along the heading is at most 1024, four pixels per update, added to the given dx
        // and dy.
        setVelocity((cosTable[rot] << 4) + dx, (sinTable[rot] << 4) + dy);
        this.lifetime = 40;
        this.bounds.height = 2;
        this.bounds.width = 2;
        this.alive = true;
    }

    public final void update() {
        if (this.alive) {
            // Same sign convention as Ship: x grows with dx and y shrinks with dy.
            this.x += this.dx;
            this.y -= this.dy;
            this.bounds.x = this.x >> 8;
            this.bounds.y = this.y >> 8;
            if (CryexCanvas.entityList == null) {
                return;
            }
            for (int i = CryexCanvas.entityList.slots.length - 1; i > 0; i--) {
                Sprite sprite = (Sprite) CryexCanvas.entityList.slots[i];
                if (sprite != null && sprite.alive) {
                    Bounds spriteBounds = sprite.getBounds();
                    // Sprites of type 5 and 6 do not stop a spark, nor does any sprite in its own
                    // group.
                    if (this.bounds.overlaps(spriteBounds) && this.group != sprite.group && sprite.type != 5 && sprite.type != 6) {
                        this.alive = false;
                        this.dx = 0;
                        this.dy = 0;
                        this.deadFrames = 0;
                        this.destroyed = true;
                        break;
                    }
                }
            }
            // The lifetime also counts down on the update that hits; starting from 40, the 40th
            // update ends it.
            if (this.lifetime > 0) {
                this.lifetime--;
            }
            if (this.lifetime == 0) {
                this.alive = false;
                this.destroyed = true;
                this.deadFrames = 0;
                return;
            }
            return;
        }
        // Counts frames since death and holds at 21 so it cannot grow without bound; render uses
        // only the values 0 and 1.
        this.deadFrames++;
        if (this.deadFrames > 20) {
            this.deadFrames = 21;
        }
    }

    public final void render(Point camera, Graphics g) {
        // The caller's color is saved here and restored after drawing.
        int color = g.getColor();
        if (this.alive) {
            g.setColor(16777215);
            g.fillRect(this.bounds.x - camera.x, this.bounds.y - camera.y, 2, 2);
        } else if (this.deadFrames < 2) {
            g.setColor(255, 0, 0);
            g.drawArc((this.bounds.x - 2) - camera.x, (this.bounds.y - 2) - camera.y, 4, 4, 0, 360);
        }
        g.setColor(color);
    }
}
