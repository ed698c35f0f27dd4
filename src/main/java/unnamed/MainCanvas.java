/*
 * Runs the application's one full-screen canvas: a frame loop queued with callSerially takes the
 * last pressed key, steps a numeric state machine and repaints. Key codes become action codes and
 * go to whichever screen object belongs to the current state, while changeState creates, opens or
 * releases those screens and sets the softkey labels. Boot work runs one step per frame before the
 * first state change, loading fonts, strings, settings and glyph tables. Glyph tables for some
 * languages are later loaded in parts from bundled resources, the record store or the network
 * through states 37 to 41. Multi-tap text entry, the popup menu, message boxes and readers that
 * take a line from an input stream also live here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import brivazo.vt.Midlet;

/**
 * Used as a singleton through instance, and the screen objects read and write its public fields
 * directly. The tables it uses unqualified, such as langs, fontInfo, tableIds and tableSizes, come
 * from the LangCodes interface it implements.
 */
public final class MainCanvas extends Canvas implements Runnable, LangCodes {

   /**
    * When set, updateState returns at once and paint draws only messageText, so the whole state
    * machine is paused until a key closes the box.
    */
   private boolean messageVisible = false;
   private byte[] messageText;
   public String statusText = "";
   /**
    * One entry per row of langs, filled by loadBookmarks, each with two zero bytes after its data.
    */
   public byte[][] bookmarks;
   /**
    * Indexed first by tableIds[lang] and then by part number; each part is an array of shorts read
    * by loadBin or from the record store.
    */
   public short[][][] glyphData;
   /**
    * updateState compares the clock against this; while allowBack is set and more than 600000 ms
    * (ten minutes) have passed since it, the request is cancelled.
    */
   public long lastActivityTime = 0L;
   /**
    * paint redraws the screen body only while this is set and clears it at once; the typed hint
    * and the wait box are drawn on every paint regardless.
    */
   public boolean needsRepaint = true;
   /**
    * When set, state 39 applies pendingLang through setLang and state 41 reloads its strings, so a
    * language change waits until its glyph table is in memory.
    */
   public boolean langChangePending = false;
   public int pendingLang = -1;
   /**
    * Language whose glyph parts are being loaded; it indexes tableIds, binPrefixes and cjkSize,
    * and tableSizes after subtracting 6.
    */
   public int loadingLang = -1;
   /**
    * Index into glyphLangs while glyph tables load; 3 means all slots are handled.
    */
   public int loadStep = -1;
   /**
    * State entered by state 41 once every glyph slot is handled; backState is where the right
    * softkey leads from the network fetch in state 37.
    */
   public int returnState = -1;
   public int backState = -1;
   /**
    * Set while glyph parts remain; loadNextBundledPart and loadNextStoredPart clear it when
    * loadIndex reaches loadTotal, and paint skips the screen body while it is set.
    */
   public boolean loading = false;
   /**
    * loadIndex is the next part to load and loadTotal the number of parts, so loadIndex ==
    * loadTotal marks the table complete.
    */
   public int loadTotal = 0;
   public int loadIndex = 0;
   /**
    * Per table slot, a map from a character code to its position in the glyph resource, filled by
    * loadGlyphTable.
    */
   public Hashtable[] glyphMaps = new Hashtable[4];
   public TopicScreen topicScreen;
   public GuideScreen guideScreen;
   public BrowserScreen browserScreen;
   public WeatherScreen weatherScreen;
   public ClockScreen clockScreen;
   public LanguageScreen languageScreen;
   public ConverterScreen converterScreen;
   public EventSearch eventSearch;
   public HelpScreen helpScreen;
   public SplashScreen aboutScreen;
   public ConversionScreen conversionScreen;
   public RegisterScreen registerScreen;
   /**
    * Set together with waitMessage by setWaitFlag; the wait box shows strings[waitMessage] with a
    * moving progress bar.
    */
   public boolean waitVisible = false;
   private int waitMessage = -1;
   public int cellColumns = 6;
   public int cellRows = 4;
   /**
    * The form that receives typed characters through dispatchKey; changeState points it at the
    * form of the screen being entered, and updateState calls pressSelected on it each frame.
    */
   public ItemListView activeMenu;
   /**
    * Left offset of the moving block in the progress bar; pulseBar moves it by barDirection, which
    * flips between 1 and -1 at either end.
    */
   private int barOffset = 0;
   private int barDirection = 1;
   /**
    * cancelRequest stops this client and puts a new one in its place.
    */
   public SoapClient webLoader;
   /**
    * While set, paint draws strings[overlayCode] in a box over the screen, and the next key press
    * only closes it and restores the saved softkeys.
    */
   public boolean overlayVisible = false;
   /**
    * While set, the right softkey in most screens cancels the network request instead of reaching
    * the screen.
    */
   public boolean allowBack = false;
   public int overlayCode;
   public RmsStore dataStore;
   /**
    * Items of the open popup menu, set by openMenu; menuCursor indexes it and is kept between 0
    * and its last index.
    */
   private DataSlice[] menuItems;
   public boolean menuOpen = false;
   public int menuCursor = 0;
   public String imei = "";
   /**
    * The three language choices; selectedLang drives the string table and the two-byte text
    * checks, and all three are saved together through dataStore.saveSettings.
    */
   public int phraseLang = 1;
   public int selectedLang = 0;
   /**
    * Each slot holds a language or -1 for an unused slot.
    */
   public int topicLang = 0;
   /**
    * Languages whose glyph tables are loaded, in the order selectedLang, phraseLang,
    * topicLang; -1 marks an unused slot.
    */
   public byte[] glyphLangs = new byte[3];
   /**
    * Action of the current key: 1 up, 2 right, 3 down, 4 left, 5 left softkey or '*', 6 right
    * softkey or '#', 7 fire or '5', and 8 to 12 for keys '1', '3', '7', '9' and '0'; 0 means none.
    */
   private int keyAction;
   /**
    * Counted up each frame while a key is held, or while it is still zero or below.
    */
   private int keyHoldTicks;
   private boolean keyHeld = false;
   /**
    * Number of characters sent to activeMenu; once it reaches maxTyped (100) further characters
    * are dropped.
    */
   public int typedCount = 0;
   /**
    * Position of the pending character within the current key's row of characters; -1 means
    * nothing is pending.
    */
   public int digitPos = -1;
   /**
    * Key code of the key whose character is pending, or -1.
    */
   public int lastDigit = -1;
   /**
    * Time of the last digit press, or -1; a pending character is committed once 500 ms pass after
    * it.
    */
   private long lastDigitTime = -1L;
   private int maxTyped = 100;
   public boolean hintVisible = false;
   public int hintMode = 0;
   private int lastKeyCode = -1;
   /**
    * Key codes of '0', '1' and '9', which are their character values.
    */
   public int digitZeroCode = 48;
   public int digitOneCode = 49;
   public int digitNineCode = 57;
   /**
    * Next boot step to run; drawSplash also uses it to size the progress bar.
    */
   private int bootStep = 0;
   private boolean bootDone = false;
   /**
    * listCursor indexes menuTable, listCursorRow is the highlighted row on screen (0 to 9), and
    * listScrollTop is the number of rows scrolled off the top.
    */
   private int listCursor = 0;
   private int listCursorRow = 0;
   private int listScrollTop = 0;
   /**
    * 0 draws the softkey labels as plain text, 1 draws them in yellow buttons, and any other value
    * draws nothing.
    */
   public int softkeyMode = -1;
   public int softkeyModeBeforeMenu = -1;
   public int leftLabel = -1;
   public int rightLabel = -1;
   /**
    * saveCursor keeps a single level of saved labels, so a second call before restoreCursor
    * overwrites the first save.
    */
   public int savedLeftLabel = -1;
   public int savedRightLabel = -1;
   public int savedSoftkeyMode = -1;
   /**
    * Zero-terminated label texts indexed by string number; in the two-byte tables each character
    * takes two bytes and the end is two zero bytes.
    */
   public byte[][] strings;
   /**
    * Eleven slots of glyph-sheet images built from fontData by buildImage, one per font index.
    */
   public Image[] fontImages;
   /**
    * Raw font bits indexed by fontInfo[font][3], so several fonts can share one slot.
    */
   public short[][] fontData;
   private Image backgroundImage;
   public Image introImage;
   public Image loadingImage;
   public Image borderImage;
   public Image hScrollImage;
   public Image lcImage;
   /**
    * Cached images of main menu rows for two-byte languages, one per row of menuTable.
    */
   public Image[] rowImages;
   /**
    * nextState starts at 3 while currentState is 0, so the first frames see a pending change,
    * which is what drives the boot steps.
    */
   public int currentState = 0;
   public int nextState = 3;
   public int previousState = -1;
   /**
    * Written by keyPressed and read by the next frame; 9999 means no key is waiting, so only the
    * last key pressed between two frames is handled.
    */
   public int pendingKeyCode;
   public static MainCanvas instance;
   /**
    * run sets this to 50 each frame, so frames start at least 50 ms apart.
    */
   public long minFrameMillis = -1L;
   private long frameStartTime = System.currentTimeMillis();
   private volatile Thread thread;
   /**
    * Rows of the main menu: [0] title string, [2] the value selectListItem matches against a
    * parent, [3] parent or -1 for a leaf, [4] state entered on selection, [6] text style choice,
    * [7] description string or -1. The first row shows strings[17], enters state 10, and shows
    * strings[27] below the list.
    */
   public static int[][] menuTable = new int[][]{{17, 0, 0, -1, 10, 1, 1, 27}, {18, 0, 0, -1, 11, 1, 1, 28}, {186, 0, 0, -1, 40, 1, 1, 187}, {19, 0, 0, -1, 12, 1, 1, 29}, {20, 0, 0, -1, 34, 1, 1, 30}, {21, 0, 0, -1, 35, 1, 1, 31}, {22, 0, 0, -1, 33, 1, 1, 32}, {193, 0, 0, -1, 42, 1, 1, 194}, {23, 0, 0, -1, 13, 1, 0, 33}, {24, 0, 0, -1, 14, 1, 0, -1}, {25, 0, 0, -1, 15, 1, 0, -1}};

   /**
    * Creates the canvas on the first call and returns that same object afterwards.
    */
   public static MainCanvas getInstance() {
      if(instance == null) {
         instance = new MainCanvas();
      }

      return instance;
   }

   /**
    * Full-screen mode is set at once; all drawing here assumes a 240 by 320 area.
    */
   public MainCanvas() {
      this.thread = null;
      this.setFullScreenMode(true);
   }

