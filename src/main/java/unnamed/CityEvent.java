package unnamed;

/**
 * One event found by the event search, as the reply gives it and the record store keeps it.
 */
public final class CityEvent {
    public byte[] name = new byte[0];
    public byte[] shortDesc = new byte[0];
    public byte[] desc = new byte[0];
    public byte[] startDate = new byte[0];
    public byte[] endDate = new byte[0];
}
