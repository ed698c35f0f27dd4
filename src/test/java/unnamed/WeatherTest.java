/*
 * Checks the weather view end to end: keys choose cities for forecast slots, an update fetches
 * their forecast from the replacement server, and the date line and four cells on screen,
 * flattened to text by view, are compared with text built by expect. The chosen cities must
 * survive leaving and reopening the view and a failed update. A place without a forecast must show
 * zeroed cells with no icons.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class WeatherTest {
    /** The date line and the four cells of the weather view, as shown */
    static String view() {
        WeatherScreen weather = Harness.canvas().weatherScreen;
        // Item 0 is the date line and items 2 to 5 are the four cells, so item 1 is skipped. Each
        // cell adds '|', whether it has an image, then its three lines.
        StringBuilder shown = new StringBuilder(TextRenderer.bytesToString(((TextLine) weather.form.getItem(0)).text));
        for (int i = 0; i < 4; i++) {
            RateCell cell = (RateCell) weather.form.getItem(i + 2);
            shown.append('|').append(cell.image != null).append(' ').append(cell.line1).append(' ').append(cell.line2).append(' ').append(cell.line3);
        }
        return shown.toString();
    }

    static String expect(String... cells) {
        Calendar now = Calendar.getInstance();
        // MONTH is zero-based, hence the + 1, and day and month are not zero-padded. Both sides
        // compare the encoded form of the text, and with no cells only the date line is built.
        StringBuilder shown = new StringBuilder(TextRenderer.encodeString("Last update: " + now.get(Calendar.DAY_OF_MONTH) + "/"
                + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR)));
        for (String cell : cells) {
            // Each cell is given as "temperature wind pressure", so "17 4 1015" gives "|true ",
            // then the encoded "17 C", "4 m/s" and "1015 hPa" separated by spaces. An icon is
            // always expected.
            String[] part = cell.split(" ");
            shown.append("|true ").append(TextRenderer.encodeString(part[0] + " C")).append(' ')
                    .append(TextRenderer.encodeString(part[1] + " m/s")).append(' ').append(TextRenderer.encodeString(part[2] + " hPa"));
        }
        return shown.toString();
    }

    /** Puts the city `down` rows into the list in slot `slot`, then updates that slot's forecast */
    static void chooseAndUpdate(int slot, int down, String expected) throws Exception {
        Harness.key(Harness.SOFT_LEFT);
        Harness.key(Harness.FIRE);
        for (int i = 0; i < slot; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        for (int i = 0; i < down; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        update(expected);
    }

    /** Updates the selected slot and waits for the view to show `expected` */
    static void update(final String expected) throws Exception {
        final MainCanvas canvas = Harness.canvas();
        Harness.key(Harness.SOFT_LEFT);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // A null expectation waits for the error overlay instead of a view; the limit
                // passed is 10 000 ms.
                return expected == null ? canvas.overlayVisible : view().equals(expected);
            }
        }, 10000);
    }

    @Test
    public void choosesCitiesUpdatesAndKeepsThem() throws Exception {
        Harness.openRow(6, 33);
        String berlin = expect("17 4 1015", "15 5 1013", "13 7 1010", "16 4 1014");
        String tokyo = expect("21 3 1010", "20 5 1007", "19 9 1002", "23 4 1009");
        chooseAndUpdate(0, 1, berlin);
        Harness.key(Harness.RIGHT);
        chooseAndUpdate(1, 11, tokyo);
        // After the second choice, the last request logged must carry this accid.
        assertTrue(Harness.server.log.get(Harness.server.log.size() - 1).endsWith("/weather/get.php?accid=47662&c="));

        // Leaving with the right soft key and reopening must show both slots exactly as they were
        // updated.
        Harness.key(Harness.SOFT_RIGHT);
        Harness.openRow(6, 33);
        assertEquals(berlin, view());
        Harness.key(Harness.RIGHT);
        assertEquals(tokyo, view());

        // With the server closed, the update must fail with overlay code 171; after the left soft
        // key, the view must still show the last forecast.
        int port = Harness.server.port();
        Harness.server.close();
        update(null);
        assertEquals(171, Harness.canvas().overlayCode);
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(tokyo, view());
        // A new server on the same port replaces the closed one in Harness.server, so later tests
        // can still reach it.
        Harness.server = new replacement.Server(port).start();
    }

    @Test
    public void aPlaceWithoutForecastShowsNoIcons() throws Exception {
        Harness.openRow(6, 33);
        Harness.key(Harness.LEFT);
        // A cell with no forecast shows no icon and 0 for every value; the request must carry
        // accid=None.
        String none = "|false " + TextRenderer.encodeString("0 C") + ' ' + TextRenderer.encodeString("0 m/s") + ' '
                + TextRenderer.encodeString("0 hPa");
        update(expect() + none + none + none + none);
        assertTrue(Harness.server.log.get(Harness.server.log.size() - 1).endsWith("/weather/get.php?accid=None&c="));
    }
}
