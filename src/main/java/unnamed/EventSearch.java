/*
 * Runs a multi-screen event search. The user picks a city, sets a date range and categories on a
 * form, sends a query, then browses saved result sets and event details. One state field chooses
 * which screen updateView builds into the shared list view and which handler keyPressed sends keys
 * to. The two date states keep the form list underneath and paint a calendar over it. City and
 * category records are loaded from the data store at construction. Search replies are parsed from
 * XML into events, stored per city, and added as a saved search labelled with its date range.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;

public final class EventSearch extends ResponseListener
  implements LangCodes
{
  /**
   * The single list every screen rebuilds; key handlers and paint act on whichever screen built it
   * last.
   */
  public ItemListView list;
  /**
   * Soft-key menu entries opened from the saved list; their second numbers, 17 and 18, are the
   * slots onSoftKey handles.
   */
  public DataSlice[] menuItems;
  /**
   * While true, the next showSearchForm fills both dates from today; reset sets it again, so each
   * new city choice gets fresh default dates.
   */
  public boolean needDefaultDates;
  public CalendarView startDate;
  public CalendarView endDate;
  /**
   * Screen states; the constructor starts on the saved list.
   */
  private static final int STATE_CITY_LIST    = 0;
  private static final int STATE_SEARCH_FORM  = 1;
  private static final int STATE_START_DATE   = 2;
  private static final int STATE_END_DATE     = 3;
  private static final int STATE_EVENT_LIST   = 4;
  private static final int STATE_EVENT_DETAIL = 5;
  private static final int STATE_SAVED_LIST   = 6;
  public int state;
  public Vector savedSearches;
  public Vector categoryNames;
  public Vector cities;
  public Vector events;
  /**
   * One character per category enabled in the selected city's mask, '1' where it was ticked, in
   * the order the form lists them; empty until the first search, which means nothing is
   * pre-ticked.
   */
  public String categoryBits;
  /**
   * Holds "all" when the first switch choice was set at the last search, otherwise empty;
   * showSearchForm uses it to preset that choice.
   */
  public String categoryFilter;
  public String startDateText;
  public String endDateText;
  public String startDateLabel;
  public String endDateLabel;
  /**
   * Index into cities, -1 until a city is picked; showSearchForm, fetchEvents and onResponse all
   * read it.
   */
  public int selectedCity;
  public int selectedFormItem;
  public int selectedEvent;
  /**
   * Index of the selected visible row on the saved list; showEvents uses it to pick a saved
   * search.
   */
  public int selectedSaved;
  public int listItemStyle;
  
  private final class CityEntry
  {
    public byte[] name;
    public short cityId;
    /**
     * Bit n set means the category at index n of categoryNames is offered for this city.
     */
    public short mask;
    
    private CityEntry() {}
  }


  public EventSearch()
  {
    this.menuItems = new DataSlice[] { new DataSlice(189, 17), new DataSlice(11, 18) };

    this.needDefaultDates = true;

    this.state = STATE_SAVED_LIST;

    this.categoryNames = new Vector();
    this.cities = new Vector();
    this.events = new Vector();

    this.categoryBits = "";
    this.categoryFilter = "";
    this.startDateText = "";
    this.endDateText = "";
    this.startDateLabel = "";
    this.endDateLabel = "";

    this.selectedCity = -1;
    this.selectedFormItem = 0;
    this.selectedEvent = -1;
    this.selectedSaved = -1;
    this.listItemStyle = 4;

    // Saved searches and the city and category records are loaded before any screen is shown;
    // parseEntries needs its vector to be non-null.
    this.savedSearches = MainCanvas.getInstance().dataStore.loadFoundEvents();
    parseEntries(MainCanvas.getInstance().dataStore.loadCitiesAndCategories());
  }




  /**
   * Vectors are emptied before they are dropped, so any other holder of the same Vector also sees
   * it empty.
   */
  public final void release()
  {
    this.startDate = null;
    this.endDate = null;
    if (this.savedSearches != null) {
      this.savedSearches.removeAllElements();
      this.savedSearches = null;
    }

    if (this.categoryNames != null) {
      this.categoryNames.removeAllElements();
      this.categoryNames = null;
    }

    if (this.cities != null) {
      this.cities.removeAllElements();
      this.cities = null;
    }

    if (this.events != null) {
      this.events.removeAllElements();
      this.events = null;
    }

    if (this.list != null) {
      this.list.clearItems();
      this.list = null;
    }
  }


  /**
   * The date states have no branch here; their calendar is drawn by paint over the form list that
   * is already built.
   */
  public final void updateView() {
    if (this.state == STATE_CITY_LIST)
      showCities();
    else if (this.state == STATE_SEARCH_FORM)
      showSearchForm();
    else if (this.state == STATE_EVENT_LIST)
      showEvents();
    else if (this.state == STATE_EVENT_DETAIL)
      showEventDetail();
    else if (this.state == STATE_SAVED_LIST)
      showSavedList();
  }


  public final void paint(Graphics g, int x, int y) {
    if (this.list != null) {
      this.list.paint();
    }

    // The clip is reset to the full 240x320 area before the list buffer is drawn at the caller's
    // offset.
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.list.buffer, x, y, 0);

    if (this.state == STATE_START_DATE | this.state == STATE_END_DATE) {
      int bx;
      int by;
      CalendarView temp;
      if (this.state == STATE_START_DATE) {
        // Both calendars are centred in 240x320; for example, a 200-pixel-wide view starts at x =
        // (240 - 200) / 2 = 20.
        bx = (240 - CalendarView.getWidth()) / 2;
        by = (320 - CalendarView.getHeight()) / 2;

        temp = this.startDate;
      }
      else if (this.state == STATE_END_DATE) {
        bx = (240 - CalendarView.getWidth()) / 2;
        by = (320 - CalendarView.getHeight()) / 2;

        temp = this.endDate;
      } else {
        return;
      }

      temp.paint(g, bx, by);
    }
  }

  /**
   * Only the action code is used; keyCode is ignored by every handler.
   */
  public final void keyPressed(int keyCode, int action) {
    if (this.state == STATE_CITY_LIST) {
      handleCityKey(action);
      return;
    }
    if (this.state == STATE_SEARCH_FORM) {
      handleFormKey(action);
      return;
    }

    if (this.state == STATE_START_DATE | this.state == STATE_END_DATE) {
      onDateEdited(action);
      return;
    }
    if (this.state == STATE_EVENT_LIST) {
      handleEventListKey(action);
      return;
    }
    if (this.state == STATE_EVENT_DETAIL) {
      handleDetailKey(action);
      return;
    }
    if (this.state == STATE_SAVED_LIST)
      handleMenuKey(action);
  }

  /**
   * Actions 1 and 3 move the selection, 5 or 7 stores the picked city and opens the search form,
   * and 6 returns to the saved list.
   */
  private void handleCityKey(int action)
  {
    switch (action) {
      case 1:
        this.list.moveSelectionUp();
        break;
      case 3:
        this.list.moveSelectionDown();
        break;
      case 5:
      case 7:
        this.selectedCity = this.list.indexOfSelectedVisible();
        this.state = STATE_SEARCH_FORM;
        updateView();
        break;
      case 6:
        this.state = STATE_SAVED_LIST;
        updateView();
    }
  }

  /**
   * Picking an event records its visible index, which showEventDetail uses to index events.
   */
  private void handleEventListKey(int action)
  {
    switch (action) {
      case 1:
        this.list.moveSelectionUp();
        break;
      case 3:
        this.list.moveSelectionDown();
        break;
      case 5:
      case 7:
        this.selectedEvent = this.list.indexOfSelectedVisible();
        this.state = STATE_EVENT_DETAIL;
        updateView();
        break;
      case 6:
        this.state = STATE_SAVED_LIST;
        updateView();
    }
  }

  /**
   * Going back rebuilds the event list, which showEvents reloads from the store using
   * selectedSaved.
   */
  private void handleDetailKey(int action)
  {
    switch (action) {
      case 1:
        this.list.moveSelectionUp();
        return;
      case 3:
        this.list.moveSelectionDown();
        return;
      case 6:
        this.state = STATE_EVENT_LIST;
        updateView();
        return;
    }
  }

  /**
   * With no saved searches, action 5 or 7 goes straight to the city list instead of opening the
   * menu or a result set.
   */
  private void handleMenuKey(int action)
  {
    switch (action) {
      case 1:
        this.list.moveSelectionUp();
        return;
      case 3:
        this.list.moveSelectionDown();
        return;
      case 5:
        if (this.savedSearches != null) {
          int count = this.savedSearches.size();
          if (count == 0) {
            this.state = STATE_CITY_LIST;
            updateView();
            return;
          }

          MainCanvas.getInstance().openMenu(this.menuItems);
          MainCanvas.getInstance().menuOpen = true;
        }


        return;
      case 6:
        // Action 6 leaves this screen only by setting the canvas's next state; nothing here is
        // released.
        MainCanvas.getInstance().nextState = 1;

        return;
      case 7:
        if (this.savedSearches != null) {
          int count = this.savedSearches.size();
          if (count == 0) {
            this.state = STATE_CITY_LIST;
            updateView();
            return;
          }

          this.state = STATE_EVENT_LIST;
          this.selectedSaved = this.list.indexOfSelectedVisible();

          updateView();
        }

        return;
    }
  }

  /**
   * The focused form item gets the key first when activateSelected or selectedItemHandled reports
   * true; navigation and submit apply only otherwise.
   */
  private void handleFormKey(int action) {
    if (this.list.activateSelected()) {
      this.list.notifySelected(action);
      return;
    }

    if (this.list.selectedItemHandled()) {
      this.list.notifySelected(action);
      return;
    }
    switch (action) {
      case 1:
        this.list.moveSelectionUp();
        return;
      case 3:
        this.list.moveSelectionDown();
        return;
      case 5:
        // Action 5 submits the form using whatever the rows currently hold.
        fetchEvents();
        return;
      case 6:
        this.state = STATE_SAVED_LIST;
        updateView();
        return;
      case 7:
        this.selectedFormItem = this.list.indexOfSelectedVisible();
        // Form rows are 0 for the start date, 1 for the end date and 2 for the category switch, in
        // the order showSearchForm adds them.
        switch (this.selectedFormItem) {
          case 0:
            // Entering a date state builds a fresh calendar set to today; the form list stays and
            // paint draws the calendar over it.
            this.state = STATE_START_DATE;
            initStartDate();
            MainCanvas.getInstance().saveCursor(12, 13, 1);
            return;
          case 1:
            this.state = STATE_END_DATE;
            initStartDate();
            MainCanvas.getInstance().saveCursor(12, 13, 1);
            return;
          case 2:
            MainCanvas.getInstance().saveCursor(13, -1, 1);
            this.list.notifySelected(action);
            return;
        }
        return;
    }
  }

  /**
   * An "overflow" reply is ignored and leaves the state and wait flag unchanged. Otherwise the
   * reply is parsed, and if it yields events they are stored under the city and a new saved search
   * is appended with the date range as its label, slashes turned into dots.
   */
  public final void onResponse(int cmd, String data, byte[] extra) {
    String response = data.trim();

    if (response.equals("overflow")) {
      return;
    }

    MainCanvas.getInstance().setWaitFlag(132);
    // Only this reply's events are saved, not those of a saved search viewed before it.
    this.events.removeAllElements();
    parseXml(response);

    if (this.events.size() > 0) {
      RawChunk chunk = new RawChunk();
      // The city id comes from selectedCity, so the form's city must still be selected when the
      // reply arrives.
      chunk.cityId = ((CityEntry)this.cities.elementAt(this.selectedCity)).cityId;
      MainCanvas.getInstance().dataStore.saveCityEvents(this.events, chunk.cityId);
      // the stored list is handed over; the next search parses into a fresh one
      this.events = new Vector();

      String start = this.startDateText.replace('/', '.');
      String end = this.endDateText.replace('/', '.');

      chunk.dateRange = (start + " - " + end).getBytes();
      this.savedSearches.addElement(chunk);
      // The whole saved list is written back after each append.
      MainCanvas.getInstance().dataStore.saveFoundEvents(this.savedSearches);
    }
    // The saved list is shown whether or not any events were found.
    this.state = STATE_SAVED_LIST;
    updateView();
    MainCanvas.getInstance().setWaitFlag(-1);
    MainCanvas.getInstance().needsRepaint = true;
  }

  public final void onStatus(int code) {
    // Only status 171 cancels the request; the network error shows for every code.
    if (code == 171) {
      MainCanvas.getInstance().cancelRequest();
    }
    MainCanvas.getInstance().showNetworkError(0);
  }

  /**
   * Records shorter than 3 bytes are skipped. Category records are kept in categoryNames in their
   * stored order, which is the bit order of each city's mask. Example: an 8-byte record "-Music"
   * plus two trailing bytes gives a 5-byte name "Music", copied from offset 1.
   */
  private void parseEntries(Vector records)
  {
    int count = records.size();
    for (int i = 0; i < count; i++) {
      byte[] record = (byte[])records.elementAt(i);
      if (record.length >= 3)
      {
        // category record: leading '-' and the last two bytes are dropped
        if (record[0] == '-') {
          byte[] name = new byte[record.length - 3];
          System.arraycopy(record, 1, name, 0, record.length - 3);
          this.categoryNames.addElement(name);
        }
        else
        {
          // city record: "name;id;categoryMask;"
          CityEntry entry = new CityEntry();
          String text = TextRenderer.bytesToString(record);
          int p0 = 0;
          // Positions are found in the decoded text and then used as byte offsets into the raw
          // record.
          int p1 = text.indexOf(";");
          entry.name = new byte[p1 + 1];
          System.arraycopy(record, p0, entry.name, 0, p1);
          p0 = p1 + 1;
          p1 = text.indexOf(";", p0);
          byte[] segment = new byte[p1 - p0];
          System.arraycopy(record, p0, segment, 0, p1 - p0);
          // Example: "City;12;5;" gives the name "City", cityId 12 and mask 5, which is binary
          // 101, so categories 0 and 2 are offered.
          entry.cityId = ((short)Integer.parseInt(TextRenderer.bytesToString(segment)));
          p0 = p1 + 1;
          p1 = text.indexOf(";", p0);
          segment = new byte[p1 - p0];
          System.arraycopy(record, p0, segment, 0, p1 - p0);
          entry.mask = ((short)Integer.parseInt(TextRenderer.bytesToString(segment)));
          this.cities.addElement(entry);
        }
      }
    }
  }

  /**
   * Builds three rows: a start date label, an end date label, and a switch whose first choice is
   * the all option, followed by one choice per category the city offers.
   */
  private void showSearchForm()
  {
    this.list = null;
    this.list = new ItemListView(220, 267);

    if (this.needDefaultDates) {
      this.needDefaultDates = false;

      initStartDate();
      this.startDateText = this.startDate.dateText().trim();

      // The default end date is six months after today.
      initEndDate(6);
      this.endDateText = this.endDate.dateText().trim();
    }
    this.startDateLabel = TextRenderer.encodeString(this.startDateText);
    this.endDateLabel = TextRenderer.encodeString(this.endDateText);

    int lang = MainCanvas.getInstance().selectedLang;

    LabelItem item0 = new LabelItem(MainCanvas.getInstance().strings[72], 2, 4, 216, 70, lang);
    item0.textData = this.startDateLabel.getBytes();
    this.list.addItem(item0);

    item0 = new LabelItem(MainCanvas.getInstance().strings[73], 2, 4, 216, 70, lang);
    item0.textData = this.endDateLabel.getBytes();
    this.list.addItem(item0);

    SwitchItem item1 = new SwitchItem(2, -1, 210, 187, true);

    int isAll = 0;
    if (this.categoryFilter.equals("all")) {
      isAll = 1;
    }
    ChoiceItem choice1 = new ChoiceItem(MainCanvas.getInstance().strings[87], 2, 4, true, 202, -1, isAll);

    item1.addItem(choice1);

    // one choice per category enabled in the city's bit mask
    CityEntry city = (CityEntry)this.cities.elementAt(this.selectedCity);
    // The mask's binary string is read from its last character, the lowest bit, upwards. length -
    // i - 1 gives the bit index, which picks the category name, and k counts only set bits so that
    // it indexes categoryBits. Example: mask 5 gives "101"; i=2 is bit 0 (category 0, k=0), i=1 is
    // bit 1 and is skipped, and i=0 is bit 2 (category 2, k=1).
    String binary = toBinary(city.mask);
    int length = binary.length();
    int k = 0; for (int i = length - 1; i >= 0; i--) {
      byte bit = (byte)binary.charAt(i);

      if (bit == 49) {
        int selected = 0;
        if ((this.categoryBits.length() > 0) && (this.categoryBits.charAt(k) == '1')) {
          selected = 1;
        }

        choice1 = new ChoiceItem(
          TextRenderer.encodeBytes((byte[])this.categoryNames.elementAt(length - i - 1)), 2, 4, true, 202, 0, selected);

        item1.addItem(choice1);
        k++;
      }
    }
    item1.refresh();
    this.list.addItem(item1);

    this.list.layoutItems(2);
    this.list.selectFirstOnScreen();
    MainCanvas.getInstance().saveCursor(172, 7, 1);
  }

  private void showCities()
  {
    // Opening the city list starts a new search: reset discards the previous dates, categories and
    // selections.
    reset();

    this.list = null;
    this.list = new ItemListView(220, 267);

    int count = this.cities.size();
    for (int i = 0; i < count; i++) {
      CityEntry entry = (CityEntry)this.cities.elementAt(i);
      byte[] bytes = TextRenderer.encodeBytes(entry.name);

      ChoiceItem item = new ChoiceItem(bytes, 2, -1, this.listItemStyle, true, 206, 0);

      this.list.addItem(item);
    }

    this.list.layoutItems(2);
    this.list.selectFirstOnScreen();

    if (this.selectedCity >= 0) {
      this.list.centerItem(this.selectedCity);
      this.list.selectItem(this.selectedCity);
    }
    MainCanvas.getInstance().saveCursor(10, 7, 1);
  }

  /**
   * Sets the start calendar to today; Calendar.MONTH is zero-based and is passed to setDate as it
   * is.
   */
  private void initStartDate()
  {
    this.startDate = new CalendarView();

    Date date = new Date();
    date.getTime();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int month = calendar.get(Calendar.MONTH);
    int year = calendar.get(Calendar.YEAR);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    this.startDate.setDate(year, month, day);
  }

  /**
   * Adds months with at most one wrap into the next year, which keeps the month in range for up to
   * 12 added months. Example: zero-based month 8 plus 6 gives 14, so the year goes up by one and
   * the month becomes 2. The day of the month is copied unchanged.
   */
  private void initEndDate(int months)
  {
    this.endDate = new CalendarView();

    Date date = new Date();
    date.getTime();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int month = calendar.get(Calendar.MONTH);
    int newMonth = month + months;
    int year = calendar.get(Calendar.YEAR);

    if (newMonth >= 12) {
      year++;
      newMonth -= 12;
    }
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    this.endDate.setDate(year, newMonth, day);
  }

  /**
   * Every key goes to the active calendar first. Action 6 or 7 then copies its date text into the
   * form's first two rows and returns to the form state. Both labels are rebuilt, although only
   * one text changed.
   */
  private void onDateEdited(int cmd)
  {
    if (this.state == STATE_START_DATE) {
      if (this.startDate != null) {
        this.startDate.onKey(cmd);
      }
    }
    else if ((this.state == STATE_END_DATE) && 
      (this.endDate != null)) {
      this.endDate.onKey(cmd);
    }

    switch (cmd) {
    case 6:
    case 7:
      if (this.state == STATE_START_DATE) {
        this.startDateText = this.startDate.dateText();
      } else if (this.state == STATE_END_DATE) {
        this.endDateText = this.endDate.dateText();
      }
      this.startDateLabel = TextRenderer.encodeString(this.startDateText);
      this.endDateLabel = TextRenderer.encodeString(this.endDateText);

      LabelItem item = (LabelItem)this.list.getItem(0);
      item.textData = this.startDateLabel.getBytes();

      item = (LabelItem)this.list.getItem(1);
      item.textData = this.endDateLabel.getBytes();
      this.state = STATE_SEARCH_FORM;

      // Restores the cursor that was saved when the date state was entered.
      MainCanvas.getInstance().restoreCursor();
    }
  }

  /**
   * Repeated division by two collects the bits lowest first, then reverses them; for example, 6
   * yields "011", which is reversed to "110". Zero gives "0" because the do-while runs once.
   */
  private static String toBinary(int value)
  {
    String s = "";
    int i = value;
    do {
      int j = i % 2;
      if (j > 0) s = s + "1"; else {
        s = s + "0";
      }
      i /= 2;
    }
    while (i > 0);

    String out = "";
    for (int k = s.length() - 1; k >= 0; k--) {
      out = out + s.charAt(k);
    }
    return out;
  }

  /**
   * Builds a GET query with the device id, status text, city id, the formatted start and end
   * dates, and categories. The cat value is either "all" or each ticked category name prefixed
   * with "-".
   */
  private void fetchEvents() {
    CityEntry city = (CityEntry)this.cities.elementAt(this.selectedCity);

    String serviceUrl = "http://service.events.example/events/getevents.php";
    String query = "?imei=" + MainCanvas.getInstance().imei + "&c=" + 
      MainCanvas.getInstance().statusText;

    query = query + "&city=" + city.cityId;

    query = query + "&dstart=" + TextRenderer.formatDate(this.startDateText);

    query = query + "&dend=" + TextRenderer.formatDate(this.endDateText);

    query = query + "&cat=";
    SwitchItem item = (SwitchItem)this.list.getItem(2);
    this.categoryFilter = "";
    this.categoryBits = "";

    String allSelBits = toBinary(city.mask);
    int selLen = allSelBits.length();
    int selected = 0;

    // Switch value 0 is the all choice. Values 1 to n match the category choices in the same
    // lowest-bit-first order showSearchForm used, so selected counts set bits to reach each
    // choice.
    if (item.getValue(0) == 1) {
      query = query + "all";
    } else {
      selected = 0; for (int i = selLen - 1; i >= 0; i--) {
        byte bit = (byte)allSelBits.charAt(i);
        if (bit == 49) {
          selected++;
          if (item.getValue(selected) == 1) {
            byte[] catName = (byte[])this.categoryNames.elementAt(selLen - i - 1);
            query = query + "-" + TextRenderer.bytesToString(catName);
          }
        }
      }
    }
    if (item.getValue(0) == 1) {
      this.categoryFilter = "all";
    }
    // remember which categories were ticked for the next time the form opens
    selected = 0; for (int i = selLen - 1; i >= 0; i--) {
      byte bit = (byte)allSelBits.charAt(i);
      if (bit == 49) {
        selected++;
        if (item.getValue(selected) == 1) {
          this.categoryBits += "1";
        }
        else {
          this.categoryBits += "0";
        }
      }
    }
    // Only spaces are escaped, as %20; other characters are sent unescaped.
    query = TextRenderer.replaceAll(query, " ", "%20");

    MainCanvas.getInstance().setWaitFlag(111);

    // This object is queued as the listener, so the outcome arrives at onResponse or onStatus.
    LabelEntry label = new LabelEntry(25, serviceUrl + query, null, null);
    MainCanvas.getInstance().webLoader.enqueue(label, this);
    MainCanvas.getInstance().webLoader.requestExecCommand();
  }

  /**
   * Walks kXML pull events: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4 TEXT. Text under tags
   * whose names end with a known field name builds up in content. The method returns 2 when
   * reg_success text is not "1" and 0 otherwise. A parse error prints a stack trace, returns 0 and
   * keeps the events parsed so far.
   */
  private int parseXml(String xml)
  {
    int status = 0;
    String tag = "";

    String content = "";
    CityEvent event = null;

    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(xml.getBytes()));
    KXmlParser x = new KXmlParser();
    try {
      x.setInput(reader);
      while (true) {
        int eventType = x.next();
        String text = x.getName();

        if (eventType == 1) return status;
        if (eventType == 2)
        {
          if (text.equals("eventslist")) {
            this.events.removeAllElements();
          } else if (text.equals("event")) {
            event = new CityEvent();
          } else if ((text.equals("br")) | (text.equals("BR"))) {
            // Inline tags add markers without resetting content, since their end tags skip the
            // reset. For example, "a<br/>b" becomes "a|b" and "<b>x</b>" becomes "<Bx>".
            content = content + "|";
          } else if ((text.equals("I")) | (text.equals("i"))) {
            content = content + "<I";
          } else if ((text.equals("B")) | (text.equals("b"))) {
            content = content + "<B";
          }
          else
            tag = text; 
        }
        else if (eventType == 4)
        {
          String value = x.getText();
          if (tag.endsWith("reg_success")) {
            if (!value.equals("1")) {
              return 2;
            }
          } else if ((tag.endsWith("name") | tag.endsWith("short_desc") | tag.endsWith("desc") | tag.endsWith("start_date") | tag.endsWith("end_date") | tag.endsWith("image") | tag.endsWith("pos_lat") | tag.endsWith("pos_lon"))) {
            content = content + value; 
          }
        }
        else if (eventType == 3)
        {
          // An end tag of a known field stores the built-up content in the current event. Every
          // end tag except br, i and b then clears content and tag for the next field.
          if (text.equals("event"))
            this.events.addElement(event);
          else if (text.equals("name"))
            event.name = content.getBytes();
          else if (text.equals("short_desc"))
            event.shortDesc = content.getBytes();
          else if (text.equals("desc"))
            event.desc = content.getBytes();
          else if (text.equals("start_date"))
            event.startDate = content.getBytes();
          else if (text.equals("end_date"))
            event.endDate = content.getBytes();
          else if ((text.equals("BR") | text.equals("br")))
            continue;
          else if ((text.equals("I") | text.equals("i") | text.equals("b") | text.equals("B")))
          {
            content = content + ">";
            continue;
          }
          content = "";
          tag = "";
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return status;
  }

  private void showEvents()
  {
    // Events are reloaded from the store by the saved search's city id, replacing whatever events
    // held.
    RawChunk entry = (RawChunk)this.savedSearches.elementAt(this.selectedSaved);
    this.events = MainCanvas.getInstance().dataStore.loadCityEvents(entry.cityId);

    this.list = null;
    this.list = new ItemListView(220, 267);

    int count = this.events.size();
    for (int i = 0; i < count; i++) {
      CityEvent e = (CityEvent)this.events.elementAt(i);
      byte[] name = TextRenderer.encodeBytes(e.name);
      byte[] start = TextRenderer.encodeBytes(e.startDate);
      byte[] end = TextRenderer.encodeBytes(e.endDate);
      // Each row is start, " - ", end, a separator byte, then the name. For example, 10-byte dates
      // and a 5-byte name give 10+3+10+1+5+1 = 30 bytes, and the last byte stays 0.
      byte[] combined = new byte[start.length + " - ".length() + end.length + " ".length() + name.length + 1];

      System.arraycopy(start, 0, combined, 0, start.length);

      System.arraycopy(
        TextRenderer.encodeBytes(" - ".getBytes()), 0, combined, start.length, " - ".length());

      int i1 = start.length + " - ".length();

      System.arraycopy(end, 0, combined, i1, end.length);

      i1 += end.length;

      // a backslash separates the date range from the event name
      combined[(i1++)] = 92;

      System.arraycopy(name, 0, combined, i1, name.length);

      ChoiceItem item = new ChoiceItem(combined, 2, -1, this.listItemStyle, true, 211, 0);

      this.list.addItem(item);
    }

    this.list.layoutItems(2);
    this.list.selectFirstOnScreen();
    MainCanvas.getInstance().saveCursor(10, 7, 1);
  }

  /**
   * The description is reflowed into a 10000-byte buffer at width 212, then split into
   * non-selectable rows, so the view scrolls as plain text.
   */
  private void showEventDetail()
  {
    MainCanvas.getInstance().setWaitFlag(132);

    this.list = null;
    this.list = new ItemListView(220, 267);

    // selectedEvent indexes the events that showEvents last loaded.
    CityEvent e = (CityEvent)this.events.elementAt(this.selectedEvent);
    byte[] desc = TextRenderer.encodeBytes(e.desc);
    byte[] output = new byte[10000];
    TextRenderer.reflowBytes(desc, output, 0, 212, 4, 2);

    Vector items = TextRenderer.splitBytes(output, 212, 4, 2, 0);

    for (int i = 0; i < items.size(); i++) {
      ChoiceItem item = (ChoiceItem)items.elementAt(i);

      item.text = TextRenderer.trimLeadingSpaces(item.text);
      item.x = 2;
      item.fontIndex = 4;
      item.selectable = false;
      item.spacedBelow = false;
      item.width = 212;
      item.lang = 0;
      this.list.addItem(item);
    }

    TextRenderer.collectGarbage();

    this.list.layoutItems(2);
    this.list.selectFirstOnScreen();
    MainCanvas.getInstance().saveCursor(-1, 7, 1);
    MainCanvas.getInstance().setWaitFlag(-1);
  }

  /**
   * With nothing saved, the list holds one prompt row. Otherwise it has two header rows, then one
   * row per saved search whose city id is still known, showing the city name and date range on two
   * lines. Searches for unknown cities get no row.
   */
  private void showSavedList() {
    this.list = null;
    this.list = new ItemListView(220, 267);

    if (this.savedSearches == null) {
      return;
    }
    int count = this.savedSearches.size();
    int lang = MainCanvas.getInstance().selectedLang;
    if (count == 0) {
      byte[] label = MainCanvas.getInstance().strings[189];

      ChoiceItem item = new ChoiceItem(label, 2, -1, 4, true, 216, lang);

      this.list.addItem(item);
    } else {
      byte[] label = MainCanvas.getInstance().strings[188];
      ChoiceItem item = new ChoiceItem(label, 2, -1, 3, false, 216, lang);

      this.list.addItem(item);

      item = new ChoiceItem(MainCanvas.getInstance().strings[110], 2, -1, 4, false, 216, lang);

      this.list.addItem(item);

      for (int i = 0; i < count; i++) {
        RawChunk entry = (RawChunk)this.savedSearches.elementAt(i);
        int cityIndex = findCityIndex(entry.cityId);

        if (cityIndex >= 0) {
          CityEntry city = (CityEntry)this.cities.elementAt(cityIndex);
          String name = TextRenderer.bytesToString(city.name);
          name = name.trim();
          String eventDate = TextRenderer.bytesToString(entry.dateRange);

          String record = name + "\n" + eventDate;
          byte[] encoded = TextRenderer.encodeBytes(record.getBytes());
          item = new ChoiceItem(encoded, 2, -1, 5, true, 216, 0);

          this.list.addItem(item);
        }
      }
    }

    TextRenderer.collectGarbage();

    this.list.layoutItems(2);
    this.list.selectFirstOnScreen();
    // The cursor set depends on whether only the prompt row is shown.
    if (count == 0)
      MainCanvas.getInstance().saveCursor(10, 7, 1);
    else
      MainCanvas.getInstance().saveCursor(2, 7, 1);
  }

  /**
   * selectedSaved and listItemStyle are left as they are.
   */
  private void reset()
  {
    this.needDefaultDates = true;

    this.categoryBits = "";
    this.categoryFilter = "";
    this.startDateText = "";
    this.endDateText = "";
    this.startDateLabel = "";
    this.endDateLabel = "";

    this.selectedCity = -1;
    this.selectedFormItem = 0;
    this.selectedEvent = -1;
  }

  /**
   * Linear search returning the first city with the given id, or -1 if none matches.
   */
  private int findCityIndex(short id)
  {
    int count = this.cities.size();
    for (int i = 0; i < count; i++) {
      CityEntry entry = (CityEntry)this.cities.elementAt(i);
      if (entry.cityId == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Slot 17 starts a new search at the city list. Slot 18 removes the saved search at the selected
   * visible index and rewrites the store. Other slots return without redrawing.
   */
  public final void onSoftKey(int slot) {
    if (slot == 17) {
      this.state = STATE_CITY_LIST;
    }
    else if (slot == 18) {
      int selectedIndex = this.list.indexOfSelectedVisible();
      this.savedSearches.removeElementAt(selectedIndex);
      MainCanvas.getInstance().dataStore.saveFoundEvents(this.savedSearches);
    } else {
      return;
    }
    updateView();
  }
}
