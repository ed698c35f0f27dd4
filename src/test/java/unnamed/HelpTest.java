package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {
    /** The first line of /help/help_<code>.txt in glyph codes, as the program shows it */
    static String firstLine(String code) throws Exception {
        byte[] data = new byte[10000];
        int length = HelpTest.class.getResourceAsStream("/help/help_" + code + ".txt").read(data);
        String text = new String(data, 2, length - 2, "UTF-16LE");
        StringBuilder line = new StringBuilder();
        for (char c : text.substring(0, text.indexOf('\n')).toCharArray()) {
            line.append((char) (TextRenderer.charToCode(c) & 255));
        }
        return line.toString();
    }

    static String shownLine(int index) {
        char[] chars = ((ChoiceItem) Harness.canvas().settingsScreen.view.getItem(index)).textChars;
        return new String(chars, 0, chars.length - 1); // without the line end
    }

    @Test
    public void helpShowsTheInterfaceLanguageTextAndScrollsToItsEnd() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        Harness.openRow(9, 14);
        assertEquals(firstLine("en"), shownLine(0));
        ItemListView view = canvas.settingsScreen.view;
        int offset = -1;
        while (offset != view.scrollOffset) {
            offset = view.scrollOffset;
            Harness.key(Harness.DOWN);
        }
        assertTrue(view.scrollOffset + view.height >= view.contentHeight - canvas.cellColumns);
        Harness.key(Harness.UP);
        assertTrue(view.scrollOffset < offset);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);

        canvas.setLang(1); // ru
        try {
            Harness.openRow(9, 14);
            assertEquals(firstLine("ru"), shownLine(0));
            Harness.key(Harness.SOFT_RIGHT);
            Harness.waitState(1);
        } finally {
            canvas.setLang(0);
        }
    }

    @Test
    public void aboutShowsItsTextAndBackReturns() throws Exception {
        Harness.openRow(10, 15);
        Image screen = Harness.screen();
        int[] row = new int[200];
        int dark = 0;
        for (int y = 30; y < 120; y++) {
            screen.getRGB(row, 0, 200, 20, y, 200, 1);
            for (int pixel : row) {
                dark += (pixel & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        assertTrue(dark > 300);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }
}