   /**
    * One frame: waits until minFrameMillis have passed since the last frame ended, handles the
    * pending key, steps the state and asks for a repaint. The method then queues itself with
    * callSerially, which keeps frames coming after the thread started by startThread has run it
    * once. If handling took 20 ms, the sleep is 30 ms.
    */
   public final void run() {
      try {
         long elapsed = System.currentTimeMillis() - this.frameStartTime;
         this.minFrameMillis = 50L;
         if(this.minFrameMillis > -1L && elapsed < this.minFrameMillis) {
            Thread.sleep(this.minFrameMillis - elapsed);
         }

         try {
            this.handleKey(this.pendingKeyCode);
            this.updateState();
            this.repaint();
         } catch (RuntimeException e) {
            // a frame whose key handling or state update throws still queues the next one
         }

         // An exception outside the inner try, such as an interrupted sleep, skips this line and
         // so stops further frames.
         Display.getDisplay(Midlet.getInstance()).callSerially(this);
         this.frameStartTime = System.currentTimeMillis();
      } catch (Exception e) {
         ;
      }
   }

   public final synchronized void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final synchronized void stopThread() {
      this.thread = null;
   }

   /**
    * One step of the state machine per frame; nothing runs while the message box is shown.
    */
   private void updateState() {
      if(this.messageVisible) {
         return;
      }

      // Runs every frame, whatever the state, so a queued browser request goes out even while
      // another screen is drawn.
      if(this.browserScreen != null) {
         this.browserScreen.sendPendingRequest();
      }

      // Three pulseBar calls per frame move the progress block three pixels each frame.
      if(this.waitVisible) {
         this.tickOverlay();
      }

      if(this.allowBack && System.currentTimeMillis() - this.lastActivityTime > 600000L) {
         this.cancelRequest();
      }

      switch(this.currentState) {
      case 0:
         this.needsRepaint = true;
         break;
      // State 3 is the end of boot: a non-empty error text from the store leads to the row menu
      // (state 1), and an empty one to state 70.
      case 3:
         this.statusText = this.dataStore.loadError();
         if(this.statusText.length() > 0) {
            this.nextState = 1;
         } else {
            this.nextState = 70;
         }

         System.gc();
         System.gc();
         System.gc();
         break;
      case 20:
         if(this.topicScreen != null) {
            this.topicScreen.tick();
         }
         break;
      case 34:
         if(this.nextState != 1) {
            this.needsRepaint = true;
         }
         break;
      case 35:
         if(this.nextState != 1) {
            this.needsRepaint = true;
         }
         break;
      // Loads one bundled part per frame. Once the last part is in, the slot counts as done and
      // state 41 moves to the next one; a missing bundled part hands over to the record store in
      // state 39 at the same loadIndex.
      case 38:
         if(this.loading) {
            if(this.loadNextBundledPart()) {
               if(this.loadIndex == this.loadTotal) {
                  this.setWaitFlag(-1);
                  ++this.loadStep;
                  this.nextState = 41;
               }
            } else {
               this.nextState = 39;
            }
         }
         break;
      // Loads one part per frame from the record store, falling back to a network fetch in state
      // 37 when a part is missing. On completion a pending language is applied and the settings
      // are saved before state 41 goes on with the other slots.
      case 39:
         if(this.loading) {
            if(this.loadNextStoredPart()) {
               if(this.loadIndex == this.loadTotal) {
                  if(this.langChangePending) {
                     this.setLang(this.pendingLang);
                  }

                  this.langChangePending = false;
                  this.setWaitFlag(-1);
                  this.nextState = 41;
                  this.dataStore.saveSettings(this.selectedLang, this.phraseLang, this.topicLang);
               }
            } else {
               this.nextState = 37;
            }
         }
         break;
      // loadStep indexes glyphLangs, and 3 means all three slots are handled. The increment to 4
      // makes this branch run only once, copying glyphLangs into the saved settings.
      case 41:
         if(this.loadStep == 3) {
            ++this.loadStep;
            if(this.langChangePending) {
               this.loadStrings(this.pendingLang);
            }

            this.nextState = this.returnState;
            this.setWaitFlag(-1);
            this.loading = false;
            this.selectedLang = this.glyphLangs[0];
            this.phraseLang = this.glyphLangs[1];
            this.topicLang = this.glyphLangs[2];
            this.dataStore.saveSettings(this.selectedLang, this.phraseLang, this.topicLang);
         } else if(this.loadStep < 3) {
            // advanceLoad either finds the next slot's table already present, or sets nextState to
            // 38 to start loading it.
            this.advanceLoad();
         }
         break;
      // setLang could not load the strings: boot goes on to state 3 all the same.
      case 51:
         this.nextState = 3;
         break;
      case 70:
         if(this.nextState != 1) {
            this.needsRepaint = true;
         }

         if(this.registerScreen != null) {
            this.registerScreen.onTick();
         }
         break;
      default:
         break;
      }

      // Called each frame so a pending character is committed once 500 ms pass with no further
      // press of the same key.
      if(this.hintVisible) {
         this.needsRepaint = true;
         if(this.hintMode == 0) {
            this.commitTypedDigit();
         } else {
            this.commitTypedDigitAlt();
         }
      }

      if(this.activeMenu != null) {
         this.activeMenu.pressSelected(0, 0);
      }

      // The counter also rises while it is zero or below, so it starts counting even before a key
      // is held.
      if(this.keyHoldTicks <= 0 || this.keyHeld) {
         ++this.keyHoldTicks;
      }

      // A state change waits until boot is done. bootDone is set only when boot step 9
      // returns 1. Until then, each frame with a pending change runs one boot step and returns,
      // and only the frame after step 9 calls changeState. After the switch, nextState is set back
      // to currentState so the change happens once.
      if(this.currentState != this.nextState) {
         if(!this.bootDone) {
            if(this.runBootStep(this.bootStep) == 0) {
               ++this.bootStep;
               return;
            }
         } else {
            this.bootDone = true;
            this.changeState(this.nextState);
            this.needsRepaint = true;
            this.nextState = this.currentState;
         }
      }

   }

   /**
    * Leaving state 1 drops its row images and background and falls through to the same garbage
    * collection as leaving state 10.
    */
   private void changeState(int state) {
      this.keyAction = 0;
      this.keyHeld = false;
      switch(this.currentState) {
      case 1:
         this.rowImages = null;
         this.backgroundImage = null;
      case 10:
         TextRenderer.collectGarbage();
         break;
      default:
         break;
      }

      // Entering a state builds its screen object where needed, points activeMenu at that screen's
      // form and sets the softkey labels through saveCursor.
      switch(state) {
      case 1:
         // Returning to the row menu (state 1) releases every screen object and the active form,
         // so each screen is built afresh when entered again.
         if(this.browserScreen != null) {
            this.browserScreen.reset();
            this.browserScreen = null;
         }

         if(this.weatherScreen != null) {
            this.weatherScreen.dispose();
            this.weatherScreen = null;
         }

         if(this.clockScreen != null) {
            this.clockScreen.release();
            this.clockScreen = null;
         }

         if(this.converterScreen != null) {
            this.converterScreen.dispose();
            this.converterScreen = null;
         }

         if(this.languageScreen != null) {
            this.languageScreen.dispose();
            this.languageScreen = null;
         }

         if(this.guideScreen != null) {
            this.guideScreen.release();
            this.guideScreen = null;
         }

         if(this.eventSearch != null) {
            this.eventSearch.release();
            this.eventSearch = null;
         }

         if(this.helpScreen != null) {
            this.helpScreen.dispose();
            this.helpScreen = null;
         }

         if(this.conversionScreen != null) {
            this.conversionScreen.release();
            this.conversionScreen = null;
         }

         if(this.aboutScreen != null) {
            this.aboutScreen.onExit();
            this.aboutScreen = null;
         }

         if(this.topicScreen != null) {
            this.topicScreen.release();
            this.topicScreen = null;
         }

         if(this.registerScreen != null) {
            this.registerScreen.release();
            this.registerScreen = null;
         }

         if(this.activeMenu != null) {
            this.activeMenu.clearItems();
            this.activeMenu = null;
         }

         TextRenderer.collectGarbage();
         // One cache slot per menu row; the row images are redrawn on first paint.
         this.rowImages = new Image[menuTable.length];
         this.backgroundImage = loadImage("/main_bg.png");
         this.saveCursor(10, 15, 0);
         break;
      // Resetting bootStep restarts the splash progress bar.
      case 3:
         this.bootStep = 0;
         break;
      case 10:
         this.saveCursor(10, 7, 1);
         if(this.topicScreen == null) {
            this.topicScreen = new TopicScreen(this);
         }

         this.topicScreen.open();
         break;
      case 11:
         this.guideScreen = new GuideScreen(this);
         this.guideScreen.open();
         TextRenderer.collectGarbage();
         break;
      case 12:
         if(this.browserScreen == null) {
            this.browserScreen = new BrowserScreen(this.strings);
         }

         this.browserScreen.buildSearchForm();
         this.activeMenu = this.browserScreen.form;
         this.saveCursor(71, 7, 1);
         break;
      case 13:
         this.languageScreen = new LanguageScreen();
         this.languageScreen.show();
         this.saveCursor(13, 14, 1);
         break;
      case 14:
         this.saveCursor(-1, 7, 1);
         this.helpScreen = new HelpScreen();
         this.helpScreen.loadText();
         break;
      case 15:
         this.saveCursor(-1, 7, 1);
         this.aboutScreen = new SplashScreen();
         this.aboutScreen.onEnter();
         break;
      case 20:
         this.saveCursor(2, 7, 1);
         this.topicScreen.loadPhrases();
         break;
      case 26:
         this.saveCursor(71, 13, 1);
         break;
      case 27:
         this.browserScreen.loadToday();
         this.saveCursor(12, 13, 1);
         break;
      case 28:
         this.browserScreen.loadTodayCopy();
         this.saveCursor(12, 13, 1);
         break;
      case 29:
         this.saveCursor(71, 13, 1);
         break;
      case 30:
         this.saveCursor(10, 7, 1);
         this.browserScreen.buildPageList();
         this.needsRepaint = true;
         break;
      case 31:
         this.saveCursor(10, 7, 1);
         this.browserScreen.buildEntryView();
         this.needsRepaint = true;
         break;
      case 32:
         this.saveCursor(-1, 7, 1);
         this.needsRepaint = true;
         break;
      case 33:
         if(this.weatherScreen == null) {
            this.weatherScreen = new WeatherScreen();
         }

         this.weatherScreen.loadCities();
         this.activeMenu = this.weatherScreen.form;
         this.saveCursor(2, 7, 1);
         break;
      case 34:
         if(this.clockScreen == null) {
            this.clockScreen = new ClockScreen();
         }

         this.clockScreen.reload();
         this.activeMenu = this.clockScreen.scene;
         break;
      case 35:
         if(this.converterScreen == null) {
            this.converterScreen = new ConverterScreen();
         }

         this.converterScreen.show();
         this.activeMenu = this.converterScreen.panel;
         break;
      // Fetches part loadIndex of the language in loadingLang over the network; the reply arrives
      // through onDataReceived with type 21, which stores the part and asks for the next.
      case 37:
         this.setWaitFlag(0);
         LabelEntry request = new LabelEntry(21, "http://fontserver.example/amr/loadfont.php?fname=" + langs[this.loadingLang][0] + "&frame=" + this.loadIndex);
         this.webLoader.enqueue(request, null);
         this.webLoader.requestExecCommand();
         break;
      case 38:
         this.setWaitFlag(0);
         break;
      case 39:
         this.setWaitFlag(0);
         break;
      case 40:
         if(this.eventSearch == null) {
            this.eventSearch = new EventSearch();
         }

         this.eventSearch.updateView();
         this.activeMenu = this.eventSearch.list;
         break;
      case 42:
         if(this.conversionScreen == null) {
            this.conversionScreen = new ConversionScreen();
         }

         this.conversionScreen.buildList();
         this.activeMenu = this.conversionScreen.list;
         break;
      case 70:
         this.registerScreen = new RegisterScreen();
         this.registerScreen.buildScene();
         this.activeMenu = this.registerScreen.scene;
         break;
      default:
         break;
      }

      // currentState changes only after both switches, so the first switch still sees the state
      // being left.
      this.currentState = state;
   }

