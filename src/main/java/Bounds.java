/**
 * Integer rectangle with an overlap test that rejects any non-positive size, then compares far
 * edges computed as sums, using reversed tests that still hold when a sum wraps past the int
 * range; touching edges do not count.
 */
public final class Bounds
{
  public int x = 0;

  public int y = 0;

  public int width = 0;

  public int height = 0;

  public Bounds()
  {
    this(0, 0, 0, 0);
  }

  private Bounds(int x_, int y_, int w, int h) { }

  public final boolean overlaps(Bounds other)
  {
    int w1 = this.width;
    int h1 = this.height;
    int w2 = other.width;
    int h2 = other.height;

    if (w2 <= 0 || h2 <= 0 || w1 <= 0 || h1 <= 0)
    {
      return false;
    }

    int x1 = this.x;
    int y1 = this.y;
    int x2 = other.x;
    int y2 = other.y;

    w2 += x2;
    h2 += y2;
    w1 += x1;
    h1 += y1;

    return (w2 < x2 || w2 > x1) && (h2 < y2 || h2 > y1) && (w1 < x1 || w1 > x2) && (h1 < y1 || h1 > y2);
  }
}
