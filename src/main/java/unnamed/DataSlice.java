package unnamed;

/**
 * An item of a popup menu. Its label is given either as a byte array, as a
 * string table index or by a {@link Fragment}.
 */
public final class DataSlice
{
    /** Entry index, or -1 when not given. */
    public int      index    = -1;
    /** Direct byte array reference, or null. */
    public byte[]   data     = null;
    /** Fragment reference, or null. */
    public Fragment source   = null;
    /** Code of the command the item sends when picked. */
    public int      command;
    /** Language of the label bytes, or -1 when not given. */
    public int      lang     = -1;

    /** Wraps a byte array slice. */
    public DataSlice(byte[] bytes, int command, int lang)
    {
        data     = bytes;
        this.command = command;
        this.lang    = lang;
    }

    /** References an entry by index. */
    public DataSlice(int index, int command)
    {
        this.index    = index;
        this.command  = command;
    }

    /** References a {@link Fragment}. */
    public DataSlice(Fragment frag, int command)
    {
        source   = frag;
        this.command = command;
    }
}
