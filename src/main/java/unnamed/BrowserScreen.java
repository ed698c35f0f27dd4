/*
 * Runs a search flow made of a search form, a value picker, a pair picker, two date pickers, a
 * result list and per-entry detail pages, each built as a 220x267 ItemListView. handleCommand
 * routes each key command by screen number to one handler. The handler moves the selection,
 * updates shared selection state such as dateFrom, categoryValue or pairIndex, or sets MainCanvas
 * nextState to switch screens. Network work is queued by setting pendingRequest, requestPhase 1
 * and busy. sendPendingRequest first fetches the status page, then sends the queued request once
 * onResponse accepts that status, and onResponse handles each reply by request type. A
 * non-negative errorCode indexes resources for a message box and swallows the next command.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Search screen that dispatches key commands by screen number to one handler per screen and
 * rebuilds a 220x267 ItemListView for each. It also runs a queued network request in two steps,
 * through pendingRequest and requestPhase.
 */
public final class BrowserScreen extends ResponseListener implements LangCodes {

    /**
     * Each build method replaces this list. Handlers and onResponse read its items by position
     * with getItem, so changing the order in which a build method adds items changes what those
     * reads return.
     */
    public ItemListView form;
    public CalendarView datePicker;
    /**
     * Byte strings indexed by fixed numbers, used for labels, headings and choices. paintContent
     * also draws resources[errorCode] as the message text.
     */
    public byte[][] resources;
    public int lang;
    /**
     * Row of the search form to reselect when buildSearchForm runs again. It is saved just before
     * the form is replaced by a picker or date screen.
     */
    public int selectedIndex = 0;
    /**
     * Result row that buildPageList selects and scrolls to. handleList sets it to the row chosen
     * before opening an entry.
     */
    public int pageIndex = 0;

    public DataLoader dataLoader;
    public Vector entries;
    public Entry currentEntry = null;
    /**
     * Index into entries of the entry opened from the result list. It stays -1 until handleList
     * sets it, and buildEntryView reads it.
     */
    private int selectedEntry = -1;

    /**
     * Request parameters filled by buildRequestFields and passed by sendPendingRequest. Only
     * indices 0 to 10 are read there. For list and pair fetches, fields[0] holds the text typed in
     * the picker's input field.
     */
    public String[] fields = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    public Vector categories;
    public Vector options;
    public Vector subOptions;
    public String categoryValue = "";
    public String optionValue = "";
    public String subOptionValue = "";
    public String encodedCategory = "";
    public String encodedOption = "";
    public String encodedSubOption = "";
    /**
     * An index of -1 means the matching value was typed by hand rather than picked from the
     * fetched list. buildRequestFields then sends only the typed value.
     */
    public int categoryIndex = -1;
    public int optionIndex = -1;
    public int subOptionIndex = -1;

    public Vector pairs;
    public String pairValue = "";
    public String encodedPairValue = "";
    public int pairIndex = -1;

    public String dateFrom = "";
    public String dateTo = "";
    public String searchText = "";

    public String encodedDateFrom = "";
    public String encodedDateTo = "";

    /**
     * Selects which vector the value picker serves: 0 categories, 1 options, 2 sub-options. -1
     * marks the pair picker, and fillCategories then adds no rows.
     */
    public int mode = 0;
    /**
     * Queued request type: -1 none, 1 value list, 6 pairs, 7 search. onResponse receives the same
     * numbers as requestType, and type 0 is the status page.
     */
    public int pendingRequest = -1;
    /**
     * Step of a queued request. 1 means the status page must be fetched first, 2 means that fetch
     * is in flight, and 0 means the queued request itself may go out.
     */
    public int requestPhase = 1;
    /**
     * Set while a request is queued or in flight. Most handlers ignore navigation and editing
     * while it is set.
     */
    public boolean busy = false;
    /**
     * Index into resources of the message box to show, or -1 for none.
     */
    public int errorCode = -1;

    public BrowserScreen(byte[][] resources) {
        dataLoader = new DataLoader();
        this.resources = resources;
        this.pageIndex = 0;
        // Read once here. The two choosers in buildSearchForm read selectedLang directly instead.
        this.lang = MainCanvas.getInstance().selectedLang;
    }

