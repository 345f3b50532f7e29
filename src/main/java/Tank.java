/*
 * Runs a tank that, on a random timer, turns, fires a Spark or accelerates under a speed cap, then
 * resolves collisions against the shared entity list and moves in 8-bit fixed point. render also
 * drives state: it grows the tank in while spawning, ends spawning after 11 frames, blinks it
 * afterwards, and after death either fires rings of Shots or draws expanding red circles.
 */
import javax.microedition.lcdui.Graphics;

public final class Tank extends Sprite
{
  /**
   * Updates before another Spark may fire; set to 4 when a new Spark is made and decremented once
   * per live update.
   */
  private byte cooldown;

  private byte angleIndex;

  /**
   * Updates since death, zeroed by die and capped at 21; render fires Shots at 1 and 3 and draws
   * circles below 6.
   */
  public int dyingFrames;

  private int moveDelay;

  private int blinkFrame;

  private long lastMoveTime;

  /**
   * True from construction or reset until render has drawn 11 spawn frames; meanwhile update skips
   * decisions and collisions.
   */
  private boolean spawning;

  Tank(int xPosition, int yPosition)
  {
    this.bounds.height = 10;
    this.bounds.width = 10;
    this.type = 6;
    this.setPosition(xPosition, yPosition);
    this.dx = 0;
    this.dy = 0;
    this.alive = true;
    this.moveDelay = 0;
    this.spawning = true;
  }

  /**
   * Returns a pooled tank to the spawn state, also zeroing blinkFrame so the spawn animation
   * replays from its start.
   */
  public final void reset(int xPosition, int yPosition)
  {
    this.bounds.height = 10;
    this.bounds.width = 10;
    this.type = 6;
    this.setPosition(xPosition, yPosition);
    this.dx = 0;
    this.dy = 0;
    this.alive = true;
    this.moveDelay = 0;
    this.spawning = true;
    this.blinkFrame = 0;
  }

  /**
   * Only marks the tank dead and restarts the dying count; callers set destroyed and adjust the
   * score.
   */
  public final void die()
  {
    this.alive = false;
    this.dyingFrames = 0;
  }

  public final void update()
  {
    if (this.alive)
    {
      if (this.alive && !this.spawning)
      {
        if (System.currentTimeMillis() - this.lastMoveTime > this.moveDelay)
        {
          this.moveDelay = CryexCanvas.rng.nextInt(200, 650);
          this.lastMoveTime = System.currentTimeMillis();
          int roll;
          // Rolls 0 to 19 turn one step one way, 20 to 39 one step the other, 40 to 79 try to
          // fire, and the rest accelerate.
          if ((roll = CryexCanvas.rng.nextInt(0, 100)) >= 0 && roll < 20)
          {
            turn(-1);
          }
          else if (roll >= 20 && roll < 40)
          {
            turn(1);
          }
          else if (roll >= 40 && roll < 80)
          {
            if (this.alive && this.cooldown == 0)
            {
              int sparkSlot;

              // A spent Spark is reused from its slot before a new one is allocated; it starts 4
              // and 5 pixels in from the tank's corner with its heading and velocity.
              if ((sparkSlot = CryexCanvas.entityList.findByType(4)) >= 0)
              {
                ((Sprite)CryexCanvas.entityList.slots[sparkSlot]).destroyed = true;
                ((Spark)CryexCanvas.entityList.slots[sparkSlot]).spawn(this.bounds.x + 4, this.bounds.y + 5, this.angleIndex, this.dx, this.dy);
              }
              else
              {
                Spark newSpark;

                (newSpark = new Spark()).spawn(this.bounds.x + 4, this.bounds.y + 5, this.angleIndex, this.dx, this.dy);
                CryexCanvas.entityList.add(newSpark);
                this.cooldown = 4;
              }
            }
          }
          else
          {
            // Limit on squared speed in 1/256-pixel units: 131072 allows about 362, roughly 1.41
            // pixels per update, and 150732 about 388 when flag 4 is set.
            int velocityLimit = GameState.flags[4] ? 150732 : 131072;
            if (this.alive)
            {
              int tentativeDX = this.dx + (cosTable[this.angleIndex] << 1);
              int tentativeDY = this.dy + (sinTable[this.angleIndex] << 1);

              // accelerate only while the squared speed stays under the limit
              if (tentativeDX * tentativeDX + tentativeDY * tentativeDY < velocityLimit)
              {
                this.dx = tentativeDX;
                this.dy = tentativeDY;
              }
            }
          }
        }
        if (CryexCanvas.entityList != null)
        {
          for (int entityIndex = CryexCanvas.entityList.slots.length - 1; entityIndex > 0; entityIndex--)
          {
            Sprite other;

            if ((other = ((Sprite)CryexCanvas.entityList.slots[entityIndex])) != null)
            {
              if (!other.alive) continue;

              if (this.bounds.overlaps(other.getBounds()))
              {
                if (this.group != other.group)
                {
                  // Hitting type 0, type 1 or another tank turns six steps, backs up by two
                  // updates of motion and stops.
                  if (other.type == 1 || other.type == 0 || other.type == 6)
                  {
                    turn(-6);
                    if (this.alive)
                    {
                      // Movement adds dx to x and subtracts dy from y, so these two lines undo two
                      // steps.
                      this.x -= 2 * this.dx;
                      this.y += 2 * this.dy;
                      this.bounds.x = this.x >> 8;
                      this.bounds.y = this.y >> 8;
                      this.dx = 0;
                      this.dy = 0;
                    }
                    break;
                  }
                  // Overlap with type 3 kills the tank; any other type just ends the scan.
                  if (other.type == 3)
                  {
                    this.alive = false;
                    this.destroyed = true;
                    die();
                    this.dx = this.dy = 0;
                  }
                  break;
                }
              }
            }
          }
        }

      }
      // Runs even while spawning, when dx and dy are still zero from the constructor or reset.
      this.x += this.dx;
      this.y -= this.dy;
      this.bounds.x = this.x >> 8;
      this.bounds.y = this.y >> 8;
      if (this.cooldown > 0) --this.cooldown;
    }
    else if (++this.dyingFrames > 20) this.dyingFrames = 21;
  }

