package unnamed;

/**
 * Channel state: five parallel arrays with one entry per channel.
 */
public final class ChannelState
{
    /** Number of channels. */
    public int     channelCount = 3;
    /**
     * The arrays are sized from the initial count of 3, so changing channelCount later does not
     * resize them.
     */
    public short[] levels = new short[channelCount];
    public byte[]  rates  = new byte[channelCount];
    public byte[]  phases = new byte[channelCount];
    public byte[]  gains  = new byte[channelCount];
    public byte[]  offsets = new byte[channelCount];

    public byte[]  buffer;
    public byte    mode;
    public byte    flags;

    public ChannelState()
    {
        flags   = 0;
        for (int i = 0; i < channelCount; i++)
            levels[i] = 0;
    }
}
