package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {
    /** The words of /help/help_<code>.txt in glyph codes */
    static java.util.List<String> words(String code) throws Exception {
        byte[] data = new byte[10000];
        int length = HelpTest.class.getResourceAsStream("/help/help_" + code + ".txt").read(data);
        StringBuilder text = new StringBuilder();
        for (char c : new String(data, 2, length - 2, "UTF-16LE").toCharArray()) {
            text.append((char) (TextRenderer.charToCode(c) & 255));
        }
        return split(text.toString());
    }

    /** The words the list rows draw: ChoiceItem draws what wrapChars counts of its chars */
    static java.util.List<String> shownWords() {
        ItemListView view = Harness.canvas().helpScreen.view;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.getItemCount(); i++) {
            char[] chars = ((ChoiceItem) view.getItem(i)).textChars;
            text.append(chars, 0, Math.abs(TextRenderer.wrapChars(chars, null, 0, -1, 1000, 4, 2))).append('_');
        }
        return split(text.toString());
    }

    static java.util.List<String> split(String text) {
        java.util.List<String> words = new java.util.ArrayList<String>(java.util.Arrays.asList(text.split("[_\\\\\\u0000]+")));
        words.remove("");
        return words;
    }

    @Test
    public void helpShowsTheInterfaceLanguageTextAndScrollsToItsEnd() throws Exception {
        MainCanvas canvas = Harness.mainMenu();
        Harness.openRow(9, 14);
        assertEquals(words("en"), shownWords());
        ItemListView view = canvas.helpScreen.view;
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
            assertEquals(words("ru"), shownWords());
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