   /**
    * The screen body is drawn only when needsRepaint is set; a message box replaces the whole
    * body, and while glyph parts load only the boxes below are drawn.
    */
   public final void paint(Graphics g) {
      if(this.needsRepaint) {
         this.needsRepaint = false;
         if(this.messageVisible) {
            this.drawMessageBox(g, 15, 100, 210, 40, this.messageText, false);
         } else if(!this.loading) {
            switch(this.currentState) {
            case 0:
               this.drawSplash(g);
               break;
            case 1:
               this.drawRowMenu(g);
               break;
            case 3:
               // States 3 and 70 start from a fully black screen.
               g.setClip(0, 0, 240, 320);
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               break;
            case 10:
            case 20:
               this.drawHeader(g);
               this.topicScreen.paint(g, this.currentState);
               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 11:
               this.drawHeader(g);
               if(this.activeMenu != null) {
                  drawScreenImage(g, this.activeMenu, 10, 25);
               }
               break;
            case 12:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
               this.drawHeader(g);
               if(this.browserScreen != null) {
                  this.browserScreen.paintContent(g, 10, 25);
               }
               break;
            case 13:
               this.drawHeader(g);
               if(this.languageScreen != null) {
                  this.languageScreen.paint(g, 10, 25);
               }
               break;
            case 14:
               g.setClip(0, 0, 240, 320);
               this.drawHeader(g);
               drawScreenImage(g, this.activeMenu, 10, 25);
               break;
            case 15:
               g.setClip(0, 0, 240, 320);
               this.drawHeader(g);
               this.aboutScreen.paint(g, 10, 25);
               break;
            case 24:
               this.drawMessageBox(g, 20, 100, 200, 40, this.strings[39], false);
               break;
            case 27:
            case 28:
               this.browserScreen.paintDate(g);
               break;
            case 33:
               this.drawHeader(g);
               if(this.weatherScreen != null) {
                  this.weatherScreen.paint(g, 10, 25);
               }

               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 34:
               this.drawHeader(g);
               if(this.clockScreen != null) {
                  this.clockScreen.paint(g, 10, 25);
               }

               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 35:
               this.drawHeader(g);
               if(this.converterScreen != null) {
                  this.converterScreen.paint(g, 10, 25);
               }

               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 40:
               this.drawHeader(g);
               if(this.eventSearch != null) {
                  this.eventSearch.paint(g, 10, 25);
               }

               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 42:
               this.drawHeader(g);
               if(this.conversionScreen != null) {
                  this.conversionScreen.paint(g, 8, 25);
               }

               if(this.menuOpen) {
                  this.drawPopupMenu(g);
               }
               break;
            case 70:
               g.setClip(0, 0, 240, 320);
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               if(this.registerScreen != null) {
                  this.registerScreen.paint(g, 10, 25);
               }
               break;
            default:
               break;
            }
         }

         if(this.overlayVisible) {
            this.drawMessageBox(g, 20, 100, 200, 40, this.strings[this.overlayCode], false);
         }

         // While the popup is open, drawPopupMenuFrame draws its own labels, so the softkeys are
         // left out.
         if(!this.menuOpen) {
            this.drawSoftkeys(g);
         }
      }

      // The typed hint and the wait box are outside the needsRepaint check, so they are drawn on
      // top at every paint.
      if(this.hintVisible) {
         this.drawTypedHint(g);
      }

      if(this.waitVisible) {
         this.drawMessageBox(g, 20, 100, 200, 40, this.strings[this.waitMessage], true);
      }

      // Collecting after each paint and resetting the clip leaves the next frame with the full
      // screen as clip.
      Runtime.getRuntime().gc();
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Grows the box when the text is taller than height: height 40 with text 52 px high gives
    * height 62 and top (320 - 62) / 2 = 129. The text is centred within the box, and the progress
    * bar runs 10 px above its bottom edge.
    */
   public final void drawMessageBox(Graphics g, int x, int y, int width, int height, byte[] text, boolean showProgress) {
      int textHeight = TextRenderer.measureAsciiText(text, 3, 2, width);
      if(height < textHeight) {
         height = textHeight + 10;
      }

      // the box is always centred vertically
      int top = (320 - height) / 2;
      g.setClip(0, 0, 240, 320);
      g.setColor(202, 217, 255);
      g.fillRect(x + 1, top + 1, width - 1, height - 1);
      g.setColor(0);
      g.drawRect(x, top, width, height);
      TextRenderer.drawCenteredParagraph(g, x + 2, top + (height - textHeight) / 2, width, -1, -1, text, 0, -1, 3, 2, -1);
      if(showProgress) {
         this.drawProgressBar(g, x + 5, top + height - 10, width - 10);
      }

   }

   /**
    * The block is a fifth of the bar wide and drawn at barOffset; for the wait box width 200 the
    * bar is 190 wide and the block 38.
    */
   private void drawProgressBar(Graphics g, int x, int y, int width) {
      g.setColor(255, 255, 255);
      g.drawRect(x, y, width, 5);
      int blockWidth = width / 5;
      g.fillRect(x + this.barOffset, y, blockWidth, 5);
   }

   /**
    * Picks the title string for the current state; states without their own case, including 10 and
    * 20, show strings[17].
    */
   private void drawHeader(Graphics g) {
      this.drawFrameBorder(g);
      int index;
      switch(this.currentState) {
      case 1:
         index = 17;
         break;
      case 11:
         index = 18;
         break;
      case 12:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
         index = 19;
         break;
      case 13:
         index = 23;
         break;
      case 14:
         index = 24;
         break;
      case 15:
         index = 25;
         break;
      case 33:
         index = 22;
         break;
      case 34:
         index = 20;
         break;
      case 35:
         index = 21;
         break;
      case 40:
         index = 186;
         break;
      case 42:
         index = 193;
         break;
      default:
         index = 17;
         break;
      }

      byte[] title = this.strings[index];
      // The title is centred: a 100 px title is drawn at x (240 - 100) / 2 = 70.
      TextRenderer.drawText(g, (240 - TextRenderer.measureWrappedBytes(title, 0, -1, 3, 1, -1)) / 2, 4, title, 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);
   }

   /**
    * Mode 0 draws plain labels at the bottom corners; mode 1 draws two yellow buttons of equal
    * width. Labels 40 and 72 px wide give buttons 72 wide, and the left label sits at 9 + (72 -
    * 40) / 2 = 25.
    */
   private void drawSoftkeys(Graphics g) {
      int leftWidth = 0;
      int rightWidth = 0;
      int fontHeight = fontInfo[1][1];
      g.setClip(0, 0, 240, 320);
      if(this.leftLabel >= 0) {
         leftWidth = TextRenderer.measureWrappedBytes(this.strings[this.leftLabel], 0, -1, 3, 1, -1);
      }

      if(this.rightLabel >= 0) {
         rightWidth = TextRenderer.measureWrappedBytes(this.strings[this.rightLabel], 0, -1, 3, 1, -1);
      }

      int buttonWidth;
      // Buttons are at least 60 px wide, even for short or missing labels.
      if((buttonWidth = Math.max(leftWidth, rightWidth)) < 60) {
         buttonWidth = 60;
      }

      switch(this.softkeyMode) {
      case 0:
         g.setClip(0, 0, 240, 320);
         int textY = 320 - fontHeight - 10;
         if(this.leftLabel >= 0) {
            TextRenderer.drawText(g, 10, textY, this.strings[this.leftLabel], 0, -1, 1, 1, false, 240, this.selectedLang, null, 0, 0, -1);
         }
         break;
      case 1:
         g.setClip(0, 0, 240, 320);
         g.setColor(252, 206, 4);
         g.fillRect(9, 297, buttonWidth, 16);
         if(this.leftLabel >= 0) {
            TextRenderer.drawText(g, 9 + (buttonWidth - leftWidth) / 2, 299, this.strings[this.leftLabel], 0, -1, 3, 1, false, 240, this.selectedLang, null, 0, 0, -16777216);
         }
         break;
      default:
         break;
      }

      switch(this.softkeyMode) {
      case 0:
         g.setClip(0, 0, 240, 320);
         if(this.rightLabel >= 0) {
            TextRenderer.drawText(g, 240 - rightWidth - 8, 320 - fontHeight - 10, this.strings[this.rightLabel], 0, -1, 1, 1, false, 240, this.selectedLang, null, 0, 0, -1);
         }
         break;
      case 1:
         g.setClip(0, 0, 240, 320);
         g.setColor(252, 206, 4);
         g.fillRect(231 - buttonWidth, 297, buttonWidth, 16);
         if(this.rightLabel >= 0) {
            TextRenderer.drawText(g, 231 - buttonWidth + (buttonWidth - rightWidth) / 2, 299, this.strings[this.rightLabel], 0, -1, 3, 1, false, 240, this.selectedLang, null, 0, 0, -16777216);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns null when the image cannot be created, so callers such as drawSplash and drawRowMenu
    * test for null before drawing.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         ;
      }

      return image;
   }

   /**
    * Starts multi-tap entry; mode 0 uses the character rows from strings[42], mode 1 those from
    * strings[265]. The softkeys saved here come back in stopTyping.
    */
   public final void startTyping(int mode) {
      this.digitPos = -1;
      // a letter left pending when the last entry ended is dropped, not read at position -1
      this.lastDigit = -1;
      this.lastDigitTime = -1L;
      this.hintMode = mode;
      this.hintVisible = true;
      this.saveCursor(11, 13, 1);
   }

   public final void stopTyping() {
      this.hintVisible = false;
      this.restoreCursor();
   }

   /**
    * Multi-tap entry for keys '1' to '9' (codes 49 to 57); other keys change nothing and just
    * return digitPos. The first press of a key shows position 0 of its row strings[42 + digit],
    * and pressing the same key again moves to the next position.
    */
   public final int onDigitKey(int keyCode) {
      int digit;
      if(keyCode >= 49 && keyCode <= 57 && (digit = keyCode - 48) >= 0 && digit <= 51) {
         if(this.lastDigit == -1) {
            this.lastDigit = keyCode;
         }

         if(keyCode != -1 && keyCode != this.lastDigit) {
            // the character committed is the pending one of the key pressed before
            digit = this.lastDigit - 48;
            this.lastDigitTime = System.currentTimeMillis();
            if(this.typedCount < this.maxTyped) {
               byte ch;
               if(isCjkLang()) {
                  // CJK tables store two bytes per character
                  int value;
                  // For the two-byte tables only the second byte of each character is sent.
                  if((value = this.strings[42 + digit][this.digitPos * 2 + 1]) < 0) {
                     value += 256;
                  }

                  ch = (byte)value;
               } else {
                  // The character at digitPos in the previous key's row is sent, then the new key
                  // starts at position 0.
                  ch = this.strings[42 + digit][this.digitPos];
               }

               this.activeMenu.dispatchKey(ch);
               ++this.typedCount;
            }

            this.lastDigit = keyCode;
            this.digitPos = 0;
         } else {
            this.lastDigitTime = System.currentTimeMillis();
            ++this.digitPos;
            int length;
            if(isCjkLang()) {
               length = this.strings[42 + digit].length / 2;
            } else {
               length = this.strings[42 + digit].length;
            }

            // The modulo leaves out the row's terminator: a row of 3 characters plus its zero byte
            // has length 4, so positions run 0, 1, 2 and then 3 % 3 = 0.
            this.digitPos = this.digitPos % (length - 1);
         }
      }

      return this.digitPos;
   }

   /**
    * Called each frame while mode 0 entry is active; 500 ms after the last press it sends the
    * pending character, then clears lastDigit and digitPos so the next press starts a new
    * character.
    */
   private void commitTypedDigit() {
      if(this.lastDigitTime != -1L && System.currentTimeMillis() - this.lastDigitTime > 500L) {
         this.lastDigitTime = -1L;
         if(this.typedCount < this.maxTyped) {
            int digit = this.lastDigit - 48;
            byte ch;
            if(isCjkLang()) {
               int value;
               if((value = this.strings[42 + digit][this.digitPos * 2 + 1]) < 0) {
                  value += 256;
               }

               ch = (byte)value;
            } else {
               ch = this.strings[42 + digit][this.digitPos];
            }

            this.activeMenu.dispatchKey(ch);
            ++this.typedCount;
         }

         this.lastDigit = -1;
         this.digitPos = -1;
      }
   }

   /**
    * Mode 1 times out only keys '0' and '1', the keys that cycle in onDigitKeyAlt, and reads
    * the rows starting at 265.
    */
   private void commitTypedDigitAlt() {
      // With & binding tighter than |, this returns when the pending key is neither '0' nor '1',
      // or when no position is pending.
      if(this.lastDigit != 49 & this.lastDigit != 48 | this.digitPos < 0) {
         return;
      }

      if(this.lastDigitTime != -1L && System.currentTimeMillis() - this.lastDigitTime > 500L) {
         this.lastDigitTime = -1L;
         if(this.typedCount < this.maxTyped) {
            int digit = this.lastDigit - 48;
            byte ch;
            if(isCjkLang()) {
               int value;
               if((value = this.strings[265 + digit][this.digitPos * 2 + 1]) < 0) {
                  value += 256;
               }

               ch = (byte)value;
            } else {
               ch = this.strings[265 + digit][this.digitPos];
            }

            this.activeMenu.dispatchKey(ch);
            ++this.typedCount;
         }

         this.lastDigit = -1;
         this.digitPos = -1;
      }
   }

   /**
    * Alternate entry from strings[265 + d], taking keys from '0' up. Keys other than '0' and '1'
    * insert a character at once. '0' and '1' cycle through their row and are committed by
    * commitTypedDigitAlt after the timeout.
    */
   public final int onDigitKeyAlt(int keyCode) {
      int digit;
      if((digit = keyCode - 48) >= 0 && digit <= 51) {
         // Setting lastDigitTime to 0 makes the timeout test in commitTypedDigitAlt pass at once.
         if(keyCode != this.lastDigit) {
            // a different key first commits a pending '0' or '1' and then counts as a first press
            this.lastDigitTime = 0L;
            this.commitTypedDigitAlt();
            this.lastDigit = -1;
         }

         if(this.lastDigit == -1) {
            this.lastDigit = keyCode;
         }

         if(keyCode != -1 && keyCode != this.lastDigit) {
            this.lastDigitTime = System.currentTimeMillis();
            if(this.typedCount < this.maxTyped) {
               this.digitPos = 0;
               byte ch;
               if(isCjkLang()) {
                  int value;
                  if((value = this.strings[265 + digit][this.digitPos * 2 + 1]) < 0) {
                     value += 256;
                  }

                  ch = (byte)value;
               } else {
                  ch = this.strings[265 + digit][this.digitPos];
               }

               this.activeMenu.dispatchKey(ch);
               ++this.typedCount;
            }

            this.lastDigit = keyCode;
            this.digitPos = -1;
         } else {
            // After the lines above lastDigit equals keyCode, so every press arrives here;
            // digitPos is -1 after the previous character was sent or committed, so this step
            // gives 0 for a new key.
            ++this.digitPos;
            if(keyCode == 49 || keyCode == 48) {
               // keys 0 and 1 cycle through their characters until the timeout commits one
               this.lastDigitTime = System.currentTimeMillis();
               if(isCjkLang()) {
                  // Wraps before the terminator: with 3 characters plus the zero byte, positions
                  // run 0, 1, 2 and back to 0.
                  if(this.digitPos >= this.strings[265 + digit].length / 2 - 1) {
                     this.digitPos = 0;
                  }
               } else if(this.digitPos >= this.strings[265 + digit].length - 1) {
                  this.digitPos = 0;
               }
            } else {
               this.lastDigitTime = System.currentTimeMillis();
               if(this.typedCount < this.maxTyped) {
                  byte ch;
                  if(isCjkLang()) {
                     int value;
                     if((value = this.strings[265 + digit][this.digitPos * 2 + 1]) < 0) {
                        value += 256;
                     }

                     ch = (byte)value;
                  } else {
                     ch = this.strings[265 + digit][this.digitPos];
                  }

                  this.activeMenu.dispatchKey(ch);
                  ++this.typedCount;
               }

               this.lastDigit = keyCode;
               this.digitPos = -1;
            }
         }
      }

      return this.digitPos;
   }

   /**
    * Only records the key; the frame loop handles it on its next run.
    */
   public final void keyPressed(int keyCode) {
      this.pendingKeyCode = keyCode;
   }

   /**
    * Turns the key into keyAction and routes it to the overlay, the message box, the popup menu or
    * the current screen, in that order of priority.
    */
   private void handleKey(int keyCode) {
      if(keyCode == 9999) {
         return;
      }

      this.needsRepaint = true;
      // A key that closes the overlay is used up and reaches nothing else.
      if(this.overlayVisible) {
         this.overlayVisible = false;
         this.pendingKeyCode = 9999;
         this.restoreCursor();
         return;
      }

      this.pendingKeyCode = 9999;
      this.lastKeyCode = keyCode;
      // The digit keys '2', '4', '6', '8' and '5' act as up, left, right, down and fire, '*' and
      // '#' as the two softkeys, and the raw codes 1, 2, 5, 6 and 8 take the same actions as the
      // game actions with those numbers.
      switch(keyCode) {
      case 1:
      case 50:
         this.keyAction = 1;
         this.keyHeld = true;
         break;
      case 2:
      case 52:
         this.keyAction = 4;
         this.keyHeld = true;
         break;
      case 5:
      case 54:
         this.keyAction = 2;
         this.keyHeld = true;
         break;
      case 6:
      case 56:
         this.keyAction = 3;
         this.keyHeld = true;
         break;
      case 8:
      case 53:
         this.keyAction = 7;
         this.keyHeld = true;
         break;
      case 35:
         this.keyAction = 6;
         this.keyHeld = true;
         break;
      case 42:
         this.keyAction = 5;
         this.keyHeld = true;
         break;
      case 48:
         this.keyAction = 12;
         this.keyHeld = true;
         break;
      case 49:
         this.keyAction = 8;
         this.keyHeld = true;
         break;
      case 51:
         this.keyAction = 9;
         this.keyHeld = true;
         break;
      case 55:
         this.keyAction = 10;
         this.keyHeld = true;
         break;
      case 57:
         this.keyAction = 11;
         this.keyHeld = true;
         break;
      // Other keys go through getGameAction; a code it rejects throws, and the catch leaves
      // keyAction as it was.
      default:
         try {
            switch(this.getGameAction(keyCode)) {
            case 1:
               this.keyAction = 1;
               this.keyHeld = true;
               break;
            case 2:
               this.keyAction = 4;
               this.keyHeld = true;
               break;
            case 5:
               this.keyAction = 2;
               this.keyHeld = true;
               break;
            case 6:
               this.keyAction = 3;
               this.keyHeld = true;
               break;
            case 8:
               this.keyAction = 7;
               this.keyHeld = true;
               break;
            default:
               this.keyAction = 0;
               this.keyHeld = false;
               break;
            }
         } catch (Exception e) {
            ;
         }
         break;
      }

      // Softkeys are checked only for keys that matched no action above.
      try {
         if(!this.keyHeld) {
            if(this.matchSoftkey(0, keyCode)) {
               this.keyAction = 5;
               this.keyHeld = true;
            } else if(this.matchSoftkey(1, keyCode)) {
               this.keyAction = 6;
               this.keyHeld = true;
            }
         }
      } catch (Exception e) {
         ;
      }

      // While the message box is up, only up, down, fire and the two softkey actions close it;
      // other keys do nothing.
      if(this.messageVisible) {
         switch(this.keyAction) {
         case 1:
         case 3:
         case 5:
         case 6:
         case 7:
            this.messageVisible = false;
            break;
         default:
            break;
         }

         return;
      }

      // While the popup is open, up and down move the cursor within the item list, the left
      // softkey or fire runs the item, and the right softkey closes it and restores the state and
      // softkey mode saved by openMenu.
      if(this.menuOpen) {
         switch(this.keyAction) {
         case 1:
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 0;
            }
            break;
         case 3:
            ++this.menuCursor;
            if(this.menuCursor >= this.menuItems.length) {
               this.menuCursor = this.menuItems.length - 1;
            }
            break;
         case 5:
         case 7:
            this.executeMenuItem();
            break;
         case 6:
            this.currentState = this.previousState;
            this.nextState = this.currentState;
            this.softkeyMode = this.softkeyModeBeforeMenu;
            this.menuOpen = false;
            break;
         default:
            break;
         }

         return;
      }

      switch(this.currentState) {
      // In the row menu up or left moves up, down or right moves down, fire or the left softkey
      // selects, and the right softkey ends the application.
      case 1:
         switch(this.keyAction) {
         case 1:
         case 4:
            this.moveListUp();
            return;
         case 2:
         case 3:
            this.moveListDown();
            return;
         case 5:
         case 7:
            this.selectListItem();
            return;
         case 6:
            Midlet.getInstance().destroyApp(true);
            return;
         default:
            return;
         }
      case 10:
      case 20:
         this.topicScreen.handleAction(this.currentState, keyCode, this.keyAction);
         return;
      case 11:
         this.guideScreen.onKey(this.keyAction);
         return;
      case 12:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
         // When allowBack is set, the back action cancels the network client and hides the wait
         // box instead of reaching the screen, which then waits for no reply.
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            this.browserScreen.pendingRequest = -1;
            this.browserScreen.busy = false;
            return;
         }

         this.browserScreen.handleCommand(this.currentState, keyCode, this.keyAction);
         return;
      case 13:
         if(this.languageScreen != null) {
            if(this.allowBack & this.keyAction == 6) {
               this.cancelRequest();
               return;
            }

            this.languageScreen.handleKey(this.keyAction);
         }
         return;
      case 14:
         if(this.helpScreen != null) {
            this.helpScreen.onKey(this.keyAction);
         }
         return;
      case 15:
         if(this.keyAction == 6) {
            // The about screen only reacts to the right softkey, which returns to the row menu.
            getInstance().nextState = 1;
         }
         return;
      case 24:
         this.nextState = 20;
         return;
      case 33:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.weatherScreen.onCommand(this.keyAction);
         return;
      case 34:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.clockScreen.onCommand(this.keyAction);
         return;
      case 35:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.converterScreen.handleKey(keyCode, this.keyAction);
         return;
      // The right softkey abandons the network fetch; the half-filled table is dropped so a later
      // advanceLoad finds it missing and starts again.
      case 37:
         if(this.keyAction == 6) {
            this.cancelRequest();
            this.loading = false;
            this.glyphData[tableIds[this.loadingLang]] = null;
            this.nextState = this.backState;
         }
         return;
      case 40:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.eventSearch.keyPressed(keyCode, this.keyAction);
         return;
      case 42:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.conversionScreen.keyPressed(keyCode, this.keyAction);
         return;
      case 70:
         if(this.allowBack & this.keyAction == 6) {
            this.cancelRequest();
            return;
         }

         this.registerScreen.onKeyPress(keyCode, this.keyAction);
         return;
      default:
         return;
      }
   }

