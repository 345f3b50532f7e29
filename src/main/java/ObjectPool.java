/**
 * Fixed array of sprite slots where slot 0 is never used: add takes the highest free slot, sets
 * the sprite's group to that index and returns it, or -1 when full. findByType searches the shared
 * entity list from the top for a sprite of the given type that is destroyed and not alive, ready
 * for reuse. The no-argument constructor makes 64 slots, the other always 512.
 */
public final class ObjectPool
{
  public Object[] slots;
  private int capacity;

  ObjectPool()
  {
    this.capacity = 0;
    this.slots = new Object[64];

    for (int slotIndex = this.slots.length - 1; slotIndex > 0; --slotIndex)
    {
      this.slots[slotIndex] = null;
    }
    this.capacity = 64;
  }

  public ObjectPool(int size)
  {
    this.capacity = 0;
    this.capacity = 512;
    this.slots = new Object[this.capacity];

    for (int slotIndex = this.slots.length - 1; slotIndex > 0; --slotIndex)
    {
      this.slots[slotIndex] = null;
    }
  }

  public final int add(Object obj)
  {
    int index = this.slots.length - 1;

    while (index > 0)
    {
      if (this.slots[index] == null)
      {
        ((Sprite)obj).group = index;
        this.slots[index] = obj;
        return index;
      }
      --index;
    }

    return -1;
  }

  public final int findByType(int typeCode)
  {
    int index = this.slots.length - 1;

    while (index > 0)
    {
      if (CryexCanvas.entityList.slots[index] != null)
      {
        if (((Sprite)CryexCanvas.entityList.slots[index]).type == typeCode)
        {
          if (((Sprite)CryexCanvas.entityList.slots[index]).destroyed)
          {
            if (!((Sprite)CryexCanvas.entityList.slots[index]).alive)
            {
              return index;
            }
          }
        }
      }
      --index;
    }

    return -1;
  }
}
