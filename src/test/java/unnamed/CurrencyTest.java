/*
 * Drives the currency converter screen by key presses and reads its panel back. Item 0 of the
 * panel is a status text line and items 1 to 3 are the amount rows, which is why row(i) reads item
 * i+1. The first test types an amount, changes the currency of one row, checks that the choice
 * survives leaving and reopening the screen, then asks for new rates and polls until they arrive.
 * The second test builds a field directly after Harness.boot().
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrencyTest {
    /** The shown amount of row i (0 to 2) */
    static String row(int i) {
        // The amount is read from the field's byte buffer and trimmed of padding.
        return TextRenderer.bytesToString(((CurrencyField) Harness.canvas().converterScreen.panel.getItem(i + 1)).buffer).trim();
    }

    static String status() {
        return TextRenderer.bytesToString(((TextLine) Harness.canvas().converterScreen.panel.getItem(0)).text);
    }

    /** Starts editing the selected row and types 100 */
    static void type100() throws Exception {
        Harness.key(Harness.FIRE);
        Harness.key(49);
        Harness.key(48);
        Harness.key(48);
    }

    @Test
    public void convertsChangesRowCurrencyAndUpdatesRates() throws Exception {
        Harness.openRow(5, 35);
        assertEquals(TextRenderer.encodeString("Last update: 2024-05-20"), status());
        type100();
        assertEquals("100|92,16|78,74", row(0) + "|" + row(1) + "|" + row(2));

        // This sequence reaches the currency list for the second row, and the four DOWNs below
        // pick another currency, so the same 100 converts to 91,32.
        Harness.keys(Harness.SOFT_RIGHT, Harness.SOFT_LEFT, Harness.FIRE, Harness.DOWN, Harness.FIRE);
        for (int i = 0; i < 4; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertEquals("91,32", row(1));

        Harness.key(Harness.SOFT_RIGHT);
        Harness.openRow(5, 35);
        type100();
        // The second row still shows 91,32 after leaving and reopening, so the chosen currency is
        // kept across visits.
        assertEquals("100|91,32|78,74", row(0) + "|" + row(1) + "|" + row(2));

        Harness.keys(Harness.SOFT_RIGHT, Harness.SOFT_LEFT, Harness.DOWN, Harness.FIRE);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                try {
                    return status().equals(TextRenderer.encodeString("Last update: 2024-06-03"))
                            && (row(0) + "|" + row(1) + "|" + row(2)).equals("100|90,17|78,55");
                } catch (NullPointerException e) {
                    return false; // the panel is being rebuilt
                }
            }
        }, 10000);
    }

    @Test
    public void amountsKeepTheFractionsLeadingZeros() throws Exception {
        Harness.boot();
        CurrencyField field = new CurrencyField(2, -1, 4, 212);
        // The expected texts read the amount with three decimals and cut the third: 11059 splits
        // into 11 and 059 and shows as 11,05, keeping the leading zero and dropping the 9 rather
        // than rounding up.
        field.setAmount(11059);
        assertEquals("11,05", TextRenderer.bytesToString(field.buffer));
        field.setAmount(-12045);
        assertEquals("-12,04", TextRenderer.bytesToString(field.buffer));
    }
}
