/*
 * JUnit tests that drive the running MIDlet through Harness key presses and check the result by
 * reading MainCanvas fields, some of them private and read by reflection, and by grabbing the
 * 240×320 screen. The methods run in name order, so the boot test comes first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import brivazo.vt.Midlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Reads an int field of the canvas, private ones included; a field that is not an int makes
     * getInt throw.
     */
    private static int field(String name) throws Exception {
        Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(Harness.canvas());
    }

    /**
     * Copies the screen row by row with a scan length of 240, so pixel (x, y) lands at index y *
     * 240 + x; for example, (3, 2) is at 483.
     */
    private static int[] pixels() throws Exception {
        int[] pixels = new int[240 * 320];
        Harness.screen().getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    @Test
    public void bootsToRegistrationInTheBundledFont() throws Exception {
        MainCanvas canvas = Harness.boot();
        assertEquals(70, canvas.currentState);
        assertTrue(canvas.strings.length >= 296 && canvas.fontImages[4] != null);
        int[] screen = pixels();
        // Counts the pixels whose RGB is pure black; the mask drops the alpha byte, so opaque
        // black 0xFF000000 counts too.
        int ink = 0;
        for (int i = 0; i < screen.length; i++) {
            ink += (screen[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue("registration texts drawn", ink > 500);
    }

    @Test
    public void mainMenuMovesScrollsAndOpensAbout() throws Exception {
        Harness.mainMenu();
        int[] first = pixels();
        // Ten presses from row 0 put the cursor on row 10, which must scroll the list by exactly
        // one row and change the screen; ten presses back must return both the cursor and the
        // scroll to 0.
        for (int i = 0; i < 10; i++) {
            Harness.key(Harness.DOWN);
        }
        assertEquals(10, field("listCursor"));
        assertEquals(1, field("listScrollTop"));
        assertFalse(Arrays.equals(first, pixels()));
        for (int i = 0; i < 10; i++) {
            Harness.key(Harness.UP);
        }
        assertEquals(0, field("listCursor"));
        assertEquals(0, field("listScrollTop"));
        Harness.openRow(10, 15);
        Harness.key(Harness.SOFT_RIGHT);
        // The right soft key from the opened row must bring the canvas to state 1 within Harness's
        // wait.
        Harness.waitState(1);
    }

    @Test
    public void keyWhoseHandlingThrowsLeavesTheNextKeysWorking() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        Field items = MainCanvas.class.getDeclaredField("menuItems");
        items.setAccessible(true);
        // Nulling the private item list while the popup flag is set makes the handling of the next
        // key throw.
        items.set(canvas, null);
        canvas.menuOpen = true; // a popup with no rows: the key's handling throws
        Harness.key(Harness.DOWN);
        // With the popup closed, one UP press (or DOWN from row 0) must still move the cursor by
        // one, which shows that keys after the failure are still handled.
        canvas.menuOpen = false;
        int cursor = field("listCursor");
        Harness.key(cursor > 0 ? Harness.UP : Harness.DOWN);
        assertEquals(cursor > 0 ? cursor - 1 : 1, field("listCursor"));
    }

    @Test
    public void pauseThenStartLeavesItRunning() throws Exception {
        Harness.mainMenu();
        // Pauses and restarts the MIDlet through the emulator's access object, then checks that a
        // key still moves the cursor by one.
        MIDletBridge.getMIDletAccess(Midlet.getInstance()).pauseApp();
        MIDletBridge.getMIDletAccess(Midlet.getInstance()).startApp();
        int cursor = field("listCursor");
        Harness.key(cursor > 0 ? Harness.UP : Harness.DOWN);
        assertEquals(cursor > 0 ? cursor - 1 : 1, field("listCursor"));
    }
}
