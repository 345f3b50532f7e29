/*
 * Moves a 2-pixel projectile in 8-bit fixed point, tests it each update against every live entity
 * in the shared list, and ends it on a hit or after 50 updates, after which render shows a brief
 * red ring.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile extends Sprite
{
  private byte lifeTimer = 50;
  /**
   * Updates since death, capped at 21; the ring shows only while this is below 2.
   */
  private int idleTicks;

  Missile()
  {
    this.bounds.height = 2;
    this.bounds.width = 2;
    this.alive = true;
    this.type = 3;
  }

  public final void fire(int xPosition, int yPosition, byte direction, int extraDX, int extraDY)
  {
    setPosition(xPosition, yPosition);
    // Speed is the heading's table values shifted left 4, plus the extra components passed in.
    setVelocity((cosTable[direction] << 4) + extraDX, (sinTable[direction] << 4) + extraDY);
    this.lifeTimer = 50;
    this.bounds.height = 2;
    this.bounds.width = 2;
    this.alive = true;
  }

  public final void update()
  {
    int idx;
    if (this.alive)
    {
      this.x += this.dx;
      // Positive dy moves up the screen; bounds take the position shifted right 8, so an x of 2560
      // is pixel 10.
      this.y -= this.dy;
      this.bounds.x = this.x >> 8;
      this.bounds.y = this.y >> 8;
      if (CryexCanvas.entityList == null) return;
      else for (idx = CryexCanvas.entityList.slots.length - 1; idx > 0; idx--)
      {
        Sprite other;
        if ((other = ((Sprite)CryexCanvas.entityList.slots[idx])) != null)
        {
          if (!other.alive) continue;
          if (this.bounds.overlaps(other.getBounds()))
          {
            // Group is the slot index set by ObjectPool.add, so a missile in the list skips
            // itself; type 5 is passed through and any other type stops it.
            if (this.group != other.group)
            {
              if (other.type != 5)
              {
                if (other.type == 6)
                {
                  ((Tank)other).die();
                  ((Tank)other).destroyed = true;
                  // Adds 10 per difficulty, e.g. 20 when difficulty is 2.
                  CryexCanvas.score += 10 * CryexCanvas.difficulty;
                  --CryexCanvas.tankCount;
                }
                this.alive = false;
                this.dx = this.dy = 0;
                this.idleTicks = 0;
                this.destroyed = true;
                return;
              }
            }
          }
        }
      }
      if (this.lifeTimer > 0) --this.lifeTimer;
      if (this.lifeTimer == 0)
      {
        this.alive = false;
        this.destroyed = true;
        this.idleTicks = 0;
      }
    }
    else if (++this.idleTicks > 20) this.idleTicks = 21;
  }

  public final void render(Point cameraOffset, Graphics graphicsContext)
  {
    int currentColor = graphicsContext.getColor();
    if (this.alive)
    {
      graphicsContext.setColor(16711680);
      graphicsContext.fillRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, 2, 2);
    }
    else if (this.idleTicks < 2)
    {
      graphicsContext.setColor(255, 0, 0);
      graphicsContext.drawArc(this.bounds.x - 2 - cameraOffset.x, this.bounds.y - 2 - cameraOffset.y, 4, 4, 0, 360);
    }
    graphicsContext.setColor(currentColor);
  }
}
