/*
 * Checks the phrasebook without a server: with it closed, opening main-menu row 0 must end with
 * overlay code 171 once the wait box is gone, and two SOFT_RIGHT presses close it and return to
 * the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Its own JVM: the phrasebook with the server stopped */
public class PhrasebookOfflineTest {
    @Test
    public void withTheServerStoppedTheTreeShowsTheNetworkErrorAndBackReturnsToTheMenu() throws Exception {
        final MainCanvas canvas = Harness.mainMenu();
        // The server stays closed for the rest of the JVM, which is why this class runs alone.
        Harness.server.close();
        Harness.openRow(0, 10);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return canvas.overlayVisible && !canvas.waitVisible;
            }
        }, 10000);
        assertEquals(171, canvas.overlayCode);
        Harness.key(Harness.SOFT_RIGHT); // closes the message
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
        assertTrue(!canvas.overlayVisible);
    }
}