   /**
    * A key matches a side when its code equals the softkey code reported by the midlet, or when
    * the midlet reports ERROR_SOFTKEY_CODE and the key's name equals the stored softkey name.
    */
   private boolean matchSoftkey(int side, int keyCode) {
      boolean matches = false;
      if(side == 0
            ? Midlet.getInstance().getLeftSoftkeyCode() == keyCode || Midlet.getInstance().getLeftSoftkeyCode() == Midlet.ERROR_SOFTKEY_CODE
            && this.getKeyName(keyCode).equals(Midlet.getInstance().getLeftSoftkeyName())
            : side == 1 && (Midlet.getInstance().getRightSoftkeyCode() == keyCode || Midlet.getInstance().getRightSoftkeyCode() == Midlet.ERROR_SOFTKEY_CODE
            && this.getKeyName(keyCode).equals(Midlet.getInstance().getRightSoftkeyName()))) {
         matches = true;
      }

      return matches;
   }

   /**
    * Any release clears both the action and the hold flag, whichever key was released.
    */
   public final void keyReleased(int keyCode) {
      this.keyHeld = false;
      this.keyAction = 0;
   }

   /**
    * Boot sequence, one step per frame, driven by bootStep. Step 3 has no case and only passes a
    * frame. Step 9 ends boot by setting bootDone and returning 1; every other step returns 0.
    */
   private int runBootStep(int step) {
      switch(step) {
      // Step 0 reads the configuration, opens the record store, loads the bookmarks and the
      // loading image shown by drawSplash.
      case 0:
         this.sanitizeImei();
         Midlet.getInstance().readConfigFile();
         this.loadingImage = loadImage("/gfx/loading.png");
         this.dataStore = new RmsStore();
         this.dataStore.readFreeSpace();
         this.needsRepaint = true;
         this.loadBookmarks();
         break;
      // Four fonts are read as raw bits into the slots given by fontInfo[font][3].
      case 1:
         this.fontImages = new Image[11];
         this.fontData = new short[4][];
         this.fontData[fontInfo[0][3]] = this.loadBin(0, "");
         this.fontData[fontInfo[2][3]] = this.loadBin(2, "");
         this.fontData[fontInfo[9][3]] = this.loadBin(9, "");
         this.fontData[fontInfo[6][3]] = this.loadBin(6, "");
         break;
      // Steps 2, 4 and 5 turn the font bits into glyph-sheet images; buildImage returns null for a
      // slot whose bits were not loaded.
      case 2:
         this.fontImages[0] = buildImage(this.fontData[fontInfo[0][3]], 0, fontInfo[0][4]);
         this.fontImages[2] = buildImage(this.fontData[fontInfo[2][3]], 2, fontInfo[2][4]);
         this.fontImages[1] = buildImage(this.fontData[fontInfo[1][3]], 1, fontInfo[1][4]);
         break;
      case 4:
         this.fontImages[3] = buildImage(this.fontData[fontInfo[3][3]], 3, fontInfo[3][4]);
         this.fontImages[4] = buildImage(this.fontData[fontInfo[4][3]], 4, fontInfo[4][4]);
         this.fontImages[1] = buildImage(this.fontData[fontInfo[1][3]], 1, fontInfo[1][4]);
         this.loadBorderImage();
         break;
      case 5:
         loadImage("/gfx/scroll_up_false.png");
         loadImage("/gfx/scroll_up_true.png");
         loadImage("/gfx/scroll_down_false.png");
         loadImage("/gfx/scroll_down_true.png");
         this.hScrollImage = loadImage("/gfx/hscroll.png");
         this.fontImages[5] = buildImage(this.fontData[fontInfo[5][3]], 5, fontInfo[5][4]);
         this.fontImages[6] = buildImage(this.fontData[fontInfo[6][3]], 6, fontInfo[6][4]);
         this.fontImages[9] = buildImage(this.fontData[fontInfo[9][3]], 9, fontInfo[9][4]);
         this.lcImage = loadImage("/gfx/lc.png");
         // Settings are read here, before steps 6 to 8 use topicLang, selectedLang and phraseLang.
         this.dataStore.loadSettings();
         this.webLoader = new SoapClient();
         break;
      case 6:
         // Steps 6 to 8 load glyph tables synchronously for topicLang, selectedLang and
         // phraseLang, recording each in glyphLangs slot 2, 0 and 1. A language that fails
         // isCjkIndex leaves its slot at -1. If any part fails, the whole table is set back to
         // null, so advanceLoad later sees it as missing and loads it again.
         this.glyphData = new short[4][][];
         this.glyphLangs[2] = -1;
         this.glyphLangs[1] = -1;
         this.glyphLangs[0] = -1;
         if(this.isCjkIndex(this.topicLang)) {
            this.glyphLangs[2] = (byte)this.topicLang;
            this.loadingLang = this.topicLang;
            this.loadGlyphTable(tableIds[this.topicLang], this.topicLang);
            // tableSizes is indexed from language 6 and gives the number of parts in that
            // language's table.
            this.glyphData[tableIds[this.topicLang]] = new short[tableSizes[this.topicLang - 6]][];
            this.loadIndex = 0;
            this.loadTotal = tableSizes[this.topicLang - 6];

            // Each part comes from the bundled resource first and from the record store if that
            // fails.
            for(int part = 0; part < this.loadTotal; ++part) {
               if(!this.loadNextBundledPart() && !this.loadNextStoredPart()) {
                  this.glyphData[tableIds[this.topicLang]] = null;
                  break;
               }
            }
         }
         break;
      case 7:
         if(this.isCjkIndex(this.selectedLang)) {
            this.glyphLangs[0] = (byte)this.selectedLang;
            this.loadingLang = this.selectedLang;
            this.loadGlyphTable(tableIds[this.selectedLang], this.selectedLang);
            this.glyphData[tableIds[this.selectedLang]] = new short[tableSizes[this.selectedLang - 6]][];
            this.loadIndex = 0;
            this.loadTotal = tableSizes[this.selectedLang - 6];

            for(int part = 0; part < this.loadTotal; ++part) {
               if(!this.loadNextBundledPart() && !this.loadNextStoredPart()) {
                  this.glyphData[tableIds[this.selectedLang]] = null;
                  break;
               }
            }
         }
         break;
      case 8:
         if(this.isCjkIndex(this.phraseLang)) {
            this.glyphLangs[1] = (byte)this.phraseLang;
            this.loadingLang = this.phraseLang;
            this.loadGlyphTable(tableIds[this.phraseLang], this.phraseLang);
            this.glyphData[tableIds[this.phraseLang]] = new short[tableSizes[this.phraseLang - 6]][];
            this.loadIndex = 0;
            this.loadTotal = tableSizes[this.phraseLang - 6];

            for(int part = 0; part < this.loadTotal; ++part) {
               if(!this.loadNextBundledPart() && !this.loadNextStoredPart()) {
                  this.glyphData[tableIds[this.phraseLang]] = null;
                  break;
               }
            }
         }
         break;
      case 9:
         this.needsRepaint = true;
         this.bootDone = true;
         return 1;
      default:
         break;
      }

      return 0;
   }

