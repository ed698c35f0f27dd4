/*
 * Drives the settings screen with keys to change the topic, phrase and interface languages, then
 * checks what the program makes of them: the string table, the topic request, values kept across a
 * simulated restart, glyph pages fetched for a two-byte interface language, drawn translations,
 * the wait box, and a font load given up with the server closed. The tests share one booted
 * program, server and in-memory record store, so what one leaves behind is seen by the next, and
 * NAME_ASCENDING fixes their order by name. Request counts come from the server's log, and drawing
 * is judged by counting pixels of a painted screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import replacement.Server;

/** Settings (main-menu row 8): the three language choosers, and the glyph pages of two-byte languages */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {
    /**
     * Row indexes of the three choosers in the settings list, passed to choose as `item`.
     */
    static final int TOPIC = 0, PHRASE = 1, MENU = 2;

    /** In the settings screen: sets chooser `item` to language `lang` with the keys */
    static void choose(int item, int lang) throws Exception {
        // Steps the selection one row per key, DOWN while it is above `item` and UP while below;
        // from row 0, reaching PHRASE takes one DOWN.
        ItemListView menu = Harness.canvas().languageScreen.menu;
        while (menu.indexOfSelectedVisible() != item) {
            Harness.key(menu.indexOfSelectedVisible() < item ? Harness.DOWN : Harness.UP);
        }
        // FIRE opens the chooser, its value is stepped toward `lang` the same way, and the second
        // FIRE closes it with that value selected.
        Harness.key(Harness.FIRE);
        ExpandableItem chooser = (ExpandableItem) menu.getItem(item);
        while (chooser.getSelectedValue() != lang) {
            Harness.key(chooser.getSelectedValue() < lang ? Harness.DOWN : Harness.UP);
        }
        Harness.key(Harness.FIRE);
    }

    /**
     * Opens settings from main-menu row 8, waits for state 13 and sets topic, phrase and interface
     * in that order; it confirms nothing, so the caller then presses SOFT_LEFT to apply or
     * SOFT_RIGHT to leave without applying, as test a shows.
     */
    static void settings(int topic, int phrase, int ui) throws Exception {
        Harness.openRow(8, 13);
        choose(TOPIC, topic);
        choose(PHRASE, phrase);
        choose(MENU, ui);
    }

    static int fontRequests() {
        int n = 0;
        // Iterates a snapshot made by toArray, not the log itself, while the server may still be
        // adding lines.
        for (String line : Harness.server.log.toArray(new String[0])) {
            n += line.contains("/amr/loadfont.php?") ? 1 : 0;
        }
        return n;
    }

    /** Starts the program again on the record store it has: its own boot, steps 0 to 9, then state 3 */
    static MainCanvas restart() throws Exception {
        MainCanvas canvas = Harness.canvas();
        // Clears what the boot fills, setting the three languages to 0, 1 and 0, so values seen
        // after the restart can be told apart from ones left in memory.
        canvas.currentState = 0;
        canvas.saveCursor(-1, -1, 0);
        // A new array of four empty slots drops any glyph maps already loaded; test b relies on
        // this to see pages come back without a new request.
        canvas.glyphMaps = new Hashtable[4];
        canvas.selectedLang = 0;
        canvas.phraseLang = 1;
        canvas.topicLang = 0;
        // bootStep and bootDone are private, so they are set by reflection; 0 and false make the
        // boot start again from its first step.
        for (String name : new String[] {"bootStep", "bootDone"}) {
            Field field = MainCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, name.equals("bootStep") ? (Object) 0 : (Object) false);
        }
        // Waits for state 70, one of the two states Harness.boot also accepts once start-up is
        // over.
        canvas.nextState = 3;
        Harness.waitState(70);
        return canvas;
    }

    /** Pixels drawn in the list area (x 20-199, y 50-249) that are neither white nor the grey background */
    static int ink() throws Exception {
        int[] pixels = new int[180 * 200];
        Harness.screen().getRGB(pixels, 0, 180, 20, 50, 180, 200);
        int n = 0;
        for (int p : pixels) {
            // Only the low 24 bits are compared, so alpha never decides; a pixel counts unless it
            // is exactly white or 0x808080.
            n += (p & 0xFFFFFF) != 0xFFFFFF && (p & 0xFFFFFF) != 0x808080 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_settingsApplyInterfaceLanguageAndPairAndSurviveARestart() throws Exception {
        // First pass: the choices are left with SOFT_RIGHT, and the interface language must still
        // be 0 afterwards.
        settings(2, 3, 4);
        assertArrayEquals("soft keys of the screen after its chooser closed", new int[] {13, 14}, new int[] {Harness.canvas().leftLabel, Harness.canvas().rightLabel});
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        assertEquals(0, Harness.canvas().selectedLang);
        settings(2, 3, 4);
        // Second pass confirms with SOFT_LEFT, after which interface language 4 must have loaded
        // the strings of strings_es.dat.
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
        MainCanvas canvas = Harness.canvas();
        // The file holds a string count, then for each string a short length and its bytes; each
        // expected array gets one extra 0 byte at its end, the form canvas.strings holds.
        DataInputStream es = new DataInputStream(getClass().getResourceAsStream("/strings/strings_es.dat"));
        assertEquals(296, es.readShort());
        for (int i = 0; i < 296; i++) {
            byte[] text = new byte[es.readShort() + 1];
            es.readFully(text, 0, text.length - 1);
            assertArrayEquals("string " + i, text, canvas.strings[i]);
        }
        // Opening the phrasebook must request the tree with lang=de for topic language 2, and the
        // topic screen takes phrase language 3.
        Harness.openRow(0, 10);
        PhrasebookTest.settle();
        assertTrue(Harness.server.log.contains("phrasebook.example /amr/topics.php?cmd=get_tree&lang=de&imei=&c="));
        assertEquals(3, Harness.canvas().topicScreen.phraseLang);
        // restart set the languages to 0, 1 and 0, so 4, 3 and 2 here can only have been read back
        // from storage.
        canvas = restart();
        assertEquals(4, canvas.selectedLang);
        assertEquals(3, canvas.phraseLang);
        assertEquals(2, canvas.topicLang);
    }

    @Test
    public void b_twoByteLanguageFetchesItsPagesOnceAndDrawsFromThemAfterARestart() throws Exception {
        // Interface language 8 is fetched as glyph pages: applying it shows the wait box, and
        // three font requests are made, among them frames 0 and 2.
        settings(0, 1, 8);
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return Harness.canvas().waitVisible;
            }
        }, 5000);
        Harness.waitState(1);
        MainCanvas canvas = Harness.canvas();
        assertEquals(8, canvas.selectedLang);
        assertTrue(Harness.server.log.contains("fontserver.example /amr/loadfont.php?fname=ch_si&frame=0"));
        assertTrue(Harness.server.log.contains("fontserver.example /amr/loadfont.php?fname=ch_si&frame=2&color="));
        assertEquals(3, fontRequests());
        // More than 1000 ink pixels in the list area is the threshold taken for rows drawn with
        // the fetched glyphs.
        assertTrue("menu rows drawn in Chinese", ink() > 1000);
        // After the restart the count stays 3 while page 2 and a map of over 256 entries are in
        // memory again, so both came from the record store.
        restart();
        Harness.mainMenu();
        assertEquals(3, fontRequests());
        assertNotNull(canvas.glyphData[0][2]);
        assertTrue(canvas.glyphMaps[0].size() > 256);
        assertTrue(ink() > 1000);

        // a language whose pages are in the record store but not loaded: no request, and the
        // topic language chosen with it is applied too
        settings(0, 1, 0);
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
        // The restart with interface language 0 leaves slot 0 of glyphData empty, so what fills it
        // next must come from the store.
        restart();
        assertNull(canvas.glyphData[0]);
        // Choosing topic language 9 with interface 0 puts page 2 back into slot 0 while the font
        // request count stays 3.
        settings(9, 1, 0);
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
        assertEquals(9, canvas.topicLang);
        assertNotNull(canvas.glyphData[0][2]);
        assertEquals(3, fontRequests());
    }

    @Test
    public void ba_aTranslationIntoOrFromArabicShowsInItsBox() throws Exception {
        // Runs the same check for phrase 9 with interface 12, then phrase 12 with interface 0;
        // Harness.screen paints the translation box, so an exception while drawing it fails the
        // test.
        for (int[] phraseAndMenu : new int[][] {{9, 12}, {12, 0}}) {
            settings(0, phraseAndMenu[0], phraseAndMenu[1]);
            Harness.key(Harness.SOFT_LEFT);
            Harness.waitState(1);
            PhrasebookTest.openSubtopic(1, 0);
            Harness.key(Harness.FIRE);
            PhrasebookTest.settle();
            assertFalse(Harness.canvas().overlayVisible);
            assertTrue(PhrasebookTest.screen().showSound);
            Harness.screen();
        }
    }

    @Test
    public void bb_aTranslationWithARunWiderThanItsBoxAfterASpaceShows() throws Exception {
        settings(0, 9, 0);
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
        Map<String, Server.Handler> routes = Harness.routes();
        final Server.Handler phrases = routes.get("/amr/getphrase.php");
        // the reply as the server sends it, with this text in 16-bit units (ended by 0 and 2 more bytes)
        routes.put("/amr/getphrase.php", request -> {
            byte[] reply = phrases.handle(request);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (char c : "是的。 請問到機場的公共汽車在哪裡搭乘？\0\0".toCharArray()) {
                // Each char is written high byte first, with a space sent as 95, the underscore.
                out.write((c == ' ' ? 95 : c) >> 8);
                out.write(c == ' ' ? 95 : c);
            }
            int bar = new String(reply, "ISO-8859-1").indexOf('|');
            int sound = bar + 1 + Integer.parseInt(new String(reply, 0, bar, "ISO-8859-1"));
            byte[] block = out.toByteArray();
            out.reset();
            out.write((block.length + "|").getBytes("ISO-8859-1"));
            out.write(block);
            out.write(reply, sound, reply.length - sound);
            return out.toByteArray();
        });
        // The finally block puts the usual route back even when opening fails, so later tests get
        // normal replies.
        try {
            PhrasebookTest.openSubtopic(1, 1);
            Harness.key(Harness.FIRE);
            PhrasebookTest.settle();
        } finally {
            routes.put("/amr/getphrase.php", phrases);
        }
        assertFalse(Harness.canvas().overlayVisible);
        assertTrue(PhrasebookTest.screen().showSound);
    }

    @Test
    public void bc_aTwoByteInterfaceDrawsTheWaitBoxProgressBar() throws Exception {
        settings(3, 1, 8); // topics in a language not fetched yet, so opening the phrasebook waits
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
        // Waits for the font load's wait box to close first, so the box seen next belongs to the
        // topics request.
        Harness.waitFor(() -> !Harness.canvas().waitVisible, 10000);
        // Holding the route keeps the tree request open, and with it the wait box, while the
        // screen is painted.
        java.util.concurrent.CountDownLatch gate = Harness.hold("/amr/topics.php");
        try {
            Harness.openRow(0, 10);
            Harness.waitFor(() -> Harness.canvas().waitVisible, 5000);
            // the bar's white top edge, 10 px above the bottom of the 200x40 box centred at y 140
            int[] row = new int[190];
            Harness.screen().getRGB(row, 0, 190, 25, 170, 190, 1);
            // All 190 pixels of the row, from x 25, must be white.
            for (int pixel : row) {
                assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
            }
        } finally {
            // Counting down in finally lets the held request answer even after a failed assertion,
            // so settle can finish.
            gate.countDown();
        }
        PhrasebookTest.settle();
        // Applies topic 0, phrase 1 and interface 0 again for the tests that follow.
        settings(0, 1, 0);
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(1);
    }

    @Test
    public void c_fontServerStoppedTheRightSoftKeyGivesUpTheLoad() throws Exception {
        // With the server closed, SOFT_LEFT on interface language 11 must reach state 37, since
        // the load cannot finish, and SOFT_RIGHT there returns to settings in state 13.
        settings(0, 1, 11);
        Harness.server.close();
        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(37);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(13);
        MainCanvas canvas = Harness.canvas();
        // Giving up leaves no load and no wait box running, and slot 2 of glyphData stays empty.
        assertFalse(canvas.loading || canvas.waitVisible);
        assertNull(canvas.glyphData[2]);
        assertTrue("settings drawn", ink() > 500);
        // The main menu is reached with isCjkLang false, so the abandoned language was not kept.
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        assertFalse(canvas.isCjkLang());
    }
}