    /**
     * Drops the loader, the date picker, every list and the form, emptying each vector before
     * releasing it. With dataLoader null, sendPendingRequest returns at once afterwards.
     */
    public final void reset() {
        dataLoader = null;
        datePicker = null;
        if (categories != null) {
            categories.removeAllElements();
            categories = null;
        }
        if (options != null) {
            options.removeAllElements();
            options = null;
        }
        if (subOptions != null) {
            subOptions.removeAllElements();
            subOptions = null;
        }
        if (pairs != null) {
            pairs.removeAllElements();
            pairs = null;
        }
        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }
        if (this.form != null) {
            this.form.clearItems();
            this.form = null;
        }
    }

    public final void handleCommand(int screen, int keyCode, int commandState) {
        // A command that arrives while a message box is shown only dismisses the box and is not
        // acted on.
        if (errorCode >= 0) {
            errorCode = -1;
            return;
        }
        // Screen numbers match the values the handlers put in nextState: 12 search form, 26 value
        // picker, 27 and 28 start and end date pickers, 29 pair picker, 30 result list, 31 entry
        // view, 32 entry sub-page. Unknown screens are ignored.
        switch (screen) {
            case 12: handleSelect(keyCode, commandState); return;
            case 26: handleNavigate(keyCode, commandState); return;
            case 27: applyDate(commandState); return;
            case 28: applyDateTo(commandState); return;
            case 29: handleConfirm(keyCode, commandState); return;
            case 30: handleList(commandState); return;
            case 31: handleDetail(commandState); return;
            case 32: handleMenu(commandState); return;
        }
    }

    /**
     * Search form keys. While the selected item is in editing mode, digits one to nine go to
     * MainCanvas and other keys go to the item. When the item leaves editing mode, typing stops
     * and the text of item 6 is saved in searchText.
     */
    private void handleSelect(int keyCode, int commandState) {
        if (form.activateSelected()) {
            if (busy) return;
            if (keyCode >= MainCanvas.getInstance().digitOneCode && keyCode <= MainCanvas.getInstance().digitNineCode) {
                MainCanvas.getInstance().onDigitKey(keyCode);
                return;
            }
            form.notifySelected(commandState);
            if (!form.activateSelected()) {
                MainCanvas.getInstance().stopTyping();
                InputField input;
                searchText = (input = (InputField) form.getItem(6)).getText();
                return;
            }
        } else {
            // The non-short-circuit & evaluates both sides. The selected item receives the command
            // only when it reports handling it and no request is pending.
            if (form.selectedItemHandled() & !busy) {
                form.notifySelected(commandState);
                return;
            }
            // Command 1 moves the selection up and command 3 moves it down. Command 5 validates
            // and queues the search, command 6 sets nextState to 1, and command 7 opens whichever
            // row is selected.
            switch (commandState) {
                case 1: if (!busy) { form.moveSelectionUp(); return; } break;
                case 3: if (!busy) { form.moveSelectionDown(); return; } break;
                // validateInput returns -1 only when every check passes. The fields are filled
                // before the search (type 7) is queued, and requestPhase 1 makes the status page
                // go out first.
                case 5: if (!busy) { if (validateInput() >= 0) return; buildRequestFields(); requestPhase = 1; pendingRequest = 7; busy = true; } break;
                case 6: if (!busy) MainCanvas.getInstance().nextState = 1; break;
                case 7: if (!busy) { handleOption(commandState); return; } break;
            }
        }
    }

    /**
     * Value picker keys, handled like the search form. Text typed into item 1 is stored in
     * fields[0] when editing ends, and that text is later sent as the filter of the list fetch.
     */
    private void handleNavigate(int keyCode, int commandState) {
        if (form.activateSelected()) {
            if (busy) return;
            if (keyCode >= MainCanvas.getInstance().digitOneCode && keyCode <= MainCanvas.getInstance().digitNineCode) {
                MainCanvas.getInstance().onDigitKey(keyCode);
                return;
            }
            form.notifySelected(commandState);
            if (!form.activateSelected()) {
                MainCanvas.getInstance().stopTyping();
                InputField input;
                fields[0] = (input = (InputField) form.getItem(1)).getText();
                return;
            }
        } else {
            if (form.selectedItemHandled() & !busy) {
                form.notifySelected(commandState);
                return;
            }
            switch (commandState) {
                case 1: if (!busy) { form.moveSelectionUp(); return; } break;
                case 3: if (!busy) { form.moveSelectionDown(); return; } break;
                // Only when chooser item 0 is on choice 0 does command 5 queue a list fetch (type
                // 1). On any other choice the command is consumed and nothing is sent.
                case 5: if (!busy) { ExpandableItem expandable; int selected; if ((selected = (expandable = (ExpandableItem) form.getItem(0)).getSelectedIndex()) == 0) { requestPhase = 1; pendingRequest = 1; busy = true; } return; } break;
                // commitSelection stores the picked or typed value according to mode and returns
                // to screen 12.
                case 6: if (!busy) commitSelection(); break;
                // Command 7 is passed to the item first. Typing starts only if that put the item
                // into editing mode.
                case 7: form.notifySelected(commandState); if (form.activateSelected()) { MainCanvas.getInstance().startTyping(0); return; } break;
            }
        }
    }

    /**
     * Pair picker keys. The entered text goes to fields[0] as in the value picker, and is also
     * printed to standard output.
     */
    private void handleConfirm(int keyCode, int commandState) {
        if (form.activateSelected()) {
            if (busy) return;
            if (keyCode >= MainCanvas.getInstance().digitOneCode && keyCode <= MainCanvas.getInstance().digitNineCode) {
                MainCanvas.getInstance().onDigitKey(keyCode);
                return;
            }
            form.notifySelected(commandState);
            if (!form.activateSelected()) {
                MainCanvas.getInstance().stopTyping();
                InputField input;
                String text = (input = (InputField) form.getItem(1)).getText();
                fields[0] = text;
                System.out.println(new StringBuffer().append("OK  ").append(text).toString());
                return;
            }
        } else {
            if (form.selectedItemHandled() & !busy) {
                form.notifySelected(commandState);
                return;
            }
            switch (commandState) {
                case 1: if (!busy) { form.moveSelectionUp(); return; } break;
                case 3: if (!busy) { form.moveSelectionDown(); return; } break;
                // Queues the pair fetch (type 6) when chooser item 0 is on choice 0.
                case 5: if (!busy) buildSearchRequest(); break;
                case 6: if (!busy) {
                    SwitchItem switchItem;
                    int index;
                    // getCount is used as the chosen row. Row 0 is the None entry that fillPairs
                    // inserts, so choosing it clears pairValue. A negative count clears pairValue
                    // and leaves pairIndex as set by buildPairPicker.
                    if ((index = (switchItem = (SwitchItem) form.getItem(2)).getCount()) >= 0) {
                        LabeledText pair = (LabeledText) pairs.elementAt(index);
                        pairValue = index == 0 ? "" : pair.target;
                        pairIndex = index;
                    } else {
                        pairValue = "";
                    }
                    MainCanvas.getInstance().nextState = 12;
                } break;
                case 7: if (!busy) { form.notifySelected(commandState); if (form.activateSelected()) { MainCanvas.getInstance().startTyping(0); return; } } break;
            }
        }
    }

    private void applyDate(int commandState) {
        // The key reaches the picker first, so the text read below already reflects this key.
        // Commands 6 and 7 both store the shown date as dateFrom and return to the search form.
        if (datePicker != null) datePicker.onKey(commandState);
        switch (commandState) {
            case 6:
            case 7:
                dateFrom = datePicker.dateText();
                MainCanvas.getInstance().nextState = 12;
                break;
        }
    }

    private void applyDateTo(int commandState) {
        // Same as applyDate, but the chosen date is stored in dateTo.
        if (datePicker != null) datePicker.onKey(commandState);
        switch (commandState) {
            case 6:
            case 7:
                dateTo = datePicker.dateText();
                MainCanvas.getInstance().nextState = 12;
                break;
        }
    }

    /**
     * Result list keys. Commands 5 and 7 open the selected entry only when results exist. The
     * placeholder row shown for no results therefore leads nowhere.
     */
    private void handleList(int commandState) {
        switch (commandState) {
            case 1: form.moveSelectionUp(); return;
            case 3: form.moveSelectionDown(); return;
            case 5:
            case 7:
                if (entries.size() > 0) {
                    // The visible selection index is taken as the entry index. It is also saved in
                    // pageIndex so the list reopens on the same row.
                    selectedEntry = form.indexOfSelectedVisible();
                    pageIndex = selectedEntry;
                    MainCanvas.getInstance().nextState = 31;
                }
                break;
            case 6: MainCanvas.getInstance().nextState = 12; break;
        }
    }

    /**
     * Entry view keys. Choice 0 builds the departure page and choice 1 the arrival page. Any other
     * choice still moves to screen 32, showing whatever form is current.
     */
    private void handleDetail(int commandState) {
        switch (commandState) {
            case 1: form.moveSelectionUp(); return;
            case 3: form.moveSelectionDown(); return;
            case 5:
            case 7:
                int choice;
                if ((choice = form.indexOfSelectedVisible()) == 0) buildEntryForm();
                else if (choice == 1) buildEntryDetailForm();
                MainCanvas.getInstance().nextState = 32;
                break;
            case 6: MainCanvas.getInstance().nextState = 30; break;
        }
    }

    /**
     * Entry sub-page keys. Only scrolling and going back to the entry view (screen 31) are
     * handled.
     */
    private void handleMenu(int commandState) {
        switch (commandState) {
            case 1: form.moveSelectionUp(); return;
            case 3: form.moveSelectionDown(); return;
            case 6: MainCanvas.getInstance().nextState = 31; break;
        }
    }

    /**
     * Rows of the form built by buildSearchForm. Rows 0 and 1 open the two date pickers, rows 2 to
     * 4 open the value picker in modes 0 to 2, and row 5 opens the pair picker. Rows 6 to 8 are
     * handed to the item itself.
     */
    private void handleOption(int commandState) {
        switch (form.indexOfSelectedVisible()) {
            // selectedIndex lets buildSearchForm reselect this row when the user comes back.
            case 0: selectedIndex = form.indexOfSelectedVisible(); MainCanvas.getInstance().nextState = 27; return;
            case 1: selectedIndex = form.indexOfSelectedVisible(); MainCanvas.getInstance().nextState = 28; return;
            // mode must be set before buildValuePicker runs, because fillCategories picks its
            // source vector from it.
            case 2: mode = 0; buildValuePicker(); MainCanvas.getInstance().nextState = 26; return;
            case 3: mode = 1; buildValuePicker(); MainCanvas.getInstance().nextState = 26; return;
            case 4: mode = 2; buildValuePicker(); MainCanvas.getInstance().nextState = 26; return;
            case 5: mode = -1; buildPairPicker(); MainCanvas.getInstance().nextState = 29; return;
            case 6: form.notifySelected(commandState); if (form.activateSelected()) MainCanvas.getInstance().startTyping(0);
            case 7: form.notifySelected(commandState); return;
            case 8: form.notifySelected(commandState); return;
        }
    }

    /**
     * Sets error 153 when either date is empty and no search text was typed, or when category or
     * option has neither a list index nor a typed value. Otherwise errorCode is still -1, because
     * handleCommand only gets this far when no error is shown. Example: dateFrom "" with text
     * "abc" passes the date check.
     */
    private int validateInput() {
        InputField input;
        String text = (input = (InputField) form.getItem(6)).getText();
        if ((dateFrom.length() == 0 && text.length() == 0) || (dateTo.length() == 0 && text.length() == 0) || (categoryIndex < 0 && categoryValue.length() == 0) || (optionIndex < 0 && optionValue.length() == 0)) {
            errorCode = 153;
        }
        return errorCode;
    }

    /**
     * Copies the selection state into fields in this layout: 0 and 2 category path and value, 1
     * and 3 option, 4 and 5 sub-option, 6 and 7 formatted dates, 8 search text, 9 chooser flag, 10
     * pair target.
     */
    private void buildRequestFields() {
        dataLoader.dateParam = TextRenderer.formatDate(dateFrom);
        dataLoader.dateParam.replace('-', ':');

        String dateFromText = TextRenderer.formatDate(dateFrom);
        fields[6] = dateFromText;
        String dateToText = TextRenderer.formatDate(dateTo);
        fields[7] = dateToText;

        // Starts from a blank entry. A typed value fills only value, so path stays empty, and an
        // empty category list also leaves both blank.
        ListEntry category = new ListEntry("", "", "");
        if (categoryIndex >= 0) {
            if (categories.size() > 0) category = (ListEntry) categories.elementAt(categoryIndex);
        } else {
            if (!categoryValue.equals("")) category.value = categoryValue;
        }
        fields[0] = category.path;
        fields[2] = category.value;

        ListEntry option = new ListEntry("", "", "");
        if (optionIndex >= 0) {
            if (options.size() > 0) option = (ListEntry) options.elementAt(optionIndex);
        } else {
            if (!optionValue.equals("")) option.value = optionValue;
        }
        fields[1] = option.path;
        fields[3] = option.value;

        ListEntry subOption = new ListEntry("", "", "");
        if (subOptionIndex >= 0) {
            // Index 0 of subOptions is the None row, so a sub-option is copied only for an index
            // above 0 in a list of more than one entry.
            if (subOptions.size() > 1 & subOptionIndex > 0) subOption = (ListEntry) subOptions.elementAt(subOptionIndex);
        } else {
            if (!subOptionValue.equals("")) subOption.value = subOptionValue;
        }
        fields[4] = subOption.path;
        fields[5] = subOption.value;

        LabeledText pairEntry = new LabeledText("", "");
        // The same rule as for sub-options: pair row 0 is None, so only pairIndex above 0 sends a
        // pair target.
        if (pairs != null && pairs.size() > 1 & pairIndex > 0) pairEntry = (LabeledText) pairs.elementAt(pairIndex);
        fields[10] = pairEntry.target;

        // Item 6 is the search text input added by buildSearchForm.
        InputField searchInput = (InputField) form.getItem(6);
        fields[8] = searchInput.getText();

        ExpandableItem expandable;
        int selected;
        // Item 7 is the first chooser added by buildSearchForm; its choice 0 maps to "true".
        fields[9] = (selected = (expandable = (ExpandableItem) form.getItem(7)).getSelectedIndex()) == 0 ? "true" : "false";
    }

    /**
     * Saves the search form row before the form is replaced. The new form holds chooser item 0,
     * input item 1 and list item 2, the positions read by handleNavigate, commitSelection and
     * onResponse type 1.
     */
    private void buildValuePicker() {
        selectedIndex = this.form.indexOfSelectedVisible();
        this.form = null;
        this.form = new ItemListView(220, 267);
        this.form.scrollbarVisible = false;

        ExpandableItem expandable1;
        (expandable1 = new ExpandableItem(this.form, 2, -1, 210, 21, 4, null, 0, lang)).addChoice(resources[91], -1);
        expandable1.addChoice(resources[90], -1);
        expandable1.setSelected(0);
        this.form.addItem(expandable1);

        this.form.addItem(new InputField(null, 2, -1, 4, 10, 210, 0, lang));

        SwitchItem list = new SwitchItem(2, -1, 210, 207, false);
        fillCategories(list);
        this.form.addItem(list);

        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
        // Makes the new form the active menu in MainCanvas.
        MainCanvas.getInstance().activeMenu = this.form;
    }

    /**
     * Builds the pair picker with the same three item positions as the value picker. Its list
     * comes from fillPairs.
     */
    private void buildPairPicker() {
        selectedIndex = this.form.indexOfSelectedVisible();
        this.form = null;
        this.form = new ItemListView(220, 267);
        this.form.scrollbarVisible = false;
        // Cleared so that buildRequestFields sends no pair unless a row above 0 is chosen again.
        pairIndex = -1;

        ExpandableItem expandable1;
        (expandable1 = new ExpandableItem(this.form, 2, -1, 210, 21, 4, null, 0, lang)).addChoice(resources[94], -1);
        expandable1.addChoice(resources[93], -1);
        expandable1.setSelected(0);
        this.form.addItem(expandable1);

        this.form.addItem(new InputField(null, 2, -1, 4, 10, 210, 0, lang));

        SwitchItem list = new SwitchItem(2, -1, 210, 207, false);
        fillPairs(list);
        this.form.addItem(list);

        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
        MainCanvas.getInstance().activeMenu = this.form;
    }

    /**
     * Queues a pair fetch (type 6) when chooser item 0 is on choice 0. The request goes out
     * through the usual status-page step.
     */
    private void buildSearchRequest() {
        ExpandableItem expandable;
        int selected;
        if ((selected = (expandable = (ExpandableItem) form.getItem(0)).getSelectedIndex()) == 0) {
            requestPhase = 1;
            pendingRequest = 6;
            busy = true;
        }
    }

    /**
     * Builds heading and value rows from resources 105 to 108 and the departure airport, terminal,
     * time and date of currentEntry. currentEntry must already be set by buildEntryView.
     */
    private void buildEntryForm() {
        this.form = new ItemListView(220, 267);

        ChoiceItem item = new ChoiceItem(this.resources[105], 2, -1, 3, false, 201, 0);
        this.form.addItem(item);

        ChoiceItem pfItem = new ChoiceItem(currentEntry.departureAirport.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem);

        ChoiceItem item2 = new ChoiceItem(this.resources[106], 2, -1, 3, false, 201, 0);
        this.form.addItem(item2);

        ChoiceItem pfItem2 = new ChoiceItem(currentEntry.departureTerminal.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem2);

        ChoiceItem item3 = new ChoiceItem(this.resources[107], 2, -1, 3, false, 201, 0);
        this.form.addItem(item3);

        ChoiceItem pfItem3 = new ChoiceItem(currentEntry.departureTime.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem3);

        ChoiceItem item4 = new ChoiceItem(this.resources[108], 2, -1, 3, false, 201, 0);
        this.form.addItem(item4);

        ChoiceItem pfItem4 = new ChoiceItem(currentEntry.departureDate.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem4);

        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
    }

    /**
     * Builds the same headings for the arrival fields, plus heading 109 with remarks. It saves the
     * selected row and clears the old form before building the new one.
     */
    private void buildEntryDetailForm() {
        selectedIndex = this.form.indexOfSelectedVisible();
        this.form.clearItems();
        this.form = null;
        TextRenderer.collectGarbage();
        this.form = new ItemListView(220, 267);

        ChoiceItem item = new ChoiceItem(this.resources[105], 2, -1, 3, false, 201, 0);
        this.form.addItem(item);

        ChoiceItem pfItem = new ChoiceItem(currentEntry.arrivalAirport.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem);

        ChoiceItem item2 = new ChoiceItem(this.resources[106], 2, -1, 3, false, 201, 0);
        this.form.addItem(item2);

        ChoiceItem pfItem2 = new ChoiceItem(currentEntry.arrivalTerminal.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem2);

        ChoiceItem item3 = new ChoiceItem(this.resources[107], 2, -1, 3, false, 201, 0);
        this.form.addItem(item3);

        ChoiceItem pfItem3 = new ChoiceItem(currentEntry.arrivalTime.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem3);

        ChoiceItem item4 = new ChoiceItem(this.resources[108], 2, -1, 3, false, 201, 0);
        this.form.addItem(item4);

        ChoiceItem pfItem4 = new ChoiceItem(currentEntry.arrivalDate.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem4);

        ChoiceItem item5 = new ChoiceItem(this.resources[109], 2, -1, 3, false, 201, 0);
        this.form.addItem(item5);

        ChoiceItem pfItem5 = new ChoiceItem(currentEntry.remarks.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem5);

        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
    }

    /**
     * Sets the date picker to today's date. Calendar fields 2, 1 and 5 are MONTH (zero-based),
     * YEAR and DAY_OF_MONTH.
     */
    public final void loadToday() {
        this.datePicker = new CalendarView();
        Date date;
        (date = new Date()).getTime();
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(date);
        int month = calendar.get(2);
        int year = calendar.get(1);
        int day = calendar.get(5);
        this.datePicker.setDate(year, month, day);
    }

    /**
     * Does the same as loadToday, giving the other date screen a new picker set to today.
     */
    public final void loadTodayCopy() {
        this.datePicker = new CalendarView();
        Date date;
        (date = new Date()).getTime();
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(date);
        int month = calendar.get(2);
        int year = calendar.get(1);
        int day = calendar.get(5);
        this.datePicker.setDate(year, month, day);
    }

    /**
     * Clips to the full 240x320 screen. The form paints into its own buffer, which is then drawn
     * at x, y, and any error box is drawn on top of it.
     */
    public final void paintContent(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if (this.form != null) {
            this.form.paint();
            g.drawImage(this.form.buffer, x, y, 0);
        }
        if (errorCode >= 0) {
            MainCanvas.getInstance().drawMessageBox(g, 20, 100, 200, 40, resources[errorCode], false);
        }
    }

    /**
     * Centres the picker on the 240x320 screen. For example, a width of 200 gives x = (240 - 200)
     * / 2 = 20.
     */
    public final void paintDate(Graphics g) {
        int x = (240 - CalendarView.getWidth()) / 2;
        int y = (320 - CalendarView.getHeight()) / 2;
        this.datePicker.paint(g, x, y);
    }

    /**
     * Encodes the current values for display and keeps the encoded strings in their fields. It
     * then builds rows 0 to 8 in the order handleOption expects: six labels, search input item 6,
     * and choosers items 7 and 8.
     */
    public final void buildSearchForm() {
        encodedDateFrom = TextRenderer.encodeString(dateFrom);
        encodedDateTo = TextRenderer.encodeString(dateTo);
        encodedCategory = TextRenderer.encodeString(categoryValue);
        encodedOption = TextRenderer.encodeString(optionValue);
        encodedSubOption = TextRenderer.encodeString(subOptionValue);
        encodedPairValue = TextRenderer.encodeString(pairValue);
        TextRenderer.encodeString(searchText);

        // The old form's items are cleared and the form is released before garbage collection, so
        // the new form is built after the old one can be freed.
        if (this.form != null) this.form.clearItems();
        this.form = null;
        TextRenderer.collectGarbage();
        this.form = new ItemListView(220, 267);

        LabelItem label1;
        (label1 = new LabelItem(resources[72], 2, 4, 210, 120, lang)).textData = encodedDateFrom.getBytes();
        this.form.addItem(label1);

        LabelItem label2;
        (label2 = new LabelItem(resources[73], 2, 4, 210, 120, lang)).textData = encodedDateTo.getBytes();
        this.form.addItem(label2);

        LabelItem label3;
        (label3 = new LabelItem(resources[74], 2, 4, 210, 120, lang)).textData = encodedCategory.getBytes();
        this.form.addItem(label3);

        LabelItem label4;
        (label4 = new LabelItem(resources[75], 2, 4, 210, 120, lang)).textData = encodedOption.getBytes();
        this.form.addItem(label4);

        LabelItem label5;
        (label5 = new LabelItem(resources[76], 2, 4, 210, 120, lang)).textData = encodedSubOption.getBytes();
        this.form.addItem(label5);

        LabelItem label6;
        (label6 = new LabelItem(resources[77], 2, 4, 210, 120, lang)).textData = encodedPairValue.getBytes();
        this.form.addItem(label6);

        InputField input;
        (input = new InputField(resources[78], 2, -1, 4, 10, 210, 120, lang)).setText(searchText);
        this.form.addItem(input);

        ExpandableItem expandable1;
        (expandable1 = new ExpandableItem(this.form, 2, -1, 210, 21, 4, MainCanvas.getInstance().strings[79], 120, MainCanvas.getInstance().selectedLang)).addChoice(resources[81], -1);
        expandable1.addChoice(resources[80], -1);
        expandable1.setSelected(0);
        this.form.addItem(expandable1);

        ExpandableItem expandable2;
        (expandable2 = new ExpandableItem(this.form, 2, -1, 210, 21, 4, resources[82], 120, MainCanvas.getInstance().selectedLang)).addChoice(resources[83], -1);
        expandable2.addChoice(resources[84], -1);
        expandable2.addChoice(resources[85], -1);
        expandable2.addChoice(resources[86], -1);
        expandable2.addChoice(resources[87], -1);
        expandable2.setSelected(0);
        this.form.addItem(expandable2);

        this.form.layoutItems(10);
        this.form.selectFirstOnScreen();
        // Reselects the row saved before the user left the form, so returning from a picker lands
        // on the same row.
        this.form.selectItem(selectedIndex);
        TextRenderer.collectGarbage();
    }

    /**
     * Adds one ChoiceItem per entry of the vector that mode selects to the given list, refreshes
     * it and returns the same list.
     */
    private SwitchItem fillCategories(SwitchItem list) {
        Vector source = null;

        // Mode 2 inserts "None" at index 0 of subOptions, once, which is why sub-option index 0
        // means no choice. Mode -1 leaves source null, so the list stays empty.
        if (mode == 0) {
            source = categories;
        } else if (mode == 1) {
            source = options;
        } else if (mode == 2) {
            ListEntry noneEntry = new ListEntry("None", "None", "None");
            if (subOptions == null) subOptions = new Vector();
            if (subOptions.size() == 0 || !((ListEntry) subOptions.elementAt(0)).title.equals("None")) subOptions.insertElementAt(noneEntry, 0);
            source = subOptions;
        }

        if (source != null) {
            int count = source.size();
            // An empty source gets one unselectable placeholder row from strings[154]. Otherwise
            // each entry shows its encodedTitle.
            if (count == 0) {
                list.addItem(new ChoiceItem(MainCanvas.getInstance().strings[154], 2, -1, 4, false, 202, -1));
            } else {
                for (int i = 0; i < count; i++) {
                    ListEntry entry = (ListEntry) source.elementAt(i);
                    list.addItem(new ChoiceItem(entry.encodedTitle.getBytes(), 2, -1, 4, true, 202, 0));
                }
            }
        }
        list.refresh();
        return list;
    }

    /**
     * Makes sure pairs exists and starts with a None row, then adds one ChoiceItem per pair
     * showing encodedSource. Because the None row is always present, no empty placeholder is
     * needed here.
     */
    private SwitchItem fillPairs(SwitchItem list) {
        LabeledText noneItem = new LabeledText("None", "None");
        if (pairs == null) pairs = new Vector();
        // Row 0 becomes "None", once, matching the index 0 checks in handleConfirm and
        // buildRequestFields.
        if (pairs.size() == 0 || !((LabeledText) pairs.elementAt(0)).source.equals("None")) pairs.insertElementAt(noneItem, 0);

        if (pairs != null) {
            int count = pairs.size();
            for (int i = 0; i < count; i++) {
                LabeledText pair = (LabeledText) pairs.elementAt(i);
                list.addItem(new ChoiceItem(pair.encodedSource.getBytes(), 2, -1, 4, true, 202, 0));
            }
        }
        list.refresh();
        return list;
    }

    public final void onResponse(int requestType, String responseText, byte[] responseData) {
        int result;
        switch (requestType) {
            case 0:
                // Type 0 answers the status-page fetch. A result of 1 with non-empty sessionKey
                // moves to phase 0, so the queued request goes out on the next sendPendingRequest.
                // A result of 1 with empty sessionKey drops the request and shows error 170.
                if ((result = dataLoader.parseStatus(responseText)) == 1) {
                    if (dataLoader.sessionKey.length() > 0) {
                        requestPhase = 0;
                    } else {
                        pendingRequest = -1;
                        MainCanvas.getInstance().setWaitFlag(-1);
                        errorCode = 170;
                    }
                } else {
                    pendingRequest = -1;
                    MainCanvas.getInstance().setWaitFlag(-1);
                    // Each listed negative result maps to message 156 to 159. Any other result
                    // drops the request and leaves errorCode unchanged.
                    if (result == -100) {
                        errorCode = 156;
                    } else if (result == -200) {
                        errorCode = 157;
                    } else if (result == -300) {
                        errorCode = 158;
                    } else if (result == -400) {
                        errorCode = 159;
                    }
                }
                busy = false;
                break;
            // A list reply is stored in the vector chosen by mode. List item 2 of the open value
            // picker is then emptied and refilled, which for mode 2 adds the None row again.
            case 1:
                SwitchItem list;
                pendingRequest = -1;
                MainCanvas.getInstance().setWaitFlag(1);
                if (mode == 0) {
                    categories = dataLoader.parseList(responseText);
                } else if (mode == 1) {
                    options = dataLoader.parseList(responseText);
                } else if (mode == 2) {
                    subOptions = dataLoader.parseList(responseText);
                }
                (list = (SwitchItem) form.getItem(2)).clearItems();
                fillCategories(list);
                list.refresh();
                MainCanvas.getInstance().setWaitFlag(-1);
                MainCanvas.getInstance().saveCursor(71, 13, 1);
                busy = false;
                break;
            // A pair reply replaces pairs. An empty reply shows placeholder strings[155];
            // otherwise fillPairs inserts the None row and adds the pairs.
            case 6:
                pendingRequest = -1;
                pairs = DataLoader.parsePairs(responseText);
                MainCanvas.getInstance().setWaitFlag(1);
                (list = (SwitchItem) form.getItem(2)).clearItems();
                if (pairs.size() == 0) {
                    list.addItem(new ChoiceItem(MainCanvas.getInstance().strings[155], 2, -1, 4, false, 212, 0));
                } else {
                    fillPairs(list);
                }
                MainCanvas.getInstance().setWaitFlag(-1);
                busy = false;
                break;
            // A search reply fills entries, and the screen moves to the result list (screen 30).
            case 7:
                pendingRequest = -1;
                MainCanvas.getInstance().setWaitFlag(1);
                entries = dataLoader.parseEntries(responseText);
                MainCanvas.getInstance().setWaitFlag(-1);
                busy = false;
                MainCanvas.getInstance().nextState = 30;
                break;
            // Unknown request types return without asking for a repaint.
            default:
                return;
        }
        MainCanvas.getInstance().needsRepaint = true;
    }

    /**
     * Runs once per call. In phase 1 it sends the status page fetch and moves to phase 2, so it is
     * not sent twice. Phase 2 sends nothing while waiting for the reply. In phase 0 it sends the
     * queued request once and clears pendingRequest.
     */
    public final void sendPendingRequest() {
        if (pendingRequest == -1) return;
        if (dataLoader == null) return;
        MainCanvas.getInstance().setWaitFlag(111);
        if (requestPhase == 0) {
            switch (pendingRequest) {
                case 1:
                    dataLoader.fetchCategories(MainCanvas.getInstance().webLoader, fields[0], this);
                    break;
                case 6:
                    dataLoader.fetchPairs(MainCanvas.getInstance().webLoader, fields[0], this);
                    break;
                case 7:
                    dataLoader.fetchSearch(MainCanvas.getInstance().webLoader, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[9], fields[8], fields[10], this);
                    break;
            }
            pendingRequest = -1;
            return;
        }
        if (requestPhase == 1) {
            requestPhase = 2;
            String imei = MainCanvas.getInstance().imei;
            // Example search trace: handleSelect queues type 7 in phase 1. This call fetches the
            // status page and sets phase 2. onResponse type 0 with result 1 and a session key sets
            // phase 0. The next call sends fetchSearch, and onResponse type 7 opens screen 30.
            DataLoader.fetchPage(MainCanvas.getInstance().webLoader, imei, this, MainCanvas.getInstance().statusText);
        }
    }

    /**
     * Adds four rows per entry: a summary line, the departure airport, the arrival airport and
     * resources[110]. Only the summary row is created with the boolean argument true. With no
     * entries, a single placeholder row from resources[160] is shown.
     */
    public final void buildPageList() {
        int size = this.entries.size();
        this.form = new ItemListView(220, 267);

        String separator = TextRenderer.encodeString(" - ");
        String openParen = TextRenderer.encodeString(" (");

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Entry entry = (Entry) this.entries.elementAt(i);
                // Summary line layout: departure time, separator, arrival time, " (", airline code
                // and flight number, then a tab character (char 9).
                String entryLine = new StringBuffer().append(entry.departureTime).append(separator).append(entry.arrivalTime).append(openParen).append(entry.airlineCode).append(entry.flightNumber).append((char) 9).toString();
                this.form.addItem(new ChoiceItem(entryLine.getBytes(), 2, -1, 5, true, 201, 0));
                String departure = entry.departureAirport;
                String arrival = entry.arrivalAirport;
                this.form.addItem(new ChoiceItem(departure.getBytes(), 2, -1, 4, false, 201, 0));
                this.form.addItem(new ChoiceItem(arrival.getBytes(), 2, -1, 4, false, 201, 0));
                this.form.addItem(new ChoiceItem(this.resources[110], 2, -1, 4, false, 201, 0));
            }
        } else {
            this.form.addItem(new ChoiceItem(this.resources[160], 2, -1, 5, false, 201, -1));
        }

        System.out.println("end make page");
        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
        // Reselects and scrolls to the row saved in pageIndex, so returning from an entry keeps
        // the user's place.
        this.form.selectItem(this.pageIndex);
        this.form.scrollToItem(this.pageIndex);
        MainCanvas.getInstance().needsRepaint = true;
    }

    /**
     * Requires selectedEntry to have been set by handleList. The entry it picks becomes
     * currentEntry, which the two sub-page builders then read.
     */
    public final void buildEntryView() {
        this.currentEntry = (Entry) this.entries.elementAt(this.selectedEntry);
        this.form = new ItemListView(220, 267);

        ChoiceItem item = new ChoiceItem(this.resources[96], 2, -1, 3, false, 201, 0);
        this.form.addItem(item);
        ChoiceItem item2 = new ChoiceItem(currentEntry.airline.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(item2);

        ChoiceItem item3 = new ChoiceItem(this.resources[97], 2, -1, 3, false, 201, 0);
        this.form.addItem(item3);
        ChoiceItem item4 = new ChoiceItem(currentEntry.flightNumber.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(item4);

        ChoiceItem item5 = new ChoiceItem(this.resources[98], 2, -1, 3, false, 201, 0);
        this.form.addItem(item5);
        ChoiceItem item6 = new ChoiceItem(currentEntry.aircraft.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(item6);

        ChoiceItem item7 = new ChoiceItem(this.resources[99], 2, -1, 3, false, 201, 0);
        this.form.addItem(item7);

        int totalMinutes;
        // minutes is parsed as a decimal count; Integer.parseInt throws NumberFormatException for
        // text that is not a decimal integer. Example: "135" gives 2 hours and 15 minutes, shown
        // as "2 hr. 15 min.". "45" gives 0 hours, so the hour part is left out: "45 min.".
        int hours = (totalMinutes = Integer.parseInt(currentEntry.minutes)) / 60;
        int minutes = totalMinutes % 60;
        String hoursText = "";
        if (hours > 0) hoursText = new StringBuffer().append("").append(hours).append(" hr. ").toString();
        String minutesText = new StringBuffer().append("").append(minutes).toString();
        String durationText = new StringBuffer().append(hoursText).append(minutesText).append(" min.").toString();
        ChoiceItem pfItem = new ChoiceItem(TextRenderer.encodeBytes(durationText.getBytes()), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem);

        ChoiceItem item8 = new ChoiceItem(this.resources[100], 2, -1, 5, true, 201, 0);
        this.form.addItem(item8);
        ChoiceItem item9 = new ChoiceItem(currentEntry.departureAirport.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(item9);

        ChoiceItem item10 = new ChoiceItem(this.resources[101], 2, -1, 5, true, 201, 0);
        this.form.addItem(item10);
        ChoiceItem item11 = new ChoiceItem(currentEntry.arrivalAirport.getBytes(), 2, -1, 4, false, 201, 0);
        this.form.addItem(item11);

        ChoiceItem item12 = new ChoiceItem(this.resources[102], 2, -1, 3, false, 201, 0);
        this.form.addItem(item12);
        ChoiceItem pfItem2 = new ChoiceItem(TextRenderer.encodeBytes(currentEntry.stops.getBytes()), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem2);

        ChoiceItem item13 = new ChoiceItem(this.resources[103], 2, -1, 3, false, 201, 0);
        this.form.addItem(item13);
        ChoiceItem pfItem3 = new ChoiceItem(TextRenderer.encodeBytes(currentEntry.days.getBytes()), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem3);

        ChoiceItem item14 = new ChoiceItem(this.resources[104], 2, -1, 3, false, 201, 0);
        this.form.addItem(item14);
        ChoiceItem pfItem4 = new ChoiceItem(TextRenderer.encodeBytes(currentEntry.operator.getBytes()), 2, -1, 4, false, 201, 0);
        this.form.addItem(pfItem4);

        this.form.layoutItems(2);
        this.form.selectFirstOnScreen();
    }

    /**
     * Chooser choice 0 takes the row picked in list item 2; any other choice takes the text typed
     * in item 1. It always returns to the search form and reports whether a value was stored.
     */
    private boolean commitSelection() {
        boolean changed = false;
        ExpandableItem expandable;
        int selected;
        if ((selected = (expandable = (ExpandableItem) form.getItem(0)).getSelectedIndex()) == 0) {
            SwitchItem switchItem;
            int switchIndex;
            if ((switchIndex = (switchItem = (SwitchItem) form.getItem(2)).getCount()) >= 0) {
                changed = true;
                if (mode == 0) {
                    categoryValue = ((ListEntry) categories.elementAt(switchIndex)).value;
                    categoryIndex = switchIndex;
                } else if (mode == 1) {
                    optionValue = ((ListEntry) options.elementAt(switchIndex)).value;
                    optionIndex = switchIndex;
                } else if (mode == 2) {
                    // Sub-option row 0 is the None entry, so it clears the value but still records
                    // index 0. buildRequestFields then sends no sub-option.
                    if (switchIndex == 0) {
                        subOptionValue = "";
                    } else {
                        ListEntry entry = (ListEntry) subOptions.elementAt(switchIndex);
                        subOptionValue = entry.value;
                    }
                    subOptionIndex = switchIndex;
                }
            } else {
                if (mode == 0) {
                    categoryValue = "";
                } else if (mode == 1) {
                    optionValue = "";
                } else if (mode == 2) {
                    subOptionValue = "";
                }
            }
        } else {
            InputField input;
            String text;
            // Typed text sets the index to -1 so buildRequestFields uses the typed value. Empty
            // text leaves the stored selection as it was.
            if ((text = (input = (InputField) form.getItem(1)).getText()).length() > 0) {
                changed = true;
                if (mode == 0) {
                    categoryValue = text;
                    categoryIndex = -1;
                } else if (mode == 1) {
                    optionValue = text;
                    optionIndex = -1;
                } else if (mode == 2) {
                    subOptionValue = text;
                    subOptionIndex = -1;
                }
            }
        }
        MainCanvas.getInstance().nextState = 12;
        return changed;
    }

    /**
     * Returns the queue to idle, with phase 1 ready for the next request, and shows
     * resources[statusCode] as the error. Status 171 also cancels the request in MainCanvas, and
     * 169 also sets the overlay code.
     */
    public final void onStatus(int statusCode) {
        pendingRequest = -1;
        requestPhase = 1;
        busy = false;
        errorCode = statusCode;
        if (statusCode == 171) {
            MainCanvas.getInstance().cancelRequest();
        }
        MainCanvas.getInstance().showNetworkError(0);
        if (statusCode == 169) {
            MainCanvas.getInstance().overlayCode = 169;
        }
    }
}