  private void turn(int step)
  {
    if (this.alive)
    {
      this.angleIndex += step;
      // Headings wrap round the 24 of the tables both ways, so -1 wraps to 23 and 24 to 0.
      if (this.angleIndex > 23) this.angleIndex -= 24;
      else if (this.angleIndex < 0) this.angleIndex += 24;
    }
  }

  public final void render(Point cameraOffset, Graphics graphicsContext)
  {
    if (this.alive)
    {
      if (this.spawning)
      {
        graphicsContext.setColor(16777215);
        // For the usual 10-wide box the outer size is just blinkFrame; the inner size is
        // blinkFrame/2 minus 4 and draws nothing until positive, e.g. frame 6 gives 6 outer and -1
        // inner.
        graphicsContext.fillRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, 10 - this.bounds.width + this.blinkFrame, 10 - this.bounds.height + this.blinkFrame);
        graphicsContext.setColor(10066175);
        graphicsContext.fillRect(this.bounds.x - cameraOffset.x + 2, this.bounds.y - cameraOffset.y + 2, 10 - this.bounds.width - 4 + this.blinkFrame / 2, 10 - this.bounds.height - 4 + this.blinkFrame / 2);
        ++this.blinkFrame;
        if (this.blinkFrame > 10) this.spawning = false;

      } else {

        // After spawning blinkFrame cycles 0 to 6: frames 0 to 3 use one outer colour and 4 to 6
        // another, around the same inner fill.
        if (this.blinkFrame > 6) this.blinkFrame = 0;

        if (this.blinkFrame < 4)
        {
          graphicsContext.setColor(16777215);
          graphicsContext.fillRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, this.bounds.width, this.bounds.height);
          graphicsContext.setColor(10066175);
          graphicsContext.fillRect(this.bounds.x - cameraOffset.x + 2, this.bounds.y - cameraOffset.y + 2, this.bounds.width - 4, this.bounds.height - 4);
        }

        if (this.blinkFrame >= 4)
        {
          graphicsContext.setColor(16744734);
          graphicsContext.fillRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, this.bounds.width, this.bounds.height);
          graphicsContext.setColor(10066175);
          graphicsContext.fillRect(this.bounds.x - cameraOffset.x + 2, this.bounds.y - cameraOffset.y + 2, this.bounds.width - 4, this.bounds.height - 4);
        }
        ++this.blinkFrame;
      }

    }
    else if (GameState.effectsEnabled)
    {
      // With effects on, a dead tank draws nothing and instead fires twelve Shots at even
      // directions 0 to 22 on dying frames 1 and 3, reusing spent Shots where findByType finds
      // them.
      if (this.dyingFrames == 1 || this.dyingFrames == 3)
      {
        int shotDirection = 0;

        for (; shotDirection < 23; shotDirection += 2)
        {
          int shotSlot;

          if ((shotSlot = CryexCanvas.entityList.findByType(8)) >= 0)
          {
            ((Sprite)CryexCanvas.entityList.slots[shotSlot]).destroyed = true;
            ((Shot)CryexCanvas.entityList.slots[shotSlot]).fire(this.bounds.x + 4, this.bounds.y + 5, (byte)shotDirection);
          }
          else
          {
            Shot newShot;

            (newShot = new Shot()).fire(this.bounds.x + 4, this.bounds.y + 5, (byte)shotDirection);
            CryexCanvas.entityList.add(newShot);
          }
        }

      }
    }
    else if (this.dyingFrames < 6)
    {
      // With effects off, three red circles of radius d, d+2 and d+4 centred on the tank's corner
      // grow over dying frames 0 to 5.
      graphicsContext.setColor(255, 0, 0);
      int radius = this.dyingFrames;

      graphicsContext.drawArc(this.bounds.x - radius - cameraOffset.x, this.bounds.y - radius - cameraOffset.y, radius << 1, radius << 1, 0, 360);
      radius = this.dyingFrames + 2;

      graphicsContext.drawArc(this.bounds.x - radius - cameraOffset.x, this.bounds.y - radius - cameraOffset.y, radius << 1, radius << 1, 0, 360);
      radius = this.dyingFrames + 4;

      graphicsContext.drawArc(this.bounds.x - radius - cameraOffset.x, this.bounds.y - radius - cameraOffset.y, radius << 1, radius << 1, 0, 360);
    }
  }
}
