package brivazo.vt;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK the Midlet calls (not rebuilt here): it shows no ads. At start it lets
 * the MIDlet's own start run; at the end it ends the MIDlet.
 */
public class VservManager {
    /** Set once the MIDlet's own start has run; the Midlet then starts and pauses directly */
    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        Midlet app = (Midlet) midlet;
        startMainApp = true;
        app.constructorMainApp();
        app.startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
