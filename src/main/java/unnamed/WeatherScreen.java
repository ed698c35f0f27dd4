/*
 * Shows a four-part weather forecast for one of a stored list of city ids, and lets the user step
 * between cities, refresh the selected one over the network and swap a city for another saved
 * entry. loadCities builds the forecast view (mode 0) and showSavedCities builds the replacement
 * list (mode 1), while onCommand and onEvent route keys and menu choices between them.
 * requestWeather hands a request to the web loader with this screen as listener, and onResponse
 * parses the reply into a RegionData, stores it and redraws. cityIndex, cityIds, cachedData and
 * weatherList are shared by all these paths, and the forecast methods reach form items by
 * position.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherScreen extends ResponseListener implements LangCodes
{
	public Vector    cityIds;
	/**
	 * Saved-city entries, each a byte array with a name before the first comma and an id after it;
	 * loaded lazily by findCachedBytes, or by loadCache on an edit.
	 */
	public Vector    cachedData;

	public Vector    weatherList; // list of RegionData objects

	public int       mode = 0;
	/**
	 * Index into cityIds of the city shown; it survives loadCities rebuilds and is copied into the
	 * carousel selection.
	 */
	public int       cityIndex = 0;
	public int       editIndex = -1;

	public ItemListView form;

	public int fontIndex = 4;

	// text id and the event code handled by onEvent
	public DataSlice[] menuItems = {
	  new DataSlice( 114, 12 ),
	  new DataSlice( 113, 11 ),
	  new DataSlice( 7, 2 ) };

	public Image iconImage = null;

	public WeatherScreen()
	{
		MainCanvas.getInstance();
		iconImage = MainCanvas.loadImage( "/gfx/weather/all.png" );
	}

  /**
   * After dispose, form is null, so paint fails until loadCities builds a new one.
   */
  public final void dispose()
  {
    iconImage = null;
    menuItems = null;

    if(cachedData!=null)
    {
      cachedData.removeAllElements();
      cachedData = null;
    }

    if(cityIds!=null)
    {
      cityIds.removeAllElements();
      cityIds = null;
    }

    if(weatherList!=null)
    {
      weatherList.removeAllElements();
      weatherList = null;
    }

    if(form!=null)
    {
      form.clearItems();
      form = null;
    }
  }

	public final void paint( Graphics g, int x, int y )
	{
		// The form renders into its own buffer first, which is then copied to the screen at x, y.
		form.paint();

    g.setClip( 0, 0, 240, 320 );
		g.drawImage( form.buffer, x, y, 0 );
	}

	private void addComponent( BaseItem item )
  {
    form.addItem( item );
  }

	public final void loadCities()
	{
		mode = 0;

    if ( form != null )
    {
      form.clearItems();
      form = null;
    }

    // Item order matters: 0 is the date label, 1 the carousel and 2 to 5 the four forecast cells;
    // clearForecast, showForecast, previousCity and nextCity fetch them by these positions.
    form = new ItemListView( 220, 267 );

    TextLine label = new TextLine( 2, -1, 206, 9 );
    form.addItem( label );

    CarouselBar cb = new CarouselBar( 2, -1, 206, 4, 3 );
    form.addItem( cb );

    RateCell infoCell1 = new RateCell( 2, -1, 206, 40 );
    addComponent( infoCell1 );
    RateCell infoCell2 = new RateCell( 2, -1, 206, 40 );
    addComponent( infoCell2 );
    RateCell infoCell3 = new RateCell( 2, -1, 206, 40 );
    addComponent( infoCell3 );
    RateCell infoCell4 = new RateCell( 2, -1, 206, 40 );
    addComponent( infoCell4 );

    form.layoutItems( 2 );
    form.selectFirstOnScreen();

    cityIds = MainCanvas.getInstance().dataStore.loadWeatherCities();

    if ( cityIds != null )
    {
      for ( int i = 0; i < cityIds.size(); i++ )
      {
        byte[] region = findCachedBytes( (String) cityIds.elementAt( i ) );

        // Ids with no cached name get no carousel entry, so the carousel can hold fewer items than
        // cityIds.
        if ( region != null )
          cb.addItem( region );
      }

      // Restores the remembered selection so the carousel and cityIndex agree after a rebuild.
      cb.selectedIndex = cityIndex;
      cb.layoutItems();
    }

    weatherList = MainCanvas.getInstance().dataStore.loadWeatherData();

    // showSelected reads cityIds and weatherList, so both are loaded first.
    showSelected();

    MainCanvas.getInstance().saveCursor( 2, 7, 1 );
	}

	private void showSavedCities()
	{
    mode = 1;

    if ( form != null )
    {
      form.clearItems();
      form = null;
    }

    form = new ItemListView( 220, 267 );

    // Builds one row per cached entry in cachedData order, so a row's index is its cachedData
    // index; replaceCity relies on this.
    int size = cachedData.size();

    for ( int i = 0; i < size; i++ )
    {
      byte[] obj = (byte[]) cachedData.elementAt( i );
      int comma = TextRenderer.indexOfChar( obj, ',' );

      // Only the name before the first comma is shown.
      byte[] label = new byte[comma];
      System.arraycopy( obj, 0, label, 0, comma );

      label = TextRenderer.encodeBytes( label );

      SelectorItem item = new SelectorItem( label, 2, -1, fontIndex, true, 206 );
      form.addItem( item );
    }

    form.layoutItems( 2 );
    form.selectFirstOnScreen();

    MainCanvas.getInstance().saveCursor( 10, 7, 1 );
	}

	// ****************************************************************************
 // EVENT HANDLING AND USER NOTIFYING
 // ****************************************************************************

  /**
   *  Callback from a component.
   *  @param command A command received.
   */
  public final void onCommand( int command )
  {
    // Commands 1 and 3 move the list selection, 2 and 4 step the city, 5 opens the menu or picks a
    // city, 6 goes back, and 7 picks a city only in the saved list.
    switch ( command )
    {
      case 1:
        form.moveSelectionUp();
        break;

      case 2:
        nextCity();
        break;

      case 3:
        form.moveSelectionDown();
        break;

      case 4:
        previousCity();
        break;

      case 5:

        // Weather cities?
        if ( mode == 0 )
        {
          MainCanvas.getInstance().openMenu( menuItems );
          MainCanvas.getInstance().menuOpen = true;
        }

        // Saved cities
        else
        {
          replaceCity();
        }
        break;

      case 6:

        if ( mode == 0 )
        {
          // Leaving the forecast view hands control on through nextState; from the saved list,
          // command 6 returns to the forecast view without changing any city.
          MainCanvas.getInstance().nextState = 1;
        }
        else
          loadCities();

        break;

      case 7:
        // On saved screen
        if ( mode == 1 )
          replaceCity();
        break;
    }
  }

  // ****************************************************************************

  private void requestWeather()
  {
    // read the essential information of selected city ID
    if ( cityIds == null )
      return;

    // The wait flag set here is cleared by onResponse.
    MainCanvas.getInstance().setWaitFlag( 111 );

    String selected = (String) cityIds.elementAt( cityIndex );

    // The request carries the selected city id and the canvas status text; onResponse files the
    // reply under whichever city cityIndex names when the reply arrives.
    LabelEntry request = new LabelEntry( 10,
            "http://service.forecast.example/weather/get.php?accid=" + selected + "&c=" +
             MainCanvas.getInstance().statusText, null, null );

    MainCanvas.getInstance().webLoader.enqueue( request, this );
    MainCanvas.getInstance().webLoader.requestExecCommand();
  }

  public final void onResponse( int receipt, String text, byte[] body )
  {
    // The forecast is parsed from the text, and body is not read.
    String response = text.trim();

    MainCanvas.getInstance().setWaitFlag( -1 );

    // **** PARSE ****

    RegionData rd = new RegionData();

    int index = 0;

    String currentId = (String) cityIds.elementAt( cityIndex );
    rd.cityId = currentId;

    // The reply is split on ';' into at most six segments, and the first character of each is
    // dropped: segment 0 is ignored, segment 1 only triggers the date label, and segments 2 to 5
    // fill forecast slots 0 to 3. Example: for "s0;s1;s2;s3;s4;s5;", slot 0 is parsed from s2
    // without its first character.
    for ( int i = 0; i < 6; ++i )
    {
      index = response.indexOf( ";" );

      if ( index == -1 )
        break;

      String str = response.substring( 1, index );
      System.out.println( str );

      response = response.substring( index + 1 );

      if ( i == 1 )
      {
        // The label is the local date when the reply arrives, not a value taken from the reply.
        rd.label = currentDateText();
      }
      else if ( ( i == 2 ) | ( i == 3 ) | ( i == 4 ) | ( i == 5 ) )
      {
        parseForecastPart( rd, str, i - 2 );
      }
    }

    // **** STORE DATA ****

    index = indexOfCity( currentId );

    // The first stored forecast for this city is dropped and the new one appended at the end of
    // the list.
    if ( index >= 0 )
      weatherList.removeElementAt( index );

    weatherList.addElement( rd );

    // Saved before the redraw, so a later loadCities reads this forecast back through
    // loadWeatherData.
    MainCanvas.getInstance().dataStore.saveWeatherData( weatherList );

    // **** UPDATE GUI ****

    showForecast( rd );

    MainCanvas.getInstance().needsRepaint = true;
  }

  // ****************************************************************************
 // PARSING
 // ****************************************************************************

  private void loadCache()
  {
    cachedData = MainCanvas.getInstance().dataStore.loadWeatherList();
  }

  // ****************************************************************************

  /**
   *  Callback from a component.
   *  @param eventType The event code received.
   *  @param eventSource Index of the city to edit, for the city selection event.
   */
  public final void onEvent( int eventType, int eventSource )
  {
    // refresh the weather of the selected city
    if ( eventType == 11 )
    {
      requestWeather();
    }
    // a city was chosen for editing
    else if ( eventType == 10 )
    {
      // The cache is reloaded before the list is built, since showSavedCities reads cachedData
      // without loading it.
      loadCache();

      showSavedCities();
      // editIndex is the cityIds slot that replaceCity later overwrites with the chosen saved id.
      editIndex = eventSource;
    }
    // choose the city to edit
    else if ( eventType == 12 )
    {
      // reset editing
      editIndex = -1;

      // Builds one menu option per city, each carrying event code 10, which brings onEvent back
      // into the edit branch above.
      int size = cityIds.size();

      byte[][] opts = new byte[size][];

      for ( int i = 0; i < size; i++ )
      {
        String cityId = (String) cityIds.elementAt( i );

        byte[] region = findCachedBytes( cityId );

        region = TextRenderer.encodeBytes( region );

        opts[i] = region;
      }

      DataSlice[] options = new DataSlice[size];

      for ( int i = 0; i < size; i++ )
        options[i] = new DataSlice( opts[i], 10, 0 );

      MainCanvas.getInstance().openMenu( options );
      return;
    }
  }

  // ****************************************************************************

  /** Tries to find city's name byte array from cachedData.
   * @return null if id doesn't exist; name if exists */

  private byte[] findCachedBytes( String id )
  {
    // "None" is returned as its own bytes, with no cache lookup.
    if ( id.equals( "None" ) )
      return id.getBytes();

    if ( cachedData == null )
      loadCache();

    byte[] idBytes = id.getBytes();
    byte[] entry;

    int comma;

    int size = cachedData.size();

    for ( int i = 0; i < size; i++ )
    {
      entry = (byte[]) cachedData.elementAt( i );

      comma = TextRenderer.indexOfChar( entry, ',' );

      // An entry matches when matchAt returns 0 for the id compared from the byte after the comma;
      // the first match wins.
      if ( TextRenderer.matchAt( idBytes, entry, comma + 1 ) == 0 )
      {
        byte[] name = new byte[comma];
        System.arraycopy( entry, 0, name, 0, comma );

        return name;
      }
    }

    // With no match, loadCities leaves the city out of the carousel.
    return null;
  }

  // ****************************************************************************

  /** Parses one forecast part into the given RegionData. */
	private static RegionData parseForecastPart( RegionData rd,
                                               String part, int num )
  {
    String valueFld;

    // Example part "x:K,a,V,b,c,d,F,g,S": K goes to weatherCodes, V to temperatures, F to windSpeeds
    // and S to pressures; a, b, c, d and g are skipped.
    int index1 = part.indexOf( ":" );
    int index2 = part.indexOf( "," , index1);

    // A blank code field marks the slot with -1 and leaves its other values untouched.
    valueFld = part.substring( index1+1, index2 );

    valueFld = valueFld.trim();
    if ( valueFld.length() > 0 )
    {
      // Integer.parseInt throws NumberFormatException on a non-numeric code.
      int key = Integer.parseInt( valueFld );

      rd.weatherCodes[num] = key;

      index1 = part.indexOf( "," , index2+1) + 1;
      index2 = part.indexOf( "," , index1);

      valueFld = part.substring( index1, index2 );

      rd.temperatures[num] = TextRenderer.parseInt( valueFld.trim() );

      // skip three fields
      index1 = part.indexOf( "," , index2+1);
      index1 = part.indexOf( "," , index1+1);
      index1 = part.indexOf( "," , index1+1) + 1;
      index2 = part.indexOf( "," , index1);

      valueFld = part.substring( index1, index2 );

      rd.windSpeeds[num] = TextRenderer.parseInt( valueFld.trim() );

      index1 = index2 + 1;
      index2 = part.indexOf( "," , index1);

      // Field g is read here and then overwritten; the pressure is everything after its comma.
      valueFld = part.substring( index1, index2 );

      index1 = index2 + 1;
      valueFld = part.substring( index1 );

      rd.pressures[num] = TextRenderer.parseInt( valueFld.trim() );
    }
    else
      rd.weatherCodes[num] = -1;

    return rd;
	}

  // ****************************************************************************
 // INTERNAL METHODS
 // ****************************************************************************

  /** Show weather information of selected city. */
  private void showSelected()
  {
  	RegionData rd;

    // Requires cityIds loaded and cityIndex in range; a city with no stored forecast gets a
    // cleared view.
    String selected = (String) cityIds.elementAt( cityIndex );

    int index = indexOfCity( selected );

    if ( index >= 0 )
    {
      rd = (RegionData) weatherList.elementAt( index );
      showForecast( rd );
    }
    else
    {
      clearForecast();
    }
  }

  private void clearForecast()
  {
    TextLine label = (TextLine) form.getItem( 0 );
    label.text = TextRenderer.encodeString( "" ).getBytes();

    for ( int i = 0; i < 4; i++ )
    {
      // Cells are form items 2 to 5, after the label and the carousel.
      RateCell cell = (RateCell) form.getItem( i + 2 );
      cell.setIcon( -1, null );
      cell.hidden = true;
    }
  }

  // ****************************************************************************


  /** Show weather information from RegionData object */
  private void showForecast( RegionData rd )
  {
    TextLine label = (TextLine) form.getItem( 0 );
    label.setText( rd.label.getBytes() );

    String s1, s2, s3;

    for ( int i = 0; i < 4; i++ )
    {
      RateCell cell = (RateCell) form.getItem( i + 2 );
      cell.setIcon( rd.weatherCodes[i], iconImage );

      // Example: temperature 5, wind 3 and pressure 1013 give "5 C", "3 m/s" and "1013 hPa".
      s1 = rd.temperatures[i] + " C";
      s2 = rd.windSpeeds[i] + " m/s";
      s3 = rd.pressures[i] + " hPa";

      cell.line1 = TextRenderer.encodeString( s1 );
      cell.line2 = TextRenderer.encodeString( s2 );
      cell.line3 = TextRenderer.encodeString( s3 );

      cell.hidden = false;
    }
  }

  /** Find given city from weather list. */
  private int indexOfCity( String id )
  {
    RegionData rd;
    int size = weatherList.size();

    for ( int i = 0; i < size; i++ )
    {
      rd = (RegionData) weatherList.elementAt( i );

      // Linear search: the first RegionData with an equal cityId wins, and -1 means none.
      if ( rd.cityId.equals( id ) )
        return i;
    }

    return -1;
  }

  // ****************************************************************************

  private void previousCity()
  {
    CarouselBar cb = (CarouselBar) form.getItem( 1 );
    cb.selectPrevious();

    // The carousel wraps by its own item count and cityIndex by cityIds.size(), so the two stay in
    // step only when every city has a carousel entry.
    cityIndex--;

    if ( cityIndex < 0 )
      cityIndex = cityIds.size() - 1;

    showSelected();
  }

  // ****************************************************************************

  private void nextCity()
  {
    CarouselBar cb = (CarouselBar) form.getItem( 1 );
    cb.selectNext();

    cityIndex++;

    if ( cityIndex >= cityIds.size() )
      cityIndex = 0;

    showSelected();
  }

  // ****************************************************************************

  private void replaceCity()
  {
    // Replaces the id at editIndex with the id of the selected saved entry,
    // saves the list and returns to the weather view.
    int index = form.indexOfSelectedVisible();

    byte[] obj = (byte[]) cachedData.elementAt( index );

    int comma = TextRenderer.indexOfChar( obj, ',' );

    // The id is the bytes after the comma minus the entry's last byte; for example, a 10-byte
    // entry with the comma at 4 gives a 4-byte id from bytes 5 to 8.
    byte[] idBuffer = new byte[obj.length - comma - 2];
    System.arraycopy( obj, comma + 1, idBuffer, 0, idBuffer.length );

    String newId = TextRenderer.bytesToString( idBuffer );

    // Requires editIndex set by event 10; the updated list is saved before loadCities reads it
    // again.
    cityIds.setElementAt( newId, editIndex );
    MainCanvas.getInstance().dataStore.saveWeatherCities( cityIds );

    loadCities();
  }

  public final void onStatus( int status )
  {
    // Status 171 also cancels the request before the network error shows.
    if ( status == 171 )
      MainCanvas.getInstance().cancelRequest();

    MainCanvas.getInstance().showNetworkError( 0 );
  }

  // ****************************************************************************

  private static String currentDateText()
  {
    Date d = new Date();

    // Wake up our friend calendar
    Calendar cal = Calendar.getInstance();
    cal.setTime( d );

    // Calendar months start from 0
    int month = cal.get(Calendar.MONTH) + 1;
    int year = cal.get(Calendar.YEAR);
    int day = cal.get(Calendar.DAY_OF_MONTH);

    // Day 7 and Calendar month 2 give "7/3/" followed by the year, with no zero padding.
    String text = "Last update: " + day + "/" + month + "/" + year;

    return text;
  }
}
