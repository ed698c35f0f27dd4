package unnamed;

/**
 * One flight found by the timetable search, as DataLoader.parseEntries reads it from the reply.
 */
public final class Entry {
    public String title = "";
    public String subtitle = "";
    public String venue = "";
    /** Duration in minutes, as decimal text */
    public String minutes = "0";
    public String description = "";
    public String summary = "";
    public String director = "";
    public String writer = "";
    public String producer = "";
    public String rating = "";
    public String host = "";
    public String genre = "";
    public String cast = "";
    public String station = "";
    public String notes = "";
    public String language = "";
    public String channel = "";
}
