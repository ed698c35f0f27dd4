/*
 * Checks that SOFT_RIGHT on the main menu ends the MIDlet: MIDletBridge holds a context for the
 * running MIDlet, and the test polls for up to five seconds until it becomes null.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import brivazo.vt.Midlet;

public class ExitTest {
    @Test
    public void rightSoftKeyOnMainMenuEndsTheMidlet() throws Exception {
        Harness.mainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(Midlet.getInstance()));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Midlet.getInstance()) == null;
            }
        }, 5000);
    }
}
