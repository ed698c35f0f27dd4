package unnamed;

/**
 * The forecast of one city. Each array has four slots allocated up front; cityId and label start
 * empty, not null.
 */
public final class RegionData implements LangCodes {
	public int[] weatherCodes = new int[4];
	public int[] temperatures = new int[4];
	public int[] windSpeeds = new int[4];
	public int[] pressures = new int[4];
	public String cityId = "";
	public String label = "";
}