   private void loadBorderImage() {
      this.borderImage = loadImage("/gfx/border.png");
   }

   /**
    * The resource holds, for each language in order, a big-endian 16-bit length followed by that
    * many bytes. An exception stops the loop and leaves the remaining entries null.
    */
   private void loadBookmarks() {
      this.bookmarks = new byte[langs.length][];
      InputStream in = this.getClass().getResourceAsStream("/bookmarks");
      DataInputStream stream = new DataInputStream(in);

      try {
         for(int lang = 0; lang < langs.length; ++lang) {
            // Two bytes read high first: 0x01 then 0x2C give length 300.
            int length = stream.read() << 8 | stream.read();
            this.bookmarks[lang] = new byte[length + 2];
            int pos;
            for(pos = 0; pos < length; ++pos) {
               this.bookmarks[lang][pos] = (byte)stream.read();
            }

            this.bookmarks[lang][pos] = 0;
            this.bookmarks[lang][pos + 1] = 0;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reloads the strings of selectedLang, picking the two-byte reader by isCjkLang; loadStrings
    * below picks it by the given language instead.
    */
   public final int reloadStrings() {
      return !isCjkLang() ? this.loadStringsPlain(this.selectedLang) : this.loadStringsCompressed(this.selectedLang);
   }

   private int loadStrings(int lang) {
      return !this.isCjkIndex(lang) ? this.loadStringsPlain(lang) : this.loadStringsCompressed(lang);
   }

   /**
    * The file holds a 16-bit entry count, then per entry a 16-bit length in characters and twice
    * that many bytes. Returns 0 on success and 1 on any exception, in which case strings already
    * holds the new, partly filled table.
    */
   private int loadStringsCompressed(int lang) {
      int result = 0;
      String path = "/strings/strings_" + langs[lang][0] + ".dat";
      InputStream in = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(in);

      try {
         int count = in.read() << 8 | in.read();
         this.strings = new byte[count][];

         for(int index = 0; index < count; ++index) {
            // length is given in two-byte characters
            int length = stream.read() << 8 | stream.read();
            // A length of 3 gives an 8-byte entry: bytes 0 to 5 hold the text and bytes 6 and 7
            // the two-byte terminator.
            this.strings[index] = new byte[length * 2 + 2];

            for(int pos = 0; pos < length * 2; ++pos) {
               this.strings[index][pos] = (byte)stream.read();
            }

            this.strings[index][length * 2] = 0;
            this.strings[index][length * 2 + 1] = 0;
         }
      } catch (Exception e) {
         result = 1;
      }

      return result;
   }

   /**
    * Same layout as loadStringsCompressed, but each length counts single bytes and one zero byte
    * ends each entry; a missing resource makes the first read throw, which returns 1.
    */
   private int loadStringsPlain(int lang) {
      int result = 0;
      String path = "/strings/strings_" + langs[lang][0] + ".dat";
      InputStream in = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(in);

      try {
         int count = in.read() << 8 | in.read();
         this.strings = new byte[count][];

         for(int index = 0; index < count; ++index) {
            int length = in.read() << 8 | in.read();
            this.strings[index] = new byte[length + 1];
            // readFully goes on after a short read, so each entry ends where the next begins
            stream.readFully(this.strings[index], 0, length);
            this.strings[index][length] = 0;
         }
      } catch (Exception e) {
         result = 1;
      }

      return result;
   }

   /**
    * Lists the items upward from the bar drawn by drawPopupMenuFrame; with a font 14 px high and 3
    * items, bottom is 306, top is 306 - 48 - 6 = 252 and the first row starts at 256.
    */
   private void drawPopupMenu(Graphics g) {
      this.drawPopupMenuFrame(g);
      int count = this.menuItems.length;
      int bottom = 320 - fontInfo[3][1] + 2 - 2;
      int top = bottom - this.menuItems.length * (fontInfo[3][1] + 2) - 4 - 2;
      int rowY = top + 4;

      for(int item = 0; item < count; ++item) {
         // The item under menuCursor gets a blue outline and a light fill before its text is
         // drawn.
         if(item == this.menuCursor) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 200);
            g.drawRoundRect(4, rowY, 232, fontInfo[3][1], 3, 3);
            g.setColor(149, 179, 255);
            g.fillRect(5, rowY + 1, 230, fontInfo[3][1] - 1);
         }

         DataSlice slice;
         // An item shows a string table entry when index is 0 or more. Otherwise it shows its own
         // bytes in its lang, or failing that the bytes held by its source.
         if((slice = this.menuItems[item]).index >= 0) {
            TextRenderer.drawText(g, 15, rowY, this.strings[slice.index], 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);
         } else if(slice.data != null) {
            TextRenderer.drawText(g, 15, rowY, slice.data, 0, -1, 3, 1, false, 240, slice.lang, null, 0, 0, -16777216);
         } else {
            TextRenderer.drawText(g, 15, rowY, (byte[])slice.source.text, 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);
         }

         rowY += 2 + fontInfo[3][1];
      }

   }

   /**
    * Shares its top and bottom arithmetic with drawPopupMenu, so both must change together; below
    * the box it fills a bar showing strings[10] at the left and strings[14] right-aligned.
    */
   private void drawPopupMenuFrame(Graphics g) {
      g.setClip(0, 0, 240, 320);
      int bottom = 320 - fontInfo[3][1] + 2 - 2;
      int top = bottom - this.menuItems.length * (fontInfo[3][1] + 2) - 4 - 2;
      g.setColor(0, 0, 0);
      g.drawRect(1, top, 237, bottom - top);
      g.setColor(202, 217, 255);
      g.fillRect(2, top + 1, 236, bottom - top - 1);
      g.setColor(150, 155, 255);
      g.fillRect(0, bottom + 1, 239, 320 - bottom);
      TextRenderer.drawText(g, 2, bottom + 1, this.strings[10], 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);
      TextRenderer.drawText(g, 240 - TextRenderer.measureWrappedBytes(this.strings[14], 0, -1, 3, 1, -1) - 2, bottom + 1, this.strings[14], 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);
   }

   /**
    * Draws up to 10 rows of menuTable from y 55, skipping listScrollTop rows, each as tall as its
    * measured text plus 2 px of spacing. The highlighted row gets a yellow frame, and the
    * description of the row under listCursor is drawn at y 225.
    */
   private void drawRowMenu(Graphics g) {
      int skipped = 0;
      int count = menuTable.length;
      g.setClip(0, 0, 240, 320);
      if(this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 0, 0, 20);
      }

      int[] pixels = null;
      int rowY = 55;
      int row = 0;

      for(int item = 0; item < count; ++item) {
         // Rows scrolled off the top lose their cached images and are rendered again when they
         // come back into view.
         if(skipped < this.listScrollTop) {
            this.rowImages[item] = null;
         } else {
            if(row == 10) {
               break;
            }

            int rowHeight;
            if(isCjkLang()) {
               if(menuTable[item][6] == 1) {
                  rowHeight = TextRenderer.measureUnicodeText(this.strings[menuTable[item][0]], 2, 2, 240, this.selectedLang);
               } else {
                  rowHeight = TextRenderer.measureUnicodeText(this.strings[menuTable[item][0]], 2, 2, 240, this.selectedLang);
               }
            } else {
               rowHeight = TextRenderer.measureAsciiText(this.strings[menuTable[item][0]], 2, 2, 240);
            }

            if(isCjkLang()) {
               // CJK rows are rendered once into a cached image
               if(this.rowImages[item] == null) {
                  // The row is rendered once into a 184 px wide pixel buffer, and later paints
                  // reuse the image.
                  pixels = new int[184 * rowHeight];
                  if(menuTable[item][6] == 1) {
                     TextRenderer.drawParagraph(g, 0, rowY, 184, -1, -1, this.strings[menuTable[item][0]], 0, -1, 2, 1, this.selectedLang, pixels, 184, -201);
                  } else {
                     TextRenderer.drawParagraph(g, 0, rowY, 184, -1, -1, this.strings[menuTable[item][0]], 0, -1, 0, 1, this.selectedLang, pixels, 184, -201);
                  }

                  this.rowImages[item] = Image.createRGBImage(pixels, 184, rowHeight, true);
               }

               g.setClip(0, 0, 240, 320);
               g.drawImage(this.rowImages[item], 20, rowY, 0);
            } else if(menuTable[item][6] == 1) {
               TextRenderer.drawParagraph(g, 20, rowY, 184, -1, -1, this.strings[menuTable[item][0]], 0, -1, 2, 1, this.selectedLang, pixels, 0, -201);
            } else {
               TextRenderer.drawParagraph(g, 20, rowY, 184, -1, -1, this.strings[menuTable[item][0]], 0, -1, 0, 1, this.selectedLang, pixels, 0, -201);
            }

            if(row == this.listCursorRow) {
               g.setClip(0, 0, 240, 320);
               g.setColor(231, 213, 9);
               g.drawRect(17, rowY - 2, 184, rowHeight + 2);
            }

            rowY += 2 + rowHeight;
            ++row;
         }

         ++skipped;
      }

      if(menuTable[this.listCursor][7] >= 0) {
         TextRenderer.drawParagraph(g, 20, 225, 200, -1, -1, this.strings[menuTable[this.listCursor][7]], 0, -1, 1, 1, this.selectedLang, null, 0, -1);
      }

   }

