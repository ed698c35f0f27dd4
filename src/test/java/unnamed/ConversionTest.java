package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversionTest {
    static ConversionScreen screen() {
        return Harness.canvas().conversionScreen;
    }

    static String field(int i) {
        return ((TextInputField) screen().list.getItem(i)).getText().trim();
    }

    /** Every field but `source` shows value x its factor / the source's factor, as Decimal gives it */
    static void assertConverted(final int table, final int source, final String value) throws Exception {
        final String[] f = screen().unitValues[table];
        final String[] want = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            want[i] = i == source ? value : new Decimal(value).multiply(new Decimal(f[i])).divide(new Decimal(f[source])).toEngString();
        }
        try {
            Harness.waitFor(() -> screen().tableIndex == table && field(f.length - 1).equals(want[f.length - 1]), 3000);
        } catch (AssertionError e) {
            // the field checks below tell what differs
        }
        for (int i = 0; i < f.length; i++) {
            assertEquals("field " + i, want[i], field(i));
        }
    }

    /** The first fields of the shown table, once the last of them shows its `want` */
    static void assertFields(final String... want) throws Exception {
        try {
            Harness.waitFor(() -> field(want.length - 1).equals(want[want.length - 1]), 3000);
        } catch (AssertionError e) {
            // the field checks below tell what differs
        }
        for (int i = 0; i < want.length; i++) {
            assertEquals("field " + i, want[i], field(i));
        }
    }

    /** Edits the selected field: fire, `erase` times the left soft key, the keys, and once it shows `shown`, the right soft key */
    static void type(int erase, String keys, final String shown) throws Exception {
        Harness.key(Harness.FIRE);
        for (int i = 0; i < erase; i++) {
            Harness.key(Harness.SOFT_LEFT);
        }
        for (int i = 0; i < keys.length(); i++) {
            Harness.key(keys.charAt(i));
        }
        final int selected = screen().list.indexOfSelectedVisible();
        Harness.waitFor(() -> field(selected).equals(shown), 3000);
        Harness.key(Harness.SOFT_RIGHT);
    }

    /** Picks menu item `item` (0-5 unit tables, 6-7 size tables) with the left soft key's menu */
    static void table(final int item) throws Exception {
        Harness.key(Harness.SOFT_LEFT);
        for (int i = 0; i < item; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.waitFor(() -> screen().tableIndex == item, 3000);
    }

    @Test
    public void typedValueConvertsToTheOtherUnits() throws Exception {
        Harness.openRow(7, 42);
        assertConverted(0, 0, "1");
        type(1, "3", "3");
        assertConverted(0, 0, "3");
        Harness.key(Harness.DOWN);
        type(4, "25", "25");
        assertConverted(0, 1, "25");

        // 1 square metre in square centimetres, square kilometres and square feet
        table(2);
        assertFields("1", "10000", "1.0E-6", "1.07639E1");
        // temperatures convert by their distance from freezing: 37 °C = 98.6 °F = 310.15 K
        table(4);
        assertFields("1", "3.38E1", "2.7415E2");
        type(1, "37", "37");
        assertFields("37", "9.86E1", "3.1015E2");
        Harness.key(Harness.DOWN);
        type(6, "212", "212");
        assertFields("100", "212", "3.7315E2");
        table(5);
        assertConverted(5, 0, "1");
    }

    @Test
    public void sizeTablesShowTheirRows() throws Exception {
        Harness.openRow(7, 42);
        table(6);
        Harness.screen();
        // five sections of a title, a header bar and their rows: 8 shoe, 7 dress, 8 suit, 8 jacket, 8 bust
        assertEquals(49, screen().list.getItemCount());
        assertEquals("46", new String(TextRenderer.mapByteCodes((byte[]) ((BarItem) screen().list.getItem(48)).frames.elementAt(0))));
        table(7);
        Harness.screen();
        // 8 collar, 8 shirt, 8 pant, 5 ring, 8 hat
        assertEquals(47, screen().list.getItemCount());
        assertEquals("12", new String(TextRenderer.mapByteCodes((byte[]) ((BarItem) screen().list.getItem(46)).frames.elementAt(1))));
    }

    /** '0' and '1' cycle through their keys' characters; another key commits the pending one, or a pause does */
    @Test
    public void multiTapTypesPointsAndZerosAfterOtherDigits() throws Exception {
        Harness.openRow(7, 42);
        // 1 1 gives '.', which 5 commits; 1 then 0 0 gives '1' and a single '0', kept after the pause
        type(1, "2115100", "2.510");
        assertConverted(0, 0, "2.510");
        // a '0' left pending when editing stops does not stop the next edit
        Harness.key(Harness.FIRE);
        Harness.key('0');
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.DOWN);
        type(0, "20", "251020");
    }
}
