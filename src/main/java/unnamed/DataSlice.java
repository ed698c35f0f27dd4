package unnamed;

/**
 * A reference to a region of data, given either as a byte array, as an
 * entry index or as a {@link Fragment}.
 */
public final class DataSlice
{
    /** Entry index, or -1 when not given. */
    public int      index    = -1;
    /** Direct byte array reference, or null. */
    public byte[]   data     = null;
    /** Fragment reference, or null. */
    public Fragment source   = null;
    /** Position within the data. */
    public int      position;
    /** Length of the data slice, or -1 when not given. */
    public int      length   = -1;

    /** Wraps a byte array slice. */
    public DataSlice(byte[] bytes, int pos, int len)
    {
        data     = bytes;
        position = pos;
        length   = len;
    }

    /** References an entry by index. */
    public DataSlice(int index, int pos)
    {
        this.index    = index;
        this.position = pos;
    }

    /** References a {@link Fragment}. */
    public DataSlice(Fragment frag, int pos)
    {
        source   = frag;
        position = pos;
    }
}
