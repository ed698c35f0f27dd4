/*
 * Runs a MIDlet whose first startApp hands a freshly built configuration Hashtable and this
 * instance to a VservManager and calls showAtStart, while destroyApp does the same with its own
 * table and showAtEnd. Once VservManager.startMainApp is true, startApp shows the MainCanvas
 * singleton and starts its thread, and pauseApp stops that thread. readConfigFile loads the soft
 * key names from the "/cfg" resource, and the getters fall back to default names or to
 * ERROR_SOFTKEY_CODE when a name is missing or not numeric. The static instance, table and guard
 * flags are shared by every caller.
 */
package brivazo.vt;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class Midlet extends MIDlet {

    public static final int ERROR_SOFTKEY_CODE = 9999;
    /**
     * Set from the first line of /cfg by readConfigFile and reset to "" by constructorMainApp;
     * only a null value makes the getter substitute "SOFT1".
     */
    private String leftSoftkeyName;
    private String rightSoftkeyName;
    public Display display;
    public static Midlet mInstance;
    /**
     * Rebuilt by both startApp and destroyApp, so the later call replaces the table the earlier
     * one built.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Nothing here clears these flags, so the start and end sequences each run at most once while
     * the class stays loaded.
     */
    static boolean isStartInstanceRunning = false;
    static boolean isEndInstanceRunning = false;

    public static Midlet getInstance() {
        return mInstance;
    }

    public void startMainApp() {

        try {
            System.out.println("Start App");
            display = Display.getDisplay(this);
            display.setCurrent(MainCanvas.getInstance());
            MainCanvas.getInstance().startThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseMainApp() {
        MainCanvas.getInstance().stopThread();
    }

    /**
     * vservMidlet is assigned before the guard, so even a repeated call records this instance. The
     * second and later calls then return without building another manager.
     */
    public void destroyApp(boolean unconditional) {
        vservMidlet = this;
        if (isEndInstanceRunning) {
            return;
        }
        isEndInstanceRunning = true;
        configHashTable  = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId" ,"YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");

        VservManager vservManager = new VservManager(vservMidlet, configHashTable);
        vservManager.showAtEnd();
        return;
    }

    /**
     * A value of "" from constructorMainApp is not null, so it is returned as is rather than
     * replaced by "SOFT1".
     */
    public String getLeftSoftkeyName() {
        if (leftSoftkeyName == null) {
            System.out.println("NO L_Softkey PARAM IN JAD FILE");
            leftSoftkeyName = "SOFT1";
        }
        return leftSoftkeyName;
    }

    /**
     * A name of "-6" yields -6. A null, empty or non-numeric name makes parseInt throw
     * NumberFormatException, so 9999 is returned.
     */
    public int getLeftSoftkeyCode() {
        try {
            return Integer.parseInt(leftSoftkeyName);
        } catch (NumberFormatException e) {
            return ERROR_SOFTKEY_CODE;
        }
    }

    public String getRightSoftkeyName() {
        if (rightSoftkeyName == null) {
            System.out.println("NO R_Softkey PARAM IN JAD FILE");
            rightSoftkeyName = "SOFT2";
        }
        return rightSoftkeyName;
    }

    public int getRightSoftkeyCode() {
        try {
            return Integer.parseInt(rightSoftkeyName);
        } catch (NumberFormatException e) {
            return ERROR_SOFTKEY_CODE;
        }
    }

    public String readConfigFile() {
        System.out.println("readConfigFile");
        String chuoi = "";
        DataInputStream inputStream = null;
        try {
            InputStream is;

            if ((is = getClass().getResourceAsStream("/cfg")) != null) {
                System.out.println("open");
                inputStream = new DataInputStream(is);
                int c = 0;
                int lineNum = 0;
                while ((c = inputStream.read()) != -1) {
                    if (c == '\n') {
                        // drop the character before the line feed
                        chuoi = chuoi.substring(0, chuoi.length() - 1);
                        switch (lineNum) {
                            case 0:
                                leftSoftkeyName = new String(chuoi);
                                break;
                            case 1:
                                rightSoftkeyName = new String(chuoi);
                                break;
                            case 2:
                                // third line is read but not used
                                new String(chuoi);
                                break;
                        }
                        chuoi = "";
                        lineNum++;

                    } else {
                        // map single-byte 0xC0..0xFF to Cyrillic code points
                        if (c >= 0xc0 && c <= 0xff) {
                            // Byte 0xC0 (192) becomes char 1040 and byte 0xFF (255) becomes 1103.
                            // All other bytes are kept as their own char values.
                            c += 848;
                            chuoi = chuoi + (char) c;
                        } else {
                            chuoi = chuoi + (char) c;
                        }
                    }
                }
                inputStream.close();
            }
        } catch (Exception e) {
        }
        // chuoi is reset after each line feed, so this is only the text after the last line feed,
        // or the partial text at the point an exception stopped reading.
        return chuoi;
    }

    /**
     * Before the main app has been started there is no canvas thread to stop, so the pause is
     * ignored.
     */
    public void pauseApp() {
        if (VservManager.startMainApp == false) {
            return;
        }
        pauseMainApp();
    }

    /**
     * Publishes this instance for getInstance and blanks both soft key names, so both code getters
     * return 9999 until readConfigFile runs.
     */
    public void constructorMainApp() {
        leftSoftkeyName = "";
        rightSoftkeyName = "";
        mInstance = this;
    }

    protected void startApp() {

        // Once VservManager.startMainApp is set, every startApp, including a resume, reattaches
        // MainCanvas and calls startThread again.
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }

        // Guards against re-entry while the start sequence is already under way, for example on a
        // resume before VservManager.startMainApp is set.
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable  = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId" ,"YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");

        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
        return;
    }
}
