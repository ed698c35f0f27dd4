/*
 * Runs the whole program as one full-screen canvas driven by a numbered state machine. run handles
 * the last pressed key, calls tick and repaint, then queues itself again through callSerially, so
 * each frame takes at least 50 ms. When pendingState differs from state, tick calls a step method
 * once per frame with a growing retry count until it reports completion; changeState then releases
 * the old screen objects, builds the new ones and sets the soft-key labels. paint draws the screen
 * for state only when needsRepaint is set, then layers popups, the busy bar and the multi-tap key
 * hint. Text, glyph sheets and wide-font pages come from bundled resources, from storage or, page
 * by page, from the network through fontLoader and onData, and are kept in shared arrays that the
 * screens read through the single instance.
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

public final class App extends Canvas implements Runnable, Tables {
	/**
	 * While set, tick does nothing and paint shows only popupBytes; handleKey clears it on up,
	 * down, fire or either soft-key action and swallows every other key.
	 */
	private boolean popupOpen = false;
	private byte[] popupBytes;

	public String input = "";
	/**
	 * One byte array per langTable row, each ending in two zero bytes, filled by loadBookmarks.
	 */
	public byte[][] bookmarks;
	/**
	 * Wide-font glyph pages, indexed first by Tables.pageIndex of a language and then by page
	 * number; a null slot means that font is not loaded.
	 */
	public short[][][] fontData;
	public long lastActivity = 0L;
	/**
	 * paint redraws the state's screen only while this is set and clears it; the key hint and busy
	 * popup are drawn on every paint regardless.
	 */
	public boolean needsRepaint = true;
	public boolean pendingSave = false;
	/**
	 * With pendingSave set, the language index that selectLang or loadStringsFor applies once a
	 * font load finishes.
	 */
	public int pendingValue = -1;
	public int langIdx = -1;
	/**
	 * Position in pending of the language advanceLoad is checking; 0 to 2 while work remains, 3
	 * once all three are done, which lets state 41 finish.
	 */
	public int stage = -1;
	/**
	 * State entered once every pending wide font is present; returnState is where the right soft
	 * key leads out of the network fetch state 37.
	 */
	public int nextState = -1;
	public int returnState = -1;
	public boolean loading = false;
	/**
	 * loadTotal is the page count of the font being loaded and loadCount the next page to load, so
	 * loading ends when the two are equal.
	 */
	public int loadTotal = 0;
	public int loadCount = 0;
	/**
	 * Per font slot, a table from character code to glyph index, built once by loadPages.
	 */
	public Hashtable[] pageTables = new Hashtable[4];
	public MenuScreen menuScreen;
	public GuideBrowser guideBrowser;
	public SearchScreen searchScreen;
	public OptionScreen optionScreen;
	public ResultScreen resultScreen;
	public LanguageScreen languageScreen;
	public DetailScreen detailScreen;
	public EventScreen eventScreen;
	public ConfirmScreen confirmScreen;
	public PickerScreen pickerScreen;
	public ListScreen listScreen;
	public InfoScreen infoScreen;
	public boolean busy = false;
	/**
	 * Index into strings of the busy popup text; -1 when nothing is busy.
	 */
	private int busyIndex = -1;
	public int maxLang = 6;
	public int defaultSize = 4;
	/**
	 * The list that typed characters are appended to and that tick scrolls each frame.
	 */
	public ItemList currentList;
	/**
	 * barOffset moves by barStep, which flips sign at either end, to bounce the busy bar.
	 */
	private int barOffset = 0;
	private int barStep = 1;
	public FontLoader fontLoader;
	public boolean overlay = false;
	public boolean idleCheck = false;
	public int overlayIndex;
	public Storage storage;
	/**
	 * Entries of the open pop-up menu, set by setSoftKeys and indexed by menuSel.
	 */
	private SoftKey[] softKeys;
	public boolean menuOpen = false;
	public int menuSel = 0;
	public String imei = "";
	public int curPage = 1;
	public int curLang = 0;
	public int curSection = 0;
	/**
	 * The three language indexes captured from curLang, curPage and curSection before wide fonts
	 * are fetched, copied back once loading ends.
	 */
	public byte[] pending = new byte[3];
	/**
	 * Action code set by handleKey from the raw key, read by the menu and the screens, and cleared
	 * on key release and on each state change.
	 */
	private int keyAction;
	private int tickCount;
	private boolean keyHeld = false;
	public int charCount = 0;
	/**
	 * Position of the pending character in the set of lastKey; -1 means no character is pending
	 * and hides the key hint.
	 */
	public int charPos = -1;
	/**
	 * Character code of the digit key whose character is pending, or -1.
	 */
	public int lastKey = -1;
	/**
	 * Time of the last press that left a character pending; -1 means no timed commit is due.
	 */
	private long keyTime = -1L;
	/**
	 * Appending stops once charCount reaches this, but the pending key state is still cleared.
	 */
	private int maxChars = 100;
	public boolean repeatPending = false;
	/**
	 * 0 uses the character sets from strings[42] onward with commitRepeat; 1 uses those from
	 * strings[265] onward with commitRepeatAlt.
	 */
	public int repeatMode = 0;
	private int lastKeyCode = -1;
	public int keyZero = 48;
	public int keyOne = 49;
	public int keyNine = 57;

	/**
	 * Frames spent stepping towards pendingState; passed to dispatchStep, reset when a switch
	 * completes, and used by drawLoading for its progress bar.
	 */
	private int retries = 0;
	/**
	 * Main menu cursor: listIndex is the absolute row, listRow its place among the five visible
	 * rows and listTop the first visible row.
	 */
	private int listIndex = 0;
	private int listRow = 0;
	private int listTop = 0;
	/**
	 * Soft-label style: 0 plain text, 1 yellow boxes, any other value draws no labels; prevLayout
	 * holds it while the pop-up menu is open.
	 */
	public int layoutMode = -1;
	public int prevLayout = -1;
	/**
	 * String indexes of the left and right soft labels, -1 for none; the saved fields hold one
	 * earlier set for popState.
	 */
	public int leftIdx = -1;
	public int rightIdx = -1;
	public int savedLeft = -1;
	public int savedRight = -1;
	public int savedLayout = -1;

	/**
	 * Text by string id, each entry ending in one zero byte, or two for wide languages.
	 */
	public byte[][] strings;
	/**
	 * Glyph sheets built by buildGlyphImage, indexed by bin number; step methods free and rebuild
	 * entries to fit each screen.
	 */
	public Image[] images;
	/**
	 * Raw glyph rows from loadGlyphs, indexed by the slot in column 3 of Tables.binSizes.
	 */
	public short[][] fontBytes;
	private Image background;
	public Image splash;
	public Image loadingImage;
	public Image borderImage;
	public Image scrollImage;
	public Image lcImage;
	public Image[] rowImages;
	/**
	 * Starting at 0 with pendingState 3 makes the first tick step stepInit.
	 */
	public int state = 0;
	public int pendingState = 3;
	/**
	 * State to restore when the pop-up menu closes.
	 */
	public int menuState = -1;
	/**
	 * Raw code of the last key press not yet handled; 9999 means none.
	 */
	public int pendingKey;
	public static App instance;
	public long frameMs = -1L;
	/**
	 * Start of the current frame, used by run to pad each frame to frameMs.
	 */
	private long frameStart = System.currentTimeMillis();
	volatile private Thread thread;

	// main menu rows: {title string, -, parent group, group, target state, -, alignment flag, hint string}
	public static int[][] rowTable = {
			{17, 0, 0, -1, 10, 1, 1, 27},
			{18, 0, 0, -1, 11, 1, 1, 28},
			{186, 0, 0, -1, 40, 1, 1, 187},
			{19, 0, 0, -1, 12, 1, 1, 29},
			{20, 0, 0, -1, 34, 1, 1, 30},
			{21, 0, 0, -1, 35, 1, 1, 31},
			{22, 0, 0, -1, 33, 1, 1, 32},
			{193, 0, 0, -1, 42, 1, 1, 194},
			{23, 0, 0, -1, 13, 1, 0, 33},
			{24, 0, 0, -1, 14, 1, 0, -1},
			{25, 0, 0, -1, 15, 1, 0, -1}
	};

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the static
	 * helpers reach instance fields through it.
	 */
	public static App getInstance() {
		if (instance == null) {
			instance = new App();
		}
		return instance;
	}

	public App() {
		System.currentTimeMillis();
		thread = null;
		setFullScreenMode(true);
	}

	/**
	 * One frame. frameMs ends at 50, so if 20 ms have passed since frameStart the thread sleeps 30
	 * ms. The frame is not scheduled by a loop: callSerially queues run again on the display's
	 * event thread after pending repaints are served, so an exception in the outer block, such as
	 * an interrupted sleep, leaves no next frame.
	 */
	public void run() {
		try {
			long elapsed = System.currentTimeMillis() - frameStart;
			frameMs = 100L;
			frameMs = 50L;

			if (frameMs > -1L && elapsed < frameMs) {
				Thread.sleep(frameMs - elapsed);
			}

			try {
				handleKey(pendingKey);
				tick();
				repaint();
			} catch (RuntimeException e) {
				// a frame whose key handling, tick or repaint throws still queues the next one
			}
			Display.getDisplay(Midlet.getInstance()).callSerially(this);
			frameStart = System.currentTimeMillis();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Runs run once on a new thread; later frames come from callSerially.
	 */
	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	/**
	 * Steps in order: popup freeze, search update, busy animation, idle timeout, per-state work,
	 * multi-tap commit, list scroll, then the state switch, which is last so a step method can
	 * still change pendingState before it is applied.
	 */
	private void tick() {
		if (popupOpen) return;

		if (searchScreen != null) searchScreen.update();

		// if busy, tick the busy animation
		if (busy) {
			tickBusy();
		}

		// idle timeout: reset session after 10min without input
		if (idleCheck && System.currentTimeMillis() - lastActivity > 600000L) {
			resetSession();
		}

		switch (state) {
			case 0:
				needsRepaint = true;
				break;

			// Reads the saved input: a non-empty value leads to the main menu, state 1, an empty
			// one to state 70; each gc call only asks for collection.
			case 3: {
				input = storage.getInput();
				pendingState = input.length() > 0 ? 1 : 70;
				System.gc();
				System.gc();
				System.gc();
				break;
			}

			case 20:
				if (menuScreen != null) {
					menuScreen.refresh();
				}
				break;

			case 34:
				if (pendingState != 1) {
					needsRepaint = true;
				}
				break;

			case 35:
				if (pendingState != 1) {
					needsRepaint = true;
				}
				break;

			case 38:
				// One bundled page per frame; after the last one the busy popup goes and stage
				// moves on so state 41 checks the next pending language. A failed page switches to
				// state 39 to try storage from the same loadCount.
				if (loading) {
					if (loadNextStr()) {
						if (loadCount == loadTotal) {
							setBusy(-1);
							stage++;
							pendingState = 41;
						}
					} else {
						pendingState = 39;
					}
				}
				break;

			case 39:
				// Stored pages load one per tick, resuming at loadCount. On completion state 41 goes
				// on with the other pending languages. A failure switches to state 37 to fetch from
				// the network.
				if (loading) {
					if (loadNextBin()) {
						if (loadCount == loadTotal) {
							if (pendingSave) {
								selectLang(pendingValue);
							}
							pendingSave = false;
							setBusy(-1);
							pendingState = 41;
							storage.showResult(curLang, curPage, curSection);
						}
					} else {
						pendingState = 37;
					}
				}
				break;

			case 41:
				// Stage 3 means all three pending languages were checked: restore the captured
				// languages and head for nextState. Below 3, advanceLoad may start a load and
				// switch to state 38.
				if (stage == 3) {
					stage++;
					if (pendingSave) {
						loadStringsFor(pendingValue);
					}
					pendingState = nextState;
					setBusy(-1);
					loading = false;
					curLang = pending[0];
					curPage = pending[1];
					curSection = pending[2];
					storage.showResult(curLang, curPage, curSection);
				} else if (stage < 3) {
					advanceLoad();
				}
				break;

			case 70:
				if (pendingState != 1) {
					needsRepaint = true;
				}
				if (infoScreen != null) {
					infoScreen.update();
				}
				break;

			default:
				break;
		}

		// Each frame gives the timed commit of a pending multi-tap character a chance to run and
		// redraws the key hint.
		if (repeatPending) {
			needsRepaint = true;
			if (this.repeatMode == 0) {
				commitRepeat();
			} else {
				commitRepeatAlt();
			}
		}

		if (currentList != null) {
			currentList.scroll(0, 0);
		}

		// Counts the first frame and then only frames during which a key is held.
		if (tickCount <= 0 || keyHeld) {
			tickCount++;
		}

		if (state != pendingState) {
			// step the init function, and skip the state switch if it didn't complete
			if (dispatchStep(retries, pendingState) == 0) {
				retries++;
				return;
			}

			retries = 0;
			// changeState sets state itself; pendingState is then resynced so no further switch is
			// pending, overriding any pendingState a screen set during setup.
			changeState(pendingState);
			pendingState = state;
		}
	}

	/**
	 * Teardown uses the old state and setup the new one; state is assigned only at the end, so
	 * setup code still sees the previous state.
	 */
	private void changeState(int next) {
		keyAction = 0;
		keyHeld = false;

		switch (state) {
			// Leaving state 1 drops the main menu's row image cache and background before clearing
			// the Util cache shared with state 10.
			case 1:
				rowImages = null;
				background = null;
				// falls through
			case 10:
				Util.clearCache();
				break;
			default:
				break;
		}

		switch (next) {
			// Entering the main menu releases every screen object and the current list, then
			// builds an empty row image cache sized to rowTable.
			case 1:
				if (searchScreen != null) {
					searchScreen.release();
					searchScreen = null;
				}
				if (optionScreen != null) {
					optionScreen.release();
					optionScreen = null;
				}
				if (resultScreen != null) {
					resultScreen.release();
					resultScreen = null;
				}
				if (detailScreen != null) {
					detailScreen.release();
					detailScreen = null;
				}
				if (languageScreen != null) {
					languageScreen.dispose();
					languageScreen = null;
				}
				if (guideBrowser != null) {
					guideBrowser.release();
					guideBrowser = null;
				}
				if (eventScreen != null) {
					eventScreen.clear();
					eventScreen = null;
				}
				if (confirmScreen != null) {
					confirmScreen.stop();
					confirmScreen = null;
				}
				if (listScreen != null) {
					listScreen.release();
					listScreen = null;
				}
				if (pickerScreen != null) {
					pickerScreen.stop();
					pickerScreen = null;
				}
				if (menuScreen != null) {
					menuScreen.stop();
					menuScreen = null;
				}
				if (infoScreen != null) {
					infoScreen.release();
					infoScreen = null;
				}
				if (currentList != null) {
					currentList.reset();
					currentList = null;
				}
				Util.clearCache();
				rowImages = new Image[rowTable.length];
				background = loadImage("/main_bg.png");
				// Each pushState overwrites the single saved label set, so popState can undo only
				// the latest one.
				pushState(10, 15, 0);
				break;
			case 3:
				retries = 0;
				break;
			case 10:
				pushState(10, 7, 1);
				if (menuScreen == null) menuScreen = new MenuScreen(this);
				menuScreen.start();
				break;
			case 11:
				guideBrowser = new GuideBrowser(this);
				guideBrowser.start();
				Util.clearCache();
				break;
			case 12:
				// SearchScreen gets the current strings table, so a later language change needs a
				// new instance.
				if (searchScreen == null) searchScreen = new SearchScreen(strings);
				searchScreen.encodeFields();
				currentList = searchScreen.currentPage;
				pushState(71, 7, 1);
				break;
			case 13:
				languageScreen = new LanguageScreen();
				languageScreen.show();
				pushState(13, 14, 1);
				break;
			case 14:
				pushState(-1, 7, 1);
				confirmScreen = new ConfirmScreen();
				confirmScreen.start();
				break;
			case 15:
				pushState(-1, 7, 1);
				pickerScreen = new PickerScreen();
				pickerScreen.start();
				break;
			case 20:
				pushState(2, 7, 1);
				menuScreen.reset();
				break;
			case 26:
				pushState(71, 13, 1);
				break;
			case 27:
				searchScreen.initStartCalendar();
				pushState(12, 13, 1);
				break;
			case 28:
				searchScreen.initEndCalendar();
				pushState(12, 13, 1);
				break;
			case 29:
				pushState(71, 13, 1);
				break;
			case 30:
				pushState(10, 7, 1);
				searchScreen.buildResultList();
				needsRepaint = true;
				break;
			case 31:
				pushState(10, 7, 1);
				searchScreen.buildDetailView();
				needsRepaint = true;
				break;
			case 32:
				pushState(-1, 7, 1);
				needsRepaint = true;
				break;
			case 33:
				if (optionScreen == null) {
					optionScreen = new OptionScreen();
				}
				optionScreen.open();
				currentList = optionScreen.list;
				pushState(2, 7, 1);
				break;
			case 34:
				if (resultScreen == null) {
					resultScreen = new ResultScreen();
				}
				resultScreen.open();
				currentList = resultScreen.list;
				break;
			case 35:
				if (detailScreen == null) {
					detailScreen = new DetailScreen();
				}
				detailScreen.open();
				currentList = detailScreen.list;
				break;
			case 37: {
				// Shows busy text 0 and asks for page loadCount of font langIdx; the reply comes
				// back through onData under the same id 21.
				setBusy(0);
				HttpRequest request = new HttpRequest(21, new StringBuffer().append("http://fonts.example/amr/loadfont.php?fname=").append(Tables.langTable[langIdx][0]).append("&frame=").append(loadCount).toString());
				fontLoader.request(request, null);
				fontLoader.start();
				break;
			}
			case 38:
				setBusy(0);
				break;
			case 39:
				setBusy(0);
				break;
			case 40:
				if (eventScreen == null) {
					eventScreen = new EventScreen();
				}
				eventScreen.dispatchState();
				currentList = eventScreen.menu;
				break;
			case 42:
				if (listScreen == null) {
					listScreen = new ListScreen();
				}
				listScreen.open();
				currentList = listScreen.list;
				break;
			case 70:
				infoScreen = new InfoScreen();
				infoScreen.open();
				currentList = infoScreen.list;
				break;
			default:
				break;
		}
		state = next;
	}

	/**
	 * The state screen is skipped while loading, so a font load shows only what the busy popup
	 * adds over the previous frame. The final clip reset leaves the whole screen for the next
	 * paint.
	 */
	public void paint(Graphics g) {
		if (needsRepaint) {
			needsRepaint = false;

			if (popupOpen) {
				drawPopup(g, 15, 100, 146, 40, popupBytes, false);
			} else if (!loading) {
				switch (state) {
					case 0:
						drawLoading(g);
						break;
					case 1:
						drawGrid(g);
						break;
					case 3:
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						break;
					case 10:
					case 20:
						drawHeader(g);
						menuScreen.paint(g, state);
						if (menuOpen) {
							drawMenuItems(g);
						}
						// drawMenuItems is drawn last for states with a pop-up menu so it covers
						// the screen content.
						break;
					case 11:
						drawHeader(g);
						if (currentList != null) {
							drawList(g, currentList, 10, 25);
						}
						break;
					case 12:
					case 26:
					case 29:
					case 30:
					case 31:
					case 32:
						drawHeader(g);
						if (searchScreen != null) {
							searchScreen.paintContent(g, 10, 25);
						}
						break;
					case 13:
						drawHeader(g);
						if (languageScreen != null) {
							languageScreen.paint(g, 10, 25);
						}
						break;
					case 14:
						g.setClip(0, 0, 176, 220);
						drawHeader(g);
						drawList(g, currentList, 10, 25);
						break;
					case 15:
						g.setClip(0, 0, 176, 220);
						drawHeader(g);
						pickerScreen.paint(g, 10, 25);
						break;
					case 24:
						drawPopup(g, 20, 100, 136, 40, strings[39], false);
						break;
					case 27:
					case 28:
						searchScreen.paintCalendar(g);
						break;
					case 33:
						drawHeader(g);
						if (optionScreen != null) {
							optionScreen.paint(g, 10, 25);
						}
						if (menuOpen) {
							drawMenuItems(g);
						}
						break;
					case 34:
						drawHeader(g);
						if (resultScreen != null) {
							resultScreen.paint(g, 10, 25);
						}
						if (menuOpen) {
							drawMenuItems(g);
						}
						break;
					case 35:
						drawHeader(g);
						if (detailScreen != null) {
							detailScreen.paint(g, 10, 25);
						}
						if (menuOpen) {
							drawMenuItems(g);
						}
						break;
					case 40:
						drawHeader(g);
						if (eventScreen != null) {
							eventScreen.drawScreen(g, 10, 25);
						}
						if (menuOpen) {
							drawMenuItems(g);
						}
						break;
					case 42:
						drawHeader(g);
						if (listScreen != null) {
							listScreen.paint(g, 8, 25);
						}
						if (menuOpen) {
							drawMenuItems(g);
						}
						break;
					case 70:
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						if (infoScreen != null) {
							infoScreen.paint(g, 10, 25);
						}
						break;
					default:
						break;
				}
			}

			if (overlay) {
				drawPopup(g, 20, 100, 136, 40, strings[overlayIndex], false);
			}

			if (!menuOpen) {
				drawSoftLabels(g);
			}
		}

		if (repeatPending) {
			drawKeyHint(g);
		}

		if (busy) {
			drawPopup(g, 20, 100, 136, 40, strings[busyIndex], true);
		}

		Runtime.getRuntime().gc();

		g.setClip(0, 0, 176, 220);
	}

	/**
	 * The y argument is replaced so the box is centred vertically, and h grows to fit the text.
	 * For h 40 and text 52 high, h becomes 62 and y (220 - 62) / 2 = 79, with the text at 79 + 5.
	 */
	public void drawPopup(Graphics g, int x, int y, int w, int h, byte[] str, boolean bar) {
		int textH = Util.measureHeight(str, 3, 2, w);
		if (h < textH) h = textH + 10;

		y = (220 - h) / 2;
		g.setClip(0, 0, 176, 220);
		g.setColor(202, 217, 255);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);

		g.setColor(0);
		g.drawRect(x, y, w, h);
		Util.drawWrapped(g, x + 2, y + ((h - textH) / 2), w, -1, -1, str, 0, -1, 3, 2, -1);
		if (bar) {
			drawBar(g, x + 5, y + h - 10, w - 10);
		}
	}

	/**
	 * A block one fifth of w moves inside a 5-pixel outline; for w 126 the block is 25 wide and
	 * barOffset runs from 0 to 101.
	 */
	private void drawBar(Graphics g, int x, int y, int w) {
		g.setColor(255, 255, 255);
		g.drawRect(x, y, w, 5);
		int size = w / 5;
		g.fillRect(x + barOffset, y, size, 5);
	}

	/**
	 * Fills the screen white and draws the border frame before the title, so every screen using it
	 * starts from a clean background.
	 */
	private void drawHeader(Graphics g) {
		// title centered at the top; the string used depends on the state
		drawBackdrop(g);

		int titleId;

		switch (state) {
			case 1:
				titleId = 17;
				break;
			case 11:
				titleId = 18;
				break;
			case 12:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				titleId = 19;
				break;
			case 13:
				titleId = 23;
				break;
			case 14:
				titleId = 24;
				break;
			case 15:
				titleId = 25;
				break;
			case 33:
				titleId = 22;
				break;
			case 34:
				titleId = 20;
				break;
			case 35:
				titleId = 21;
				break;
			case 40:
				titleId = 186;
				break;
			default:
				titleId = 17;
				break;
		}

		byte[] text = strings[titleId];
		// The title is centred: a title 60 pixels wide starts at (176 - 60) / 2 = 58.
		Util.drawText(g, (176 - Util.measureWidth(text, 0, -1, 3, 1, -1)) / 2, 4, text, 0, -1, 3, 1, false, 176, -1, null, 0, 0, -16777216);
	}

	/**
	 * Both boxes of layout 1 share one width, the wider label but at least 60. With labels 40 and
	 * 30 wide, the box is 60; the left text starts at 9 + 10 = 19, the right box at 167 - 60 = 107
	 * and its text at 107 + 15 = 122.
	 */
	private void drawSoftLabels(Graphics g) {
		int leftWidth = 0;
		int rightWidth = 0;
		// The plain layout places its text one label height plus 5 pixels above the bottom edge.
		int labelHeight = Tables.binSizes[1][1];
		g.setClip(0, 0, 176, 220);

		if (leftIdx >= 0) {
			leftWidth = Util.measureWidth(strings[leftIdx], 0, -1, 3, 1, -1);
		}
		if (rightIdx >= 0) {
			rightWidth = Util.measureWidth(strings[rightIdx], 0, -1, 3, 1, -1);
		}

		int boxWidth = Math.max(leftWidth, rightWidth);
		if (boxWidth < 60) {
			boxWidth = 60;
		}

		switch (layoutMode) {
			case 0:
				g.setClip(0, 0, 176, 220);
				if (leftIdx >= 0) {
					Util.drawText(g, 7, 220 - labelHeight - 5, strings[leftIdx], 0, -1, 1, 1, false, 176, curLang, null, 0, 0, -1);
				}
				break;
			case 1:
				if (leftIdx >= 0) {
					g.setClip(0, 0, 176, 220);
					g.setColor(252, 206, 4);
					g.fillRect(9, 197, boxWidth, 16);
					Util.drawText(g, 9 + (boxWidth - leftWidth) / 2, 199, strings[leftIdx], 0, -1, 3, 1, false, 176, curLang, null, 0, 0, -16777216);
				}
				break;
			default:
				break;
		}

		switch (layoutMode) {
			case 0:
				g.setClip(0, 0, 176, 220);
				if (rightIdx >= 0) {
					Util.drawText(g, 176 - rightWidth - 8, 220 - labelHeight - 5, strings[rightIdx], 0, -1, 1, 1, false, 176, curLang, null, 0, 0, -1);
					return;
				}
				break;
			case 1:
				if (rightIdx >= 0) {
					g.setClip(0, 0, 176, 220);
					g.setColor(252, 206, 4);
					g.fillRect(167 - boxWidth, 197, boxWidth, 16);
					Util.drawText(g, 167 - boxWidth + (boxWidth - rightWidth) / 2, 199, strings[rightIdx], 0, -1, 3, 1, false, 176, curLang, null, 0, 0, -16777216);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns null when the image cannot be created, so callers that draw the result check for
	 * null first.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception ignored) {
			;
		}
		return img;
	}

	/**
	 * Clears any pending character and turns on the timed commit in tick and the key hint in
	 * paint; mode picks the character sets, 0 from strings[42], 1 from strings[265].
	 */
	public void startRepeat(int mode) {
		charPos = -1;
		// a character left pending when the last entry ended is dropped, not read at position -1
		lastKey = -1;
		keyTime = -1;
		repeatMode = mode;
		repeatPending = true;
		pushState(11, 13, 1);
	}

	/**
	 * Restores the labels saved when startRepeat pushed its own, provided nothing pushed in
	 * between.
	 */
	public void stopRepeat() {
		repeatPending = false;
		popState();
	}

	/**
	 * Multi-tap for keys 1 to 9 with sets from strings[42]. A repeat press advances charPos modulo
	 * the set length less its terminator; for set "abc" plus zero, four presses give 0, 1, 2, 0. A
	 * different key appends the pending character of the previous key and starts at position 0.
	 * Returns the new charPos.
	 */
	public int digitKey(int ev) {
		int digit = ev - 0x30;

		if (ev >= 0x31 && ev <= 0x39) {
			if (digit >= 0 && digit <= 51) {

				if (lastKey == -1) {
					lastKey = ev;
				}

				if (ev != -1 && ev != lastKey) {
					// the character appended is the pending one of the key pressed before
					digit = lastKey - 0x30;
					keyTime = System.currentTimeMillis();
					if (charCount < maxChars) {
						byte cc;
						// Wide sets hold two bytes per character, and only the second byte of each
						// pair at charPos is appended.
						if (isWideLang()) {
							int z = strings[42 + digit][charPos * 2 + 1];
							if (z < 0) z = 256 + z;
							cc = (byte) z;
						} else {
							cc = strings[42 + digit][charPos];
						}
						currentList.appendByte(cc);
						charCount++;
					}
					lastKey = ev;
					charPos = 0;
				} else {
					keyTime = System.currentTimeMillis();
					charPos++;
					if (isWideLang()) {
						// Dividing by two counts wide characters; minus one leaves out the zero
						// terminator.
						charPos = charPos % (strings[42 + digit].length / 2 - 1);
					} else {
						charPos = charPos % (strings[42 + digit].length - 1);
					}
				}
			}
		}

		return charPos;
	}

	/**
	 * Appends the pending character once 500 ms pass without a press; keyTime -1 means nothing is
	 * pending. Past maxChars the character is dropped but lastKey and charPos still reset.
	 */
	private void commitRepeat() {
		if (keyTime != -1 && System.currentTimeMillis() - keyTime > 500L) {
			keyTime = -1;
			if (charCount < maxChars) {
				byte cc;
				int digit = lastKey - 0x30;

				if (isWideLang()) {
					int y = strings[42 + digit][charPos * 2 + 1];
					if (y < 0) y = 256 + y;
					cc = (byte) y;
				} else {
					cc = strings[42 + digit][charPos];
				}

				currentList.appendByte(cc);
				charCount++;
			}
			lastKey = -1;
			charPos = -1;
		}
	}

	private void commitRepeatAlt() {
		// & binds tighter than |, so this returns when the key is neither '1' nor '0', or when no
		// character is pending.
		if (lastKey != 0x31 & lastKey != 0x30 | charPos < 0) {
			return;
		}
		if (keyTime != -1 && System.currentTimeMillis() - keyTime > 500L) {
			keyTime = -1;
			if (charCount < maxChars) {
				byte cc;
				int digit = lastKey - 0x30;

				if (isWideLang()) {
					int y = strings[265 + digit][charPos * 2 + 1];
					if (y < 0) y = 256 + y;
					cc = (byte) y;
				} else {
					cc = strings[265 + digit][charPos];
				}
				currentList.appendByte(cc);
				charCount++;
			}
			lastKey = -1;
			charPos = -1;
		}
	}

	/**
	 * In mode 1, keys other than 0 and 1 append their first character at once. 0 and 1 cycle
	 * charPos for the timed commit, which a different key makes at once. charPos -1 hides the
	 * hint.
	 */
	public int altDigitKey(int key) {
		// The range check admits key codes 48 to 99.
		int digit = key - 0x30;
		if (digit >= 0 && digit <= 51) {
			if (key != lastKey) {
				// a different key first appends a pending '0' or '1' and then counts as a first press
				keyTime = 0L;
				commitRepeatAlt();
				lastKey = -1;
			}

			if (lastKey == -1) {
				lastKey = key;
			}

			if (key != -1 && key != lastKey) {
				keyTime = System.currentTimeMillis();
				if (charCount < maxChars) {
					byte cc = 0;
					charPos = 0;
					if (isWideLang()) {
						int y = strings[265 + digit][charPos * 2 + 1];
						if (y < 0) y = 256 + y;
						cc = (byte) y;
					} else {
						cc = strings[265 + digit][charPos];
					}
					currentList.appendByte(cc);
					charCount++;
				}
				lastKey = key;

				charPos = -1;
			} else {
				// From charPos -1 a first press gives 0; for '0' and '1' later presses step on and
				// wrap before the terminator.
				charPos++;
				if (key == 0x31 || key == 0x30) {
					keyTime = System.currentTimeMillis();
					// wrapping before the zero terminator
					if (isWideLang()) {
						if (charPos >= strings[265 + digit].length / 2 - 1) {
							charPos = 0;
						}
					} else {
						if (charPos >= strings[265 + digit].length - 1) {
							charPos = 0;
						}
					}

				} else {
					keyTime = System.currentTimeMillis();
					if (charCount < maxChars) {
						byte cc;
						if (isWideLang()) {
							int y = strings[265 + digit][charPos * 2 + 1];
							if (y < 0) y = 256 + y;
							cc = (byte) y;
						} else {
							cc = strings[265 + digit][charPos];
						}

						currentList.appendByte(cc);
						charCount++;
					}
					lastKey = key;
					charPos = -1;
				}
			}
		}

		return charPos;
	}

	/**
	 * Only stores the code; the next frame handles it, and a second press before that replaces the
	 * first.
	 */
	public void keyPressed(int i) {
		pendingKey = i;
	}

	private void handleKey(int key) {
		// 9999 is the empty marker set after each key is taken.
		if (key == 9999) return;

		needsRepaint = true;
		// An open overlay consumes the next key entirely: it closes and its soft labels are
		// popped.
		if (overlay) {
			overlay = false;
			pendingKey = 9999;
			popState();
			return;
		}
		pendingKey = 9999;

		lastKeyCode = key;

		// map raw key codes to actions: 1 up, 2 left, 3 right, 4 down, 5/6 soft keys, 7 fire, 8-12 digits
		switch (key) {
			// Raw codes 1, 2, 5, 6 and 8 equal the Canvas game action constants UP, LEFT, RIGHT,
			// DOWN and FIRE, so they map like those actions.
			case 1:
			case KEY_NUM2:
				keyAction = 1;
				keyHeld = true;
				break;
			// Left maps to action 4, right to 2 and down to 3, as in the game action branch below.
			case 2:
			case KEY_NUM4:
				keyAction = 4;
				keyHeld = true;
				break;
			case 5:
			case KEY_NUM6:
				keyAction = 2;
				keyHeld = true;
				break;
			case 6:
			case KEY_NUM8:
				keyAction = 3;
				keyHeld = true;
				break;
			case 8:
			case KEY_NUM5:
				keyAction = 7;
				keyHeld = true;
				break;
			// Pound works as the right soft key and star as the left one.
			case KEY_POUND:
				keyAction = 6;
				keyHeld = true;
				break;
			case KEY_STAR:
				keyAction = 5;
				keyHeld = true;
				break;
			case KEY_NUM0:
				keyAction = 12;
				keyHeld = true;
				break;
			case KEY_NUM1:
				keyAction = 8;
				keyHeld = true;
				break;
			case KEY_NUM3:
				keyAction = 9;
				keyHeld = true;
				break;
			case KEY_NUM7:
				keyAction = 10;
				keyHeld = true;
				break;
			case KEY_NUM9:
				keyAction = 11;
				keyHeld = true;
				break;
			default:
				try {
					// getGameAction can throw for codes the device does not map, hence the catch.
					switch (getGameAction(key)) {
						case UP:
							keyAction = 1;
							keyHeld = true;
							break;
						case LEFT:
							keyAction = 4;
							keyHeld = true;
							break;
						case RIGHT:
							keyAction = 2;
							keyHeld = true;
							break;
						case DOWN:
							keyAction = 3;
							keyHeld = true;
							break;
						case FIRE:
							keyAction = 7;
							keyHeld = true;
							break;
						default:
							keyAction = 0;
							keyHeld = false;
							break;
					}
				} catch (Exception ignored) {
				}
				break;
		}

		try {
			// Soft keys are checked only when nothing above matched, so a device code that is both
			// a game action and a soft key acts as the game action.
			if (!keyHeld) {
				if (isSoftKey(0, key)) {
					keyAction = 5;
					keyHeld = true;
				} else if (isSoftKey(1, key)) {
					keyAction = 6;
					keyHeld = true;
				}
			}
		} catch (Exception ignored) {
		}

		if (popupOpen) {
			switch (keyAction) {
				case 1:
				case 3:
				case 5:
				case 6:
				case 7:
					popupOpen = false;
					break;
				default:
					break;
			}
			return;
		}
		if (menuOpen) {
			// Up and down stay inside the entries; both soft keys and fire act only on the menu,
			// and no key reaches the screen underneath.
			switch (keyAction) {
				case 1:
					menuSel--;
					if (menuSel < 0) {
						menuSel = 0;
						return;
					}
					break;
				case 3:
					menuSel++;
					if (menuSel >= softKeys.length) {
						menuSel = softKeys.length - 1;
						return;
					}
					break;
				case 5:
				case 7:
					applyMenu();
					break;
				case 6:
					// Setting state as well as pendingState closes the menu without triggering a
					// state switch or its step method.
					pendingState = state = menuState;
					layoutMode = prevLayout;
					menuOpen = false;
					return;
				default:
					break;
			}
			return;
		}

		switch (state) {
			// On the main menu, right soft key exits through destroyApp; left soft key and fire
			// open the selected row.
			case 1:
				switch (keyAction) {
					case 1:
					case 4:
						movePrev();
						return;
					case 2:
					case 3:
						moveNext();
						return;
					case 5:
					case 7:
						selectItem();
						return;
					case 6:
						Midlet.getInstance().destroyApp(true);
						break;
					case 8:
						return;
					default:
						break;
				}
				return;
			case 10:
			case 20:
				menuScreen.onKey(state, key, keyAction);
				return;
			case 11:
				guideBrowser.onKey(keyAction);
				return;
			case 12:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				// With the idle check on, the right soft key resets the session instead of
				// reaching the screen.
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				searchScreen.handleCommand(state, key, keyAction);
				return;
			case 13:
				if (languageScreen != null) {
					if (idleCheck & keyAction == 6) {
						resetSession();
						return;
					}
					languageScreen.handleKey(keyAction);
				}
				return;
			case 14:
				if (confirmScreen != null) {
					confirmScreen.handleKey(keyAction);
				}
				return;
			case 15:
				// Leaves the picker for the main menu.
				if (keyAction == 6) {
					getInstance().pendingState = 1;
				}
				return;
			case 24:
				pendingState = 20;
				return;
			case 33:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				optionScreen.handleKey(keyAction);
				return;
			case 34:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				resultScreen.handleKey(keyAction);
				return;
			case 35:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				detailScreen.handleKey(key, keyAction);
				return;
			case 37:
				if (keyAction == 6) {
					pendingState = returnState;
				}
				return;
			case 40:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				eventScreen.handleKey(key, keyAction);
				return;
			case 42:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				listScreen.handleKey(key, keyAction);
				return;
			case 70:
				if (idleCheck & keyAction == 6) {
					resetSession();
					return;
				}
				infoScreen.handleKey(key, keyAction);
				return;
			default:
				return;
		}
	}

	/**
	 * Matches the key code the midlet reports for the soft key; if that code is 9999, the key name
	 * is compared with the soft key's name instead.
	 */
	private boolean isSoftKey(int button, int key) {

		boolean res = false;

		if (button == 0) {
			if (Midlet.getInstance().getLeftSoftkeyCode() == key || (Midlet.getInstance().getLeftSoftkeyCode() == 9999 && getKeyName(key).equals((Midlet.getInstance().getLeftSoftkeyName())))) {
				res = true;
			}
		} else if (button == 1) {
			if (Midlet.getInstance().getRightSoftkeyCode() == key || (Midlet.getInstance().getRightSoftkeyCode() == 9999 && getKeyName(key).equals((Midlet.getInstance().getRightSoftkeyName())))) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Clears the action so nothing sees a key as still held between presses.
	 */
	public void keyReleased(int i) {
		keyHeld = false;
		keyAction = 0;
	}

	// runs one loading step for the target state; 0 means more steps follow
	private int dispatchStep(int retryCount, int target) {
		// Returns 9, meaning done, for targets without a step method, so the switch happens in the
		// same frame.
		if (target == 1) {
			return stepFonts(retryCount);
		}
		if (target == 3) {
			return stepInit(retryCount);
		}
		if (target == 10) {
			// The strings step runs only when coming from states 1, 38 or 39; from any other state
			// the switch to 10 happens at once.
			if ((state == 1) | (state == 38) | (state == 39)) {
				return stepStrings(retryCount);
			}
		} else {
			if (target == 11) {
				return stepScroll(retryCount);
			}
			if (target == 13) {
				return stepLanguage(retryCount);
			}
			if (target == 12) {
				return stepSearch(retryCount);
			}
			if (target == 34) {
				return stepResult(retryCount);
			}
			if (target == 35) {
				return stepDetail(retryCount);
			}
			if (target == 40) {
				return stepEvent(retryCount);
			}
			if (target == 14) {
				return stepConfirm(retryCount);
			}
			if (target == 15) {
				return stepPicker(retryCount);
			}
			if (target == 33) {
				return stepOption(retryCount);
			}
			if (target == 42) {
				return stepList(retryCount);
			}
		}
		return 9;
	}

	/**
	 * Spreads startup over frames 0 to 9 so drawLoading can show progress: configuration, storage
	 * and bookmarks at 0, glyph rows at 2, graphics and the font loader at 5, wide fonts for the
	 * three languages at 6 to 8, and a check at 9.
	 */
	private int stepInit(int retryCount) {
		switch (retryCount) {
			case 0:
				readImei();
				Midlet.getInstance().readConfigFile();
				loadingImage = loadImage("/gfx/loading.png");
				storage = new Storage();
				storage.init();
				needsRepaint = true;
				loadBookmarks();
				break;
			case 2:
				images = new Image[11];
				fontBytes = new short[4][];
				fontBytes[Tables.binSizes[0][3]] = loadGlyphs(0, "");
				fontBytes[Tables.binSizes[2][3]] = loadGlyphs(2, "");
				fontBytes[Tables.binSizes[9][3]] = loadGlyphs(9, "");
				fontBytes[Tables.binSizes[6][3]] = loadGlyphs(6, "");
				break;
			case 5:
				lcImage = loadImage("/gfx/lc.png");
				storage.loadGraphics();
				fontLoader = new FontLoader();
				break;
			case 6:
				// pageCounts and binPageNames are indexed by language index minus 6.
				fontData = new short[4][][];
				if (isWideLanguage(curLang)) {
					langIdx = curLang;
					loadPages(Tables.pageIndex[curLang], curLang);
					fontData[Tables.pageIndex[curLang]] = new short[Tables.pageCounts[curLang - 6]][];
					loadCount = 0;
					loadTotal = Tables.pageCounts[curLang - 6];
					for (int i = 0; i < loadTotal; i++) {
						// Each page is tried from the bundled resources first and from storage
						// only if that fails; a page missing from both drops the whole slot so
						// frame 9 sees it as missing.
						if (!loadNextStr() && !loadNextBin()) {
							fontData[Tables.pageIndex[curLang]] = null;
							break;
						}
					}
				}
				break;
			case 7:
				if (isWideLanguage(curPage)) {
					langIdx = curPage;
					loadPages(Tables.pageIndex[curPage], curPage);
					fontData[Tables.pageIndex[curPage]] = new short[Tables.pageCounts[curPage - 6]][];
					loadCount = 0;
					loadTotal = Tables.pageCounts[curPage - 6];
					for (int i = 0; i < loadTotal; i++) {
						if (!loadNextStr() && !loadNextBin()) {
							fontData[Tables.pageIndex[curPage]] = null;
							break;
						}
					}
				}
				break;
			case 8:
				if (isWideLanguage(curSection)) {
					langIdx = curSection;
					loadPages(Tables.pageIndex[curSection], curSection);
					fontData[Tables.pageIndex[curSection]] = new short[Tables.pageCounts[curSection - 6]][];
					loadCount = 0;
					loadTotal = Tables.pageCounts[curSection - 6];
					for (int i = 0; i < loadTotal; i++) {
						if (!loadNextStr() && !loadNextBin()) {
							fontData[Tables.pageIndex[curSection]] = null;
							break;
						}
					}
				}
				break;
			case 9: {
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				// The three languages are captured into pending for advanceLoad and restored when
				// loading ends.
				pending[0] = (byte) curLang;
				pending[1] = (byte) curPage;
				pending[2] = (byte) curSection;
				int missing = 0;
				if (Tables.wideFlags[curLang] > 0 & fontData[Tables.pageIndex[curLang]] == null) {
					missing = 1;
				}
				if (Tables.wideFlags[curPage] > 0 & fontData[Tables.pageIndex[curPage]] == null) {
					missing = 1;
				}
				if (Tables.wideFlags[curSection] > 0 & fontData[Tables.pageIndex[curSection]] == null) {
					missing = 1;
				}
				// tick reads pendingState after this returns, so the switch lands on state 41
				// instead of 3, starting advanceLoad with stage 0 and then the main menu.
				if (missing != 0) {
					// some wide fonts are not bundled: fetch them before going on
					stage = 0;
					returnState = 51;
					nextState = 1;
					pushState(-1, 14, 1);
					pendingState = 41;
				}
				return 1;
			}
			default:
				break;
		}
		return 0;
	}

	/**
	 * Frame 1 releases every screen and most sheets, frames 2 and 3 rebuild the sheets the main
	 * menu draws with, reloading raw glyph rows freed earlier, and frame 9 completes.
	 */
	private int stepFonts(int retryCount) {
		switch (retryCount) {
			case 1:
				needsRepaint = false;
				searchScreen = null;
				optionScreen = null;
				resultScreen = null;
				languageScreen = null;
				guideBrowser = null;
				eventScreen = null;
				confirmScreen = null;
				pickerScreen = null;
				scrollImage = null;
				borderImage = null;
				images[4] = null;
				images[5] = null;
				Util.clearCache();
				background = loadImage("/main_bg.png");
				break;

			case 2:
				if (fontBytes[Tables.binSizes[0][3]] == null) {
					fontBytes[Tables.binSizes[0][3]] = loadGlyphs(0, "");
				}
				images[0] = buildGlyphImage(fontBytes[Tables.binSizes[0][3]], 0, Tables.binSizes[0][4]);

				if (fontBytes[Tables.binSizes[2][3]] == null) {
					fontBytes[Tables.binSizes[2][3]] = loadGlyphs(2, "");
				}
				images[2] = buildGlyphImage(fontBytes[Tables.binSizes[2][3]], 2, Tables.binSizes[2][4]);
				break;
			case 3:
				if (fontBytes[Tables.binSizes[1][3]] == null) {
					fontBytes[Tables.binSizes[1][3]] = loadGlyphs(1, "");
				}
				images[1] = buildGlyphImage(fontBytes[Tables.binSizes[1][3]], 1, Tables.binSizes[1][4]);
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Same pattern as the other step methods: frame 0 frees sheets the target screen does not use,
	 * the next frames build the ones it needs, frame 3 loads the border and frame 9 completes.
	 */
	private int stepStrings(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[1] = buildGlyphImage(fontBytes[Tables.binSizes[1][3]], 1, Tables.binSizes[1][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 4:
				loadImage("/gfx/scroll_up_false.png");
				loadImage("/gfx/scroll_up_true.png");
				loadImage("/gfx/scroll_down_false.png");
				loadImage("/gfx/scroll_down_true.png");
				// Only the horizontal scroll image is kept; the four loads before it are not
				// stored.
				scrollImage = loadImage("/gfx/hscroll.png");
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the guide browser: sheets 3 to 6, with sheet 1 freed as well.
	 */
	private int stepScroll(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[5] = buildGlyphImage(fontBytes[Tables.binSizes[5][3]], 5, Tables.binSizes[5][4]);
				images[6] = buildGlyphImage(fontBytes[Tables.binSizes[6][3]], 6, Tables.binSizes[6][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the option screen: sheets 3, 4 and 9, rebuilding 9 after freeing it in frame 0.
	 */
	private int stepOption(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[9] = buildGlyphImage(fontBytes[Tables.binSizes[9][3]], 9, Tables.binSizes[9][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the language screen: sheets 3 and 4 only, built one per frame.
	 */
	private int stepLanguage(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				break;
			case 2:
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the search screen: sheets 3, 4 and 5.
	 */
	private int stepSearch(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[5] = buildGlyphImage(fontBytes[Tables.binSizes[5][3]], 5, Tables.binSizes[5][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the result screen: sheet 9 is rebuilt without first being freed.
	 */
	private int stepResult(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[9] = buildGlyphImage(fontBytes[Tables.binSizes[9][3]], 9, Tables.binSizes[9][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the detail screen: sheets 3, 4 and 9.
	 */
	private int stepDetail(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[9] = buildGlyphImage(fontBytes[Tables.binSizes[9][3]], 9, Tables.binSizes[9][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the event screen: sheets 3 and 4, one per frame.
	 */
	private int stepEvent(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				break;
			case 2:
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the confirm screen: sheets 3, 4 and 6.
	 */
	private int stepConfirm(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[6] = buildGlyphImage(fontBytes[Tables.binSizes[6][3]], 6, Tables.binSizes[6][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the picker screen: sheets 3, 4 and 6, the same set as the confirm screen.
	 */
	private int stepPicker(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[9] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[6] = buildGlyphImage(fontBytes[Tables.binSizes[6][3]], 6, Tables.binSizes[6][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * For the list screen: sheets 3, 4 and 9.
	 */
	private int stepList(int retryCount) {
		switch (retryCount) {
			case 0:
				needsRepaint = false;
				images[0] = null;
				images[2] = null;
				images[1] = null;
				Util.clearCache();
				break;
			case 1:
				images[3] = buildGlyphImage(fontBytes[Tables.binSizes[3][3]], 3, Tables.binSizes[3][4]);
				images[4] = buildGlyphImage(fontBytes[Tables.binSizes[4][3]], 4, Tables.binSizes[4][4]);
				break;
			case 2:
				images[9] = buildGlyphImage(fontBytes[Tables.binSizes[9][3]], 9, Tables.binSizes[9][4]);
				break;
			case 3:
				loadBorder();
				break;
			case 9:
				needsRepaint = true;
				return 1;
			default:
				break;
		}
		return 0;
	}

	private void loadBorder() {
		borderImage = loadImage("/gfx/border.png");
	}

	/**
	 * Each entry is a two-byte big-endian length and that many bytes, stored with two zero bytes
	 * added; a read error stops reading and leaves the remaining entries null.
	 */
	private void loadBookmarks() {
		bookmarks = new byte[Tables.langTable.length][];
		InputStream is = getClass().getResourceAsStream("/bookmarks");
		DataInputStream stream = new DataInputStream(is);
		try {
			for (int i = 0; i < Tables.langTable.length; i++) {
				int length = (stream.read() << 8) | stream.read();
				bookmarks[i] = new byte[length + 2];
				int pos;
				for (pos = 0; pos < length; pos++) {
					bookmarks[i][pos] = (byte) stream.read();
				}
				bookmarks[i][pos] = 0;
				bookmarks[i][pos + 1] = 0;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Picks the one- or two-byte reader by the current language; returns 0 on success and 1 on a
	 * read error.
	 */
	public int loadStrings() {
		return !isWideLang() ? readStrings(curLang) : readWideStrings(curLang);
	}

	private int loadStringsFor(int lang) {
		return !isWideLanguage(lang) ? readStrings(lang) : readWideStrings(lang);
	}

	// two bytes per character
	private int readWideStrings(int lang) {
		int result = 0;
		String path = new StringBuffer().append("/strings/strings_").append(Tables.langTable[lang][0]).append(".dat").toString();
		InputStream is = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(is);
		try {
			int count = (is.read() << 8) | is.read();
			strings = new byte[count][];
			for (int i = 0; i < count; i++) {
				int length = (stream.read() << 8) | stream.read();
				strings[i] = new byte[length * 2 + 2];
				for (int k = 0; k < length * 2; k++) {
					strings[i][k] = (byte) stream.read();
				}
				strings[i][length * 2] = 0;
				strings[i][length * 2 + 1] = 0;
			}
		} catch (Exception e) {
			result = 1;
		}
		return result;
	}

	/**
	 * Same layout as the wide reader with one byte per character and a single zero terminator.
	 */
	private int readStrings(int lang) {
		int result = 0;
		String path = new StringBuffer().append("/strings/strings_").append(Tables.langTable[lang][0]).append(".dat").toString();
		InputStream is = getClass().getResourceAsStream(path);
		try {
			int count = (is.read() << 8) | is.read();
			strings = new byte[count][];
			for (int i = 0; i < count; i++) {
				int length = (is.read() << 8) | is.read();
				strings[i] = new byte[length + 1];
				// readFully goes on after a short read, so each entry ends where the next begins
				new DataInputStream(is).readFully(strings[i], 0, length);
				strings[i][length] = 0;
			}
		} catch (Exception e) {
			result = 1;
		}
		return result;
	}

	/**
	 * Rows are one sheet-3 line high plus 2 pixels. With a 12-pixel line and three entries, bottom
	 * is 208, top 160 and rows start at 164, 178 and 192. Text comes from textId, else text, else
	 * the source data.
	 */
	private void drawMenuItems(Graphics g) {
		drawMenuFrame(g);
		int count = softKeys.length;
		int bottom = 220 - Tables.binSizes[3][1] + 2 - 2;
		int top = bottom - softKeys.length * (Tables.binSizes[3][1] + 2) - 4 - 2;
		int y = top + 4;
		for (int i = 0; i < count; i++) {
			if (i == menuSel) {
				g.setClip(0, 0, 176, 220);
				g.setColor(0, 0, 200);
				g.drawRoundRect(4, y, 168, Tables.binSizes[3][1], 3, 3);
				g.setColor(149, 179, 255);
				g.fillRect(5, y + 1, 166, Tables.binSizes[3][1] - 1);
			}
			SoftKey item = softKeys[i];
			if (item.textId >= 0) {
				Util.drawText(g, 15, y, strings[item.textId], 0, -1, 3, 1, false, 176, -1, null, 0, 0, -16777216);
			} else if (item.text != null) {
				Util.drawText(g, 15, y, item.text, 0, -1, 3, 1, false, 176, item.lang, null, 0, 0, -16777216);
			} else {
				Util.drawText(g, 15, y, (byte[]) item.source.data, 0, -1, 3, 1, false, 176, -1, null, 0, 0, -16777216);
			}
			y += 2 + Tables.binSizes[3][1];
		}
	}

	/**
	 * Uses the same bottom and top as drawMenuItems; the strip below bottom holds strings[10] at
	 * the left and strings[14] at the right.
	 */
	private void drawMenuFrame(Graphics g) {
		g.setClip(0, 0, 176, 220);
		int bottom = 220 - Tables.binSizes[3][1] + 2 - 2;
		int top = bottom - softKeys.length * (Tables.binSizes[3][1] + 2) - 4 - 2;
		g.setColor(0, 0, 0);
		g.drawRect(1, top, 173, bottom - top);
		g.setColor(202, 217, 255);
		g.fillRect(2, top + 1, 172, bottom - top - 1);
		g.setColor(150, 155, 255);
		g.fillRect(0, bottom + 1, 175, 220 - bottom);
		Util.drawText(g, 2, bottom + 1, strings[10], 0, -1, 3, 1, false, 176, -1, null, 0, 0, -16777216);
		Util.drawText(g, 176 - Util.measureWidth(strings[14], 0, -1, 3, 1, -1) - 2, bottom + 1, strings[14], 0, -1, 3, 1, false, 176, -1, null, 0, 0, -16777216);
	}

	// main menu, at most five rows visible
	private void drawGrid(Graphics g) {
		// Rows above listTop are skipped and their cached images dropped; drawing stops after five
		// shown rows, and each row moves y down by its height plus 2.
		int row = 0;
		int count = rowTable.length;
		g.setClip(0, 0, 176, 220);
		if (background != null) {
			g.drawImage(background, 0, 0, 20);
		}
		int[] rgb = null;
		int y = 34;
		int shown = 0;
		for (int i = 0; i < count; i++) {
			if (row < listTop) {
				rowImages[i] = null;
			} else {
				if (shown == 5) {
					break;
				}
				int height;
				if (isWideLang()) {
					height = Util.measureWideHeight(strings[rowTable[i][0]], 2, 2, 176);
				} else {
					height = Util.measureHeight(strings[rowTable[i][0]], 2, 2, 176);
				}
				// Column 6 of rowTable picks alignment 2 when set and 0 otherwise.
				int align = rowTable[i][6] == 1 ? 2 : 0;
				if (isWideLang()) {
					// Wide rows are drawn once into an RGB image 136 pixels wide and cached in
					// rowImages until they scroll out of view or the state changes.
					if (rowImages[i] == null) {
						rgb = new int[136 * height];
						Util.drawWrappedInto(g, 0, y, 136, -1, -1, strings[rowTable[i][0]], 0, -1, align, 1, curLang, rgb, 136, -201);
						rowImages[i] = Image.createRGBImage(rgb, 136, height, true);
					}
					g.setClip(0, 0, 176, 220);
					g.drawImage(rowImages[i], 15, y, 0);
				} else {
					Util.drawWrappedInto(g, 15, y, 136, -1, -1, strings[rowTable[i][0]], 0, -1, align, 1, curLang, rgb, 0, -201);
				}
				if (shown == listRow) {
					g.setClip(0, 0, 176, 220);
					g.setColor(231, 213, 9);
					g.drawRect(12, y - 2, 136, height + 2);
				}
				y += 2 + height;
				shown++;
			}
			row++;
		}
		// Column 7 gives a hint line for the selected row, drawn at y 130 when not -1.
		if (rowTable[listIndex][7] >= 0) {
			Util.drawWrappedInto(g, 15, 130, 150, -1, -1, strings[rowTable[listIndex][7]], 0, -1, 1, 1, curLang, null, 0, -1);
		}
	}

	/**
	 * listRow stays within 0 to 4. From index 4, row 4 and top 0, moving on gives index 5, row 4
	 * and top 1.
	 */
	private void moveNext() {
		int length = rowTable.length;
		if (listIndex < length - 1) {
			listIndex++;
			listRow++;
			if (listRow == 5) {
				listRow--;
				listTop++;
			}
		}
	}

	private void movePrev() {
		if (listIndex > 0) {
			listIndex--;
			listRow--;
			if (listRow < 0) {
				listRow = 0;
				listTop--;
			}
		}
	}

	/**
	 * Every row of rowTable has group -1, so its target state in column 4 is taken; otherwise
	 * listIndex moves one past the first row whose column 2 equals the group, or is restored if
	 * none matches.
	 */
	private void selectItem() {
		int length = rowTable.length;
		int group;
		if ((group = rowTable[listIndex][3]) == -1) {
			pendingState = rowTable[listIndex][4];
			return;
		}
		int saved = listIndex;
		listIndex = 0;
		for (int i = 0; i < length; i++) {
			if (rowTable[listIndex][2] == group) {
				listIndex++;
				return;
			}
			listIndex++;
		}
		listIndex = saved;
	}

	/**
	 * Every tile comes from one sheet: each clip window shows part of borderImage, and the drawing
	 * offset selects which part. The top tiles draw the image at y -23, so a 39 by 23 window shows
	 * image rows 23 to 45.
	 */
	private void drawBackdrop(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 220);
		g.setClip(0, 0, 39, 23);
		g.drawImage(borderImage, 0, 0, 20);
		int x = 39;
		for (int i = 0; i < 4; i++) {
			g.setClip(x, 0, 39, 23);
			g.drawImage(borderImage, x, -23, 20);
			x += 39;
		}
		int y = 0;
		for (int i = 0; i < 10; i++) {
			g.setClip(0, y, 6, 23);
			g.drawImage(borderImage, -51, y, 20);
			g.setClip(170, y, 6, 23);
			g.drawImage(borderImage, 119, y - 23, 20);
			y += 23;
		}
		g.setClip(0, 95, 6, 52);
		g.drawImage(borderImage, -39, 95, 20);
		g.setClip(170, 95, 6, 52);
		g.drawImage(borderImage, 125, 95, 20);
		g.setClip(6, 216, 36, 4);
		g.drawImage(borderImage, 6, 170, 20);
		g.setClip(134, 216, 36, 4);
		g.drawImage(borderImage, 134, 170, 20);
	}

	/**
	 * curLang changes even when the strings fail to load; a failure switches to state 51.
	 */
	public void selectLang(int sel) {
		int result = loadStringsFor(sel);

		curLang = sel;
		if (result != 0) {
			pendingState = 51;
		}
	}

	public static String langCode(int i) {
		return Tables.langTable[i][0];
	}

	public long[] getTimes() {
		long[] results = null;
		if (menuScreen != null) {
			results = menuScreen.results;
		}
		return results;
	}

	/**
	 * update is called before the image is drawn so it shows the list's current contents.
	 */
	private static void drawList(Graphics g, ItemList component, int x, int y) {
		component.update();
		g.setClip(0, 0, 176, 220);
		g.drawImage(component.image, x, y, 0);
	}

	/**
	 * The menu closes and the state and layout are restored before the action runs, so the
	 * handlers see the screen's own state. Action 2 only closes the menu, and the list screen gets
	 * the entry index instead of the action.
	 */
	private void applyMenu() {
		pendingState = state = menuState;
		layoutMode = prevLayout;
		menuOpen = false;
		switch (softKeys[menuSel].action) {
			case 0:
				if (menuScreen != null) {
					menuScreen.selectMain();
					return;
				}
				break;
			case 1:
				if (menuScreen != null) {
					menuScreen.selectAlt();
					return;
				}
				break;
			case 2:
				return;
			case 3:
				if (menuScreen != null) {
					menuScreen.selectThird();
					return;
				}
				break;
			case 7:
				if (menuScreen != null) {
					menuScreen.selectFourth();
					return;
				}
				break;
			case 10:
			case 11:
			case 12:
				if (optionScreen != null) {
					optionScreen.handleMenuAction(softKeys[menuSel].action, menuSel);
					return;
				}
				break;
			case 13:
				if (resultScreen != null) {
					resultScreen.handleMenuAction(softKeys[menuSel].action, menuSel);
					return;
				}
				break;
			case 14:
			case 15:
			case 16:
				if (detailScreen != null) {
					detailScreen.handleMenuAction(softKeys[menuSel].action, menuSel);
					return;
				}
				break;
			case 17:
			case 18:
				if (eventScreen != null) {
					eventScreen.onSoftKey(softKeys[menuSel].action);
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
				if (listScreen != null) {
					listScreen.handleMenuAction(menuSel);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Opening the menu saves the current state and layout; layout -1 leaves the soft labels
	 * undrawn.
	 */
	public void setSoftKeys(SoftKey[] keys) {
		prevLayout = layoutMode;
		layoutMode = -1;
		menuState = state;
		softKeys = keys;
		menuSel = 0;
		menuOpen = true;
	}

	// shows the characters of the pressed key with the current one highlighted
	private void drawKeyHint(Graphics g) {
		// In mode 1 only keys '0' and '1' keep a pending character, so no hint appears for others.
		if (repeatMode == 1 && (lastKey != 0x31 & lastKey != 0x30)) return;
		if (charPos < 0) {
			return;
		}

		// lastKey, the digit key whose character is pending, selects the set shown.
		int digit = lastKey - 0x30;
		int base;
		if (repeatMode == 0) {
			base = 42;
		} else {
			base = 265;
		}
		// The box fits the whole set plus 6 pixels and sits 4 pixels from the right edge; the
		// green band starts after the width of the characters before charPos and is as wide as the
		// one at charPos.
		int ww = Util.measureWidth(strings[base + digit], 0, -1, 4, 2, -1) + 6;
		int xx = 176 - ww - 4;
		int hh = Tables.binSizes[4][1] + 4;
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(xx, 1, ww, hh);
		g.setColor(0xffffff);
		g.fillRect(xx + 1, 2, ww - 2, hh - 2);
		g.setColor(0x00ff00);

		if (this.repeatMode == 0) {
			g.fillRect(xx + 1 + (Util.measureWidth(strings[42 + digit], 0, charPos, 4, 2, -1) + 1), 2, Util.measureWidth(strings[42 + digit], charPos, charPos + 1, 4, 2, -1) + 1, hh - 2);
			Util.drawText(g, xx + 3, 3, strings[42 + digit], 0, -1, 4, 2, true, 176, -1, null, 0, 0, -16777216);
		} else {
			g.fillRect(xx + 1 + (Util.measureWidth(strings[265 + digit], 0, charPos, 4, 2, -1) + 1), 2, Util.measureWidth(strings[265 + digit], charPos, charPos + 1, 4, 2, -1) + 1, hh - 2);
			Util.drawText(g, xx + 3, 3, strings[265 + digit], 0, -1, 4, 2, true, 176, -1, null, 0, 0, -16777216);
		}
	}

	/**
	 * The progress fill is 12 + 14 * (retries + 1) wide, 26 pixels at frame 0 and 152 at frame 9,
	 * inside the 156-pixel outline.
	 */
	private void drawLoading(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (splash != null) {
			g.drawImage(splash, 0, 0, 0);
		}
		if (loadingImage != null) {
			int x = (176 - loadingImage.getWidth()) / 2;
			int y = 212 - loadingImage.getHeight() - 3;
			g.drawImage(loadingImage, x, y, 0);
		}

		g.setColor(255, 255, 255);
		g.drawRect(10, 212, 156, 5);
		g.fillRect(12, 214, 12 + 14 * (retries + 1), 2);
	}

	/**
	 * Reverses direction when the block touches either end; with w 126 the block is 25 wide, so
	 * the offset turns back at 101 and again at 0.
	 */
	private void stepAnim(int w) {
		barOffset += barStep;
		int size = w / 5;
		if (barOffset + size >= w || barOffset == 0) {
			barStep *= -1;
		}
	}

	/**
	 * getProperty returns null for an undefined property, so imei is then null rather than empty.
	 */
	private void readImei() {
		try {
			imei = System.getProperty("com.samsung.imei");
		} catch (Exception ignore) {
			imei = "";
		}
	}

	/**
	 * Reads bytes up to CR or LF, at most 15024; '}', end of stream or a read exception returns
	 * null. The result gets a zero terminator.
	 */
	public static byte[] readLineA(InputStream is) {
		byte[] tmp = new byte[15024];
		int pos = 0;
		while (true) {
			try {
				int res;
				// A CR or LF ends the line without being stored, and at 15024 bytes the line ends
				// unterminated by a break.
				while (pos < 15024 && !((res = is.read()) == 13 | res == 10)) {
					if (res == 125) {
						return null;
					}
					if (res == -1) {
						return null;
					}
					tmp[pos++] = (byte) res;
				}
			} catch (Exception e) {
				return null;
			}
			byte[] buf = new byte[pos + 1];
			System.arraycopy(tmp, 0, buf, 0, pos);
			buf[pos] = 0;
			return buf;
		}
	}

	/**
	 * Same reading rules as readLineA with a 200-byte cap, but the result has no zero terminator.
	 */
	public static byte[] readLineB(InputStream is) {
		byte[] tmp = new byte[200];
		int pos = 0;
		while (true) {
			try {
				int res;
				while (pos < 200 && !((res = is.read()) == 13 | res == 10)) {
					if (res == 125) {
						return null;
					}
					if (res == -1) {
						return null;
					}
					tmp[pos++] = (byte) res;
				}
			} catch (Exception e) {
				return null;
			}
			byte[] buf = new byte[pos];
			System.arraycopy(tmp, 0, buf, 0, pos);
			return buf;
		}
	}

	/**
	 * Cap of 150 bytes. After a CR or LF one more byte is consumed, so CRLF pairs end a line
	 * cleanly. Zero-terminated; an exception returns null.
	 */
	public static byte[] readLineC(InputStream is) {
		byte[] tmp = new byte[150];
		int pos = 0;
		int res;
		while (pos < 150) {
			try {
				res = is.read();
				if (res == 13 | res == 10) {
					is.read();
					break;
				}
				if (res == 125) {
					return null;
				}
				if (res == -1) {
					return null;
				}
				tmp[pos++] = (byte) res;
			} catch (Exception ignored) {
				return null;
			}
		}
		byte[] out = new byte[pos + 1];
		System.arraycopy(tmp, 0, out, 0, pos);
		out[pos] = 0;
		return out;
	}

	/**
	 * Saves just one earlier label set, so two pushes before a pop lose the first saved set.
	 */
	public void pushState(int left, int right, int layout) {
		savedLeft = leftIdx;
		savedRight = rightIdx;
		savedLayout = layoutMode;
		leftIdx = left;
		rightIdx = right;
		layoutMode = layout;
	}

	public void popState() {
		leftIdx = savedLeft;
		rightIdx = savedRight;
		layoutMode = savedLayout;
		needsRepaint = true;
	}

	/**
	 * A negative index hides the busy popup; any other index shows that string with the moving
	 * bar.
	 */
	public void setBusy(int idx) {
		busyIndex = idx;
		busy = idx >= 0;
	}

	/**
	 * Three steps per frame move the bar 3 pixels each frame.
	 */
	private void tickBusy() {
		stepAnim(126);
		stepAnim(126);
		stepAnim(126);
	}

	/**
	 * Closes the font loader and replaces it with a new one, hides the busy popup and overlay, and
	 * turns off the idle timeout.
	 */
	public void resetSession() {
		fontLoader.close();
		fontLoader = new FontLoader();
		setBusy(-1);
		overlay = false;
		idleCheck = false;
	}

	// builds the character code to glyph index table of a wide font
	private void loadPages(int slot, int lang) {
		// A slot whose table already has entries is not rebuilt, which includes a table cut short
		// by a read error.
		if (pageTables != null && pageTables[slot] != null && pageTables[slot].size() > 0) {
			return;
		}
		String path = Tables.binPageNames[lang - 6];
		InputStream is = getClass().getResourceAsStream(path);
		new DataInputStream(is);
		try {
			// The 8-byte header carries the entry count little-endian in bytes 4 and 5. Each entry
			// is a little-endian character code whose glyph index is its position, so low 1 and
			// high 2 at position 0 map code 513 to index 0.
			is.read();
			is.read();
			is.read();
			is.read();
			int countLow = is.read();
			int countHigh = is.read();
			is.read();
			is.read();
			int count = countHigh * 256 + countLow;
			int index = 0;
			pageTables[slot] = new Hashtable();
			for (int i = 0; i < count; i++) {
				int low = is.read();
				int high = is.read();
				int code = high * 256 + low;
				pageTables[slot].put(new Integer(code), new Integer(index));
				index++;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads page loadCount from storage; a null page or an exception fails without advancing, so a
	 * retry resumes at the same page.
	 */
	private boolean loadNextBin() {
		boolean failed = false;
		try {
			int pi = Tables.pageIndex[langIdx];
			fontData[pi][loadCount] = storage.fetch(Tables.pagePaths[langIdx], loadCount);
			if (fontData[pi][loadCount] == null) {
				failed = true;
			}
			if (!failed) {
				loadCount++;
				if (loadCount == loadTotal) {
					loading = false;
				}
			}
		} catch (Exception e) {
			failed = true;
		}
		return !failed;
	}

	/**
	 * Loads page loadCount from the bundled resource named after the page path plus "/bin" and the
	 * page number, so page 2 of path p is read from /bin/p/bin2.
	 */
	private boolean loadNextStr() {
		boolean failed = false;
		int pi = Tables.pageIndex[langIdx];
		fontData[pi][loadCount] = loadGlyphs(0, new StringBuffer().append(Tables.pagePaths[langIdx]).append("/bin").append(loadCount).toString());
		if (fontData[pi][loadCount] == null) {
			failed = true;
		}
		if (!failed) {
			loadCount++;
			if (loadCount == loadTotal) {
				loading = false;
			}
		}
		return !failed;
	}

	// finds the next pending language that needs a wide font and starts loading it
	private void advanceLoad() {
		// Skips languages whose wideFlags entry is 0; callers run this only while stage is below
		// 3, so the first read is in range.
		do {
			byte lang = pending[stage];
			if (Tables.wideFlags[lang] != 0) {
				break;
			}
			stage++;
		} while (stage < pending.length);
		if (stage < 3) {
			byte lang = pending[stage];
			loadPages(Tables.pageIndex[lang], lang);
			langIdx = pending[stage];
			if (fontData == null) {
				fontData = new short[4][][];
			}
			int slot = Tables.pageIndex[langIdx];
			// A slot already loaded advances stage and returns, so the next frame checks the next
			// language.
			if (fontData[slot] == null) {
				loading = true;
				fontData[slot] = new short[Tables.pageCounts[langIdx - 6]][];
				loadCount = 0;
				loadTotal = Tables.pageCounts[langIdx - 6];
				pendingState = 38;
				return;
			}
			stage++;
		}
	}

	/**
	 * Requests page loadCount with busy text 111; onData calls this again for each following page.
	 */
	private void requestFont() {
		setBusy(111);
		HttpRequest request = new HttpRequest(21, new StringBuffer().append("http://fonts.example/amr/loadfont.php?fname=").append(Tables.langTable[langIdx][0]).append("&frame=").append(loadCount).append("&color=").toString());
		fontLoader.request(request, null);
		fontLoader.start();
	}

	/**
	 * Stores the page under the language's page path, then reads it back from storage into
	 * fontData. Each reply asks for the next page until loadTotal pages are in, then switches to
	 * state 41.
	 */
	public void onData(int n, byte[] data) {
		switch (n) {
			case 21: {
				storage.store(Tables.pagePaths[langIdx], data, loadCount);
				int ai = Tables.pageIndex[langIdx];
				fontData[ai][loadCount] = storage.fetch(Tables.pagePaths[langIdx], loadCount);

				loadCount++;
				if (loadCount < loadTotal) {
					requestFont();
					return;
				}
				pendingState = 41;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The same five language codes as isWideLanguage, tested for curLang, mark text stored with
	 * two bytes per character.
	 */
	public static boolean isWideLang() {
		return Tables.langTable[getInstance().curLang][0] == "ch_tr"
				|| Tables.langTable[getInstance().curLang][0] == "ch_si"
				|| Tables.langTable[getInstance().curLang][0] == "ko"
				|| Tables.langTable[getInstance().curLang][0] == "jp"
				|| Tables.langTable[getInstance().curLang][0] == "ar";
	}

	/**
	 * A negative index means the current language.
	 */
	public boolean isWideLanguage(int index) {
		if (index < 0) index = curLang;
		return Tables.langTable[index][0] == "ch_tr"
				|| Tables.langTable[index][0] == "ch_si"
				|| Tables.langTable[index][0] == "jp"
				|| Tables.langTable[index][0] == "ko"
				|| Tables.langTable[index][0] == "ar";
	}

	public static boolean isArabic(int i) {
		return Tables.langTable[i][0] == "ar";
	}

	public void showOverlay(int id) {
		overlay = true;
		overlayIndex = id;
		pushState(13, -1, 1);
		needsRepaint = true;
	}

	/**
	 * Shows string 171 whatever id is passed; id 171 also resets the session. The pop before the
	 * push restores the labels from before the last push.
	 */
	public void closeOverlay(int id) {
		overlay = true;
		idleCheck = false;
		busy = false;
		overlayIndex = 171;
		if (id == 171) {
			resetSession();
		}
		popState();

		pushState(13, -1, 1);
		needsRepaint = true;
	}

	/**
	 * With no name the bundled bin file and its glyph height in binSizes are used; with a name,
	 * the page file and binCounts[langIdx]. The first short is the glyph count, so 256 glyphs of
	 * 12 rows give 3072 shorts. A first read failure returns null; a later one returns a partly
	 * filled array.
	 */
	private short[] loadGlyphs(int bini, String name) {
		short[] out = null;
		String path;
		int[] sizes;
		int column;
		if (name.length() == 0) {
			path = new StringBuffer().append("/bin/").append(Tables.binNames[bini]).toString();
			sizes = Tables.binSizes[bini];
			column = 1;
		} else {
			path = new StringBuffer().append("/bin/").append(name).toString();
			sizes = Tables.binCounts;
			column = langIdx;
		}
		int size = sizes[column];
		InputStream is = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(is);
		try {
			int count = dis.readShort() * size;
			out = new short[count];
			for (int i = 0; i < count; i++) {
				out[i] = dis.readShort();
			}
		} catch (Exception ignored) {}
		return out;
	}

	// renders a 16x16 grid of 1-bit glyph rows into an RGB image
	private static Image buildGlyphImage(short[] data, int bini, int value) {
		// Cell (bx, by) is w by h pixels in a 16 by 16 sheet, and each glyph row is one short. For
		// w 8 and h 12 the sheet is 128 by 192 and row 0 of cell (1, 0) starts at pixel 8.
		Image image = null;
		if (data != null) {
			int w = Tables.binSizes[bini][0];
			int h = Tables.binSizes[bini][1];
			int[] raw = new int[16 * h * 16 * w];
			int idx = 0;
			try {
				for (int by = 0; by < 16; by++) {
					for (int bx = 0; bx < 16; bx++) {
						for (int row = 0; row < h; row++) {
							int pos = by * h * 16 * w + 16 * w * row + bx * w;
							short bits = data[idx];
							// The mask starts at bit w and moves down one bit per column for w - 1
							// columns, so the last column of each cell stays 0.
							short mask = (short) (1 << w);
							for (int col = 0; col < w - 1; col++) {
								if ((bits & mask) > 1) {
									raw[pos] = value;
								} else {
									raw[pos] = 0xffffff;
								}
								mask >>>= 1;
								pos++;
							}
							idx++;
						}
					}
				}
			} catch (Exception e) {}
			// With alpha processing on, 0xffffff and 0 have a zero alpha byte, so unset pixels are
			// transparent while set ones take the alpha in value's high byte.
			image = Image.createRGBImage(raw, w * 16, h * 16, true);
		}
		return image;
	}

	/**
	 * Opens a popup that freezes tick and shows only this message until a closing key; its labels
	 * are pushed over the current ones.
	 */
	public void show(byte[] message) {
		popupOpen = true;
		popupBytes = message;
		needsRepaint = true;
		pushState(-1, 13, 1);
	}
}
