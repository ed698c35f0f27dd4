package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Settings screen with three choice lists. Each list offers values 0 to 12, and the chosen values
 * are written back to App.
 */
public final class LanguageScreen extends BaseScreen implements Constants {

	// list of language names
	public String[] languageNames = new String[20];

	public ItemList menu;

	// indices of the selected choices
	public int firstChoice;
	public int secondChoice;
	public int thirdChoice;

	public LanguageScreen() {

		// Runs before the next line, so slot 0 is always "1" whatever the stored record holds.
		loadLanguages();

		languageNames[0] = "1";
	}

	public final void dispose() {
		if (this.menu != null) {
			this.menu.release();
			this.menu = null;
		}
	}

	/**
	 * Builds a new list on every call. It must run before paint or handleKey, which use menu
	 * without a null check.
	 */
	public final void show() {

		this.menu = null;
		this.menu = new ItemList(156, 167);

		// Items are added to the list created above. Spacing and layout are applied only after all
		// three exist.
		buildChoices();

		this.menu.setSpacing(10);
		this.menu.layout();

		Util.initScreen();
		App.getInstance().currentList = this.menu;
	}

	public final void paint(Graphics graphics, int x, int y) {

		// skip if app is paused
		if (App.getInstance().paused) {
			return;
		}

		// Fills menu.image, which the drawImage below reads.
		this.menu.prepare();

		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(this.menu.image, x, y, 0);
	}

	public final void handleKey(int key) {

		// forward input if modal
		if (this.menu.isModal()) {
			this.menu.forwardKey(key);
		} else {
			switch (key) {

				case 1:
					this.menu.scrollUp();
					return;

				case 3:
					this.menu.scrollDown();
					return;

				case 6:
					App.getInstance().nextState = 1;
					return;

				case 5:
					applyChoices();
					break;

				case 7:
					// The list sees the key first. Only then is its end position checked.
					this.menu.forwardKey(key);
					if (this.menu.isAtEnd()) {
						App.getInstance().navigate(11, 13, 1);
					}
					break;
			}
		}
	}

	/**
	 * Ignores all arguments and always sets state -1.
	 */
	public final void onData(int id, String label, byte[] data) {
		App.getInstance().setState(-1);
	}

	public final void onCommand(int command) {
		if (command == 171) {
			// showScreen(0) runs below for every command, including 171 after goBack.
			App.getInstance().goBack();
		}
		App.getInstance().showScreen(0);
	}

	/**
	 * Item order is fixed: item 0 shows thirdIndex, item 1 secondIndex and item 2 firstIndex.
	 * applyChoices reads them back by these positions, so reordering the blocks swaps the values.
	 */
	private void buildChoices() {

		int choices_x;
		int choices_y;
		int highlight;
		ChoiceWidget selection;

		final byte[][] images = App.getInstance().images;
		final int currentIndex = App.getInstance().firstIndex;

		{
			choices_x = 152;
			choices_y = 21;
			highlight = 4;

			selection = new ChoiceWidget(this.menu, 2, -1,
					choices_x, choices_y, highlight, images[129], 70, currentIndex);
			selection.addOption(images[115], 0);
			selection.addOption(images[116], 1);
			selection.addOption(images[117], 2);
			selection.addOption(images[118], 3);
			selection.addOption(images[119], 4);
			selection.addOption(images[120], 5);
			selection.addOption(images[121], 6);
			selection.addOption(images[122], 7);
			selection.addOption(images[123], 8);
			selection.addOption(images[124], 9);
			selection.addOption(images[125], 10);
			selection.addOption(images[126], 11);
			selection.addOption(images[127], 12);
			// Selection is looked up by option value, not by position.
			selection.setSelected(selection.indexOf(App.getInstance().thirdIndex));

			this.menu.addItem(selection);
		}

		{
			choices_x = 152;
			choices_y = 21;
			highlight = 4;

			selection = new ChoiceWidget(this.menu, 2, -1,
					choices_x, choices_y, highlight, images[130], 70, currentIndex);
			selection.addOption(images[115], 0);
			selection.addOption(images[116], 1);
			selection.addOption(images[117], 2);
			selection.addOption(images[118], 3);
			selection.addOption(images[119], 4);
			selection.addOption(images[120], 5);
			selection.addOption(images[121], 6);
			selection.addOption(images[122], 7);
			selection.addOption(images[123], 8);
			selection.addOption(images[124], 9);
			selection.addOption(images[125], 10);
			selection.addOption(images[126], 11);
			selection.addOption(images[127], 12);
			selection.setSelected(selection.indexOf(App.getInstance().secondIndex));

			this.menu.addItem(selection);
		}

		{
			choices_x = 152;
			choices_y = 21;
			highlight = 4;

			selection = new ChoiceWidget(this.menu, 2, -1,
					choices_x, choices_y, highlight, images[173], 70, currentIndex);
			selection.addOption(images[115], 0);
			selection.addOption(images[116], 1);
			selection.addOption(images[117], 2);
			selection.addOption(images[118], 3);
			selection.addOption(images[119], 4);
			selection.addOption(images[120], 5);
			selection.addOption(images[121], 6);
			selection.addOption(images[122], 7);
			selection.addOption(images[123], 8);
			selection.addOption(images[124], 9);
			selection.addOption(images[125], 10);
			selection.addOption(images[126], 11);
			selection.addOption(images[127], 12);
			selection.setSelected(selection.indexOf(App.getInstance().firstIndex));

			this.menu.addItem(selection);
		}
	}

