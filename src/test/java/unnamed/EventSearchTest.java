/*
 * Tests the event search screen end to end against the replacement HTTP server. openForm and send
 * walk its states by key presses: 0 is the city list, 1 the form, 2 and 3 the date pickers, 4 the
 * event list, 5 an event's details and 6 the saved-search list that send waits for. The checks
 * read requests from the server log, saved searches from the screen and the record store, and
 * pixels from screen captures. Tests that swap a server route put the old handler back in a
 * finally block, so later tests see the normal replies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import replacement.Server;

public class EventSearchTest {
    /** Cities and categories in the order of /events/events.txt */
    static final int LONDON = 0, PARIS = 1, BERLIN = 2, ALL = 0, SPORT = 2;

    static EventSearch screen() {
        return Harness.canvas().eventSearch;
    }

    /** From the saved list: a new search opens the city list, then the city's form */
    static void openForm(int city) throws Exception {
        // With no saved search, SOFT_LEFT opens the city list directly; otherwise a FIRE is also
        // needed to reach it.
        boolean none = screen().savedSearches.size() == 0;
        Harness.key(Harness.SOFT_LEFT);
        if (!none) {
            Harness.key(Harness.FIRE);
        }
        assertEquals(0, screen().state);
        for (int i = 0; i < city; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals(1, screen().state);
    }

    /** Ticks choice `row` of the category box (0 is "All") and sends the search */
    static void send(int row) throws Exception {
        // Assumes focus on the form's first row: two DOWNs reach the category box, FIRE opens it,
        // and `row` DOWNs move to the wanted choice.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        for (int i = 0; i < row; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.key(Harness.SOFT_LEFT);
        // The log size is read before the last SOFT_LEFT, the one that sends, so the wait below
        // needs the search request itself to reach the server.
        final int requests = Harness.server.log.size();
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // Also waits for state 6 and for the wait indicator to go, so the reply has been
                // handled before the caller reads the screen.
                return Harness.server.log.size() > requests && screen().state == 6 && !Harness.canvas().waitVisible;
            }
        }, 10000);
    }

    static String labels(Vector saved) {
        String s = "";
        for (int i = 0; i < saved.size(); i++) {
            RawChunk entry = (RawChunk) saved.elementAt(i);
            s += entry.cityId + ":" + new String(entry.dateRange) + ";";
        }
        return s;
    }

    static String names(Vector events) {
        String s = "";
        for (int i = 0; i < events.size(); i++) {
            s += TextRenderer.bytesToString(((CityEvent) events.elementAt(i)).name) + ";";
        }
        return s;
    }

    /** Black pixels in columns x..x+w of the first form row */
    static int ink(Image image, int x, int w) {
        // The block is w × 14 pixels starting at y = 28; getRGB with a scan length of w fills it
        // row by row.
        int[] row = new int[w * 14];
        image.getRGB(row, 0, w, x, 28, w, 14);
        int ink = 0;
        for (int i = 0; i < row.length; i++) {
            // Alpha is masked off, so any pixel whose RGB is 0 counts as ink.
            ink += (row[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return ink;
    }

    static String lastQuery() {
        // Called after send, this is the search request that was just made.
        return Harness.server.log.get(Harness.server.log.size() - 1);
    }

    @Test
    public void searchesACityOverEditedDatesAndSavesTheSearch() throws Exception {
        Harness.openRow(2, 40);
        int saved = screen().savedSearches.size();
        openForm(LONDON);
        // the start date row draws its label and, in its box, today's date
        Image image = Harness.screen();
        // Columns 12 to 71 hold the label and columns 90 to 219 the date box; both need more than
        // 20 black pixels.
        assertTrue(ink(image, 12, 60) > 20);
        assertTrue(ink(image, 90, 130) > 20);
        // end date: picker on row 1, two months back, fire closes it
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(3, screen().state);
        Harness.key(Harness.LEFT);
        Harness.key(Harness.LEFT);
        Harness.key(Harness.FIRE);
        assertEquals(1, screen().state);
        // Returns to row 0, where send expects the focus to start.
        Harness.key(Harness.UP);
        String start = screen().startDateText, end = screen().endDateText;
        send(ALL);
        // The query carries both dates in TextRenderer.formatDate form and "all" for the first
        // category.
        assertTrue(lastQuery(), lastQuery().endsWith("&city=1&dstart=" + TextRenderer.formatDate(start) + "&dend=" + TextRenderer.formatDate(end) + "&cat=all"));
        assertEquals(saved + 1, screen().savedSearches.size());
        RawChunk entry = (RawChunk) screen().savedSearches.lastElement();
        assertEquals(1, entry.cityId);
        // The saved label shows slashes as dots and joins the two dates with " - ".
        assertEquals(start.replace('/', '.') + " - " + end.replace('/', '.'), new String(entry.dateRange));
        assertEquals("Jazz night;Old maps;River regatta;Hamlet;", names(Harness.canvas().dataStore.loadCityEvents((short) 1)));
    }

    @Test
    public void theStartDatePickerReachesTheTwentyNinthOfFebruaryInALeapYear() throws Exception {
        Harness.openRow(2, 40);
        openForm(LONDON);
        Harness.key(Harness.FIRE);
        assertEquals(2, screen().state);
        CalendarView picker = screen().startDate;
        // month counts from 0 here, so 1 is February; RIGHT steps forward until a February of a
        // year divisible by four.
        while (picker.month != 1 || picker.year % 4 != 0) {
            Harness.key(Harness.RIGHT);
        }
        // down enters the days, then each down adds a week up to the month's last day
        for (int i = 0; i < 6; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals("29/2/" + picker.year, screen().startDateText);
    }

    @Test
    public void aLineBreakInsideBoldTextKeepsTheNextLineBold() throws Exception {
        Harness.openRow(2, 40);
        openForm(LONDON);
        Server.Handler events = Harness.routes().get("/events/getevents.php");
        // The wrapper rewrites the real reply so that the bold "free" gains a <br/> and a second
        // line inside the same <b> element.
        Harness.routes().put("/events/getevents.php", request -> new String(events.handle(request), "ISO-8859-1")
                .replace("<b>free</b>", "<b>free<br/>all day</b>").getBytes("ISO-8859-1"));
        try {
            send(ALL);
        } finally {
            Harness.routes().put("/events/getevents.php", events);
        }
        // Starting from index 0, saved - 1 DOWNs select the last saved search, the one just made.
        for (int i = 1; i < screen().savedSearches.size(); i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals("Jazz night", TextRenderer.bytesToString(((CityEvent) screen().events.elementAt(0)).name));
        Harness.key(Harness.FIRE);
        assertEquals(5, screen().state);
        String last = new String(((ChoiceItem) screen().list.getItem(2)).text, "ISO-8859-1");
        // The third detail row, the text after the break, must still begin with the bold markup in
        // the form encodeString gives it.
        assertTrue(last, last.startsWith(TextRenderer.encodeString("<Ball day>.")));
    }

    @Test
    public void savedSearchReopensAfterRestartShowsEventsAndIsDeleted() throws Exception {
        Harness.openRow(2, 40);
        openForm(PARIS);
        send(ALL);
        int saved = screen().savedSearches.size();
        // leave and come back: the screen is built again from the record store
        Harness.key(Harness.SOFT_RIGHT);
        // State 1 is the main menu; opening the row again rebuilds the screen.
        Harness.waitState(1);
        Harness.openRow(2, 40);
        assertEquals(saved, screen().savedSearches.size());
        for (int i = 1; i < saved; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals(4, screen().state);
        assertEquals("Street music week;City marathon;", names(screen().events));
        Harness.key(Harness.FIRE);
        assertEquals(5, screen().state);
        // two description lines, one below the other
        ItemListView list = screen().list;
        assertEquals(2, list.getItemCount());
        // The second row starts at or below the bottom of the first, so the two lines do not
        // overlap.
        assertTrue(list.getItemY(1) >= list.getItemY(0) + list.getItemHeight(0));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.SOFT_RIGHT);
        assertEquals(6, screen().state);
        // menu item 18 deletes the selected search
        Vector kept = (Vector) screen().savedSearches.clone();
        kept.removeElementAt(saved - 1);
        Harness.key(Harness.SOFT_LEFT);
        Harness.key(Harness.DOWN);
        // SOFT_LEFT opens the menu, DOWN and FIRE run its second entry, and the stored list is
        // then compared by city id and date range.
        Harness.key(Harness.FIRE);
        assertEquals(labels(kept), labels(Harness.canvas().dataStore.loadFoundEvents()));
    }

    @Test
    public void aReplyWithoutEventsSavesNothingAfterASavedSearchWasViewed() throws Exception {
        Harness.openRow(2, 40);
        openForm(PARIS);
        send(ALL);
        int saved = screen().savedSearches.size();
        Harness.key(Harness.FIRE);
        assertEquals(4, screen().state);
        Harness.key(Harness.SOFT_RIGHT);
        openForm(BERLIN);
        // inFrame runs the reply handler as if the request had been answered, here with an HTML
        // page that holds no events.
        Harness.inFrame(() -> {
            screen().onResponse(25, "<html><body>Service unavailable</body></html>", null);
            return null;
        });
        assertEquals(6, screen().state);
        // Having viewed a saved search earlier must not make a reply without events add an entry.
        assertEquals(saved, screen().savedSearches.size());
    }

    @Test
    public void oneCategoryFindsOnlyItsEventsAndNoMatchSavesNothing() throws Exception {
        Harness.openRow(2, 40);
        openForm(PARIS);
        send(SPORT);
        // SPORT, row 2 of the box, is sent as cat=-Sport, and only that category's event is stored
        // for Paris.
        assertTrue(lastQuery(), lastQuery().endsWith("&cat=-Sport"));
        assertEquals("City marathon;", names(Harness.canvas().dataStore.loadCityEvents((short) 2)));
        int saved = screen().savedSearches.size();
        openForm(BERLIN);
        send(ALL);
        // The Berlin search finds nothing, so neither the screen's list nor the stored list grows.
        assertEquals(saved, screen().savedSearches.size());
        assertEquals(saved, Harness.canvas().dataStore.loadFoundEvents().size());
    }
}
