package unnamed;

import java.util.Vector;

/**
 * A guide section: its name and the titles of its pages (byte[] each). A guide's first element
 * holds the guide title and no pages.
 */
public final class Payload
{
  public byte[] name = null;

  public Vector pages = new Vector();
}
