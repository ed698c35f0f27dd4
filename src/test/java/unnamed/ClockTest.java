package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ClockTest {
    /** The widget of the clock screen, painted so that it reads the time */
    static ClockWidget widget() throws Exception {
        Harness.screen();
        return (ClockWidget) Harness.canvas().clockScreen.scene.getItem(1);
    }

    static String name(ClockWidget w) {
        return new String(w.zone.name);
    }

    /** hh:mm the zone shows at `millis`: its offset, plus an hour on the days of a period */
    static String expected(ChannelState z, long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(millis + z.utcOffset * 3600000L));
        int hour = c.get(Calendar.HOUR);
        int day = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < 3; i++) {
            if (z.years[i] == c.get(Calendar.YEAR) && day >= z.startMonths[i] * 100 + z.startDays[i] && day <= z.endMonths[i] * 100 + z.endDays[i]) {
                hour++;
                break;
            }
        }
        int minute = c.get(Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
    }

    /** The hh:mm the widget shows is the one expected just before or just after painting it */
    static void assertShowsTime(String city) throws Exception {
        long before = System.currentTimeMillis();
        ClockWidget w = widget();
        String shown = w.timeText.substring(0, 5);
        assertEquals(city, name(w));
        if (!shown.equals(expected(w.zone, before))) {
            assertEquals(expected(w.zone, System.currentTimeMillis()), shown);
        }
    }

    @Test
    public void showsCitiesAndKeepsACityChosenThroughTheMenu() throws Exception {
        Harness.openRow(4, 34);
        assertShowsTime("London");
        Harness.key(Harness.RIGHT);
        assertShowsTime("New York");
        Harness.key(Harness.LEFT);
        Harness.key(Harness.LEFT);
        assertShowsTime("Sydney");

        // slot 2 (Moscow) becomes Paris, the 16th city of the list
        Harness.keys(Harness.SOFT_LEFT, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        for (int i = 0; i < 15; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        assertShowsTime("Sydney");
        // leaving and coming back builds a new screen, which reads the slots from the record store
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        Harness.openRow(4, 34);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.RIGHT);
        assertShowsTime("Paris");
    }

    /** The hour a widget shows for offset 0 and periods {year, start month, start day, end month, end day} */
    static int hour(int[]... periods) {
        ClockWidget w = new ClockWidget(null, null, null, null, null);
        w.zone = new ChannelState();
        for (int i = 0; i < periods.length; i++) {
            w.zone.years[i] = (short) periods[i][0];
            w.zone.startMonths[i] = (byte) periods[i][1];
            w.zone.startDays[i] = (byte) periods[i][2];
            w.zone.endMonths[i] = (byte) periods[i][3];
            w.zone.endDays[i] = (byte) periods[i][4];
        }
        w.paint(Image.createImage(240, 320).getGraphics(), 0);
        return w.hour;
    }

    static int[] day(int shift) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.add(Calendar.DAY_OF_MONTH, shift);
        return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** Summer time starts on its first day, still holds on its last, and a year may have two periods */
    @Test
    public void summerTimeHoldsFromTheFirstToTheLastDayOfItsPeriod() throws Exception {
        Harness.boot();
        int[] today = day(0), yesterday = day(-1), tomorrow = day(1);
        int y = today[0];
        int base = hour();
        assertEquals(base + 1, hour(new int[] {y, today[1], today[2], 12, 31}));
        assertEquals(base + 1, hour(new int[] {y, 1, 1, today[1], today[2]}));
        if (tomorrow[0] == y) {
            assertEquals(base, hour(new int[] {y, tomorrow[1], tomorrow[2], 12, 31}));
        }
        if (yesterday[0] == y) {
            assertEquals(base, hour(new int[] {y, 1, 1, yesterday[1], yesterday[2]}));
        }
        // another year's period does not count; a second period of this year does
        assertEquals(base, hour(new int[] {y + 1, 1, 1, 12, 31}));
        int other = today[1] == 1 ? 2 : 1;
        assertEquals(base + 1, hour(new int[] {y, other, 1, other, 28}, new int[] {y, today[1], 1, today[1], 31}));
    }
}
