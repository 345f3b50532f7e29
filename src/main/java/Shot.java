/*
 * Short-lived projectile that moves at half a missile's speed for 8 updates, checked each update
 * against the shared entity list: it stops on types 0 and 1 and kills any tank it touches, adding
 * to the score.
 */
import javax.microedition.lcdui.Graphics;

public final class Shot extends Sprite
{
  private byte lifeTimer = 8;
  private int idleTicks;

  Shot()
  {
    this.bounds.height = 2;
    this.bounds.width = 2;
    this.alive = true;
    this.type = 8;
  }

  public final void fire(int xPosition, int yPosition, byte direction)
  {
    setPosition(xPosition, yPosition);
    // Directions above 23 drop by 24 and negative ones are raised by 23 before indexing the
    // tables.
    if (direction > 23) direction = (byte)(direction - 24); else if (direction < 0) direction = (byte)(direction + 23);
    setVelocity((cosTable[direction] << 4) / 2, (sinTable[direction] << 4) / 2);
    this.lifeTimer = 8;
    // Collision uses a 1-pixel box although render draws 2 by 2.
    this.bounds.height = 1;
    this.bounds.width = 1;
    this.alive = true;
  }

  public final void update()
  {
    int entitySlot;
    if (this.alive)
    {
      // Motion runs opposite to Missile's: x falls by dx and y rises by dy, so the same heading
      // index travels the other way.
      this.x -= this.dx;
      this.y += this.dy;
      this.bounds.x = this.x >> 8;
      this.bounds.y = this.y >> 8;
      if (CryexCanvas.entityList == null) return;
      else for (entitySlot = CryexCanvas.entityList.slots.length - 1; entitySlot > 0; entitySlot--)
      {
        Sprite other;
        if ((other = ((Sprite)CryexCanvas.entityList.slots[entitySlot])) == null || !other.alive) continue;
        if (this.bounds.overlaps(other.getBounds()) && this.group != other.group)
        {
          if (other.type == 1 || other.type == 0)
          {
            this.alive = false;
            this.destroyed = true;
            this.dx = this.dy = 0;
            break;
          }
          // Any other overlapping type ends the scan without harming the shot.
          if (other.type != 6) break;
          // a tank hit does not stop the scan
          ((Tank)other).die();
          ((Tank)other).destroyed = true;
          CryexCanvas.score += 10 * CryexCanvas.difficulty;
          --CryexCanvas.tankCount;
          this.alive = false;
          this.destroyed = true;
          this.dx = this.dy = 0;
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
    // A dead shot draws nothing, unlike a missile's ring.
    if (this.alive)
    {
      graphicsContext.setColor(16711680);
      graphicsContext.fillRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, 2, 2);
    }
    graphicsContext.setColor(currentColor);
  }
}
