package unnamed;

/**
 * A time zone of the world clock: five parallel arrays with one entry per daylight saving period.
 */
public final class ChannelState
{
    /** Number of periods. */
    public int     periodCount = 3;
    /**
     * The arrays are sized from the initial count of 3, so changing periodCount later does not
     * resize them.
     */
    public short[] years = new short[periodCount];
    public byte[]  startMonths = new byte[periodCount];
    public byte[]  startDays = new byte[periodCount];
    public byte[]  endMonths = new byte[periodCount];
    public byte[]  endDays = new byte[periodCount];

    public byte[]  name;
    public byte    nameLength;
    /** Hours from UTC */
    public byte    utcOffset;

    public ChannelState()
    {
        utcOffset = 0;
        for (int i = 0; i < periodCount; i++)
            years[i] = 0;
    }
}
