/*
 * Lets the user pick a city, a date range and categories, request matching events over HTTP, and
 * browse saved searches and their events. An int state selects which view dispatchState builds and
 * which handler handleKey calls: 0 city list, 1 search form, 2 and 3 the start and end date
 * pickers, 4 event list, 5 event detail, 6 saved searches. Each view is rebuilt into the shared
 * ItemList menu, and the handlers turn the menu's selected index back into an index into cities,
 * savedEvents or events. submitSearch sends the request with this screen as listener; onLoaded
 * parses the XML reply, stores the events with a labelled SavedEvent and returns to state 6.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;

public final class EventScreen extends BaseScreen
        implements RequestListener
{
    /**
     * Parsed form of one stored city record; if bit k of categoryMask is set, element k of
     * categoryKeys applies to this city.
     */
    private static final class City
    {
        /**
         * One byte longer than the name itself, so the last byte stays zero.
         */
        public byte[] name;
        public short id;
        public short categoryMask;

        private City() {}
    }

    /**
     * Entries of the soft key menu shown over the saved list; the values 17 and 18 match the cases
     * in onSoftKey.
     */
    public SoftKey[] menuItems;
    /**
     * True until the search form fills in its default dates; reset sets it again, so each newly
     * chosen city starts from the defaults.
     */
    public boolean firstRun;
    public ItemList menu;
    public CalendarPicker startPicker;
    public CalendarPicker endPicker;
    public int state;
    public Vector savedEvents;
    public Vector categoryKeys;
    public Vector cities;
    public Vector events;
    /**
     * One '0' or '1' for each category the chosen city offers, in ascending bit order, recording
     * the boxes checked at the last submit so showSearchForm can restore them; empty means nothing
     * is recorded.
     */
    public String categoryBits;
    /**
     * Set to "all" when the all-categories box was checked at the last submit, otherwise empty.
     */
    public String allCategories;
    public String startDate;
    public String endDate;
    /**
     * Display forms of startDate and endDate made by Util.formatDisplayDate, shown in rows 0 and 1
     * of the form.
     */
    public String startEncoded;
    public String endEncoded;
    /**
     * Index into cities of the chosen city, or -1 when none is chosen; showSearchForm,
     * submitSearch and onLoaded all index cities with it.
     */
    public int cityIndex;
    public int selectedOption;
    public int eventIndex;
    /**
     * Selected menu index that picks the saved search whose events showEventList loads.
     */
    public int savedIndex;
    public int listFont;

    /**
     * Starts in state 6, so the first dispatch lists saved searches; both the saved searches and
     * the category and city records are read from storage before any view is built.
     */
    public EventScreen()
    {
        menuItems = (new SoftKey[] { new SoftKey(189, 17), new SoftKey(11, 18) });
        firstRun = true;
        state = 6;
        categoryKeys = new Vector();
        cities = new Vector();
        events = new Vector();
        categoryBits = "";
        allCategories = "";
        startDate = "";
        endDate = "";
        startEncoded = "";
        endEncoded = "";
        cityIndex = -1;
        selectedOption = 0;
        eventIndex = -1;
        savedIndex = -1;
        listFont = 4;
        savedEvents = App.getInstance().storage.loadSavedEvents();
        parseCategories(App.getInstance().storage.loadCategories());
    }

    /**
     * Releases the menu and empties and drops every vector. Afterwards the views and handlers that
     * read these vectors can't run again on this instance, so this belongs at the end of the
     * screen's life.
     */
    public final void clear()
    {
        startPicker = null;
        endPicker = null;
        if (savedEvents != null)
        {
            savedEvents.removeAllElements();
            savedEvents = null;
        }
        if (categoryKeys != null)
        {
            categoryKeys.removeAllElements();
            categoryKeys = null;
        }
        if (cities != null)
        {
            cities.removeAllElements();
            cities = null;
        }
        if (events != null)
        {
            events.removeAllElements();
            events = null;
        }
        if (menu != null)
        {
            menu.release();
            menu = null;
        }
    }

    /**
     * States 2 and 3 have no case because the pickers are painted over the existing search form
     * instead of being built into the menu.
     */
    public final void dispatchState()
    {
        if (state == 0)
            showCityList();
        else if (state == 1)
            showSearchForm();
        else if (state == 4)
            showEventList();
        else if (state == 5)
            showEventDetail();
        else if (state == 6)
            showSavedList();
    }

    public final void drawScreen(Graphics g, int x, int y)
    {
        if (menu != null)
            menu.render();
        // Clips to the full 176 by 220 drawing area before drawing the menu image.
        g.setClip(0, 0, 176, 220);
        g.drawImage(menu.image, x, y, 0);
        if ((state == 2) | (state == 3))
        {
            // The picker is centred; a picker 120 wide, for example, is drawn at x = (176 - 120) /
            // 2 = 28.
            if (state == 2)
                startPicker.paint(g, (176 - CalendarPicker.getWidth()) / 2, (220 - CalendarPicker.getHeight()) / 2);
            else
            if (state == 3)
                endPicker.paint(g, (176 - CalendarPicker.getWidth()) / 2, (220 - CalendarPicker.getHeight()) / 2);
        }
    }

    /**
     * keyEvent is unused; routing depends only on state, and both picker states share one handler.
     */
    public final void handleKey(int keyEvent, int keyCode)
    {
        if (state == 0)
            handleCityKey(keyCode);
        else
        if (state == 1)
            handleCategoryKey(keyCode);
        else
        if ((state == 2) | (state == 3))
            handleDatePicker(keyCode);
        else
        if (state == 4)
            handleListKey(keyCode);
        else
        if (state == 5)
            handleDetailKey(keyCode);
        else
        if (state == 6)
            handleOptionKey(keyCode);
    }

    /**
     * Keys 5 and 7 both store the highlighted city in cityIndex and open its search form; key 6
     * returns to the saved list.
     */
    private void handleCityKey(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
            menu.scrollUp();
            break;

        case 3:
            menu.scrollDown();
            break;

        case 5:
        case 7:
            cityIndex = menu.getSelectedIndex();
            state = 1;
            dispatchState();
            break;

        case 6:
            state = 6;
            dispatchState();
            break;
        }
    }

    private void handleCategoryKey(int keyCode)
    {
        // While the menu has an active or open item, such as the expanded category toggle, every
        // key goes to the menu so the form's own navigation doesn't take it.
        if (menu.hasActiveItem())
        {
            menu.handleKey(keyCode);
            return;
        }
        if (menu.hasOpenItem())
        {
            menu.handleKey(keyCode);
            return;
        }
        switch (keyCode)
        {
        case 1:
            menu.scrollUp();
            break;

        case 3:
            menu.scrollDown();
            break;

        // Key 5 sends the search using the current dates and checkboxes.
        case 5:
            submitSearch();
            break;

        case 6:
            state = 6;
            dispatchState();
            break;

        case 7:
            // Key 7 acts on the highlighted row: rows 0 and 1 are the date fields built by
            // showSearchForm, and row 2 is the category toggle.
            selectedOption = menu.getSelectedIndex();
            switch (selectedOption)
            {
            case 0:
                // initStartDate recreates startPicker set to today, so the picker always opens at
                // today's date.
                state = 2;
                initStartDate();
                App.getInstance().setSoftKeys(12, 13, 1);
                break;

            case 1:
                state = 3;
                initStartDate();
                App.getInstance().setSoftKeys(12, 13, 1);
                break;

            case 2:
                App.getInstance().setSoftKeys(13, -1, 1);
                // The toggle handles the key itself to open its checkbox list.
                menu.handleKey(keyCode);
                break;
            }
            break;
        }
    }

    /**
     * Key 6 returns to the event list, which showEventList reloads from storage for the same
     * savedIndex.
     */
    private void handleDetailKey(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
            menu.scrollUp();
            break;

        case 3:
            menu.scrollDown();
            break;

        case 6:
            state = 4;
            dispatchState();
            break;
        }
    }

    /**
     * Keys for the saved-search list shown in state 6.
     */
    private void handleOptionKey(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
            menu.scrollUp();
            break;

        case 3:
            menu.scrollDown();
            break;

        case 5:
            // savedEvents is null only after clear, and then these keys do nothing. With no saved
            // searches, keys 5 and 7 both go straight to the city list; otherwise key 5 opens the
            // soft key menu, whose choice arrives in onSoftKey.
            if (savedEvents != null)
            {
                int eventCount = savedEvents.size();
                if (eventCount == 0)
                {
                    state = 0;
                    dispatchState();
                } else
                {
                    App.getInstance().showSoftKeyMenu(menuItems);
                    App.getInstance().softKeyMenuVisible = true;
                }
            }
            break;

        case 6:
            // Leaving this screen is requested through App instead of a change of state.
            App.getInstance().nextAction = 1;
            break;

        case 7:
            if (savedEvents != null)
            {
                int eventCount = savedEvents.size();
                if (eventCount == 0)
                {
                    state = 0;
                    dispatchState();
                } else
                {
                    // Key 7 opens the events stored for the highlighted saved search.
                    state = 4;
                    savedIndex = menu.getSelectedIndex();
                    dispatchState();
                }
            }
            break;
        }
    }

    /**
     * Keys 5 and 7 open the highlighted event's description; key 6 returns to the saved list.
     */
    private void handleListKey(int keyCode)
    {
        switch (keyCode)
        {
        case 1:
            menu.scrollUp();
            break;

        case 3:
            menu.scrollDown();
            break;

        case 5:
        case 7:
            eventIndex = menu.getSelectedIndex();
            state = 5;
            dispatchState();
            break;

        case 6:
            state = 6;
            dispatchState();
            break;
        }
    }

    /**
     * Receives the server reply to submitSearch. A trimmed reply of "overflow" is ignored, leaving
     * state and indicator unchanged. Otherwise the reply is parsed into events. If any arrive,
     * they are stored under the chosen city's id, and a SavedEvent labelled with the date range is
     * appended and persisted. In every case past the overflow check, including an empty result,
     * the view returns to the saved list.
     */
    public final void onLoaded(int progress, String text, byte rawData[])
    {
        text = text.trim();
        if (text.equals("overflow"))
            return;
        App.getInstance().setIndicator(132);
        // Only this response's events are saved, not those of a saved search viewed before it.
        events.removeAllElements();
        parseEvents(text);
        if (events.size() > 0)
        {
            SavedEvent savedEvent = new SavedEvent();
            // cityIndex still holds the city that was chosen before submitSearch.
            City city = (City)cities.elementAt(cityIndex);
            savedEvent.cityId = city.id;
            App.getInstance().storage.saveEvents(events, savedEvent.cityId);
            // A fresh vector is assigned so that this screen no longer touches the one handed to
            // storage.
            events = new Vector();
            // The label joins both dates with " - " after each '/' in them is turned into '.'.
            text = startDate.replace('/', '.');
            String text2 = endDate.replace('/', '.');
            text = (new StringBuffer()).append(text).append(" - ").append(text2).toString();
            savedEvent.label = text.getBytes();
            savedEvents.addElement(savedEvent);
            App.getInstance().storage.saveSavedEvents(savedEvents);
        }
        state = 6;
        dispatchState();
        App.getInstance().setIndicator(-1);
        App.getInstance().repaintRequested = true;
    }

    /**
     * Key code 171 also reports a network error before App switches to screen 0.
     */
    public final void handleBack(int keyCode)
    {
        if (keyCode == 171)
            App.getInstance().onNetworkError();
        App.getInstance().showScreen(0);
    }

    // Entries starting with '-' are category keys, the others are "name;id;categoryMask;" city records
    private void parseCategories(Vector categoryData)
    {
        int categoryCount = categoryData.size();
        for (int i = 0; i < categoryCount; i++)
        {
            byte data[] = (byte[])(byte[])categoryData.elementAt(i);
            // Records shorter than 3 bytes can't hold either form and are skipped.
            if (data.length < 3)
                continue;
            // Key record, first byte 45 ('-'): the leading '-' and the final two bytes are
            // dropped, so the 6-byte record "-abcXY" yields the 3-byte key "abc". Keys are
            // appended in record order, so element k belongs to mask bit k.
            if (data[0] == 45)
            {
                byte keyData[] = new byte[data.length - 3];
                System.arraycopy(data, 1, keyData, 0, data.length - 3);
                categoryKeys.addElement(keyData);
                continue;
            }
            // City record: fields are cut at successive ';' positions found in the string form and
            // copied from the raw bytes. For example, "abc;12;5;" gives name "abc", id 12 and mask
            // 5 (binary 101, keys 0 and 2). A record without three ';' makes indexOf return -1,
            // and the copies then throw.
            City city = new City();
            String categoryEntry = Util.bytesToString(data);
            int fieldEnd = categoryEntry.indexOf(";");
            // Sized one past the name, which leaves a trailing zero byte.
            city.name = new byte[fieldEnd + 1];
            System.arraycopy(data, 0, city.name, 0, fieldEnd);
            int nextField = fieldEnd + 1;
            int nextDelimiter = categoryEntry.indexOf(";", nextField);
            byte idData[] = new byte[nextDelimiter - nextField];
            System.arraycopy(data, nextField, idData, 0, nextDelimiter - nextField);
            city.id = (short)Integer.parseInt(Util.bytesToString(idData));
            nextField = nextDelimiter + 1;
            nextDelimiter = categoryEntry.indexOf(";", nextField);
            idData = new byte[nextDelimiter - nextField];
            System.arraycopy(data, nextField, idData, 0, nextDelimiter - nextField);
            city.categoryMask = (short)Integer.parseInt(Util.bytesToString(idData));
            cities.addElement(city);
        }

    }

    /**
     * Builds the form for the city at cityIndex. Row 0 is the start date, row 1 the end date, and
     * row 2 a toggle whose child 0 is the all-categories box and whose later children are the
     * city's categories. handleDatePicker and submitSearch read these rows by position, so the
     * order must stay.
     */
    private void showSearchForm()
    {
        menu = null;
        menu = new ItemList(156, 167);
        // Only the first build after a city is chosen sets the defaults, today to six months
        // ahead; later builds keep the dates the user picked.
        if (firstRun)
        {
            firstRun = false;
            initStartDate();
            startDate = startPicker.getDateString().trim();
            initEndDate(6);
            endDate = endPicker.getDateString().trim();
        }
        startEncoded = Util.formatDisplayDate(startDate);
        endEncoded = Util.formatDisplayDate(endDate);
        int textColor = App.getInstance().textColor;
        LabelledField startField = new LabelledField(App.getInstance().texts[72], 2, 4, 152, 70, textColor);
        startField.value = startEncoded.getBytes();
        menu.addItem(startField);
        LabelledField endField = new LabelledField(App.getInstance().texts[73], 2, 4, 152, 70, textColor);
        endField.value = endEncoded.getBytes();
        menu.addItem(endField);
        ToggleItem categoryToggle = new ToggleItem(2, -1, 146, 87, true);
        int allEnabled = 0;
        if (allCategories.equals("all"))
            allEnabled = 1;
        ListItem allItem = new ListItem(App.getInstance().texts[87], 2, 4, true, 138, -1, allEnabled);
        categoryToggle.addChild(allItem);
        City city = (City)cities.elementAt(cityIndex);
        String categoryBitsStr = toBinary(city.categoryMask);
        int enabledIndex = 0;
        // Walks the mask's binary string from its last character, which is bit 0, so children
        // follow ascending bit order. enabledIndex counts only set bits, so it lines up with
        // categoryBits. With mask 5 ("101"), keys 0 and 2 become children 1 and 2.
        for (int i = categoryBitsStr.length() - 1; i >= 0; i--)
        {
            if (categoryBitsStr.charAt(i) != '1')
                continue;
            int enabled = 0;
            // categoryBits stays empty until a search has been submitted, so every box starts
            // unchecked.
            if (categoryBits.length() > 0 && categoryBits.charAt(enabledIndex) == '1')
                enabled = 1;
            byte keyData[] = (byte[])(byte[])categoryKeys.elementAt(categoryBitsStr.length() - i - 1);
            ListItem catItem = new ListItem(Util.encode(keyData), 2, 4, true, 138, 0, enabled);
            categoryToggle.addChild(catItem);
            enabledIndex++;
        }

        categoryToggle.refresh();
        menu.addItem(categoryToggle);
        menu.setMargin(2);
        menu.layoutItems();
        App.getInstance().setSoftKeys(172, 7, 1);
    }

    /**
     * Calls reset first, discarding the previous search's dates and its checkbox record.
     */
    private void showCityList()
    {
        reset();
        menu = null;
        menu = new ItemList(156, 167);
        int cityCount = cities.size();
        for (int i = 0; i < cityCount; i++)
        {
            City city = (City)cities.elementAt(i);
            byte cityName[] = Util.encode(city.name);
            ListItem cityItem = new ListItem(cityName, 2, -1, listFont, true, 142, 0);
            menu.addItem(cityItem);
        }

        menu.setMargin(2);
        menu.layoutItems();
        if (cityIndex >= 0)
        {
            menu.setSelectedIndex(cityIndex);
            menu.scrollToItem(cityIndex);
        }
        App.getInstance().setSoftKeys(10, 7, 1);
    }

    /**
     * Calendar fields 2, 1 and 5 are MONTH (zero-based), YEAR and DAY_OF_MONTH; the picker
     * receives today's date in that form.
     */
    private void initStartDate()
    {
        startPicker = new CalendarPicker();
        Date now = new Date();
        now.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int currentMonth = calendar.get(2);
        int currentYear = calendar.get(1);
        int currentDay = calendar.get(5);
        startPicker.setDate(currentYear, currentMonth, currentDay);
    }

    /**
     * Month overflow is wrapped once. With current month index 9 and monthsAhead 6, month becomes
     * 15, so the year goes up by one and month becomes 3. The day of month is passed unchanged,
     * and one wrap covers monthsAhead up to 12.
     */
    private void initEndDate(int monthsAhead)
    {
        endPicker = new CalendarPicker();
        Date now = new Date();
        now.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int month = calendar.get(2);
        month += monthsAhead;
        int currentYear = calendar.get(1);
        if (month >= 12)
        {
            currentYear++;
            month -= 12;
        }
        int currentDay = calendar.get(5);
        endPicker.setDate(currentYear, month, currentDay);
    }

    /**
     * Every key first goes to the picker for the current state. Keys 6 and 7 then both close it:
     * the picker's date is copied into startDate or endDate, rows 0 and 1 of the form are updated,
     * and the screen returns to state 1.
     */
    private void handleDatePicker(int keyCode)
    {
        if (state == 2)
        {
            if (startPicker != null)
                startPicker.handleKey(keyCode);
        } else
        if (state == 3 && endPicker != null)
            endPicker.handleKey(keyCode);
        switch (keyCode)
        {
        case 6:
        case 7:
            if (state == 2)
                startDate = startPicker.getDateString();
            else
            if (state == 3)
                endDate = endPicker.getDateString();
            startEncoded = Util.formatDisplayDate(startDate);
            endEncoded = Util.formatDisplayDate(endDate);
            LabelledField startField = (LabelledField)menu.getItem(0);
            startField.value = startEncoded.getBytes();
            LabelledField endField = (LabelledField)menu.getItem(1);
            endField.value = endEncoded.getBytes();
            state = 1;
            App.getInstance().refreshScreen();
            break;
        }
    }

    // Binary representation of the value, most significant bit first
    private static String toBinary(int decimal)
    {
        String result = "";
        // The do-while makes 0 produce "0". Remainders come out least significant first and are
        // then reversed, so 6 gives "011", which becomes "110".
        do
        {
            if (decimal % 2 > 0)
                result = (new StringBuffer()).append(result).append("1").toString();
            else
                result = (new StringBuffer()).append(result).append("0").toString();
            decimal /= 2;
        } while (decimal > 0);
        String reversed = "";
        for (int i = result.length() - 1; i >= 0; i--)
            reversed = (new StringBuffer()).append(reversed).append(result.charAt(i)).toString();

        result = reversed;
        return result;
    }

    /**
     * Builds the query from the device values, the chosen city's id, both dates and the
     * categories, then sends it with this screen as listener; the reply reaches onLoaded.
     */
    private void submitSearch()
    {
        City city = (City)cities.elementAt(cityIndex);
        String params = (new StringBuffer()).append("?imei=").append(App.getInstance().imei).append("&c=").append(App.getInstance().clientCode).toString();
        params = (new StringBuffer()).append(params).append("&city=").append(city.id).toString();
        params = (new StringBuffer()).append(params).append("&dstart=").append(Util.formatQueryDate(startDate)).toString();
        params = (new StringBuffer()).append(params).append("&dend=").append(Util.formatQueryDate(endDate)).toString();
        params = (new StringBuffer()).append(params).append("&cat=").toString();
        ToggleItem categoryToggle = (ToggleItem)menu.getItem(2);
        allCategories = "";
        categoryBits = "";
        String cityBits = toBinary(city.categoryMask);
        // Toggle children are counted from 1 because child 0 is the all-categories box.
        int bitIndex = 1;
        // If the all box is checked, the cat value is "all"; otherwise each checked category adds
        // '-' and its key. With mask 5, keys "a" and "c" at bits 0 and 2, and only child 1
        // checked, the query ends in "&cat=-a".
        if (categoryToggle.getValueAt(0) == 1)
            params = (new StringBuffer()).append(params).append("all").toString();
        else
        for (int i = cityBits.length() - 1; i >= 0; i--)
        {
            if (cityBits.charAt(i) != '1') {
                continue;
            }
            int catKeyIndex = cityBits.length() - i - 1;
            if (categoryToggle.getValueAt(bitIndex) == 1)
            {
                byte keyData[] = (byte[])(byte[])categoryKeys.elementAt(catKeyIndex);
                String catKey = Util.bytesToString(keyData);
                params = (new StringBuffer()).append(params).append("-").append(catKey).toString();
            }
            bitIndex++;
        }

        if (categoryToggle.getValueAt(0) == 1)
            allCategories = "all";
        // A second pass records every checkbox state for showSearchForm, even when all is checked;
        // in the example above categoryBits becomes "10".
        bitIndex = 1;
        for (int i = cityBits.length() - 1; i >= 0; i--)
        {
            if (cityBits.charAt(i) != '1')
                continue;
            if (categoryToggle.getValueAt(bitIndex) == 1)
                categoryBits = (new StringBuffer()).append(categoryBits).append("1").toString();
            else
                categoryBits = (new StringBuffer()).append(categoryBits).append("0").toString();
            bitIndex++;
        }

        // Spaces anywhere in the query, including inside keys or dates, are escaped as %20.
        params = Util.replace(params, " ", "%20");
        App.getInstance().setIndicator(111);
        HttpRequest request = new HttpRequest(25, (new StringBuffer()).append("http://service.eventsapp.example/events/getevents.php").append(params).toString(), null, null);
        App.getInstance().network.send(request, this);
        App.getInstance().network.start();
    }

    /**
     * Pull-parses the XML into events, using the XmlPullParser type constants 1 END_DOCUMENT, 2
     * START_TAG, 3 END_TAG and 4 TEXT. Text under a known field builds up in text, with br written
     * as '|' and i or b wrapped as "<I" ... ">" or "<B" ... ">". The text is assigned when the
     * field's end tag arrives. Returns 2 when reg_success isn't "1", otherwise 0. A parse
     * exception is printed and also returns 0, keeping the events read so far.
     */
    private int parseEvents(String xmlData)
    {
        int result = 0;
        String tagName = "";
        String text = "";
        Event event = null;
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(xmlData.getBytes()));
        KXmlParser parser = new KXmlParser();
        try
        {
            parser.setInput(isr);
            while (true)
            {
                int type = parser.next();
                String currentTag = parser.getName();
                if (type == 1)
                    return result;
                if (type == 2)
                {
                    // An eventslist start tag empties events, discarding any read earlier in this
                    // parse.
                    if (currentTag.equals("eventslist"))
                    {
                        events.removeAllElements();
                        continue;
                    }
                    if (currentTag.equals("event"))
                    {
                        event = new Event();
                        continue;
                    }
                    // Inline tags leave tagName unchanged, so text after them still counts as part
                    // of the enclosing field.
                    if (currentTag.equals("br") | currentTag.equals("BR"))
                        text = (new StringBuffer()).append(text).append("|").toString();
                    else
                    if (currentTag.equals("I") | currentTag.equals("i"))
                        text = (new StringBuffer()).append(text).append("<I").toString();
                    else
                    if (currentTag.equals("B") | currentTag.equals("b"))
                        text = (new StringBuffer()).append(text).append("<B").toString();
                    else
                        tagName = currentTag;
                    continue;
                }
                if (type == 4)
                {
                    String content = parser.getText();
                    // Text is accepted by the suffix of the last ordinary start tag.
                    if (tagName.endsWith("reg_success"))
                    {
                        if (!content.equals("1"))
                            return 2;
                    } else
                    if (tagName.endsWith("name") | tagName.endsWith("short_desc") | tagName.endsWith("desc") | tagName.endsWith("start_date") | tagName.endsWith("end_date") | tagName.endsWith("image") | tagName.endsWith("pos_lat") | tagName.endsWith("pos_lon"))
                        text = (new StringBuffer()).append(text).append(content).toString();
                    continue;
                }
                if (type != 3)
                    continue;
                // For <desc>a<br/>b<b>c</b></desc>, text grows to "a|b<Bc>", which becomes
                // event.description.
                if (currentTag.equals("event"))
                    events.addElement(event);
                else
                if (currentTag.equals("name"))
                    event.name = text.getBytes();
                else
                if (currentTag.equals("short_desc"))
                    event.shortDesc = text.getBytes();
                else
                if (currentTag.equals("desc"))
                    event.description = text.getBytes();
                else
                if (currentTag.equals("start_date"))
                    event.startDate = text.getBytes();
                else
                if (currentTag.equals("end_date"))
                    event.endDate = text.getBytes();
                else
                {
                    // A closing br keeps the text gathered so far; a closing i or b appends '>'
                    // and keeps it.
                    if (currentTag.equals("BR") | currentTag.equals("br"))
                        continue;
                    if (currentTag.equals("I") | currentTag.equals("i") | currentTag.equals("b") | currentTag.equals("B"))
                    {
                        text = (new StringBuffer()).append(text).append(">").toString();
                        continue;
                    }
                }
                // Any other end tag, like each stored field, clears text and tagName before the
                // next field.
                text = "";
                tagName = "";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reloads events from storage for the selected saved search's city, so the list shows stored
     * data rather than the last network reply.
     */
    private void showEventList()
    {
        SavedEvent savedEvent = (SavedEvent)savedEvents.elementAt(savedIndex);
        events = App.getInstance().storage.loadEvents(savedEvent.cityId);
        menu = null;
        menu = new ItemList(156, 167);
        int eventCount = events.size();
        for (int i = 0; i < eventCount; i++)
        {
            Event event = (Event)events.elementAt(i);
            byte name[] = Util.encode(event.name);
            byte sdate[] = Util.encode(event.startDate);
            byte edate[] = Util.encode(event.endDate);
            // Each row holds the start date, " - ", the end date, a separator byte and the name,
            // plus one spare zero byte. With 10-byte dates and a 5-byte name, the array is 10 + 3
            // + 10 + 1 + 5 + 1 = 30 bytes.
            byte data[] = new byte[sdate.length + " - ".length() + edate.length + " ".length() + name.length + 1];
            int pos = 0;
            System.arraycopy(sdate, 0, data, pos, sdate.length);
            pos += sdate.length;
            // Only the first 3 bytes of the encoded separator are copied, matching the space
            // reserved for it.
            System.arraycopy(Util.encode(" - ".getBytes()), 0, data, pos, " - ".length());
            pos += " - ".length();
            System.arraycopy(edate, 0, data, pos, edate.length);
            pos += edate.length;
            // '\\' separates the date range from the event name
            data[pos] = 92;
            pos++;
            System.arraycopy(name, 0, data, pos, name.length);
            ListItem eventItem = new ListItem(data, 2, -1, listFont, true, 147, 0);
            menu.addItem(eventItem);
        }

        menu.setMargin(2);
        menu.layoutItems();
        App.getInstance().setSoftKeys(10, 7, 1);
    }

    /**
     * Wraps the description to width 148 in a 10000-byte scratch buffer, splits it into lines and
     * adds each line as a plain, non-selectable row. releaseBuffers follows once the rows are
     * built, and the busy indicator shows only while this runs.
     */
    private void showEventDetail()
    {
        App.getInstance().setIndicator(132);
        menu = null;
        menu = new ItemList(156, 167);
        Event event = (Event)events.elementAt(eventIndex);
        byte desc[] = Util.encode(event.description);
        byte wideBuffer[] = new byte[10000];
        Util.wrapText(desc, wideBuffer, 0, 148, 4, 2);
        Vector items = Util.splitLines(wideBuffer, 148, 4, 2, 0);
        for (int i = 0; i < items.size(); i++)
        {
            ListItem item = (ListItem)items.elementAt(i);
            item.text = Util.convertLine(item.text);
            item.margin = 2;
            item.font = 4;
            item.selectable = false;
            item.checkable = false;
            item.width = 148;
            item.color = 0;
            menu.addItem(item);
        }

        Util.releaseBuffers();
        menu.setMargin(2);
        menu.layoutItems();
        App.getInstance().setSoftKeys(-1, 7, 1);
        App.getInstance().setIndicator(-1);
    }

    /**
     * When savedEvents is null, it returns after creating an empty menu, without layout or new
     * soft keys. A non-empty list starts with two fixed rows, a header and a label, then one row
     * per saved search: the city name, a newline, then the date label. A saved search whose city
     * id isn't in cities gets no row.
     */
    private void showSavedList()
    {
        menu = null;
        menu = new ItemList(156, 167);
        if (savedEvents == null)
            return;
        int eventCount = savedEvents.size();
        int menuColor = App.getInstance().textColor;
        if (eventCount == 0)
        {
            byte emptyMsg[] = App.getInstance().texts[189];
            ListItem emptyItem = new ListItem(emptyMsg, 2, -1, 4, true, 152, menuColor);
            menu.addItem(emptyItem);
        } else
        {
            byte buffer[] = App.getInstance().texts[188];
            ListItem header = new ListItem(buffer, 2, -1, 3, false, 152, menuColor);
            menu.addItem(header);
            byte keys[] = App.getInstance().texts[110];
            ListItem labelItem = new ListItem(keys, 2, -1, 4, false, 152, menuColor);
            menu.addItem(labelItem);
            String cityName = "";
            byte buffer2[] = null;
            for (int i = 0; i < eventCount; i++)
            {
                SavedEvent savedEvent = (SavedEvent)savedEvents.elementAt(i);
                int cityIndex = indexOfCity(savedEvent.cityId);
                if (cityIndex >= 0)
                {
                    City city = (City)cities.elementAt(cityIndex);
                    cityName = Util.bytesToString(city.name);
                    cityName = cityName.trim();
                    String label = Util.bytesToString(savedEvent.label);
                    String szBuf = (new StringBuffer()).append(cityName).append("\n").append(label).toString();
                    buffer2 = Util.encode(szBuf.getBytes());
                    ListItem eventItem = new ListItem(buffer2, 2, -1, 5, true, 152, 0);
                    menu.addItem(eventItem);
                }
            }

        }
        Util.releaseBuffers();
        menu.setMargin(2);
        menu.layoutItems();
        // The soft key set differs between the empty message and a real list.
        if (eventCount == 0)
            App.getInstance().setSoftKeys(10, 7, 1);
        else
            App.getInstance().setSoftKeys(2, 7, 1);
    }

    /**
     * Clears the per-search state before a new city is chosen; savedIndex and the stored data are
     * left as they are.
     */
    private void reset()
    {
        firstRun = true;
        categoryBits = "";
        allCategories = "";
        startDate = "";
        endDate = "";
        startEncoded = "";
        endEncoded = "";
        cityIndex = -1;
        selectedOption = 0;
        eventIndex = -1;
    }

    /**
     * Linear search by id: the first match wins, and -1 means the id isn't in the loaded cities.
     */
    private int indexOfCity(short id)
    {
        int cityCount = cities.size();
        for (int i = 0; i < cityCount; i++)
        {
            City city = (City)cities.elementAt(i);
            if (city.id == id)
                return i;
        }

        return -1;
    }

    /**
     * Handles the choice from the soft key menu opened in handleOptionKey. 18 deletes the
     * highlighted saved search and persists the shorter list; 17 starts a new search at the city
     * list. Any other value returns without redrawing.
     */
    public final void onSoftKey(int position)
    {
        if (position != 17)
        {
            if (position != 18)
                return;
            int selectedItem = menu.getSelectedIndex();
            // The menu's selected index is used directly as the index into savedEvents.
            savedEvents.removeElementAt(selectedItem);
            App.getInstance().storage.saveSavedEvents(savedEvents);
        } else
        {
            state = 0;
        }
        dispatchState();
    }
}
