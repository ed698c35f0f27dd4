/*
 * Pins down how Decimal keeps a number as an integer mantissa and a power-of-ten exponent. The
 * tests cover parsing strings with a point and an E exponent, multiplying and dividing, and
 * printing in plain and engineering form. fields() exposes the raw pair, so scaling can be checked
 * and not only the printed text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number rules the unit conversions rest on */
public class DecimalTest {
    static String fields(Decimal d) {
        return d.mantissa + "E" + d.exponent;
    }

    @Test
    public void parsesPlainPointAndExponentForms() {
        assertEquals("14398E-2", fields(new Decimal("143.98")));
        assertEquals("23E-5", fields(new Decimal(".00023")));
        // Fraction digits move into the exponent and leading zeros are dropped: 0.913E-37 keeps
        // mantissa 913 and exponent -37 - 3 = -40.
        assertEquals("-913E-40", fields(new Decimal("-0.913E-37")));
        assertEquals("1102E1", fields(new Decimal("110.2E2")));
        assertEquals("5E3", fields(new Decimal("5E3")));
        assertEquals("-12E-2", fields(new Decimal("-12E-2")));
        // A second point raises no exception here and yields zero, unlike the comma below.
        assertEquals("0E0", fields(new Decimal("1.2.3")));
        try {
            new Decimal("373,15");
            throw new AssertionError("a comma is no decimal point");
        } catch (NumberFormatException e) {
            // the conversion tables write their factors with a point
        }
    }

    @Test
    public void multipliesKeepingSignAndCuttingMantissasThatWouldOverflow() {
        assertEquals("1.8641136", new Decimal("3").multiply(new Decimal("0.6213712")).toString());
        assertEquals("-7.5", new Decimal("-2.5").multiply(new Decimal("3")).toString());
        assertEquals("0", new Decimal("0").multiply(new Decimal("4.97097")).toString());
        // 12 x 12 digits would overflow a long: one factor loses its last digits first
        Decimal a = new Decimal("999999999999"), b = new Decimal("999999999999");
        // The expected value equals both factors cut to 999999999E3: 999999999 × 999999999 =
        // 999999998000000001, with exponent 3 + 3 = 6, against the exact 999999999998000000000001.
        assertEquals("999999998000000001E6", fields(a.multiply(b)));
        // the digits are cut on copies: both factors keep theirs
        assertEquals("999999999999E0 999999999999E0", fields(a) + " " + fields(b));
        Decimal negative = new Decimal("-1.5");
        // Multiplying a value by itself must leave that value as it was, even though both operands
        // are the same object.
        assertEquals("2.25", negative.multiply(negative).toString());
        assertEquals("-15E-1", fields(negative));
    }

    @Test
    public void dividesToNineteenDigitsAndGivesNaNForZero() {
        assertEquals("0.25", new Decimal("1").divide(new Decimal("4")).toString());
        assertEquals("0.3333333333333333333", new Decimal("1").divide(new Decimal("3")).toString());
        // 1000 / 0.6213712 is about 1609.344, which shows as 1.60934E3 with five decimals.
        assertEquals("1.60934E3", new Decimal("1000").divide(new Decimal("0.6213712")).toEngString());
        assertEquals("NaN", new Decimal("5").divide(new Decimal("0")).toString());
    }

    @Test
    public void engineeringFormCutsToFiveDecimals() {
        assertEquals("1.86411", new Decimal("1.8641136").toEngString());
        assertEquals("1.18110E5", new Decimal("118110.24").toEngString());
        assertEquals("2.3E-4", new Decimal(".00023").toEngString());
        // At least one fraction digit is printed, so 0.005 gives 5.0E-3, while 0.00023 gives
        // 2.3E-4 with no zero added.
        assertEquals("5.0E-3", new Decimal("0.005").toEngString());
        // 3000 stays in plain form, while 3000000 switches to engineering form.
        assertEquals("3000", new Decimal("3000").toEngString());
        assertEquals("3.0E6", new Decimal("3000000").toEngString());
        assertEquals("-1.5", new Decimal("-1.5").toEngString());
    }
}