   /**
    * The highlight moves down until row 9, after which the list scrolls instead; with 11 rows,
    * reaching the last one leaves listScrollTop at 1 and listCursorRow at 9.
    */
   private void moveListDown() {
      int count = menuTable.length;
      if(this.listCursor < count - 1) {
         ++this.listCursor;
         ++this.listCursorRow;
         if(this.listCursorRow == 10) {
            --this.listCursorRow;
            ++this.listScrollTop;
         }
      }

   }

   /**
    * Mirror of moveListDown: at the top row the list scrolls back up instead of moving the
    * highlight.
    */
   private void moveListUp() {
      if(this.listCursor > 0) {
         --this.listCursor;
         --this.listCursorRow;
         if(this.listCursorRow < 0) {
            this.listCursorRow = 0;
            --this.listScrollTop;
         }
      }

   }

   /**
    * A leaf row (column 3 is -1) sets nextState to its column 4; every row of menuTable is a leaf.
    * Otherwise the cursor moves to the row after the first one whose column 2 equals the parent,
    * or stays put if none does.
    */
   private void selectListItem() {
      int count = menuTable.length;
      int parent;
      if((parent = menuTable[this.listCursor][3]) == -1) {
         this.nextState = menuTable[this.listCursor][4];
         return;
      }

      int saved = this.listCursor;
      this.listCursor = 0;

      for(int step = 0; step < count; ++step) {
         if(menuTable[this.listCursor][2] == parent) {
            ++this.listCursor;
            return;
         }

         ++this.listCursor;
      }

      this.listCursor = saved;
   }

   /**
    * Fills the screen white and cuts border pieces out of borderImage with clip rectangles: a 39
    * by 23 corner, six top tiles from the image's second row, 14 tiles of 23 px down each side,
    * side pieces at y 145 and two bottom pieces.
    */
   private void drawFrameBorder(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 240, 320);
      g.setClip(0, 0, 39, 23);
      g.drawImage(this.borderImage, 0, 0, 20);
      int x = 39;

      for(int tile = 0; tile < 6; ++tile) {
         g.setClip(x, 0, 39, 23);
         g.drawImage(this.borderImage, x, -23, 20);
         x += 39;
      }

      int y = 0;

      for(int tile = 0; tile < 14; ++tile) {
         g.setClip(0, y, 6, 23);
         g.drawImage(this.borderImage, -51, y, 20);
         g.setClip(234, y, 6, 23);
         g.drawImage(this.borderImage, 183, y - 23, 20);
         y += 23;
      }

