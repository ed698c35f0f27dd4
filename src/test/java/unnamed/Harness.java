package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import brivazo.vt.Midlet;
import replacement.Server;

/**
 * Starts the replacement server and the MIDlet in MicroEmulator's headless host, once per JVM,
 * and drives the canvas with keys as the host would.
 */
public final class Harness {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Server server;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Boots once: the server on a free port, the proxy setting pointing at it, then the MIDlet */
    public static synchronized MainCanvas boot() throws Exception {
        if (server == null) {
            server = new Server(0).start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "brivazo.vt.Midlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    return Midlet.getInstance() != null;
                }
            }, 20000);
            waitFor(new Condition() {
                public boolean holds() {
                    return canvas().currentState == 70 || canvas().currentState == 1;
                }
            }, 20000);
        }
        return canvas();
    }

    public static MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    /** Goes to the main menu from test code, as a stored registration would (nothing is stored) */
    public static MainCanvas mainMenu() throws Exception {
        final MainCanvas canvas = boot();
        canvas.menuOpen = false;
        canvas.nextState = 1;
        waitState(1);
        return canvas;
    }

    /** Opens main-menu row `row` (0 to 10) with the cursor keys and fire */
    public static void openRow(int row, int state) throws Exception {
        MainCanvas canvas = mainMenu();
        java.lang.reflect.Field cursor = MainCanvas.class.getDeclaredField("listCursor");
        cursor.setAccessible(true);
        while (cursor.getInt(canvas) > row) {
            key(UP);
        }
        while (cursor.getInt(canvas) < row) {
            key(DOWN);
        }
        key(FIRE);
        waitState(state);
    }

    /** Presses and releases a key, a frame apart, and lets the program take it */
    public static void key(int keyCode) throws Exception {
        final MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.pendingKeyCode == 9999;
            }
        }, 5000);
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Presses keys in turn; 0 waits until a pending multi-tap letter is committed */
    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            if (code == 0) {
                Thread.sleep(700);
            } else {
                key(code);
            }
        }
    }

    public static void waitState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas().currentState == state && canvas().nextState == state;
            }
        }, 10000);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!(MIDletBridge.getMIDletContext(Midlet.getInstance()) == null ? condition.holds() : inFrame(condition::holds))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs `task` on the host's event thread between two frames, as the program's own code runs,
     * and waits for it; once the MIDlet has ended, its event thread with it, `task` runs here
     */
    public static <T> T inFrame(Callable<T> task) throws Exception {
        FutureTask<T> run = new FutureTask<T>(task);
        Display.getDisplay(Midlet.getInstance()).callSerially(run);
        for (int i = 0; i < 1000 && !run.isDone(); i++) {
            if (MIDletBridge.getMIDletContext(Midlet.getInstance()) == null) {
                return task.call();
            }
            Thread.sleep(10);
        }
        return run.get(0, TimeUnit.SECONDS);
    }

    /**
     * Makes the server hold requests to `path` until the returned latch is counted down; the
     * route then answers as before.
     */
    public static java.util.concurrent.CountDownLatch hold(final String path) throws Exception {
        final java.util.Map<String, Server.Handler> routes = routes();
        final Server.Handler handler = routes.get(path);
        final java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        routes.put(path, new Server.Handler() {
            public byte[] handle(Server.Request request) throws java.io.IOException {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
                routes.put(path, handler);
                return handler.handle(request);
            }
        });
        return gate;
    }

    /** The replacement server's handlers by path: a test swaps one and puts it back */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Server.Handler> routes() throws Exception {
        java.lang.reflect.Field field = Server.class.getDeclaredField("ROUTES");
        field.setAccessible(true);
        return (java.util.Map<String, Server.Handler>) field.get(null);
    }

    /** Paints the whole current screen into a 240x320 image */
    public static Image screen() throws Exception {
        final Image image = Image.createImage(240, 320);
        return inFrame(() -> {
            canvas().needsRepaint = true;
            canvas().paint(image.getGraphics());
            return image;
        });
    }
}
