/*
 * Drives the registration and weather screens through Harness against its local server, whose
 * request log shows what was sent and whose hold gate keeps a reply back until the latch is
 * counted down. Registration tests start from fresh(), which enters state 70 from the main menu so
 * failCount starts at 0. Waits of 15 seconds or ten minutes are not sat out; the tests subtract
 * them from startTime or lastActivityTime instead. Each test that holds a reply counts the gate
 * down in finally, so the held reply is let go even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** Registration's retry rules, cancelling a waiting request, and the network error */
public class CancelTest {
    static volatile CountDownLatch gate;

    /** A fresh registration screen (failCount 0), reached through the main menu */
    static MainCanvas fresh() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        canvas.nextState = 70;
        Harness.waitState(70);
        return canvas;
    }

    /**
     * Waits up to 5 s for the log to hold exactly size requests, so one request too many also
     * fails the wait.
     */
    static void waitLog(final int size) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return Harness.server.log.size() == size;
            }
        }, 5000);
    }

    @Test
    public void emptyCodeIsSentAndFromTheThirdTryEachSendWaits15s() throws Exception {
        MainCanvas canvas = fresh();
        for (int i = 1; i <= 3; i++) {
            int sent = Harness.server.log.size();
            RegistrationTest.send();
            // On the third try the request is held back: the wait screen shows and after 300 ms
            // the log is unchanged; moving startTime 15000 ms back lets it go without a real wait.
            if (i == 3) {
                assertTrue(canvas.waitVisible);
                Thread.sleep(300);
                assertEquals(sent, Harness.server.log.size());
                canvas.registerScreen.startTime -= 15000; // the 15 s have passed
            }
            waitLog(sent + 1);
            // The c parameter is empty, so an empty code is still sent.
            assertTrue(Harness.server.log.get(sent).endsWith("/amr/reg.php?c=&pl=MicroEmulator-2.0"));
            RegistrationTest.waitMessage();
            Harness.key(Harness.SOFT_RIGHT);
        }
        assertEquals(3, canvas.registerScreen.failCount);
    }

    @Test
    public void rightSoftKeyOrTenMinutesCancelAWaitingRequest() throws Exception {
        final MainCanvas canvas = fresh();
        try {
            for (int way = 0; way < 2; way++) {
                gate = Harness.hold("/amr/reg.php");
                final int sent = Harness.server.log.size();
                RegistrationTest.send();
                Harness.waitFor(new Harness.Condition() {
                    public boolean holds() {
                        return Harness.server.log.size() > sent && canvas.waitVisible && canvas.allowBack;
                    }
                }, 5000);
                SoapClient client = canvas.webLoader;
                if (way == 0) {
                    Harness.key(Harness.SOFT_RIGHT);
                } else {
                    // Ten minutes without activity (600000 ms) cancel the wait just as the right
                    // soft key does.
                    canvas.lastActivityTime -= 600000;
                }
                Harness.waitFor(new Harness.Condition() {
                    public boolean holds() {
                        return !canvas.waitVisible && !canvas.allowBack;
                    }
                }, 5000);
                // Cancelling replaces the client; the old one's private worker field is read to
                // check that its thread ends once the held reply is let through.
                assertNotSame(client, canvas.webLoader);
                java.lang.reflect.Field worker = SoapClient.class.getDeclaredField("worker");
                worker.setAccessible(true);
                gate.countDown(); // the reply comes, but the cancelled client drops it and ends
                ((Thread) worker.get(client)).join(5000);
                assertFalse(((Thread) worker.get(client)).isAlive());
                // A cancelled request neither counts as a failure nor shows a message.
                assertEquals(0, canvas.registerScreen.failCount);
                assertEquals(Boolean.FALSE, RegistrationTest.field("messageVisible"));
            }
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void keysStillWorkWhileAnUpdateAskedAgainWaits() throws Exception {
        Harness.openRow(6, 33);
        final MainCanvas canvas = Harness.canvas();
        gate = Harness.hold("/weather/get.php");
        try {
            final int sent = Harness.server.log.size();
            Harness.keys(Harness.SOFT_LEFT, Harness.DOWN, Harness.FIRE); // update
            // The first update now waits on the held reply; the second is asked while it waits,
            // and the right soft key must still work.
            Harness.waitFor(() -> Harness.server.log.size() > sent && canvas.allowBack, 5000);
            Harness.keys(Harness.SOFT_LEFT, Harness.DOWN, Harness.FIRE); // update again
            Harness.key(Harness.SOFT_RIGHT);
            // Checked straight after the key, with no wait.
            assertFalse(canvas.waitVisible || canvas.allowBack);
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void unreachableServerShowsNetworkErrorAndTheScreenStaysUsable() throws Exception {
        final MainCanvas canvas = fresh();
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and closing the socket gives a local port with nothing listening, so
        // requests through the proxy port cannot connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            RegistrationTest.send();
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return canvas.overlayVisible && canvas.overlayCode == 171 && !canvas.waitVisible;
                }
            }, 5000);
        } finally {
            // Restored before the second send below, which needs the working proxy.
            System.setProperty("http.proxyPort", port);
        }
        Harness.key(Harness.SOFT_LEFT); // closes the message
        assertFalse(canvas.overlayVisible);
        RegistrationTest.send();
        RegistrationTest.waitMessage();
        // Only the reply to the second send counts: the network error left failCount at 0.
        assertEquals(1, canvas.registerScreen.failCount);
        Harness.key(Harness.SOFT_RIGHT);
    }
}
