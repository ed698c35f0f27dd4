/*
 * Checks registration from start-up: digit keys type a code, the right soft key sends it to the
 * registration path, and the refusal shows message string 295 while nothing is stored and the
 * state stays 70. field reads private canvas fields by reflection. The test ends by exiting with
 * the left soft key, which ends the MIDlet itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import brivazo.vt.Midlet;

public class RegistrationTest {
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Harness.canvas());
    }

    /** Right soft key: first OK (ends editing) if the field is being edited, then send */
    static void send() throws Exception {
        if (Harness.canvas().registerScreen.scene.activateSelected()) {
            Harness.key(Harness.SOFT_RIGHT);
        }
        Harness.key(Harness.SOFT_RIGHT);
    }

    static void waitMessage() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() throws Exception {
                // Field.get boxes a boolean with Boolean.valueOf, so comparing with == against
                // Boolean.TRUE is exact.
                return field("messageVisible") == Boolean.TRUE;
            }
        }, 5000);
    }

    @Test
    public void typedCodeIsRefusedNothingIsStoredAndLeftSoftKeyExits() throws Exception {
        MainCanvas canvas = Harness.boot();
        for (char digit : "1234".toCharArray()) {
            // Each char is passed as its own key code, '1' being 49.
            Harness.key(digit);
        }
        send();
        waitMessage();
        String last = Harness.server.log.get(Harness.server.log.size() - 1);
        assertTrue(last, last.startsWith("register.example /amr/reg.php?c=1234&pl="));
        // assertSame: the message must be the very array held at strings[295].
        assertSame(canvas.strings[295], field("messageText"));
        assertEquals("", canvas.dataStore.loadError());
        assertEquals(70, canvas.currentState);

        Harness.key(Harness.SOFT_RIGHT); // closes the message; the field is edited again
        Harness.key(Harness.SOFT_RIGHT); // OK: editing ends, the left soft key is now exit
        Harness.key(Harness.SOFT_LEFT);
        // Exit is seen as the MIDlet context becoming null.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Midlet.getInstance()) == null;
            }
        }, 5000);
    }
}