	/**
	 * Reads the three lists back by item position. It then either persists and applies them, or
	 * starts the fallback path.
	 */
	private void applyChoices() {

		// save choices
		App.getInstance().dirty = false;
		this.firstChoice = ((ChoiceWidget)this.menu.getItem(2)).getSelected();
		this.secondChoice = ((ChoiceWidget)this.menu.getItem(1)).getSelected();
		this.thirdChoice = ((ChoiceWidget)this.menu.getItem(0)).getSelected();
		App.getInstance().secondIndex = this.secondChoice;

		App.getInstance().choices[0] = -1;
		App.getInstance().choices[1] = -1;
		App.getInstance().choices[2] = -1;

		// detect language change
		if (App.getInstance().firstIndex != this.firstChoice) {
			App.getInstance().languageChanged = true;
			App.getInstance().newLanguage = this.firstChoice;
		}

		// Option values are 0 to 12, so the byte cast keeps them unchanged.
		App.getInstance().choices[0] = (byte)this.firstChoice;
		App.getInstance().choices[1] = (byte)this.secondChoice;
		App.getInstance().choices[2] = (byte)this.thirdChoice;

		// Each choice indexes langEnabled, so the table must cover 0 to 12. The plain OR evaluates
		// all three lookups.
		boolean needsFallback = (Constants.langEnabled[this.firstChoice] > 0) |
								(Constants.langEnabled[this.secondChoice] > 0) |
								(Constants.langEnabled[this.thirdChoice] > 0);

		// This branch neither saves the choices nor applies the language. Only secondIndex and
		// choices have been updated.
		if (needsFallback) {
			App.getInstance().stage = 0;
			App.getInstance().fallback = App.getInstance().defaultIndex;
			App.getInstance().mode = 1;

			App.getInstance().navigate(-1, 14, 1);
			App.getInstance().nextState = 41;

		} else {

			App.getInstance().settings.saveChoices(this.firstChoice, this.secondChoice, this.thirdChoice);
			App.getInstance().applyLanguage(this.firstChoice);
			App.getInstance().secondIndex = this.secondChoice;
			App.getInstance().thirdIndex = this.thirdChoice;

			App.getInstance().nextState = 1;
		}
	}

	/**
	 * Reads record 1 as consecutive UTF strings, one per slot. Any exception ends loading: names
	 * read so far stay, the rest stay null.
	 */
	private void loadLanguages() {
		Vector<String> entries = new Vector<String>();
		byte[] data = null;
		final String FILENAME = "langInfo";
		final int RECORD = 1;

		try {
			// open existing record store
			RecordStore recordStore = RecordStore.openRecordStore(FILENAME, false);

			// RMS record ids start at 1, so RECORD is the first record added.
			if (0 != recordStore.getNumRecords()) {
				data = recordStore.getRecord(RECORD);

				// create our input stream
				ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
				DataInputStream dataInput = new DataInputStream(byteInput);

				// A record holding fewer strings than slots throws EOFException on the next read.
				for(int i = 0; i < languageNames.length; i++) {
					languageNames[i] = dataInput.readUTF();
				}
			}

			recordStore.closeRecordStore();

		} catch (Exception exception) {
			// ignore
		}
	}
}
