/*
 * Plain holder for two strings that start empty, a byte index and bytes.
 */
package unnamed;

public final class StringRecord
{
    public String uid        = "";
    public String phraseId   = "";
    public byte   topicIndex = 0;
    public byte[] bytes;
}
