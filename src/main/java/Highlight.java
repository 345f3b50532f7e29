/*
 * Draws a 14-pixel square marker as two nested outlines shifted by the camera offset, and on a
 * frame when flash is set also fills its inside white.
 */
import javax.microedition.lcdui.Graphics;

public final class Highlight extends Sprite
{
  public boolean flash;

  Highlight(int xPosition, int yPosition)
  {
    this.type = 0;
    this.bounds.x = xPosition;
    this.bounds.y = yPosition;
    this.bounds.width = 14;
    this.bounds.height = 14;
    this.alive = true;
  }

  public final void render(Point cameraOffset, Graphics graphicsContext)
  {
    // The caller's colour is saved and restored at the end, so drawing leaves the context as it
    // found it.
    int originalColor = graphicsContext.getColor();
    graphicsContext.setColor(16711935);
    graphicsContext.drawRect(this.bounds.x - cameraOffset.x, this.bounds.y - cameraOffset.y, this.bounds.width, this.bounds.height);
    graphicsContext.setColor(8913032);
    graphicsContext.drawRect(this.bounds.x - 1 - cameraOffset.x, this.bounds.y - 1 - cameraOffset.y, this.bounds.width + 2, this.bounds.height + 2);
    if (this.flash)
    {
      graphicsContext.setColor(16777215);
      graphicsContext.fillRect(this.bounds.x + 1 - cameraOffset.x, this.bounds.y + 1 - cameraOffset.y, this.bounds.width - 1, this.bounds.height - 1);
      // Clearing here means each setting of flash gives exactly one filled frame.
      this.flash = false;
    }
    graphicsContext.setColor(originalColor);
  }
}
