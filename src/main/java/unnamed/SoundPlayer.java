/*
 * Plays one AMR clip on a background thread, loaded either from the bundled resource
 * /sound/<set>/<id>.amr or from the record store snd_<set>_<id>. setSound chooses the clip and its
 * source. The first play starts the thread, which creates, realizes and starts the player and then
 * sleeps until stop. Later play calls restart the existing player. soundId and soundSet are
 * static, so every SoundPlayer instance shares them.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class SoundPlayer implements Runnable, LangCodes {
    private Player player;
    private Thread thread;
    private volatile boolean stopped;
    private static int soundId;
    private static String soundSet;
    /**
     * 0 loads the bundled resource; any other value loads from the record store.
     */
    private int source;

    public SoundPlayer() {
        this.source = 0;
    }

    /**
     * Takes effect only when a player is next created, before the first play or after stop,
     * because run loads only while player is null.
     */
    public final void setSound(int id, String set, int source) {
        soundId = id;
        soundSet = set;
        this.source = source;
    }

    private void loadFromResource() {
        try {
            String path = new StringBuffer().append("/sound/").append(soundSet).append("/").append(soundId)
                    .append(".amr").toString();
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/amr");
            this.player.setLoopCount(1);
        }
        catch (Exception exception) {
            // If loading fails, player stays null, so run's realize throws and its catch reports
            // the problem; the thread still waits for stop.
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            System.err.println("Problem creating player");
        }
    }

    private void loadFromRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append("snd_").append(soundSet)
                    .append("_").append(soundId).toString(), false);
            // The whole clip is read from record 1.
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            this.player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
            this.player.setLoopCount(1);
        }
        catch (Exception exception) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            exception.printStackTrace();
        }
    }

    private void startThread() {
        this.thread = new Thread(this);
        // The flag is cleared before the thread starts so that its loop does not end at once.
        this.stopped = false;
        this.thread.start();
    }

    public final void play() {
        if (this.thread == null) {
            this.startThread();
        } else if (this.player != null) {
            try {
                this.player.start();
                System.err.println("starting player");
            }
            catch (Exception exception) {
                exception.printStackTrace();
                System.err.println("Problem starting player");
            }
        }
    }

    /**
     * The flag lets the run loop end within one 100 ms sleep, and stop waits for the thread to end
     * before the player closes, so a player the thread was still creating is closed too. Clearing
     * thread makes the next play build a new thread and player.
     */
    public final void stop() {
        try {
            this.stopped = true;
            Thread worker = this.thread;
            this.thread = null;
            if (worker != null) {
                worker.join();
            }
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        }
        catch (Exception exception) {
            System.err.println("Problem closing player");
        }
    }

    public final void run() {
        if (this.player == null) {
            try {
                if (this.source == 0) {
                    this.loadFromResource();
                } else {
                    this.loadFromRecordStore();
                }
                // Realizing before start acquires the player's resources; any failure here is only
                // reported.
                this.player.realize();
                this.player.start();
            }
            catch (Exception exception) {
                System.err.println("Problem running player");
            }
        }
        // keep the thread alive until stop() is called
        while (!this.stopped) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception exception) {}
        }
    }
}
