package unnamed;

import java.util.Vector;

/**
 * Holds a raw byte array and a list of items in public fields that callers set and read directly.
 */
public final class Payload
{
  public byte[] data = null;

  public Vector items = new Vector();
}
