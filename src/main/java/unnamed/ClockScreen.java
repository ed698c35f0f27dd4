/*
 * Runs the world clock screen, which has two states. The constructor loads the saved city names
 * into frames through dataStore, reads the zone table from clock.bin into entries, and loads the
 * clock images. scene stays null until reload first builds it, and paint needs it. In state 0,
 * reload shows a carousel of the cities and a ClockWidget for frames[current], and commands 2 and
 * 4 step current with wrap-around. Command 5 opens a menu of the cities; event 13 then makes
 * buildList show every zone in state 1, and 5 or 7 there writes the chosen zone's name into that
 * slot, saves it and reloads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClockScreen implements LangCodes {
	/**
	 * Rebuilt from scratch by reload and buildList; null before the first reload and after
	 * release.
	 */
	public ItemListView scene;
	/**
	 * City names as raw bytes, one per clock slot; applySelection replaces a slot and saves the
	 * whole vector back.
	 */
	public Vector frames = new Vector();
	public Vector entries;
	/**
	 * Slot of frames picked in the menu; onEvent sets it and applySelection writes into it.
	 */
	public int selectedIndex;
	/**
	 * 0 while the clock carousel is shown, 1 while buildList's zone list is shown.
	 */
	public int state;
	public int current;
	public Image clockImage;
	public Image clockImageAlt;
	public Image stripImage1;
	public Image stripImage2;
	public Image stripImage3;
	public int fontIndex;

	public ClockScreen() {
		Calendar.getInstance();
		new Date();
		this.entries = new Vector();
		this.selectedIndex = -1;
		this.state = 0;
		this.current = 0;
		this.fontIndex = 4;

		MainCanvas.getInstance().dataStore.loadClockCities(this.frames);
		this.loadEntries();

		this.clockImage = MainCanvas.getInstance().loadImage("/gfx/clock.png");
		this.clockImageAlt = MainCanvas.getInstance().loadImage("/gfx/clock2.png");
		this.stripImage1 = MainCanvas.getInstance().loadImage("/gfx/strl1.png");
		this.stripImage2 = MainCanvas.getInstance().loadImage("/gfx/strl2.png");
		this.stripImage3 = MainCanvas.getInstance().loadImage("/gfx/strl3.png");
	}

	/**
	 * Renders the scene into its off-screen buffer, then copies that buffer to x, y.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		this.scene.paint();
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.scene.buffer, x, y, 0);
	}

	private void populateScene() {
		CarouselBar carouselBar = new CarouselBar(2, -1, 206, 4, 3);
		this.scene.addItem(carouselBar);
		int size = this.frames.size();
		int i = 0;
		while (i < size) {
			carouselBar.addItem((byte[]) this.frames.elementAt(i));
			++i;
		}
		// Starting the carousel at current keeps the bar and the clock widget on the same city.
		carouselBar.selectedIndex = this.current;
		carouselBar.layoutItems();
	}

	public final void release() {
		this.clockImage = null;
		this.clockImageAlt = null;
		this.stripImage1 = null;
		this.stripImage2 = null;
		this.stripImage3 = null;
		// Nothing may be called after release, since entries and scene are left null.
		this.entries.removeAllElements();
		this.entries = null;
		this.scene.clearItems();
		this.scene = null;
	}

	public final void reload() {
		this.state = 0;
		if (this.scene != null) {
			this.scene.clearItems();
		}
		this.scene = null;
		TextRenderer.collectGarbage();
		this.scene = new ItemListView(220, 267);
		this.populateScene();
		// The current frame must equal one entry's name byte for byte; otherwise findEntryIndex
		// returns -1 and elementAt below throws.
		byte[] frame = (byte[]) this.frames.elementAt(this.current);
		int entryIndex = this.findEntryIndex(frame);
		ClockWidget clockWidget = new ClockWidget(this.clockImage, this.clockImageAlt, this.stripImage1, this.stripImage2, this.stripImage3);
		TextRenderer.encodeBytes(frame);
		clockWidget.zone = (ChannelState) this.entries.elementAt(entryIndex);
		this.scene.addItem(clockWidget);
		this.scene.layoutItems(2);
		this.scene.selectFirstOnScreen();
		this.scene.scrollbarVisible = false;
		MainCanvas.getInstance().saveCursor(16, 7, 1);
	}

	public final void onCommand(int command) {
		switch (command) {
		case 1: {
			this.scene.moveSelectionUp();
			break;
		}
		case 3: {
			this.scene.moveSelectionDown();
			break;
		}
		// With 5 cities, command 2 from index 4 wraps to 0, and command 4 from 0 wraps to 4.
		case 2: {
			++this.current;
			if (this.current >= this.frames.size()) {
				this.current = 0;
			}
			this.reload();
			return;
		}
		case 4: {
			--this.current;
			if (this.current < 0) {
				this.current = this.frames.size() - 1;
			}
			this.reload();
			return;
		}
		case 5: {
			if (this.state == 0) {
				int count = this.frames.size();
				byte[][] values = new byte[count][];
				int i = 0;
				while (i < count) {
					values[i] = TextRenderer.encodeBytes((byte[]) this.frames.elementAt(i));
					++i;
				}
				DataSlice[] slices = new DataSlice[count];
				int j = 0;
				while (j < count) {
					// Every menu entry carries 13, the same value onEvent tests for.
					slices[j] = new DataSlice(values[j], 13, 0);
					++j;
				}
				MainCanvas.getInstance().openMenu(slices);
				MainCanvas.getInstance().menuOpen = true;
				break;
			}
			// In state 1 this confirms the highlighted zone, as command 7 does.
			this.applySelection();
			break;
		}
		case 6: {
			if (this.state == 0) {
				// In state 0 this leaves by asking MainCanvas for state 1; in state 1 it drops the
				// list and rebuilds the carousel.
				MainCanvas.getInstance().nextState = 1;
				break;
			}
			this.reload();
			break;
		}
		case 7: {
			if (this.state != 1) {
				break;
			}
			this.applySelection();
		}
		}
	}

	/**
	 * Reads clock.bin: a version byte, then a count as a big-endian short. Each entry has a name
	 * length byte, a UTC offset byte and one skipped byte. Then come three periods of a short and
	 * four bytes, then the name.
	 */
	private void loadEntries() {
		// Clearing first keeps a repeated load from appending duplicates.
		this.entries.removeAllElements();
		InputStream inputStream = this.getClass().getResourceAsStream("/clock/clock.bin");
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			short version = (short) dataInputStream.readByte();
			short count = dataInputStream.readShort();
			// Any version other than 1 leaves entries empty, after the version and count have been
			// read.
			if (version == 1) {
				int i = 0;
				while (i < count) {
					ChannelState entry = new ChannelState();
					entry.nameLength = dataInputStream.readByte();
					entry.utcOffset = dataInputStream.readByte();
					dataInputStream.readByte();
					int j = 0;
					while (j < 3) {
						entry.years[j] = dataInputStream.readShort();
						entry.startMonths[j] = dataInputStream.readByte();
						entry.startDays[j] = dataInputStream.readByte();
						entry.endMonths[j] = dataInputStream.readByte();
						entry.endDays[j] = dataInputStream.readByte();
						++j;
					}
					// findEntryIndex compares nameLength against the
					// frame length.
					entry.name = new byte[entry.nameLength];
					dataInputStream.read(entry.name);
					this.entries.addElement(entry);
					++i;
				}
			}
			return;
		}
		catch (Exception exception) {
			return;
		}
	}

	/**
	 * Returns the first entry whose name equals frame, or -1. The length check comes first so
	 * name[j] stays in range.
	 */
	private int findEntryIndex(byte[] frame) {
		int size = this.entries.size();
		int i = 0;
		while (i < size) {
			ChannelState zone = (ChannelState)this.entries.elementAt(i);
			if (frame.length == zone.nameLength) {
				boolean matches = true;
				int j = 0;
				while (j < frame.length) {
					if (frame[j] != zone.name[j]) {
						matches = false;
						break;
					}
					++j;
				}
				if (matches) {
					return i;
				}
			}
			++i;
		}
		return -1;
	}

	public final void onEvent(int event, int index) {
		// Only event 13 is handled; index, the menu slot, is stored after buildList has already
		// switched to state 1.
		if (event == 13) {
			this.buildList();
			this.selectedIndex = index;
		}
	}

	private void buildList() {
		this.state = 1;
		if (this.scene != null) {
			this.scene.clearItems();
		}
		this.scene = null;
		this.scene = new ItemListView(220, 267);
		int size = this.entries.size();
		int i = 0;
		while (i < size) {
			ChannelState zone = (ChannelState)this.entries.elementAt(i);
			// List labels are encoded copies for drawing; the entries keep their raw names for
			// matching.
			byte[] label = TextRenderer.encodeBytes(zone.name);
			SelectorItem selectorItem = new SelectorItem(label, 2, -1, this.fontIndex, true, 206);
			this.scene.addItem(selectorItem);
			++i;
		}
		this.scene.layoutItems(2);
		this.scene.selectFirstOnScreen();
		MainCanvas.getInstance().saveCursor(10, 7, 1);
	}

	/**
	 * The visible index is used directly into entries, so the list must keep the order buildList
	 * gave it. The entry's name reference is stored into the frame slot chosen in the menu, then
	 * persisted.
	 */
	private void applySelection() {
		int index = this.scene.indexOfSelectedVisible();
		ChannelState zone = (ChannelState)this.entries.elementAt(index);
		// Because the slot now holds zone.name, reload's findEntryIndex finds this same entry.
		this.frames.setElementAt(zone.name, this.selectedIndex);
		MainCanvas.getInstance().dataStore.saveClockCities(this.frames);
		this.reload();
	}
}
