package unnamed;

public final class StringRecord
{
    /**
     * Both strings start empty, and bytes stays null until set.
     */
    public String title = "";
    public String text  = "";
    public byte   kind  = 0;
    public byte[] bytes;
}
