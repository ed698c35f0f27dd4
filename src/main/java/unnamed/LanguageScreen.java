/*
 * Builds a menu of three choosers over the same 13 language names, preselected from MainCanvas's
 * topicLang, phraseLang and selectedLang, and makes it MainCanvas's active menu. Keys 1 and 3 move
 * the selection, 7 opens the selected chooser, which then takes keys until it closes, 6 goes to
 * state 1, and 5 calls applyChoices. applyChoices either stores the choices and switches the UI
 * language, or hands over to state 41 when any chosen language has a langKind above 0. show
 * creates the menu, so it must run before paint or handleKey.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Settings screen with three choice lists. Each list offers values 0 to 12, and the chosen values
 * are written back to MainCanvas.
 */
public final class LanguageScreen extends ResponseListener implements LangCodes {

	// list of language names
	public String[] languageNames = new String[20];

	/**
	 * Created by show and released by dispose; paint and handleKey use it without a null check.
	 */
	public ItemListView menu;

	// indices of the selected choices
	public int uiLang;
	public int phraseLang;
	public int topicLang;

	public LanguageScreen() {

		loadLanguages();

		// Runs after loadLanguages, so slot 0 is "1" whatever the record held.
		languageNames[0] = "1";
	}

	public final void dispose() {
		if (this.menu != null) {
			this.menu.clearItems();
			this.menu = null;
		}
	}

	public final void show() {

		this.menu = null;
		// Each show builds a fresh menu, dropping any from an earlier show.
		this.menu = new ItemListView(220, 267);

		buildChoices();

		// Layout runs once all three items are added, and the first item on screen is selected
		// after it.
		this.menu.layoutItems(10);
		this.menu.selectFirstOnScreen();

		TextRenderer.collectGarbage();
		MainCanvas.getInstance().activeMenu = this.menu;
	}

	public final void paint(Graphics graphics, int x, int y) {

		// skip if app is paused
		if (MainCanvas.getInstance().loading) {
			return;
		}

		this.menu.paint();

		graphics.setClip(0, 0, 240, 320);
		// The menu paints into its own buffer image, which is copied to the screen at x, y with
		// anchor 0, the top-left corner.
		graphics.drawImage(this.menu.buffer, x, y, 0);
	}

	public final void handleKey(int key) {

		// forward input if modal
		if (this.menu.selectedItemHandled()) {
			this.menu.notifySelected(key);
			// a closed chooser gives the screen its own soft-key labels back
			if (!this.menu.selectedItemHandled()) {
				MainCanvas.getInstance().saveCursor(13, 14, 1);
			}
		} else {
			// Keys other than these five are ignored.
			switch (key) {

				case 1:
					this.menu.moveSelectionUp();
					return;

				case 3:
					this.menu.moveSelectionDown();
					return;

				case 6:
					MainCanvas.getInstance().nextState = 1;
					return;

				case 5:
					applyChoices();
					break;

				case 7:
					// Key 7 goes to the selected chooser; if it is open afterwards, the screen
					// sets the labels for the open state.
					this.menu.notifySelected(key);
					if (this.menu.selectedItemHandled()) {
						MainCanvas.getInstance().saveCursor(11, 13, 1);
					}
					break;
			}
		}
	}

	public final void onResponse(int requestId, String response, byte[] data) {
		// Any response, whatever its request id, only clears the wait flag with -1.
		MainCanvas.getInstance().setWaitFlag(-1);
	}

	public final void onStatus(int status) {
		if (status == 171) {
			// showNetworkError(0) runs below for every status, including 171 after cancelRequest.
			MainCanvas.getInstance().cancelRequest();
		}
		MainCanvas.getInstance().showNetworkError(0);
	}

