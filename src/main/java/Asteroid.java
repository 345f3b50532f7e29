/*
 * Asteroid is a 10×10 sprite of type 5 that starts at a given point with the velocity of heading
 * 6. While moving is set, update moves it and scans the shared entity list. On a hit that passes
 * its overlap, group and type test, it stops and is marked dead. It draws a diamond only while it
 * is alive and not moving.
 */
import javax.microedition.lcdui.Graphics;

public final class Asteroid extends Sprite {
    public boolean moving;
    private byte heading;

    Asteroid(int x, int y) {
        this.bounds.height = 10;
        this.bounds.width = 10;
        this.alive = true;
        this.heading = 6;
        this.type = 5;
        // dx and dy are still 0 here, so the velocity comes from heading 6 alone: cos 0 and sin
        // 64, shifted left by 4, give dx 0 and dy 1024, which is four pixels per update.
        spawn(x, y, this.heading, this.dx, this.dy);
    }

    public final void spawn(int x, int y, byte rot, int dx, int dy) {
        setPosition(x, y);
        setVelocity((cosTable[rot] << 4) + dx, (sinTable[rot] << 4) + dy);
        this.heading = rot;
    }

    public final void update() {
        if (this.alive && this.moving) {
            // The signs are the reverse of Ship and Spark, which add dx and subtract dy, so the
            // same heading moves an asteroid the opposite way; with heading 6 it moves down the
            // screen.
            this.x -= this.dx;
            this.y += this.dy;
            this.bounds.x = this.x >> 8;
            this.bounds.y = this.y >> 8;
            if (CryexCanvas.entityList != null) {
                // The scan runs from the last slot down to slot 1; slot 0 is never checked.
                for (int i = CryexCanvas.entityList.slots.length - 1; i > 0; i--) {
                    Sprite sprite = (Sprite) CryexCanvas.entityList.slots[i];
                    if (sprite != null && sprite.alive && this.bounds.overlaps(sprite.getBounds()) && this.group != sprite.group && this.type == 0) {
                        this.alive = false;
                        this.dx = 0;
                        this.dy = 0;
                        this.moving = false;
                        return;
                    }
                }
            }
        }
    }

    public final void render(Point camera, Graphics g) {
        if (this.alive && !this.moving) {
            CryexCanvas.drawPixelsSafe(g, CryexCanvas.diamondPixels, 0, 10, this.bounds.x - camera.x, this.bounds.y - camera.y, 10, 10, true);
        }
    }
}
