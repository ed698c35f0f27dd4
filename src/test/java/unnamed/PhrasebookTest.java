/*
 * Walks the phrasebook against the replacement server's data: the tree request and its rows,
 * phrase lists of subtopics, moving between subtopics with LEFT, RIGHT and the menu, a subtopic
 * read from the record store, a translation with its sound, and bookmarks kept across visits.
 * glyphs turns strings into the codes the screens hold, and settle waits until the last key and
 * any reply are fully handled, so assertions read a finished screen. openRow forces the main menu
 * first, so a test may end on any screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The phrasebook (main-menu row 0): topic language en, phrase language ru (the defaults) */
public class PhrasebookTest {
    /** Glyph codes of s, ended by 0, as the topic and phrase texts are held */
    static byte[] glyphs(String s) {
        // One byte per char plus a final 0 that the new array already holds; "Hi" gives three
        // bytes.
        byte[] b = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            b[i] = TextRenderer.charToCode(s.charAt(i));
        }
        return b;
    }

    static TopicScreen screen() {
        return Harness.canvas().topicScreen;
    }

    /** Waits for the frame that takes the last key to end, then for the list and the end of any request, its reply fully handled */
    static void settle() throws Exception {
        // The client's request queue is private, so it is read by reflection and settle waits
        // until that Vector is empty.
        final java.lang.reflect.Field queue = SoapClient.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // Each check needs the one before it to hold; a list with rows must also have a visible
        // selection, while an empty list passes as it is.
        Harness.waitFor(() -> screen() != null && screen().list != null && !Harness.canvas().waitVisible
                && (screen().list.indexOfSelectedVisible() >= 0 || screen().list.getItemCount() == 0)
                && ((java.util.Vector) queue.get(Harness.canvas().webLoader)).isEmpty(), 10000);
    }

    /** From the main menu: opens topic `topic` (1 = the first after the bookmarks) and its subtopic `sub` */
    static void openSubtopic(int topic, int sub) throws Exception {
        Harness.openRow(0, 10);
        settle();
        // DOWN `topic` times from row 0, the bookmarks, then FIRE opens that topic.
        for (int i = 0; i < topic; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        // sub + 1 DOWN presses reach subtopic `sub`, so sub 0 takes one press and the opened list
        // has a row before its first subtopic.
        for (int i = 0; i <= sub; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(20);
        settle();
    }

    static void selectPhrase(int row) throws Exception {
        // Only moves down, so `row` must be at or below the current selection.
        while (screen().list.indexOfSelectedVisible() < row) {
            Harness.key(Harness.DOWN);
        }
    }

    static byte[] phrase(int row) {
        return ((ChoiceItem) screen().list.getItem(row)).text;
    }

    @Test
    public void browseTopicsOpensPhrasesOfASubtopic() throws Exception {
        Harness.openRow(0, 10);
        settle();
        // The tree request carries topic language en.
        assertTrue(Harness.server.log.contains("phrasebook.example /amr/topics.php?cmd=get_tree&lang=en&imei=&c="));
        Fragment root = screen().tree.root;
        // Six children under the root: the bookmarks first, whose text is canvas.bookmarks[0],
        // then the topics, beginning with Greetings.
        assertEquals(6, root.childCount());
        assertArrayEquals(Harness.canvas().bookmarks[0], (byte[]) ((Fragment) root.children.elementAt(0)).text);
        assertArrayEquals(glyphs("Greetings"), (byte[]) ((Fragment) root.children.elementAt(1)).text);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        settle();
        assertEquals(9, screen().list.getItemCount());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitState(20);
        settle();
        assertEquals(4, screen().list.getItemCount());
        assertArrayEquals(glyphs("Hello!"), phrase(0));
        // SOFT_RIGHT goes back one level, to state 10 with the subtopic's topic current.
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(10);
        settle();
        assertArrayEquals(glyphs("Meeting"), (byte[]) screen().tree.current.text);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void leftRightAndTheMenuChangeSubtopic() throws Exception {
        openSubtopic(1, 0);
        // RIGHT and LEFT move to the next and the previous sibling subtopic, each loading its
        // phrases.
        Harness.key(Harness.RIGHT);
        settle();
        assertArrayEquals(glyphs("Courtesy"), (byte[]) screen().tree.current.text);
        assertArrayEquals(glyphs("Please."), phrase(0));
        Harness.key(Harness.LEFT);
        settle();
        assertArrayEquals(glyphs("Hello!"), phrase(0));
        // SOFT_LEFT opens the menu, and its second row lists the siblings; two further DOWN
        // presses there pick Talking.
        Harness.key(Harness.SOFT_LEFT);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE); // "subtopics": the siblings
        settle();
        assertTrue(Harness.canvas().menuOpen);
        Harness.keys(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        settle();
        assertArrayEquals(glyphs("Talking"), (byte[]) screen().tree.current.text);
        assertArrayEquals(glyphs("Do you speak English?"), phrase(0));
    }

    /** A topic kept in the record store whose last subtopic ends with the data, with no ']' */
    @Test
    public void aKeptSubtopicLackingItsClosingBracketShowsItsPhrases() throws Exception {
        Harness.mainMenu();
        // The kept text is the glyph bytes of Hello! after '[', two backslashes, an id, '|' and a
        // number, with no closing ']'.
        final String kept = "[" + new String(glyphs("Hello!"), 0, 6, "ISO-8859-1") + "\\\\en101|101\n";
        // Stored in a frame, the way the program's own code calls saveTopicPhrase.
        Harness.inFrame(() -> {
            Harness.canvas().dataStore.saveTopicPhrase(kept, 0, 0); // as a reply of topic 0 is kept
            return null;
        });
        try {
            openSubtopic(1, 0);
            assertEquals(1, screen().list.getItemCount());
            assertArrayEquals(glyphs("Hello!"), phrase(0));
        } finally {
            // Deleting the store makes later tests fetch topic 0 from the server again.
            RecordStore.deleteRecordStore("topicPhrase_en_0");
        }
    }

    @Test
    public void fireShowsTheTranslationAndPlaysTheSoundKeptForLater() throws Exception {
        openSubtopic(2, 0);
        selectPhrase(1);
        Harness.key(Harness.FIRE);
        settle();
        String text = "Сколько стоит поездка?"; // in 16-bit units, ended by 0
        // Two bytes per char with the glyph code in the second, low byte; the high bytes and the
        // last two bytes stay 0.
        byte[] units = new byte[text.length() * 2 + 2];
        for (int i = 0; i < text.length(); i++) {
            units[2 * i + 1] = TextRenderer.charToCode(text.charAt(i));
        }
        assertTrue(screen().showSound);
        assertArrayEquals(units, screen().soundText);
        int requests = Harness.server.log.size();
        // The last request fetched sound 202 in ru for the chosen phrase.
        assertTrue(Harness.server.log.get(requests - 1).endsWith("getphrase.php?cmd=getsnd&lang=ru&snd_id=202&uid=en202&imei=&c=&phr_lang=ru"));
        // The sound is kept in record store snd_ru_202 byte for byte as the server's file.
        RecordStore store = RecordStore.openRecordStore("snd_ru_202", false);
        assertArrayEquals(Files.readAllBytes(replacement.Server.data("phrasebook/silence.amr").toPath()), store.getRecord(1));
        store.closeRecordStore();
        Harness.key(Harness.FIRE); // closes the box
        Harness.key(Harness.FIRE);
        settle();
        assertTrue(screen().showSound);
        assertArrayEquals(units, screen().soundText);
        // Opening the phrase again makes no request, so both the text and the sound came from what
        // was kept.
        assertEquals(requests, Harness.server.log.size());
    }

    @Test
    public void aBookmarkIsAddedKeptAndRemoved() throws Exception {
        // Bookmarks the third phrase of topic 4's first subtopic, then the first phrase of topic
        // 1's; the list shows them in the order they were added.
        openSubtopic(4, 0);
        selectPhrase(2);
        Harness.key(Harness.SOFT_LEFT);
        Harness.key(Harness.FIRE); // add
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(10);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        openSubtopic(1, 0); // a later visit adds another
        Harness.keys(Harness.SOFT_LEFT, Harness.FIRE, Harness.SOFT_RIGHT);
        Harness.waitState(10);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        openSubtopic(0, 0); // read back from the record store by a new screen
        assertEquals(2, screen().list.getItemCount());
        assertArrayEquals(glyphs("The bill, please."), phrase(0));
        assertArrayEquals(glyphs("Hello!"), phrase(1));
        Harness.key(Harness.RIGHT); // no next subtopic: the bookmarks stay current
        Harness.keys(Harness.SOFT_LEFT, Harness.FIRE, Harness.SOFT_LEFT, Harness.FIRE); // remove both
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(10);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        openSubtopic(0, 0);
        // With no bookmarks, FIRE and remove on no row must not fail, and back still reaches state
        // 10.
        assertEquals(0, screen().list.getItemCount());
        Harness.keys(Harness.FIRE, Harness.SOFT_LEFT, Harness.FIRE); // fire and remove with no row
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(10);
    }
}
