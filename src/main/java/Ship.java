/*
 * Ship is the player's sprite: 24 heading frames drawn from two ARGB sheets, moved in 8.8 fixed
 * point, with a life count and missiles fired into the shared entity list. turn, accelerate, stop
 * and fire change its motion and shots. update moves it, or after die counts a death timer that
 * either respawns it or ends the game by setting gameState to 8. The same frame number picks both
 * the image and the direction in the sine and cosine tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Ship extends Sprite {
    /**
     * 24 frames of 10×10 pixels, 100 ints each.
     */
    private static int[] shipPixels = new int[2400];
    /**
     * 24 frames of 18×18 pixels, 324 ints each, drawn while powerLevel is above 0.
     */
    private static int[] poweredShipPixels = new int[7776];
    public byte frame;
    public int[] slots = new int[]{-1, -1, -1, -1, -1};
    public int powerLevel;
    public int lives;
    private byte fireCooldown;
    private int spawnX;
    private int spawnY;
    private int deathTimer;

    public Ship() {
        this.bounds.height = 10;
        this.bounds.width = 10;
        this.type = 2;
        this.lives = 0;
        // Every new Ship reads the static sheets again; a resource with too few ints throws.
        try {
            InputStream stream = getClass().getResourceAsStream("/ship.rgb");
            DataInputStream dis = new DataInputStream(stream);
            for (int i = 0; i < shipPixels.length; i++) {
                shipPixels[i] = dis.readInt();
            }
            stream.close();

            stream = getClass().getResourceAsStream("/shipd.rgb");
            dis = new DataInputStream(stream);
            for (int i = 0; i < poweredShipPixels.length; i++) {
                poweredShipPixels[i] = dis.readInt();
            }
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException("Unable to load Image(Ship): " + e);
        }
    }

    public final void respawn() {
        // Frame 6 points up: sin 64 and cos 0, so thrust makes dy positive and update moves the
        // ship to lower y.
        this.frame = 6;
        // setSpawn already added 1, so the ship appears two pixels right of and below the point
        // given to setSpawn.
        setPosition(this.spawnX + 1, this.spawnY + 1);
        this.dx = 0;
        this.dy = 0;
        this.alive = true;
        turn(0);
    }

    public final void die() {
        this.alive = false;
        // Lives drop before update checks them, so a ship with 1 life left ends the game instead
        // of respawning.
        if (this.lives > 0) {
            this.lives--;
        }
        this.deathTimer = 0;
    }

    public final void update() {
        if (this.alive) {
            this.x += this.dx;
            this.y -= this.dy;
            this.bounds.x = this.x >> 8;
            this.bounds.y = this.y >> 8;
            // The cooldown set by fire only counts down while the ship is alive.
            if (this.fireCooldown > 0) {
                this.fireCooldown--;
                return;
            }
            return;
        }
        this.deathTimer++;
        // 21 updates after die, the ship respawns if any lives remain; otherwise the running flag
        // is cleared and gameState becomes 8.
        if (this.deathTimer > 20) {
            if (this.lives > 0) {
                respawn();
                return;
            }
            CryexCanvas.stateRunning = false;
            GameState.gameState = 8;
        }
    }

    public final void turn(int dir) {
        if (this.alive) {
            this.frame = (byte) (this.frame + dir);
            if (this.frame > 23) {
                this.frame -= 24;
            } else if (this.frame < 0) {
                this.frame += 24;
            }
        }
    }

    public final void accelerate() {
        // The cap is on squared speed in fixed point: 262144 is 512 squared, two pixels per
        // update, and flags[2] raises it to just above 549 squared.
        int v = 262144;
        if (GameState.flags[2]) {
            v = 301465;
        }
        if (this.alive) {
            // One thrust adds at most 128, half a pixel per update, along the current frame.
            int dx = this.dx + (cosTable[this.frame] << 1);
            int dy = this.dy + (sinTable[this.frame] << 1);
            if ((dx * dx) + (dy * dy) < v) {
                this.dx = dx;
                this.dy = dy;
                return;
            }
            // At the cap, thrust instead divides the current velocity by 1.3: with dx 500 at
            // heading 0, 628 squared exceeds 262144, so dx becomes 384.
            this.dx = (int) (this.dx / 1.3d);
            this.dy = (int) (this.dy / 1.3d);
        }
    }

    public final void stop() {
        if (this.alive) {
            // Steps back by two updates' worth of velocity before zeroing it.
            this.x -= this.dx << 1;
            this.y += this.dy << 1;
            this.bounds.x = this.x >> 8;
            this.bounds.y = this.y >> 8;
            this.dx = 0;
            this.dy = 0;
        }
    }

    public final void fire() {
        int filled = 0;
        // Slots from 1 upward are counted; when every one is filled, no missile is fired.
        int i = CryexCanvas.entityList.slots.length - 1;
        while (i > 0) {
            if (CryexCanvas.entityList.slots[i] != null) {
                filled++;
            }
            i--;
        }
        if (filled >= CryexCanvas.entityList.slots.length - 1) {
            return;
        }
        if (this.alive && this.fireCooldown == 0) {
            // If findByType returns a type-3 entity, it is reused after its destroyed flag is set;
            // otherwise a new Missile is added.
            i = CryexCanvas.entityList.findByType(3);
            if (i >= 0) {
                ((Sprite) CryexCanvas.entityList.slots[i]).destroyed = true;
                ((Missile) CryexCanvas.entityList.slots[i]).fire(this.bounds.x + 4, this.bounds.y + 5, this.frame, this.dx, this.dy);
            } else {
                Missile m = new Missile();
                // The missile starts at offset 4,5 from the ship's top-left corner and takes the
                // ship's frame and velocity.
                m.fire(this.bounds.x + 4, this.bounds.y + 5, this.frame, this.dx, this.dy);
                CryexCanvas.entityList.add(m);
            }
            // Firing is blocked until update has lowered the cooldown three times.
            this.fireCooldown = 3;
        }
    }

    public final void render(Point camera, Graphics g) {
        g.setColor(43520);
        if (this.alive) {
            if (this.powerLevel == 0) {
                g.drawRGB(shipPixels, this.frame * 100, 10, this.bounds.x - camera.x, this.bounds.y - camera.y, 10, 10, true);
            } else if (this.powerLevel > 0) {
                // The 18×18 frame is drawn 4 pixels up and left, which centres it on the 10×10
                // bounds.
                g.drawRGB(poweredShipPixels, this.frame * 324, 18, (this.bounds.x - camera.x) - 4, (this.bounds.y - camera.y) - 4, 18, 18, true);
            }
        } else if (GameState.effectsEnabled) {
            // At death timer values 1 and 3, twelve Shots are fired at the even headings 0 to 22,
            // reusing any type-8 entity that findByType returns.
            if (this.deathTimer == 1 || this.deathTimer == 3) {
                for (int i = 0; i < 23; i += 2) {
                    int index = CryexCanvas.entityList.findByType(8);
                    if (index >= 0) {
                        ((Sprite) CryexCanvas.entityList.slots[index]).destroyed = true;
                        ((Shot) CryexCanvas.entityList.slots[index]).fire(this.bounds.x + 4, this.bounds.y + 5, (byte) i);
                    } else {
                        Shot s = new Shot();
                        s.fire(this.bounds.x + 4, this.bounds.y + 5, (byte) i);
                        CryexCanvas.entityList.add(s);
                    }
                }
                return;
            }
        } else if (this.deathTimer < 6) {
            // Without effects, the first six death frames draw three red rings with radii of
            // timer, timer+2 and timer+4.
            g.setColor(255, 0, 0);
            g.drawArc((this.bounds.x - this.deathTimer) - camera.x, (this.bounds.y - this.deathTimer) - camera.y, this.deathTimer << 1, this.deathTimer << 1, 0, 360);
            g.drawArc(((this.bounds.x - this.deathTimer) - 2) - camera.x, ((this.bounds.y - this.deathTimer) - 2) - camera.y, (this.deathTimer + 2) << 1, (this.deathTimer + 2) << 1, 0, 360);
            g.drawArc(((this.bounds.x - this.deathTimer) - 4) - camera.x, ((this.bounds.y - this.deathTimer) - 4) - camera.y, (this.deathTimer + 4) << 1, (this.deathTimer + 4) << 1, 0, 360);
        }
    }

    public final void setSpawn(int x, int y) {
        // Stored one pixel in; respawn adds one more.
        this.spawnX = x + 1;
        this.spawnY = y + 1;
    }
}