	/**
	 * Item order is fixed: item 0 shows topicLang, item 1 phraseLang and item 2 uiLang.
	 * applyChoices reads them back by these positions, so reordering the blocks swaps the values.
	 */
	private void buildChoices() {

		int width;
		int listHeight;
		int font;
		ExpandableItem selection;

		final byte[][] strings = MainCanvas.getInstance().strings;
		final int selectedLang = MainCanvas.getInstance().selectedLang;

		{
			width = 210;
			listHeight = 21;
			font = 4;

			selection = new ExpandableItem(this.menu, 2, -1,
					width, listHeight, font, strings[129], 120, selectedLang);
			selection.addChoice(strings[115], 0);
			selection.addChoice(strings[116], 1);
			selection.addChoice(strings[117], 2);
			selection.addChoice(strings[118], 3);
			selection.addChoice(strings[119], 4);
			selection.addChoice(strings[120], 5);
			selection.addChoice(strings[121], 6);
			selection.addChoice(strings[122], 7);
			selection.addChoice(strings[123], 8);
			selection.addChoice(strings[124], 9);
			selection.addChoice(strings[125], 10);
			selection.addChoice(strings[126], 11);
			selection.addChoice(strings[127], 12);
			selection.setSelected(selection.indexOfChoice(MainCanvas.getInstance().topicLang));

			this.menu.addItem(selection);
		}

		{
			width = 210;
			listHeight = 21;
			font = 4;

			selection = new ExpandableItem(this.menu, 2, -1,
					width, listHeight, font, strings[130], 120, selectedLang);
			selection.addChoice(strings[115], 0);
			selection.addChoice(strings[116], 1);
			selection.addChoice(strings[117], 2);
			selection.addChoice(strings[118], 3);
			selection.addChoice(strings[119], 4);
			selection.addChoice(strings[120], 5);
			selection.addChoice(strings[121], 6);
			selection.addChoice(strings[122], 7);
			selection.addChoice(strings[123], 8);
			selection.addChoice(strings[124], 9);
			selection.addChoice(strings[125], 10);
			selection.addChoice(strings[126], 11);
			selection.addChoice(strings[127], 12);
			selection.setSelected(selection.indexOfChoice(MainCanvas.getInstance().phraseLang));

			this.menu.addItem(selection);
		}

		{
			width = 210;
			listHeight = 21;
			font = 4;

			selection = new ExpandableItem(this.menu, 2, -1,
					width, listHeight, font, strings[173], 120, selectedLang);
			selection.addChoice(strings[115], 0);
			selection.addChoice(strings[116], 1);
			selection.addChoice(strings[117], 2);
			selection.addChoice(strings[118], 3);
			selection.addChoice(strings[119], 4);
			selection.addChoice(strings[120], 5);
			selection.addChoice(strings[121], 6);
			selection.addChoice(strings[122], 7);
			selection.addChoice(strings[123], 8);
			selection.addChoice(strings[124], 9);
			selection.addChoice(strings[125], 10);
			selection.addChoice(strings[126], 11);
			selection.addChoice(strings[127], 12);
			// The UI list starts on MainCanvas's current selectedLang, which applyChoices compares
			// the new choice against.
			selection.setSelected(selection.indexOfChoice(MainCanvas.getInstance().selectedLang));

			this.menu.addItem(selection);
		}
	}

	private void applyChoices() {

		// save choices
		MainCanvas.getInstance().langChangePending = false;
		this.uiLang = ((ExpandableItem)this.menu.getItem(2)).getSelectedValue();
		this.phraseLang = ((ExpandableItem)this.menu.getItem(1)).getSelectedValue();
		this.topicLang = ((ExpandableItem)this.menu.getItem(0)).getSelectedValue();

		MainCanvas.getInstance().glyphLangs[0] = -1;
		MainCanvas.getInstance().glyphLangs[1] = -1;
		MainCanvas.getInstance().glyphLangs[2] = -1;

		// detect language change
		if (MainCanvas.getInstance().selectedLang != this.uiLang) {
			MainCanvas.getInstance().langChangePending = true;
			MainCanvas.getInstance().pendingLang = this.uiLang;
		}

		// The values fit a byte because they range from 0 to 12.
		MainCanvas.getInstance().glyphLangs[0] = (byte)this.uiLang;
		MainCanvas.getInstance().glyphLangs[1] = (byte)this.phraseLang;
		MainCanvas.getInstance().glyphLangs[2] = (byte)this.topicLang;

		// Each choice indexes langKind, so the table must cover 0 to 12. The plain OR evaluates
		// all three lookups.
		boolean needsFallback = (LangCodes.langKind[this.uiLang] > 0) |
								(LangCodes.langKind[this.phraseLang] > 0) |
								(LangCodes.langKind[this.topicLang] > 0);

		// This branch neither saves the choices nor applies the language. Only
		// choices have been updated.
		if (needsFallback) {
			// State 41 runs next with loadStep reset to 0, backState set to the current state and
			// returnState 1.
			MainCanvas.getInstance().loadStep = 0;
			MainCanvas.getInstance().backState = MainCanvas.getInstance().currentState;
			MainCanvas.getInstance().returnState = 1;

			MainCanvas.getInstance().saveCursor(-1, 14, 1);
			MainCanvas.getInstance().nextState = 41;

		} else {

			// Here the choices are saved, the UI language applied and the other two stored on
			// MainCanvas before returning to state 1.
			MainCanvas.getInstance().dataStore.saveSettings(this.uiLang, this.phraseLang, this.topicLang);
			MainCanvas.getInstance().setLang(this.uiLang);
			MainCanvas.getInstance().phraseLang = this.phraseLang;
			MainCanvas.getInstance().topicLang = this.topicLang;

			MainCanvas.getInstance().nextState = 1;
		}
	}

	private void loadLanguages() {
		byte[] data = null;
		final String FILENAME = "langInfo";
		final int RECORD = 1;
		RecordStore recordStore = null;

		try {
			// open existing record store
			recordStore = RecordStore.openRecordStore(FILENAME, false);

			if (0 != recordStore.getNumRecords()) {
				// Record id 1 is read as 20 UTF strings in a row; if it holds fewer, readUTF
				// throws, leaving the names read so far and null in the rest.
				data = recordStore.getRecord(RECORD);

				// create our input stream
				ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
				DataInputStream dataInput = new DataInputStream(byteInput);

				for(int i = 0; i < languageNames.length; i++) {
					languageNames[i] = dataInput.readUTF();
				}
			}

			recordStore.closeRecordStore();

		} catch (Exception exception) {
			// a record that ends early still closes the store
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
	}
}
