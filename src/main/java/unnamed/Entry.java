package unnamed;

/**
 * One flight found by the timetable search, as DataLoader.parseEntries reads it from the reply.
 * The labels BrowserScreen shows with each field are strings 96 to 109. Fields marked plain hold
 * text; the others hold glyph code, ready to draw.
 */
public final class Entry {
    /** Airline name */
    public String title = "";
    /** Flight number */
    public String subtitle = "";
    /** Airline code */
    public String channel = "";
    /** Aircraft */
    public String venue = "";
    /** Duration in minutes, plain decimal text */
    public String minutes = "0";
    /** Departure airport, terminal, time and date */
    public String description = "";
    public String rating = "";
    public String host = "";
    public String genre = "";
    /** Arrival airport, terminal, time, date and remarks */
    public String summary = "";
    public String cast = "";
    public String station = "";
    public String notes = "";
    public String language = "";
    /** Stops, days of operation and operating airline, plain */
    public String director = "";
    public String writer = "";
    public String producer = "";
}
