/*
 * Shows a white panel carrying a fixed credits text. onEnter builds the panel and registers it as
 * the canvas's active menu. paint encodes and draws the text into the panel's buffer on every
 * call, then copies the buffer to the screen, so onEnter must run first. onExit clears the panel
 * and requests garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen implements LangCodes {
    public ItemListView panel;

    public SplashScreen() {
        MainCanvas.getInstance();
    }

    public void onEnter() {
        buildPanel();
    }

    public void onExit() {
        panel.clearItems();
        panel = null;
        TextRenderer.collectGarbage();
    }

    private void buildPanel() {
        panel = null;
        panel = new ItemListView(220, 267);
        panel.selectFirstOnScreen();
        panel.backgroundColor =0xFFFFFF;
       panel.paintBackground();
        panel.layoutItems(2);
        TextRenderer.collectGarbage();
        MainCanvas.getInstance().activeMenu = panel;
    }

    public void paint(Graphics g, int x, int y) {
        String text = "Lumora Voice Translator version 1.0 | Copyright (c) 2003-2008 Lumora software UK| All right reserved.";
        byte []codes = TextRenderer.encodeBytes(text.getBytes());
        TextRenderer.drawLines(panel.graphics, codes, 10, 10, 212, 4, 2, 0);
       g.setClip(0, 0, 240, 320);
        g.drawImage(panel.buffer, x, y, 0);
    }
}//class
