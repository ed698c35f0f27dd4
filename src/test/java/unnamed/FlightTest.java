/*
 * Drives the flight timetable screen mostly by key presses, sometimes by writing BrowserScreen
 * fields or calling its reply handlers directly, then checks its lists, forms, error codes and
 * painted pixels. Harness.waitState and waitFor let the replacement server answer between steps.
 * form() is the usual starting point, with the date range already filled, so a search can go out
 * once both places are set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.keys;

import java.util.Calendar;

import org.junit.Test;

/** Flight timetable (main-menu row 3, states 12 and 26-32) against the replacement schedule service */
public class FlightTest {
    /**
     * Short aliases keep the long key sequences below readable on one line.
     */
    static final int D = Harness.DOWN, U = Harness.UP, F = Harness.FIRE, L = Harness.SOFT_LEFT, R = Harness.SOFT_RIGHT;

    /** Text of row i of a form, as plain text */
    static String row(ItemListView form, int i) throws Exception {
        // Row text is held as ISO-8859-1 bytes; mapStringCodes turns the screen's character codes
        // into plain text before trimming.
        return TextRenderer.mapStringCodes(new String(((ChoiceItem) form.getItem(i)).text, "ISO-8859-1")).trim();
    }

    /** Opens the search form with a week from today typed in as the date range */
    static BrowserScreen form() throws Exception {
        Harness.openRow(3, 12);
        BrowserScreen screen = Harness.canvas().browserScreen;
        Calendar day = Calendar.getInstance();
        // Dates are day/month/year without padding; Calendar months count from 0, hence the +1.
        screen.dateFrom = day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR);
        // Adding 6 days spans seven days counting today, and Calendar rolls over month and year
        // ends: the 28th of a 30-day month plus 6 gives the 4th of the next month.
        day.add(Calendar.DAY_OF_MONTH, 6);
        screen.dateTo = day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR);
        return screen;
    }

    @Test
    public void searchFormFindsPlacesByTypedTextAndSearchesBetweenThem() throws Exception {
        Harness.openRow(3, 12);
        final BrowserScreen screen = Harness.canvas().browserScreen;
        // Sets both dates through the pickers; the check only needs a non-empty start that differs
        // from the end.
        keys(F, F, D, F, Harness.RIGHT, F);
        assertTrue(screen.dateFrom.length() > 0 && !screen.dateTo.equals(screen.dateFrom));
        // "lon" by multi-tap: 5 three times, 6 three times at once after it, then 6 twice
        keys(D, F, D, F, 53, 53, 53, 54, 54, 54, 0, 54, 54, 0, R, L);
        assertEquals("lon", screen.fields[0]);
        // The typed text is sent as a place lookup; the test waits first for its list, then for
        // the chooser state.
        Harness.waitFor(() -> screen.categories != null, 10000);
        Harness.waitState(26);
        assertEquals(3, screen.categories.size());
        assertEquals("London Heathrow (LHR), United Kingdom", ((ListEntry) screen.categories.elementAt(0)).title);
        assertEquals("Barcelona El Prat (BCN), Spain", ((ListEntry) screen.categories.elementAt(2)).title);
        // Repeats the lookup for the second place, with different typed keys.
        keys(D, R, D, F, D, F, 55, 50, 55, 55, 55, 0, R, L);
        Harness.waitFor(() -> screen.options != null, 10000);
        // Takes the first place found and sends the search; the chosen codes are then LHR and CDG.
        keys(D, R, L);
        Harness.waitState(30);
        assertEquals("LHR", screen.categoryValue);
        assertEquals("CDG", screen.optionValue);
        assertTrue(screen.entries.size() > 0);
        // Every result must be a direct flight between exactly these two airports.
        for (int i = 0; i < screen.entries.size(); i++) {
            Entry flight = (Entry) screen.entries.elementAt(i);
            assertEquals("London Heathrow (LHR)", TextRenderer.mapStringCodes(flight.departureAirport));
            assertEquals("Paris Charles de Gaulle (CDG)", TextRenderer.mapStringCodes(flight.arrivalAirport));
            assertEquals("0", flight.stops);
        }
    }

    @Test
    public void resultsOpenAFlightWithItsDurationAndBothDetailForms() throws Exception {
        BrowserScreen screen = form();
        screen.categoryValue = "LHR";
        screen.optionValue = "CDG";
        keys(L);
        Harness.waitState(30);
        // Direct flights over the week: one daily, one on weekdays
        assertEquals(12, screen.entries.size());
        assertEquals("07:15 - 09:30 (NW201)", row(screen.form, 0));
        assertEquals("London Heathrow (LHR)", row(screen.form, 1));
        keys(F);
        Harness.waitState(31);
        assertEquals("Northwind Air", row(screen.form, 1));
        // The expected 1 hr. 15 min. differs from the 2 h 15 min between the two shown clock
        // times.
        assertEquals("1 hr. 15 min.", row(screen.form, 7));
        keys(F);
        Harness.waitState(32);
        assertEquals("London Heathrow (LHR)", row(screen.form, 1));
        assertEquals("07:15", row(screen.form, 5));
        keys(R);
        Harness.waitState(31);
        // DOWN moves to the arrival row of the details before FIRE opens its form.
        keys(D, F);
        Harness.waitState(32);
        assertEquals("Paris Charles de Gaulle (CDG)", row(screen.form, 1));
        assertEquals("09:30", row(screen.form, 5));
        keys(R);
        Harness.waitState(31);
        keys(R);
        Harness.waitState(30);
        keys(R);
        Harness.waitState(12);
    }

    @Test
    public void requiredFieldsTypedPlacesAndNoMatch() throws Exception {
        BrowserScreen screen = form();
        keys(L);
        // Sending with neither place set stops at error 153, with no search made.
        assertEquals(153, screen.errorCode);
        // A place typed after a list was fetched is still sent: "lon" to "led" has no flight
        keys(F, D, D, F, D, F, 53, 53, 53, 54, 54, 54, 0, 54, 54, 0, R, L);
        Harness.waitFor(() -> screen.categories != null, 10000);
        keys(U, F, D, F, R, D, F, D, F, 53, 53, 53, 51, 51, 0, 51, 0, R, U, F, D, F, R, L);
        Harness.waitState(30);
        assertEquals("lon", screen.categoryValue);
        // The raw typed text "lon" is sent as the place, and the empty result shows entry 160 of
        // the canvas's string table as its only row.
        assertEquals(0, screen.entries.size());
        assertEquals(TextRenderer.mapStringCodes(new String(Harness.canvas().strings[160], "ISO-8859-1")).trim(), row(screen.form, 0));
    }

    @Test
    public void viaAndCarrierPickersOpenedAgainListNoneOnce() throws Exception {
        BrowserScreen screen = form();
        keys(D, D, D, D, F);
        Harness.waitState(26);
        keys(R, F);
        Harness.waitState(26);
        // Reopening the via list still gives a single entry, and below, reopening the carrier list
        // still gives a single pair.
        assertEquals(1, screen.subOptions.size());
        keys(R, D, F);
        Harness.waitState(29);
        keys(R, F);
        Harness.waitState(29);
        assertEquals(1, screen.pairs.size());
    }

    @Test
    public void typingEndedBeforeItsLetterIsCommittedLeavesTheNextEntryWorking() throws Exception {
        BrowserScreen screen = form();
        // Key 53 is left pending when R ends the entry; after reopening, a single press of 54 must
        // give only its own letter.
        keys(D, D, F, D, F, 53, R, F, 0, 54, 0, R);
        assertEquals("m", screen.fields[0]);
    }

    @Test
    public void aSoftKeyWhileALetterIsPendingLeavesItsHintDrawn() throws Exception {
        BrowserScreen screen = form();
        keys(D, D, F, D, F, 53);
        final MainCanvas canvas = Harness.canvas();
        // Called on the canvas directly, not through Harness.key, so that it lands while the
        // letter is still pending.
        canvas.keyPressed(L); // deletes while the 'j' is still pending
        // The test waits until pendingKeyCode reaches 9999, then draws the screen once with the
        // hint still shown.
        Harness.waitFor(() -> canvas.pendingKeyCode == 9999, 5000);
        Harness.screen();
        keys(0, R);
        assertEquals("j", screen.fields[0]);
    }

    @Test
    public void flightNumberNeedsNoDatesAndNarrowsTheSearch() throws Exception {
        BrowserScreen screen = form();
        screen.dateFrom = screen.dateTo = "";
        screen.categoryValue = "LHR";
        screen.optionValue = "CDG";
        keys(D, D, D, D, D, D, F);
        // Digits go straight to the active menu's dispatchKey through charToCode instead of being
        // sent as key presses.
        for (char c : "205".toCharArray()) Harness.canvas().activeMenu.dispatchKey(TextRenderer.charToCode(c));
        keys(R, L);
        Harness.waitState(30);
        // NW205 flies on weekdays: five times in the week from today
        assertEquals(5, screen.entries.size());
        assertEquals("205", TextRenderer.mapStringCodes(((Entry) screen.entries.elementAt(0)).flightNumber));
    }

    @Test
    public void statusErrorsAndFailedRequestsLeaveTheFormUsable() throws Exception {
        BrowserScreen screen = form();
        // Fakes a status reply for request 7 in phase 2 without any network round trip.
        screen.requestPhase = 2;
        screen.pendingRequest = 7;
        screen.onResponse(0, "<?xml version=\"1.0\"?><status><result>-300</result><key></key></status>", null);
        assertEquals(158, screen.errorCode);
        // An error result sets the error code and also clears the pending request id to -1.
        assertEquals(-1, screen.pendingRequest);
        screen.pendingRequest = 7;
        screen.onResponse(0, "<status><result>1</result><key></key></status>", null);
        assertEquals(170, screen.errorCode);
        screen.busy = true;
        // With busy set, a failed status must still leave the keys working: F, F, R lead back to
        // the main menu.
        screen.onStatus(171);
        keys(F, F, R);
        Harness.waitState(1);
    }

    @Test
    public void aSearchCancelledWhileWaitingLeavesTheFormUsable() throws Exception {
        BrowserScreen screen = form();
        screen.categoryValue = "LHR";
        screen.optionValue = "CDG";
        final int sent = Harness.server.log.size();
        // Harness.hold keeps the status route from answering until the latch counts down, so the
        // request stays waiting.
        java.util.concurrent.CountDownLatch gate = Harness.hold("/schedule/status.php");
        try {
            keys(L);
            Harness.waitFor(() -> Harness.server.log.size() > sent && Harness.canvas().allowBack, 10000);
            keys(R); // cancels the request
            assertTrue(!Harness.canvas().waitVisible && !Harness.canvas().allowBack);
            keys(R);
            Harness.waitState(1);
        } finally {
            // Releases the held reply so the server thread can finish even when an assertion
            // failed.
            gate.countDown();
        }
    }

    @Test
    public void anActiveFieldOfAScrolledFormIsGreyInItsBox() throws Exception {
        Harness.openRow(3, 12);
        final BrowserScreen screen = Harness.canvas().browserScreen;
        // the last chooser opened and closed leaves the form scrolled; then the flight number is edited
        keys(D, D, D, D, D, D, D, D, F, F, U, U, F);
        final InputField field = (InputField) screen.form.getItem(6);
        assertTrue(screen.form.scrollOffset > 0 && field.isFocusable());
        // Paints inside the frame the harness runs, then samples one pixel of the field's box.
        int pixel = Harness.inFrame(() -> {
            screen.form.paint();
            int[] rgb = new int[1];
            // x is the middle of the box past the label; y subtracts scrollOffset because scrolled
            // content is painted shifted up, and the +4 keeps the sample inside the box's top
            // edge.
            screen.form.buffer.getRGB(rgb, 0, 1, field.x + field.labelWidth + field.width2 / 2, field.y - screen.form.scrollOffset + 4, 1, 1);
            return rgb[0];
        });
        // Only RGB is compared, with alpha masked off.
        assertEquals(0xE6E6E6, pixel & 0xFFFFFF);
        Harness.key(R);
    }
}
