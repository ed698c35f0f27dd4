/*
 * Registers the app: it shows three labels and a digit InputField, sends the typed code with the
 * device platform through webLoader, and receives the reply as a ResponseListener. onKeyPress
 * types digits into the field while an item is active; otherwise action 7 reactivates the first
 * item, 6 submits and 5 quits. A reply containing VTREG|0| saves the code and asks for state 1.
 * Any other reply raises failCount and lets onTick walk stateReply, stateWait and stateIdle,
 * showing a message and refocusing the first item. Once failCount exceeds 1, a submit waits in
 * stateBusy until onTick sees 15 seconds pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import brivazo.vt.Midlet;

public final class RegisterScreen extends ResponseListener implements LangCodes {
    public ItemListView scene;
    public int gap;
    /**
     * Raised on each reply without the success marker; nothing in this class resets it.
     */
    public int failCount;
    public long startTime;
    public int stateIdle;
    public int stateBusy;
    public int stateReply;
    public int stateWait;
    /**
     * Moves between the four state values above through onKeyPress, onResponse and onTick.
     */
    public int state;
    public int lang;

    public RegisterScreen() {
        this.gap = 4;
        this.failCount = 0;
        this.startTime = 0L;
        this.stateIdle = 0;
        this.stateBusy = 1;
        this.stateReply = 2;
        this.stateWait = 3;
        this.state = this.stateIdle;
    }

    public final void release() {
        this.scene.clearItems();
        this.scene = null;
    }

    public final void buildScene() {
        this.scene = null;
        this.scene = new ItemListView(220, 267);
        this.lang = MainCanvas.getInstance().selectedLang;

        byte[] labels = MainCanvas.getInstance().strings[291];
        ChoiceItem firstItem = new ChoiceItem(labels, 5, 20, this.gap, false, 212, this.lang);
        this.scene.addItem(firstItem);

        labels = MainCanvas.getInstance().strings[292];
        ChoiceItem item = new ChoiceItem(labels, 5, 45, this.gap, false, 212, this.lang);
        this.scene.addItem(item);

        labels = MainCanvas.getInstance().strings[294];
        item = new ChoiceItem(labels, 5, 75, this.gap, false, 212, this.lang);

        this.scene.addItem(item);

        // Added fourth, the field sits at index 3, which onKeyPress and startRegistration read
        // with getItem(3); inserting an item before it would shift that index.
        InputField field = new InputField(null, 2, 100, 4, 20, 212, 0, 0);
        this.scene.addItem(field);

        this.scene.layoutItems(2);
        this.scene.layoutItems(2);
        this.scene.selectFirstOnScreen();
        this.scene.scrollbarVisible = false;
        // Selects and activates the first item, the same reset onTick performs after a failure
        // message.
        this.scene.selectItem(0);
        this.scene.notifySelected(7);

        MainCanvas.getInstance().saveCursor(11, 13, 1);
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.scene == null) {
            return;
        }
        this.scene.paint();
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.scene.buffer, x, y, 0);
    }

    public final void onKeyPress(int keyCode, int action) {
        // Every key is ignored while a delayed submit is pending.
        if (this.state == this.stateBusy) {
            return;
        }
        boolean active = this.scene.activateSelected();
        if (active) {
            if (keyCode >= MainCanvas.getInstance().digitZeroCode && keyCode <= MainCanvas.getInstance().digitNineCode) {
                // digit keys are typed into the input field
                byte digit = (byte)(keyCode - MainCanvas.getInstance().digitZeroCode);
                InputField inputField = (InputField)this.scene.getItem(3);
                // The value passed is the digit plus 16: key 5 gives 21.
                inputField.getPadding((byte)(digit + 16));
            } else {
                // Other keys go to the active item; if that leaves no item active, the cursor is
                // saved with a different set of values.
                this.scene.notifySelected(action);
                active = this.scene.activateSelected();
                if (!active) {
                    MainCanvas.getInstance().saveCursor(15, 172, 1);
                }
            }
            return;
        }
        switch (action) {
            case 7: {
                this.scene.notifySelected(action);
                active = this.scene.activateSelected();
                if (!active) break;
                MainCanvas.getInstance().saveCursor(11, 13, 1);
                break;
            }
            case 6: {
                // After two failed replies failCount is 2, so the third and later submits wait;
                // the first two are sent at once.
                if (this.failCount > 1) {
                    // after repeated failures, wait before the next attempt
                    this.state = this.stateBusy;
                    MainCanvas.getInstance().setWaitFlag(111);
                    MainCanvas.getInstance().saveCursor(-1, -1, 1);
                    this.startTime = System.currentTimeMillis();
                    break;
                }
                this.startRegistration();
                break;
            }
            case 5: {
                // Quits the application; the switch ends here.
                Midlet.getInstance().destroyApp(true);
            }
        }
    }

    public final void onResponse(int requestId, String response, byte[] data) {
        String reply = response.trim();
        // Passes -1 to setWaitFlag, replacing the 111 set when sending, before the reply is
        // checked.
        MainCanvas.getInstance().setWaitFlag(-1);
        // Any reply without this marker counts as a failure, including one that contains VTREG|1|.
        // On success the typed code is saved through saveError (store "err", read at start).
        if (reply.indexOf("VTREG|0|") >= 0) {
            String name = MainCanvas.getInstance().statusText;
            MainCanvas.getInstance().dataStore.saveError(name);
            MainCanvas.getInstance().nextState = 1;
        } else {
            if (reply.indexOf("VTREG|1|") >= 0) {
            }
            ++this.failCount;
            // The next onTick sees stateReply and shows the failure message.
            this.state = this.stateReply;
        }
    }

    public final void onStatus(int status) {
        // Status 171 cancels the request first; every status shows the network error.
        if (status == 171) {
            MainCanvas.getInstance().cancelRequest();
        }
        MainCanvas.getInstance().showNetworkError(0);
    }

    private void startRegistration() {
        // If the property is absent, StringBuffer.append writes the text null into the query.
        String platform = System.getProperty("microedition.platform");
        System.out.println(platform);
        InputField inputField = (InputField)this.scene.getItem(3);
        // Keeps the typed code in statusText, which onResponse saves when the reply succeeds.
        MainCanvas.getInstance().statusText = inputField.getText();
        MainCanvas.getInstance().setWaitFlag(111);
        String url = new StringBuffer().append("http://register.example/amr/reg.php?c=")
                .append(MainCanvas.getInstance().statusText).append("&pl=").append(platform).toString();
        LabelEntry request = new LabelEntry(26, url, null, null);
        // This screen is passed as the listener for the queued request.
        MainCanvas.getInstance().webLoader.enqueue(request, this);
        MainCanvas.getInstance().webLoader.requestExecCommand();
    }

    public final void onTick() {
        if (this.state == this.stateBusy) {
            long currentTimeMillis = System.currentTimeMillis();
            // After 15000 ms the state returns to idle before sending, so keys are accepted again
            // while the request is pending.
            if (currentTimeMillis - this.startTime > 15000L) {
                this.state = this.stateIdle;
                this.startRegistration();
            }
        } else if (this.state == this.stateReply) {
            // Each tick advances one step: one tick shows the message, the next refocuses the
            // first item.
            this.state = this.stateWait;
            byte[] message = MainCanvas.getInstance().strings[295];
            MainCanvas.getInstance().showMessage(message);
        } else if (this.state == this.stateWait) {
            this.state = this.stateIdle;
            this.scene.selectItem(0);
            this.scene.notifySelected(7);
            MainCanvas.getInstance().saveCursor(11, 13, 1);
        }
    }
}
