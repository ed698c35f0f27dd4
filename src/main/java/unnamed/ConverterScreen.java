/*
 * Runs a three-row currency converter over rate lines: element 0 holds the update date, and each
 * later one is a semicolon-separated record with the code first, the rate second and the name
 * fourth. Panel item 0 is a status label, items 1 to 3 are amount fields, and the remaining items
 * show each chosen currency's value per USD. Typing into a field triggers recalculateOthers, which
 * converts through thousandths and four-digit rate multipliers into the other two fields. The mode
 * field switches keys between the converter (0) and a currency picker (1). The picker and a
 * network refresh both replace the panel, so captureRows must store the fields before rebuildPanel
 * re-adds them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ConverterScreen extends ResponseListener implements LangCodes {
    public ItemListView panel;
    /**
     * Row index stored by captureRows and restored by rebuildPanel after the panel is replaced.
     */
    public int savedRow = 0;
    /**
     * Index 0 is the update-date text and index i is the record for currency code i, so picker
     * positions and the values in selectedCodes both index it directly.
     */
    public Vector rateLines;
    /**
     * One currency code per amount row; 0 stands for USD, which has no record in rateLines and
     * uses the fixed multiplier 1000.
     */
    public byte[] selectedCodes;
    /**
     * 0 while the converter is shown and 1 while the currency picker is shown; handleKey reads it
     * to decide what keys 5, 6 and 7 do.
     */
    public int mode = 0;
    /**
     * Row whose currency the picker will replace; it is set from the command parameter and reset
     * to -1 when the row menu is opened.
     */
    public int pendingRow = -1;
    public int selectedRow = 0;
    public int fontIndex = 4;
    /**
     * Amount fields kept across panel rebuilds; captureRows fills it and rebuildPanel re-adds its
     * entries.
     */
    public CurrencyField[] rows = new CurrencyField[3];
    public DataSlice[] commands = {
        new DataSlice(131, 16), new DataSlice(113, 15), new DataSlice(7, 2)
    };


    /**
     * Drops references so the screen can be collected; panel must not be null here because
     * clearItems is called on it.
     */
    public void dispose() {
        rows = null;
        selectedCodes = null;
        this.commands = null;
        panel.clearItems();
        panel = null;
    }

    public void show() {
        mode = 0;
        // The stored codes need at least three entries and rateLines must be non-empty, since
        // element 0 and selectedCodes[0..2] are read below.
        selectedCodes = MainCanvas.getInstance().dataStore.loadCurrencies();
        rateLines = MainCanvas.getInstance().dataStore.loadAllCurrencies();
        panel = null;
        panel = new ItemListView(220, 267);
        TextLine statusLabel = null;
        statusLabel = new TextLine(2, -1, 212, 9);
        statusLabel.setText(new StringBuffer().append("Last update: ").append((String) rateLines.elementAt(0)).toString().getBytes());
        panel.addItem(statusLabel);
        for (int i = 0; i < 3; i++) {
            // These become items 1 to 3; recalculateOthers and refreshRows address row i as item i
            // + 1.
            CurrencyField field = new CurrencyField(2, -1, 4, 212);
            panel.addItem(field);
        }
        refreshRows();
        panel.layoutItems(2);
        int y = panel.contentHeight;
        int x = panel.width / 2 - 50;
        // The rate column starts 50 pixels left of centre, below the amount fields, and each
        // currency line sits right of the "USD=" label's width plus 5.
        String label = TextRenderer.encodeString("USD=");
        ChoiceItem choice = new ChoiceItem(label.getBytes(), x, y, fontIndex, false, 212, 0);
        panel.addItem(choice);
        int w = TextRenderer.measureWrappedBytes(label.getBytes(), 0, -1, fontIndex, 2, 0);
        for (int i = 0; i < 3; i++) {
            if (selectedCodes[i] != 0) {
                // 10000000 divided by the four-digit multiplier gives USD per unit with four
                // decimals: a multiplier of 850 gives 11764, shown as "1,1764".
                String s = formatRate(10000000 / rateFor(selectedCodes[i]));
                String l = (String) rateLines.elementAt(selectedCodes[i]);
                int semicolonPos = l.indexOf(";");
                l = s + " " + l.substring(0, semicolonPos);
                label = TextRenderer.encodeString(l);
                choice = new ChoiceItem(label.getBytes(), x + w + 5, y, fontIndex, false, 212, 0);
                panel.addItem(choice);
                // Only non-USD rows add a line, so the column holds zero to three entries.
                y += LangCodes.layoutTable[fontIndex][1];
            }
        }
        panel.layoutItems(2);
        panel.selectFirstOnScreen();
        panel.scrollbarVisible = false;
        MainCanvas.getInstance().saveCursor(2, 7, 1);
    }

    public void paint(Graphics gc, int x, int y) {
        if (panel != null) {
            panel.paint();
            // Resets the clip so the whole panel buffer is drawn at (x, y).
            gc.setClip(0, 0, 240, 320);
            gc.drawImage(panel.buffer, x, y, 0);
        }
    }

    public void handleKey(int keyCode, int gameAction) {
        // While the selected item reports active, keys go to it: digits are typed in, other keys
        // are forwarded, and leaving the item restores the saved cursor.
        if (panel.activateSelected()) {
            if (((keyCode >= MainCanvas.getInstance().digitZeroCode) & (keyCode <= MainCanvas.getInstance().digitNineCode))) {
                selectedRow = panel.indexOfSelectedVisible();
                CurrencyField field = (CurrencyField) panel.getItem(selectedRow + 1);
                // Subtracting the platform's zero key code and adding 48 yields the ASCII digit,
                // so the key for 7 becomes '7'.
                field.getPadding((byte) (keyCode - MainCanvas.getInstance().digitZeroCode + 48));
                recalculateOthers();
                return;
            } else {
                panel.notifySelected(gameAction);
                if (!panel.activateSelected()) {
                    MainCanvas.getInstance().restoreCursor();
                    return;
                }
                recalculateOthers();
                return;
            }

        }
        // Keys 1 and 3 move the selection and track the amount row; 5 opens the command menu or
        // confirms a picked currency; 6 leaves the screen or cancels the picker; 7 acts on the
        // item and confirms in picker mode.
        switch (gameAction) {
            case 1:
                panel.moveSelectionUp();
                selectedRow = panel.indexOfSelectedVisible();
                break;
            case 3:
                panel.moveSelectionDown();
                selectedRow = panel.indexOfSelectedVisible();
                break;
            case 5:
                if (mode == 0) {
                    MainCanvas.getInstance().openMenu(commands);
                    MainCanvas.getInstance().menuOpen = true;
                } else {
                    // In picker mode this key takes the highlighted list entry as the new
                    // currency.
                    saveSelection();
                }
                break;
            case 6:
                if (mode == 0) {
                    MainCanvas.getInstance().nextState = 1;
                } else {
                    // Cancelling the picker rebuilds the converter from the captured rows without
                    // changing any code.
                    rebuildPanel();
                }
                break;
            case 7:
                panel.notifySelected(gameAction);
                if (panel.activateSelected()) {
                    MainCanvas.getInstance().saveCursor(11, 13, 1);
                }
                if (mode == 1) {
                    saveSelection();
                    return;
                }
        }

    }

    public void onCommand(int commandId, int param) {
        // Command 15 refreshes the rate lines from the network.
        if (commandId == 15) {
            requestRates();
            return;
        }

        // Opens the picker; param is the row whose currency will change.
        if (commandId == 14) {
            showCurrencyList();
            pendingRow = param;
            return;
        }

        if (commandId == 16) {
            pendingRow = -1;
            // Builds one menu entry per row, labelled with that row's currency code, and each
            // entry sends command 14.
            byte[][] names = new byte[selectedCodes.length][];
            int i = names.length;
            for (i = 0; i < names.length; i++) {
                String n = "USD";
                if (selectedCodes[i] != 0) {
                    n = (String) rateLines.elementAt(selectedCodes[i]);
                    int index = n.indexOf(";");
                    n = n.substring(0, index);
                }//if
                names[i] = TextRenderer.encodeBytes(n.getBytes());
            }//for

            DataSlice[] cmds = new DataSlice[names.length];
            for (i = 0; i < cmds.length; i++) {
                cmds[i] = new DataSlice(names[i], 14, 0);
            }
            MainCanvas.getInstance().openMenu(cmds);
        }//if
    }//func

    private void requestRates() {
        // Stores the rows first because onResponse rebuilds the panel from them; the loader then
        // calls onResponse or onStatus on this object.
        captureRows();
        MainCanvas.getInstance().setWaitFlag(111);
        LabelEntry request = new LabelEntry(14, "http://service.lumora.example/currency/current.txt", null, null);
        MainCanvas.getInstance().webLoader.enqueue(request, this);
        MainCanvas.getInstance().webLoader.requestExecCommand();
    }

    public void onResponse(int responseCode, String text, byte[] bytes) {
        text = text.trim();
        MainCanvas.getInstance().setWaitFlag(-1);
        // Responses of ten characters or fewer keep the previous rate lines, but the label,
        // storage and panel are still refreshed from those lines.
        if (text.length() > 10) {
            if (rateLines == null) {
                rateLines = new Vector();
            }
            rateLines.removeAllElements();
            // the first line holds the update date, the following lines the rates
            int pos = text.indexOf("\n");
            String line = text.substring(0, pos);
            rateLines.addElement(line);
            int endPos, length = 3;
            // Each pass cuts the text past the previous line break and takes the piece up to the
            // next one. The first cut drops the date's break and the two characters after it, and
            // later cuts drop only the break. Only pieces that end in a line break are added.
            while ((endPos = (text = text.substring(pos + length)).indexOf("\n")) >= 0) {
                line = text.substring(0, endPos);
                rateLines.addElement(line);
                pos = endPos;
                length = 1;
            }//while

        }//if
        TextLine statusLabel = (TextLine) panel.getItem(0);
        statusLabel.setText(new StringBuffer().append("Last update: ").append((String) rateLines.elementAt(0)).toString().getBytes());
        // Persists even when the response was too short, writing back the unchanged lines.
        MainCanvas.getInstance().dataStore.saveAllCurrencies(rateLines);
        // rebuildPanel restores the captured fields, refreshRows reapplies their currency records
        // from the new lines, and recalculateOthers recomputes the amounts with the new rates.
        rebuildPanel();
        refreshRows();
        recalculateOthers();
    }

    private void recalculateOthers() {
        // Row i lives at panel item i + 1 because item 0 is the status label.
        selectedRow = panel.indexOfSelectedVisible();
        CurrencyField field = (CurrencyField) panel.getItem(selectedRow + 1);
        String s = TextRenderer.bytesToString(field.buffer);
        s = s.trim();
        // Empty input, or input starting with '0', leaves the other fields untouched.
        if (s.length() == 0) {
            return;
        }
        if (s.charAt(0) == '0') {
            return;
        }
        // Takes the amount in thousandths times the source multiplier, then divides by each target
        // multiplier: "10" in USD gives 10000 * 1000, and a target multiplier of 850 yields 11764.
        long base = parseRate(s) * rateFor(selectedCodes[selectedRow]);
        for (int i = 0; i < 3; i++) {
            if (i != selectedRow) {
                field = (CurrencyField) panel.getItem(i + 1);
                long value = (base / rateFor(selectedCodes[i]));
                field.setAmount(value);
            }
        }
    }

    // parses a number with ',' as decimal separator into thousandths
    private static long parseRate(String text) {
        // '.' and '_' are dropped as grouping marks. With no comma the value is whole, and the
        // fraction is padded or cut to three digits: "1.234,5" becomes 1234500 and "12" becomes
        // 12000. Any other non-digit makes Long.parseLong throw NumberFormatException.
        text = TextRenderer.replaceAll(text, ".", "");
        text = TextRenderer.replaceAll(text, "_", "");
        int commaIndex = text.indexOf(",");
        if (commaIndex < 0) {
            text = text + ",000";
            commaIndex = text.indexOf(",");
        }
        String fraction = text.substring(commaIndex + 1);
        fraction = fraction + "000";
        fraction = fraction.substring(0, 3);
        String integer = text.substring(0, commaIndex);
        long value = Long.parseLong(integer + fraction);
        return value;
    }

    // first four digits of the rate, padded with zeros; 1000 for USD
    private long rateFor(int index) {
        long multiplier = 1000;
        if (index > 0) {
            // Strips '.' and keeps the first four digits, padding short rates with zeros: "0.85"
            // gives 850 and "1.23456" gives 1234. The position of the decimal point is not used,
            // so rates enter the arithmetic only through these four digits.
            String rate = rateText(index);
            rate = TextRenderer.replaceAll(rate, ".", "");
            while (rate.length() < 4) {
                rate = rate + "0";
            }
            multiplier = Long.parseLong(rate.substring(0, 4));
        }
        return multiplier;
    }

    private String rateText(int index) {
        String rate = "";
        if (index > 0) {
            // Takes the second semicolon field of the record; a record with fewer than two
            // semicolons makes substring throw.
            String line = (String) rateLines.elementAt(index);
            int semicolon1 = line.indexOf(";");
            int semicolon2 = line.indexOf(";", semicolon1 + 1);
            rate = line.substring(semicolon1 + 1, semicolon2);
        }
        return rate;
    }

    private void refreshRows() {
        mode = 0;
        for (int i = 0; i < 3; i++) {
            CurrencyField field = (CurrencyField) panel.getItem(i + 1);
            // Code 0 gets a built-in USD record in the same field layout as the rate lines.
            String line = (selectedCodes[i] > 0) ? (String) rateLines.elementAt(selectedCodes[i]) : "USD;1;0;USD;;";
            field.setText(line);
        }
    }

    private void showCurrencyList() {
        // Saves the fields before the converter panel is discarded.
        captureRows();
        mode = 1;
        panel = null;
        panel = new ItemListView(220, 267);
        // Picker entry 0 is USD, so each list position equals a currency code: entry i shows the
        // code and the fourth field of rateLines element i.
        String line = "United States of America";
        line = "USD, " + line;
        line = TextRenderer.encodeString(line);
        SelectorItem choice = new SelectorItem(line.getBytes(), 2, -1, fontIndex, true, 212);
        panel.addItem(choice);
        int rateCount = rateLines.size();
        for (int i = 1; i < rateCount; i++) {
            line = (String) rateLines.elementAt(i);
            int semicolonPos = line.indexOf(";");
            String code = line.substring(0, semicolonPos);
            int start = semicolonPos + 1;
            semicolonPos = line.indexOf(";", start);
            start = semicolonPos + 1;
            semicolonPos = line.indexOf(";", start);
            start = semicolonPos + 1;
            semicolonPos = line.indexOf(";", start);
            // After three skips, start is just past the third semicolon, so this takes the fourth
            // field.
            line = line.substring(start, semicolonPos);
            line = code + " : " + line;
            line = TextRenderer.encodeString(line);
            choice = new SelectorItem(line.getBytes(), 2, -1, fontIndex, true, 212);
            panel.addItem(choice);
        }
        panel.layoutItems(2);
        panel.selectFirstOnScreen();
        MainCanvas.getInstance().saveCursor(10, 7, 1);
    }

    private void captureRows() {
        savedRow = selectedRow;
        for (int i = 0; i < 3; i++) {
            // Keeps the existing field objects, with their typed contents, for rebuildPanel to
            // re-add.
            rows[i] = (CurrencyField) panel.getItem(i + 1);
        }
    }

    private void saveSelection() {
        int selection = panel.indexOfSelectedVisible();
        // The picker position becomes the code, with 0 meaning USD; pendingRow must have been set
        // by command 14.
        selectedCodes[pendingRow] = (byte) selection;
        MainCanvas.getInstance().dataStore.saveCurrencies(selectedCodes);
        rebuildPanel();
        refreshRows();
        recalculateOthers();
    }

    private void rebuildPanel() {
        mode = 0;
        panel = null;
        panel = new ItemListView(220, 267);
        TextLine statusLabel = null;
        statusLabel = new TextLine(2, -1, 212, 9);
        statusLabel.setText(new StringBuffer().append("Last update: ").append((String) rateLines.elementAt(0)).toString().getBytes());
        panel.addItem(statusLabel);
        for (int i = 0; i < 3; i++) {
            panel.addItem(rows[i]);
        }//for i
        panel.layoutItems(2);
        int y = panel.contentHeight;
        int x = panel.width / 2 - 50;
        String label = TextRenderer.encodeString("USD=");
        ChoiceItem choice = new ChoiceItem(label.getBytes(), x, y, fontIndex, false, 212, 0);
        panel.addItem(choice);
        int w = TextRenderer.measureWrappedBytes(label.getBytes(), 0, -1, fontIndex, 2, 0);
        for (int i = 0; i < 3; i++) {
            if (selectedCodes[i] != 0) {
                String s = formatRate(10000000 / rateFor(selectedCodes[i]));
                String l = (String) rateLines.elementAt(selectedCodes[i]);
                int semicolonPos = l.indexOf(";");
                l = s + " " + l.substring(0, semicolonPos);
                label = TextRenderer.encodeString(l);
                choice = new ChoiceItem(label.getBytes(), x + w + 5, y, fontIndex, false, 212, 0);
                panel.addItem(choice);
                y += LangCodes.layoutTable[fontIndex][1];
            }//if
        }//for
        panel.layoutItems(2);
        panel.selectFirstOnScreen();
        panel.scrollbarVisible = false;
        MainCanvas.getInstance().saveCursor(2, 7, 1);
        // Restores the row selected before the panel was replaced, overriding selectFirstOnScreen.
        selectedRow = savedRow;
        panel.selectItem(selectedRow);
    }

    // formats a value with four decimal digits after ',' and cuts it to six characters
    private static String formatRate(long value) {
        // Peels the last four digits into the fraction, using '0' once the number runs out: 11764
        // gives "1,1764", 8103 gives "0,8103", and 123456 gives "12,3456", which is cut to
        // "12,345".
        String quotient = Long.toString(value);
        String remainderStr = "";
        for (int i = 0; i < 4; i++) {
            int length = quotient.length();
            remainderStr = (length == 0 ? new StringBuffer().append(0) : new StringBuffer().append(quotient.substring(length - 1))).append(remainderStr).toString();
            if (length > 0) {
                quotient = quotient.substring(0, length - 1);
            }
        }
        String s = (quotient.length() == 0 ? new StringBuffer().append("0") : new StringBuffer().append(quotient)).append(",").append(remainderStr).toString();
        // The integer part is at least "0" and the fraction is four digits, so the string always
        // has at least six characters.
        s = s.substring(0, 6);
        return s;
    }

    public void onStatus(int status) {
        // Status 171 also cancels the request. Every status shows the network error.
        if (status == 171) {
            MainCanvas.getInstance().cancelRequest();
        }
        MainCanvas.getInstance().showNetworkError(0);
    }
}//class
