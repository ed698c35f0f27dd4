/*
 * Shows the help text for the selected language as a scrolling list. loadText reads a per-language
 * resource into bytes and, only when reading returns 0, decodes it to chars and builds the view.
 * Building reflows the text to 212 px, splits it into line items, lays them out in a 220x267
 * ItemListView and makes that the canvas's activeMenu. onKey uses that view, so it must follow a
 * successful loadText; dispose drops the text and clears the list.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class HelpScreen implements LangCodes {
    
    public ItemListView view;
    
    public int languageIndex = 0;
    
    public char[] text;
    
    public byte[] rawText;
    
    /*
     * Constructor.
     * 
     * 
     */
    
    public HelpScreen() {
        // The language is fixed at construction, so a later change to the canvas's selectedLang
        // does not reach this instance.
        languageIndex = MainCanvas.getInstance().selectedLang;
    }
    
    /*
     * Loads help text.
     * 
     * 
     */
    
    public final void loadText() {
        // rawText is released as soon as it has been decoded into chars.
        if (readHelpFile() == 0) {
            text = TextRenderer.decodeChars(rawText);
            rawText = null;
            buildView();
        }
    }
    
    public final void dispose() {
        text = null;
        rawText = null;
        if (view != null) {
            view.clearItems();
            view = null;
        }
    }
    
    private int readHelpFile() {
        int retval = 0;
        this.rawText = null;
        
        byte[] buffer = new byte[10000];
        int totalRead = 0;
        
        // The resource name embeds the first column of the language table, as
        // /help/help_<code>.txt.
        String path = new StringBuffer().append("/help/help_").append(LangCodes.langTable[languageIndex][0]).append(".txt").toString();
        
        InputStream is = getClass().getResourceAsStream(path);
        
        try {
            // The first two bytes of the resource are read and discarded before the text.
            is.read();
            is.read();
            int read;
            do {
                // Reads in chunks of up to 1000 bytes, a short one included, until the end of the
                // stream, whose -1 adds nothing. The 10000-byte buffer caps the file size.
                read = is.read(buffer, totalRead, Math.min(1000, buffer.length - totalRead));
                totalRead += Math.max(read, 0);
            } while (read > 0);
            
            rawText = new byte[totalRead];
            System.arraycopy(buffer, 0, rawText, 0, totalRead);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loadStringData error");
            // A missing resource gives a null stream, so the first read throws; the exception
            // lands here and yields 1, and loadText then skips decoding.
            retval = 1;
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        
        System.out.println("loadStringData ok");
        return retval;
    }
    
    private void buildView() {
        // The old list is dropped before collectGarbage so its memory can be reclaimed before the
        // large flow buffer is allocated.
        this.view = null;
        TextRenderer.collectGarbage();
        
        /*
         * Step 1:
         * Flow text.
         * 
         */
        
        char[] flow = new char[10000];
        TextRenderer.reflowChars(text, flow, 0, 212, 4, 2);
        
        /*
         * Step 2:
         * Build items.
         * 
         */
        
        Vector lines;
        int size = (lines = TextRenderer.splitChars(flow, 212, 4, 2)).size();
        
        this.view = new ItemListView(0xdc, 267);
        
        /*
         * Step 3:
         * load ChoiceItems into list.
         * 
         */
        
        for (int i = 0; i < size; i++) {
            // Every line is placed 2 px in and 212 px wide, with no selection and no spacing
            // below, so the lines stack as continuous text.
            ChoiceItem line;
            (line = (ChoiceItem)lines.elementAt(i)).x = 2;
            line.fontIndex = 4;
            line.selectable = false;
            line.spacedBelow = false;
            line.width = 212;
            line.lang = 7;
            view.addItem(line);
        }
        
        /*
         * Step 4:
         * Layout items.
         * 
         */
        
        view.layoutItems(2);
        TextRenderer.collectGarbage();
        
        /*
         * Step 5:
         * Set as active menu.
         * 
         */
        
        MainCanvas.getInstance().activeMenu = view;
    }
    
    /*
     * Key handler.
     * 
     * 
     */
    
    public final void onKey(int keyId) {
        switch (keyId) {
        case 3: // '\003'
            view.moveSelectionDown();
            break;
            
        case 1: // '\001'
            view.moveSelectionUp();
            break;
            
        case 6: // '\006'
            MainCanvas.getInstance().nextState = 1;
            break;
        }
    }
    
}
