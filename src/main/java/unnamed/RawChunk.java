package unnamed;

/**
 * A saved event search.
 */
public final class RawChunk
{
    /** City id of the search. */
    public short  cityId;
    /** Its dates (start - end), the label it is listed under. */
    public byte[] dateRange;
}
