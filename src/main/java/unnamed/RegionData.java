package unnamed;

/**
 * Each array has four slots allocated up front; name and label start empty, not null.
 */
public final class RegionData implements LangCodes {
	public int[] keys = new int[4];
	public int[] values = new int[4];
	public int[] flags = new int[4];
	public int[] sizes = new int[4];
	public String name = "";
	public String label = "";
}
