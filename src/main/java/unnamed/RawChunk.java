package unnamed;

/**
 * Raw data chunk.
 */
public final class RawChunk
{
    /** Chunk type identifier. */
    public short  type;
    /** Chunk payload bytes. */
    public byte[] payload;
}
