/*
 * Tests the travel guide screen. rows() reads its list as text, key() presses a key and polls
 * until no request runs and the list begins as expected, and openGuide, waitMessage and served
 * build on these. The checks compare list text, while served counts logged requests to tell which
 * sections and pages came from the server and which from storage. Several tests first save an
 * installed guide list, swap a server route or hold a reply, and each one ends back on the main
 * menu (state 1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class GuideTest {
    /**
     * The first two rows of the guide list, so installed guides start at index 2.
     */
    static final String MENU = "Installed guides|Guide in WEB|";

    /** The rows of the guide screen's list as text, "|"-separated */
    static String rows() {
        StringBuilder shown = new StringBuilder();
        try {
            ItemListView panel = Harness.canvas().guideScreen.panel;
            for (int i = 0; i < panel.getItemCount(); i++) {
                // Each row's bytes pass through mapStringCodes so they compare with plain strings.
                shown.append(TextRenderer.mapStringCodes(TextRenderer.bytesToString(((ChoiceItem) panel.getItem(i)).text)).trim()).append('|');
            }
        } catch (RuntimeException e) {
            // the list is being rebuilt
        }
        return shown.toString();
    }

    /** Presses a key, then waits until no request runs and the list starts with `shown` */
    static void key(int code, final String shown) throws Exception {
        Harness.key(code);
        try {
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return !Harness.canvas().waitVisible && rows().startsWith(shown);
                }
            }, 10000);
        } catch (AssertionError e) {
            // On a timeout, assertEquals repeats the check so the report shows the expected and
            // actual rows instead of a bare timeout.
            assertEquals(shown, rows());
        }
    }

    /** From the guide list with "Guide in WEB" selected, opens guide `name` */
    static void openGuide(String name, String shown) throws Exception {
        // Starting from row 1, Guide in WEB, a guide at index i needs i - 1 DOWNs, so
        // St.Petersburg-en at index 2 needs one. A name not in the list gives -1, which means no
        // move, and FIRE then opens Guide in WEB.
        for (int i = java.util.Arrays.asList(rows().split("\\|")).indexOf(name); i > 1; i--) {
            Harness.key(Harness.DOWN);
        }
        key(Harness.FIRE, shown);
    }

    /** Waits for a message box after a request */
    static void waitMessage(int code) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // Waits until a message overlay is shown while no request is running.
                return Harness.canvas().overlayVisible && !Harness.canvas().waitVisible;
            }
        }, 10000);
        assertEquals(code, Harness.canvas().overlayCode);
        // FIRE dismisses the message.
        Harness.key(Harness.FIRE);
    }

    static int served(String part) {
        int count = 0;
        // The log is copied to an array first, since the server thread may add lines during the
        // count.
        for (String line : Harness.server.log.toArray(new String[0])) {
            count += line.contains(part) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void readsGuideSectionAndPageKeepingThem() throws Exception {
        Harness.openRow(1, 11);
        // assertSame means the first row uses the canvas's string array itself, not a copy of its
        // bytes.
        assertSame(Harness.canvas().strings[40], ((ChoiceItem) Harness.canvas().guideScreen.panel.getItem(0)).text);
        assertTrue(rows(), rows().startsWith(MENU) && rows().contains("|St.Petersburg-en|"));
        // Counted before the guide is opened, so the final check shows a single tree request over
        // the whole visit.
        int trees = served("get_tree&lang=en&guidename=St.Petersburg-en&");
        openGuide("St.Petersburg-en", "St. Petersburg|Museums|Transport|Walks|");
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        key(Harness.FIRE, "Walks|Nevsky Prospekt|Peter and Paul Fortress|");
        key(Harness.FIRE, "Nevsky Prospekt|The main street runs 4.5 km from|the Admiralty");
        key(Harness.SOFT_RIGHT, "Walks|");
        key(Harness.SOFT_RIGHT, "St. Petersburg|");
        Harness.key(Harness.UP);
        Harness.key(Harness.UP);
        // the untitled third page is fetched ahead and shown in the list
        key(Harness.FIRE, "Museums|Hermitage|Russian Museum|Tip: most museums are closed on|");
        // One request for page 2 of section 0, made ahead of time.
        assertEquals(1, served("St.Petersburg-en&secid=0&pageid=2&"));
        key(Harness.SOFT_RIGHT, "St. Petersburg|");
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        key(Harness.FIRE, "Walks|");
        // kept from the first time, not replaced by the page fetched ahead since
        key(Harness.FIRE, "Nevsky Prospekt|The main street runs 4.5 km from|the Admiralty");
        // Still one request for the Walks page, so the second visit is served from storage.
        assertEquals(1, served("St.Petersburg-en&secid=2&pageid=0&"));
        key(Harness.SOFT_RIGHT, "Walks|");
        key(Harness.SOFT_RIGHT, "St. Petersburg|");
        key(Harness.SOFT_RIGHT, MENU);
        // Only one tree request, even though the guide's sections were visited several times.
        assertEquals(trees + 1, served("get_tree&lang=en&guidename=St.Petersburg-en&"));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void guideInWebReplacesTheListAndItsGuidesOpen() throws Exception {
        Harness.openRow(1, 11);
        // FIRE on Guide in WEB replaces the installed entries with the server's list.
        key(Harness.FIRE, MENU + "Moscow-en|");
        assertEquals(MENU + "Moscow-en|St.Petersburg-en|", rows());
        openGuide("Moscow-en", "Moscow|Sights|Transport|");
        key(Harness.SOFT_RIGHT, MENU);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void aPageFetchedAheadIsNotStoredAsTheFirstPage() throws Exception {
        Harness.openRow(1, 11);
        openGuide("St.Petersburg-en", "St. Petersburg|Museums|");
        key(Harness.FIRE, "Museums|Hermitage|Russian Museum|Tip: most museums are closed on|");
        // Opening Hermitage after the section list fetched a later page ahead must still show
        // Hermitage's own first page.
        key(Harness.FIRE, "Hermitage|The Hermitage on Palace Square is");
        key(Harness.SOFT_RIGHT, "Museums|");
        key(Harness.SOFT_RIGHT, "St. Petersburg|");
        key(Harness.SOFT_RIGHT, MENU);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void aSectionOfFiveUntitledPagesShowsThemAll() throws Exception {
        Harness.openRow(1, 11);
        key(Harness.FIRE, MENU + "Moscow-en|");
        openGuide("Moscow-en", "Moscow|Sights|Transport|Tips|");
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        // five pages fetched ahead, more than the first four slots
        key(Harness.FIRE, "Tips|Most museums are closed on|Monday.|Buy a Troika card at any metro|station.|"
                + "Tap water is safe to drink after|boiling.|Tipping ten percent is usual in|restaurants.|"
                + "Street names are signed in Cyrillic|and Latin letters.|");
        key(Harness.SOFT_RIGHT, "Moscow|");
        key(Harness.SOFT_RIGHT, MENU);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void backOnTheGuideMenuCancelsARequestLeftRunningAndStays() throws Exception {
        // Holds the phrasebook's tree reply, so that request is still running when the guide
        // screen opens.
        java.util.concurrent.CountDownLatch tree = Harness.hold("/amr/topics.php");
        Harness.openRow(0, 10);
        Harness.key(Harness.SOFT_RIGHT); // leaves the phrasebook while its tree is on the way
        Harness.openRow(1, 11);
        Harness.key(Harness.SOFT_RIGHT); // cancels that request
        // Released only after the cancel, so the late reply must not disturb the guide menu.
        tree.countDown();
        key(Harness.FIRE, MENU + "Moscow-en|St.Petersburg-en|");
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void aGuideNamedWithSpacesAndAnAmpersandOpens() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        Vector installed = new Vector();
        installed.addElement(TextRenderer.encodeString("St.Petersburg-en").getBytes());
        installed.addElement(TextRenderer.encodeString("Roma & Vaticano-it").getBytes());
        // saveGuideList stores the encoded names, here containing spaces and an ampersand, before
        // the screen loads them.
        canvas.dataStore.saveGuideList(installed);
        Harness.openRow(1, 11);
        openGuide("Roma & Vaticano-it", "Roma|Vaticano|");
        key(Harness.FIRE, "Vaticano|Musei Vaticani|Consiglio: prenotate il biglietto|online.|");
        key(Harness.FIRE, "Musei Vaticani|I Musei Vaticani sono aperti dal");
        key(Harness.SOFT_RIGHT, "Vaticano|");
        key(Harness.SOFT_RIGHT, "Roma|");
        key(Harness.SOFT_RIGHT, MENU);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void serverErrorsShowTheirMessageAndGoUpALevel() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        Vector installed = new Vector();
        installed.addElement(TextRenderer.encodeString("St.Petersburg-en").getBytes());
        installed.addElement(TextRenderer.encodeString("Kazan-en").getBytes());
        canvas.dataStore.saveGuideList(installed);
        Harness.openRow(1, 11);
        // no guides in French: the list stays
        canvas.guideScreen.selectedLang = 3;
        Harness.key(Harness.FIRE);
        waitMessage(158);
        // After the failed fetch, the list is the installed one, unchanged.
        assertEquals(MENU + "St.Petersburg-en|Kazan-en|", rows());
        // a guide the server no longer has: back on the guide list
        openGuide("Kazan-en", MENU);
        waitMessage(158);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void aGuideListReplyThatIsNoListShowsTheServerError() throws Exception {
        Harness.openRow(1, 11);
        java.util.Map<String, replacement.Server.Handler> routes = Harness.routes();
        // put returns the previous handler, which the finally block restores.
        replacement.Server.Handler guides = routes.put("/amr/getallguides.php", request -> "<html>Service Unavailable</html>".getBytes());
        try {
            Harness.key(Harness.FIRE);
            waitMessage(158);
        } finally {
            routes.put("/amr/getallguides.php", guides);
        }
        key(Harness.FIRE, MENU + "Moscow-en|");
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }

    @Test
    public void evictionTakesTheOldestPageOfAnySection() throws Exception {
        Harness.openRow(1, 11);
        // pageDates holds one date per page slot, grouped by section; zero marks an empty slot,
        // and rows may differ in length.
        Harness.canvas().guideScreen.pageDates = new long[][] {{5, 0, 0}, {0, 0, 0}, {0, 3}};
        Method take = RmsStore.class.getDeclaredMethod("takePageId");
        take.setAccessible(true);
        // The smallest nonzero date wins: 3 at section 2, page 1 gives "2_1". That slot is then
        // freed, so 5 at 0_0 comes next, and once all slots are zero the result is "".
        assertEquals("2_1", take.invoke(null));
        assertEquals("0_0", take.invoke(null));
        assertEquals("", take.invoke(null));
        Harness.canvas().guideScreen.pageDates = new long[][] {{3, 5}}; // a newer page after the oldest
        // The order follows the dates, not the positions: 3 at 0_0 is taken before 5 at 0_1.
        assertEquals("0_0", take.invoke(null));
        assertEquals("0_1", take.invoke(null));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }
}
