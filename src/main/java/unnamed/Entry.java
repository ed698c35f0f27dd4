package unnamed;

/**
 * One flight found by the timetable search, as DataLoader.parseEntries reads it from the reply.
 * The labels BrowserScreen shows with each field are strings 96 to 109. Fields marked plain hold
 * text; the others hold glyph code, ready to draw.
 */
public final class Entry {
    public String airline = "";
    public String flightNumber = "";
    public String airlineCode = "";
    public String aircraft = "";
    /** Duration in minutes, plain decimal text */
    public String minutes = "0";
    public String departureAirport = "";
    public String departureTerminal = "";
    public String departureTime = "";
    public String departureDate = "";
    public String arrivalAirport = "";
    public String arrivalTerminal = "";
    public String arrivalTime = "";
    public String arrivalDate = "";
    public String remarks = "";
    /** Stops, days of operation and operating airline, plain */
    public String stops = "";
    public String days = "";
    public String operator = "";
}