      g.setClip(0, 145, 6, 52);
      g.drawImage(this.borderImage, -39, 145, 20);
      g.setClip(234, 145, 6, 52);
      g.drawImage(this.borderImage, 189, 145, 20);
      g.setClip(6, 316, 36, 4);
      g.drawImage(this.borderImage, 6, 270, 20);
      g.setClip(198, 316, 36, 4);
      g.drawImage(this.borderImage, 198, 270, 20);
   }

   /**
    * selectedLang changes even when loading fails; a failure leads to state 51, which goes back to
    * state 3.
    */
   public final void setLang(int lang) {
      int result = this.loadStrings(lang);
      this.selectedLang = lang;
      if(result != 0) {
         this.nextState = 51;
      }

   }

   public static String getLangCode(int lang) {
      return langs[lang][0];
   }

   /**
    * Returns null when no topic screen exists.
    */
   public final long[] getSoundTimes() {
      long[] soundTimes = null;
      if(this.topicScreen != null) {
         soundTimes = this.topicScreen.soundTimes;
      }

      return soundTimes;
   }

   /**
    * The form first draws into its own buffer, which is then copied to the screen at x, y.
    */
   private static void drawScreenImage(Graphics g, ItemListView view, int x, int y) {
      view.paint();
      g.setClip(0, 0, 240, 320);
      g.drawImage(view.buffer, x, y, 0);
   }

   /**
    * The popup is closed and the previous state restored before the item runs, so the handler sees
    * its own screen state. The item's command chooses the handler.
    */
   private void executeMenuItem() {
      this.currentState = this.previousState;
      this.nextState = this.currentState;
      this.softkeyMode = this.softkeyModeBeforeMenu;
      this.menuOpen = false;
      switch(this.menuItems[this.menuCursor].command) {
      case 0:
         if(this.topicScreen != null) {
            this.topicScreen.toggleBookmark();
            return;
         }
         break;
      case 1:
         if(this.topicScreen != null) {
            this.topicScreen.removeBookmark();
            return;
         }
         break;
      // Command 2 only closes the popup.
      case 2:
         return;
      case 3:
         if(this.topicScreen != null) {
            this.topicScreen.buildMenuItems();
            return;
         }
         break;
      case 7:
         if(this.topicScreen != null) {
            this.topicScreen.selectMenuItem();
            return;
         }
         break;
      case 10:
      case 11:
      case 12:
         if(this.weatherScreen != null) {
            this.weatherScreen.onEvent(this.menuItems[this.menuCursor].command, this.menuCursor);
            return;
         }
         break;
      case 13:
         if(this.clockScreen != null) {
            this.clockScreen.onEvent(this.menuItems[this.menuCursor].command, this.menuCursor);
            return;
         }
         break;
      case 14:
      case 15:
      case 16:
         if(this.converterScreen != null) {
            this.converterScreen.onCommand(this.menuItems[this.menuCursor].command, this.menuCursor);
            return;
         }
         break;
      case 17:
      case 18:
         if(this.eventSearch != null) {
            this.eventSearch.onSoftKey(this.menuItems[this.menuCursor].command);
            return;
         }
         break;
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         // Commands 19 to 26 pass the cursor position on as the table index.
         if(this.conversionScreen != null) {
            this.conversionScreen.setTableIndex(this.menuCursor);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Saves the current state and softkey mode, which handleKey and executeMenuItem restore when
    * the popup closes; softkeyMode -1 keeps the normal softkeys hidden meanwhile.
    */
   public final void openMenu(DataSlice[] items) {
      this.softkeyModeBeforeMenu = this.softkeyMode;
      this.softkeyMode = -1;
      this.previousState = this.currentState;
      this.menuItems = items;
      this.menuCursor = 0;
      this.menuOpen = true;
   }

   /**
    * Shows the current key's whole character row in a box at the top right with the pending
    * character on a green background; in mode 1 only keys '0' and '1' get the box.
    */
   private void drawTypedHint(Graphics g) {
      if(this.hintMode == 1 && (this.lastDigit != 49 & this.lastDigit != 48)) {
         return;
      }

      if(this.digitPos >= 0) {
         int digit = this.lastDigit - 48;
         int tableBase;
         if(this.hintMode == 0) {
            tableBase = 42;
         } else {
            tableBase = 265;
         }

         // The box fits the row with 6 px of margin and ends 4 px from the right edge: a 60 px row
         // gives width 66 at x 240 - 66 - 4 = 170.
         int boxWidth = TextRenderer.measureWrappedBytes(this.strings[tableBase + digit], 0, -1, 4, 2, -1) + 6;
         int boxX = 240 - boxWidth - 4;
         int boxHeight = fontInfo[4][1] + 4;
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(boxX, 1, boxWidth, boxHeight);
         g.setColor(16777215);
         g.fillRect(boxX + 1, 2, boxWidth - 2, boxHeight - 2);
         g.setColor(65280);
         if(this.hintMode == 0) {
            // The green block starts after the width of the characters before digitPos and is as
            // wide as the character at digitPos.
            g.fillRect(boxX + 1 + (TextRenderer.measureWrappedBytes(this.strings[42 + digit], 0, this.digitPos, 4, 2, -1) + 1), 2, TextRenderer.measureWrappedBytes(this.strings[42 + digit], this.digitPos, this.digitPos + 1, 4, 2, -1) + 1, boxHeight - 2);
            TextRenderer.drawText(g, boxX + 3, 3, this.strings[42 + digit], 0, -1, 4, 2, true, 240, -1, null, 0, 0, -16777216);
            return;
         }

         g.fillRect(boxX + 1 + (TextRenderer.measureWrappedBytes(this.strings[265 + digit], 0, this.digitPos, 4, 2, -1) + 1), 2, TextRenderer.measureWrappedBytes(this.strings[265 + digit], this.digitPos, this.digitPos + 1, 4, 2, -1) + 1, boxHeight - 2);
         TextRenderer.drawText(g, boxX + 3, 3, this.strings[265 + digit], 0, -1, 4, 2, true, 240, -1, null, 0, 0, -16777216);
      }

   }

   private void drawSplash(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if(this.introImage != null) {
         g.drawImage(this.introImage, 0, 0, 0);
      }

      if(this.loadingImage != null) {
         int imageX = (240 - this.loadingImage.getWidth()) / 2;
         int imageY = 312 - this.loadingImage.getHeight() - 3;
         g.drawImage(this.loadingImage, imageX, imageY, 0);
      }

      g.setColor(255, 255, 255);
      g.drawRect(10, 312, 220, 5);
      // The bar grows by 20 px per boot step: 32 px at step 0 and 212 px at step 9.
      g.fillRect(12, 314, 12 + 20 * (this.bootStep + 1), 2);
   }

   /**
    * The block bounces: with width 190 it is 38 wide, and the direction flips when the offset
    * reaches 152 (152 + 38 = 190) or returns to 0.
    */
   private void pulseBar(int width) {
      this.barOffset += this.barDirection;
      int blockWidth = width / 5;
      if(this.barOffset + blockWidth >= width || this.barOffset == 0) {
         this.barDirection *= -1;
      }

   }

   /**
    * Drops a leading "IMEI " and every dash; any exception leaves an empty string.
    */
   private void sanitizeImei() {
      try {
         if(this.imei.indexOf("IMEI ") == 0) {
            this.imei = this.imei.substring(5);
            this.imei = replaceAll(this.imei, "-", "");
         }
      } catch (Exception e) {
         this.imei = "";
      }

   }

   /**
    * Reads up to 15024 bytes, stopping at a CR or LF, which is not kept; the result ends in a zero
    * byte. Returns null on '}' (125), at end of stream, or when the stream throws.
    */
   public static byte[] readTerminatedLine(InputStream stream) {
      byte[] buffer = new byte[15024];
      int length = 0;

      while(true) {
         try {
            int read;
            // At 15024 bytes the line ends without reading a break.
            while(length < 15024 && ((read = stream.read()) == 13 | read == 10) == false) {
               if(read == 125) {
                  return null;
               }

               if(read == -1) {
                  return null;
               }

               buffer[length++] = (byte)read;
            }
         } catch (Exception e) {
            return null;
         }

         byte[] line = new byte[length + 1];
         System.arraycopy(buffer, 0, line, 0, length);
         line[length] = 0;
         return line;
      }
   }

   /**
    * Like readTerminatedLine, but reads up to 200 bytes and adds no zero byte; '}', end of stream
    * or a read error gives null.
    */
   public static byte[] readLine(InputStream stream) {
      byte[] buffer = new byte[200];
      int length = 0;

      while(true) {
         try {
            int read;
            while(length < 200 && ((read = stream.read()) == 13 | read == 10) == false) {
               if(read == 125) {
                  return null;
               }

               if(read == -1) {
                  return null;
               }

               buffer[length++] = (byte)read;
            }
         } catch (Exception e) {
            return null;
         }

         byte[] line = new byte[length];
         System.arraycopy(buffer, 0, line, 0, length);
         return line;
      }
   }

   /**
    * Reads up to 150 bytes. On a CR or LF it also consumes the next byte, treating the line break
    * as two bytes. The result ends in a zero byte; '}', end of stream or a read error gives null.
    */
   public static byte[] readCrLfLine(InputStream stream) {
      byte[] buffer = new byte[150];
      int length = 0;

      // A line of 150 bytes with no break is returned as it is, and the next call goes on from
      // there.
      while(length < 150) {
         try {
            int read;
            if((read = stream.read()) == 13 | read == 10) {
               // skip the second byte of the line break
               stream.read();
               break;
            }

            if(read == 125) {
               return null;
            }

            if(read != -1) {
               buffer[length++] = (byte)read;
               continue;
            }

            return null;
         } catch (Exception e) {
            return null;
         }
      }

      byte[] line = new byte[length + 1];
      System.arraycopy(buffer, 0, line, 0, length);
      line[length] = 0;
      return line;
   }

   /**
    * Saves the current labels and mode, then shows the given ones; string indexes below 0 leave
    * that label empty.
    */
   public final void saveCursor(int left, int right, int mode) {
      this.savedLeftLabel = this.leftLabel;
      this.savedRightLabel = this.rightLabel;
      this.savedSoftkeyMode = this.softkeyMode;
      this.leftLabel = left;
      this.rightLabel = right;
      this.softkeyMode = mode;
   }

   /**
    * Sets needsRepaint so the restored labels appear on the next paint.
    */
   public final void restoreCursor() {
      this.leftLabel = this.savedLeftLabel;
      this.rightLabel = this.savedRightLabel;
      this.softkeyMode = this.savedSoftkeyMode;
      this.needsRepaint = true;
   }

   /**
    * Any value of 0 or more shows the wait box with that string; -1 hides it.
    */
   public final void setWaitFlag(int flag) {
      this.waitMessage = flag;
      this.waitVisible = flag >= 0;
   }

   private void tickOverlay() {
      this.pulseBar(190);
      this.pulseBar(190);
      this.pulseBar(190);
   }

   /**
    * Besides the client, hides the wait box and the overlay and clears allowBack, so the next back
    * key reaches the screen again.
    */
   public final void cancelRequest() {
      this.webLoader.stop();
      this.webLoader = new SoapClient();
      this.setWaitFlag(-1);
      this.overlayVisible = false;
      this.allowBack = false;
   }

   /**
    * Replaces the first occurrence over and over until none is left, so "12-34-5" becomes "12345";
    * text without the target comes back unchanged.
    */
   private static String replaceAll(String text, String target, String replacement) {
      String result = "";
      if(text.indexOf(target) >= 0) {
         int index;
         do {
            if((index = text.indexOf(target)) >= 0) {
               text = result = text.substring(0, index) + replacement + text.substring(index + target.length(), text.length());
            }
         } while(index >= 0);
      } else {
         result = text;
      }

      return result;
   }

   /**
    * Does nothing when the slot already has a filled map, so each resource is read once per slot.
    */
   private void loadGlyphTable(int slot, int lang) {
      if(this.glyphMaps != null && this.glyphMaps[slot] != null && this.glyphMaps[slot].size() > 0) {
         return;
      }

      String path = resourcePaths[lang - 6];
      InputStream in = this.getClass().getResourceAsStream(path);

      try {
         in.read();
         in.read();
         in.read();
         in.read();
         // Bytes 4 and 5 hold the entry count low byte first, so 0x10 then 0x02 give 2 * 256 + 16
         // = 528; bytes 0 to 3, 6 and 7 are skipped.
         int countLow = in.read();
         int countHigh = in.read();
         in.read();
         in.read();
         int count = countHigh * 256 + countLow;
         int position = 0;
         this.glyphMaps[slot] = new Hashtable();

         // Each entry is a 16-bit code read low byte first, mapped to its place in the file; a
         // later duplicate code overwrites the earlier position.
         for(int entry = 0; entry < count; ++entry) {
            int low = in.read();
            int code = in.read() * 256 + low;
            this.glyphMaps[slot].put(new Integer(code), new Integer(position));
            ++position;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads part loadIndex of the loading language from the record store under its prefix; a null
    * part or an exception returns false and leaves loadIndex where it was.
    */
   private boolean loadNextStoredPart() {
      int failed = 0;

      try {
         int slot = tableIds[this.loadingLang];
         this.glyphData[slot][this.loadIndex] = this.dataStore.loadBinaryShorts(binPrefixes[this.loadingLang], this.loadIndex);
         if(this.glyphData[slot][this.loadIndex] == null) {
            failed = 1;
         }

         if(failed == 0) {
            ++this.loadIndex;
            if(this.loadIndex == this.loadTotal) {
               this.loading = false;
            }
         }
      } catch (Exception e) {
         failed = 1;
      }

      return failed == 0;
   }

   /**
    * Reads part loadIndex from the resource /bin/<prefix>/bin<n>, with the same advance rules as
    * loadNextStoredPart.
    */
   private boolean loadNextBundledPart() {
      int failed = 0;
      int slot = tableIds[this.loadingLang];
      this.glyphData[slot][this.loadIndex] = this.loadBin(0, binPrefixes[this.loadingLang] + "/bin" + this.loadIndex);
      if(this.glyphData[slot][this.loadIndex] == null) {
         failed = 1;
      }

      if(failed == 0) {
         ++this.loadIndex;
         if(this.loadIndex == this.loadTotal) {
            this.loading = false;
         }
      }

      return failed == 0;
   }

   /**
    * Expects loadStep below 3. Skips slots whose language has a zero langKind entry. For the
    * first remaining slot, a missing glyph table starts bin loading in state 38, and an existing
    * one just marks the slot done.
    */
   private void advanceLoad() {
      // Skips slots whose language has a zero langKind entry; loadStep can reach 3 here, which
      // state 41 treats as all slots done.
      do {
         byte lang = this.glyphLangs[this.loadStep];
         if(langKind[lang] != 0) {
            break;
         }

         ++this.loadStep;
      } while(this.loadStep < this.glyphLangs.length);

      if(this.loadStep < 3) {
         byte lang = this.glyphLangs[this.loadStep];
         this.loadGlyphTable(tableIds[lang], lang);
         this.loadingLang = this.glyphLangs[this.loadStep];
         // The table array exists only after boot step 6, so it is created here if advanceLoad
         // runs first.
         if(this.glyphData == null) {
            this.glyphData = new short[4][][];
         }

         int slot = tableIds[this.loadingLang];
         if(this.glyphData[slot] == null) {
            this.loading = true;
            this.glyphData[slot] = new short[tableSizes[this.loadingLang - 6]][];
            this.loadIndex = 0;
            this.loadTotal = tableSizes[this.loadingLang - 6];
            this.nextState = 38;
            return;
         }

         ++this.loadStep;
      }

   }

   /**
    * Same request as state 37 makes, but shows wait string 111; onDataReceived calls this for each
    * following part.
    */
   private void requestFont() {
      this.setWaitFlag(111);
      LabelEntry request = new LabelEntry(21, "http://fontserver.example/amr/loadfont.php?fname=" + langs[this.loadingLang][0] + "&frame=" + this.loadIndex + "&color=");
      this.webLoader.enqueue(request, null);
      this.webLoader.requestExecCommand();
   }

   /**
    * Type 21 stores the received part in the record store, reads it back as shorts and then asks
    * for the next part. After the last one state 41 runs advanceLoad, which now finds the table
    * present and moves on to the next slot.
    */
   public final void onDataReceived(int type, byte[] data) {
      switch(type) {
      case 21:
         this.dataStore.saveBinary(binPrefixes[this.loadingLang], data, this.loadIndex);
         int slot = tableIds[this.loadingLang];
         this.glyphData[slot][this.loadIndex] = this.dataStore.loadBinaryShorts(binPrefixes[this.loadingLang], this.loadIndex);
         ++this.loadIndex;
         if(this.loadIndex < this.loadTotal) {
            this.requestFont();
            return;
         }

         this.nextState = 41;
         break;
      default:
         break;
      }
   }

   /**
    * True when the selected language's code is one of the five listed; those languages use the
    * two-byte string tables and glyph tables.
    */
   public static boolean isCjkLang() {
      return (langs[getInstance().selectedLang][0] == "ch_tr" | langs[getInstance().selectedLang][0] == "ch_si"
            | langs[getInstance().selectedLang][0] == "ko" | langs[getInstance().selectedLang][0] == "jp"
            | langs[getInstance().selectedLang][0] == "ar");
   }

   /**
    * A negative index means selectedLang.
    */
   public final boolean isCjkIndex(int lang) {
      if(lang < 0) {
         lang = this.selectedLang;
      }

      return (langs[lang][0] == "ch_tr" | langs[lang][0] == "ch_si" | langs[lang][0] == "jp"
            | langs[lang][0] == "ko" | langs[lang][0] == "ar");
   }

   public static boolean isArabicLang(int lang) {
      return langs[lang][0] == "ar";
   }

   /**
    * The overlay shows strings[code] with only a left label; the next key closes it and
    * restoreCursor brings back the saved labels.
    */
   public final void showOverlay(int code) {
      this.overlayVisible = true;
      this.overlayCode = code;
      this.saveCursor(13, -1, 1);
      this.needsRepaint = true;
   }

   /**
    * The overlay always shows strings[171], whatever code is given; only code 171 also cancels the
    * request.
    */
   public final void showNetworkError(int code) {
      this.overlayVisible = true;
      this.allowBack = false;
      this.waitVisible = false;
      this.overlayCode = 171;
      if(code == 171) {
         this.cancelRequest();
      }

      // Restoring first puts back the labels saved before the request, so those are what the later
      // save keeps and the key that closes the overlay brings back.
      this.restoreCursor();
      this.saveCursor(13, -1, 1);
      this.needsRepaint = true;
   }

   /**
    * An empty name loads built-in font binNames[fontIndex], using that font's height as rows per
    * entry. Any other name loads /bin/<name>, using cjkSize[loadingLang] rows per entry. The file
    * starts with a 16-bit entry count followed by count times rows shorts: 256 entries of 12 rows
    * give 3072 values. Returns null when the count cannot be read, and a partly filled array if
    * the data ends early.
    */
   private short[] loadBin(int fontIndex, String name) {
      short[] values = null;
      String path;
      int[] sizes;
      int sizeIndex;
      if(name.length() == 0) {
         path = "/bin/" + binNames[fontIndex];
         sizes = fontInfo[fontIndex];
         sizeIndex = 1;
      } else {
         path = "/bin/" + name;
         sizes = cjkSize;
         sizeIndex = this.loadingLang;
      }

      int rowsPerEntry = sizes[sizeIndex];
      InputStream in = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(in);

      try {
         int total;
         // The count is a signed 16-bit value multiplied by the rows per entry.
         values = new short[total = stream.readShort() * rowsPerEntry];

         for(int pos = 0; pos < total; ++pos) {
            values[pos] = stream.readShort();
         }
      } catch (Exception e) {
         ;
      }

      return values;
   }

   /**
    * Turns font bits into a sheet of 16 by 16 glyphs, each cellWidth by cellHeight, one short per
    * glyph row. For a font 8 wide and 12 high the image is 128 by 192; if bits is null no image is
    * made and null is returned.
    */
   private static Image buildImage(short[] bits, int fontIndex, int color) {
      Image image = null;
      if(bits != null) {
         int cellWidth = fontInfo[fontIndex][0];
         int cellHeight = fontInfo[fontIndex][1];
         int[] pixels = new int[16 * cellHeight * 16 * cellWidth];
         int source = 0;

         try {
            // a 16 x 16 grid of glyphs, one short per glyph row
            for(int gridRow = 0; gridRow < 16; ++gridRow) {
               for(int gridColumn = 0; gridColumn < 16; ++gridColumn) {
                  for(int line = 0; line < cellHeight; ++line) {
                     // Position of this glyph row's first pixel in the sheet: row gridRow of
                     // cells, line within the cell, then gridColumn cells across.
                     int target = gridRow * cellHeight * 16 * cellWidth + 16 * cellWidth * line + gridColumn * cellWidth;
                     short rowBits = bits[source];
                     short mask = (short)(1 << cellWidth);

                     // Bits are tested from bit cellWidth downward for cellWidth - 1 columns, so a
                     // font 8 wide uses bits 8 to 2; the last pixel column of each cell stays 0,
                     // which is transparent in an image created with alpha.
                     for(int column = 0; column < cellWidth - 1; ++column) {
                        if((rowBits & mask) > 1) {
                           pixels[target] = color;
                        } else {
                           pixels[target] = 16777215;
                        }

                        mask >>>= 1;
                        ++target;
                     }

                     ++source;
                  }
               }
            }
         } catch (Exception e) {
            ;
         }

         image = Image.createRGBImage(pixels, cellWidth * 16, cellHeight * 16, true);
      }

      return image;
   }

   /**
    * Shows text in a box that pauses the state machine until up, down, fire or a softkey closes
    * it; only the right label, string 13, is shown meanwhile.
    */
   public final void showMessage(byte[] text) {
      this.messageVisible = true;
      this.messageText = text;
      this.needsRepaint = true;
      this.saveCursor(-1, 13, 1);
   }
}
