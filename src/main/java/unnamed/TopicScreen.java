/*
 * Runs two screens over a topic tree: screen 10 shows the tree as a collapsible list, and screen
 * 20 shows the phrases of one subtopic, lets the user step between sibling subtopics and plays a
 * phrase's sound in a box that slides down from the top. Tree and phrase data come from bundled
 * resources first, then from app.dataStore, and otherwise from a web request whose reply reaches
 * onResponse and is stored before it is shown. The phrases vector must keep the same row order as
 * list, because selected rows become phrase ids through it. While showSound is set, tick moves the
 * sound box down a few pixels per call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TopicScreen extends ResponseListener implements LangCodes {

    public MainCanvas app;

    /**
     * Rebuilt from scratch on every tree or phrase change; null before the first tree is built and
     * after release.
     */
    public ItemListView list = null;
    /**
     * Language of phrase texts and sounds, copied from app.phraseLang in open; lang is the topic
     * language used for the tree, phrase files and bookmarks.
     */
    public int phraseLang;
    public int lang;

    /**
     * Index into app.strings of the message box drawn last in paint; -1 means none, and a key
     * press while one is shown only clears it.
     */
    public int messageId;

    /**
     * Set by selectedPhraseId from the selected entry and sent by requestSound.
     */
    public String uid = "";

    /**
     * While true, paint draws the phrase box and the next key on screen 20 only closes it.
     */
    public boolean showSound = false;
    /**
     * scrollY grows by scrollStep per tick; startScroll resets it and sets boxHeight to textHeight
     * plus 10.
     */
    public int scrollY = 0;
    public int BORDER_W;
    public int scrollStep = 4;
    public int boxHeight;
    /**
     * Default width is 240 less both borders, 228; text inside the box is measured and wrapped at
     * textWidth - 15, 213.
     */
    public int textWidth;

    /**
     * Text shown in the phrase box, taken from a bundled resource, the store, or the downloaded
     * sound reply.
     */
    public byte[] soundText;
    public int textHeight = 0;
    /**
     * Holds either the three fixed entries from buildMenu or one entry per subtopic from
     * buildMenuItems; selectMenuItem reads source from it at app.menuCursor.
     */
    private DataSlice[] menuItems;
    /**
     * Row i of list shows phrases element i; savedPhrases holds the bookmarks as read from the
     * store. Both are null between release and the next open.
     */
    private Vector phrases;
    private Vector savedPhrases;
    private SoundPlayer sound;
    /**
     * Topic index without the placeholder, and subtopic row, of the last topic requested, so a
     * stored or downloaded topic is cut to the same group.
     */
    private int fetchIndex;
    private int fetchOffset;
    public NodeNavigator tree;
    /**
     * Position of the topic among root children, placeholder counted as 0, and of the subtopic
     * within it; set when a leaf is opened so showTree can reopen it, -1 until then.
     */
    public int selTopic;
    public int selSubtopic;
    /**
     * loading hides the tree while it is fetched, waitingNet hides the phrase list while a topic
     * is fetched, and soundPending lets the back key cancel a sound download.
     */
    private boolean loading;
    private boolean waitingNet;
    private boolean soundPending;
    /**
     * Indexed by phrase id; 0 means the phrase has never been played, otherwise it holds
     * TextRenderer.currentDateCode of the last play.
     */
    public long[] soundTimes;

    /**
     * Sets the same defaults as the field initializers, so textWidth starts at 228 and no tree or
     * phrase position is selected.
     */
    public TopicScreen(MainCanvas app) {
        list = null;
        phraseLang = 0;
        messageId = -1;
        uid = "";
        showSound = false;
        scrollY = 0;
        BORDER_W = 6;
        scrollStep = 4;
        boxHeight = 10;
        textWidth = 240 - BORDER_W * 2;
        textHeight = 0;
        phrases = new Vector();
        savedPhrases = new Vector();
        sound = null;
        fetchIndex = 0;
        fetchOffset = 0;
        selTopic = -1;
        selSubtopic = -1;
        loading = false;
        waitingNet = false;
        soundPending = false;
        this.app = app;
    }

    /**
     * Picks the tree source in order: bundled tree.dat for the topic language, then the stored
     * tree, then a type 16 request whose reply is handled in onResponse. The sound times are read
     * for app.phraseLang and written straight back before the tree is shown.
     */
    public final void open() {
        // After release the vectors are null, so a reopened screen gets new empty ones before
        // anything fills them.
        if (phrases == null) {
            // dropped by release()
            phrases = new Vector();
            savedPhrases = new Vector();
        }
        phraseLang = app.phraseLang;
        lang = app.topicLang;
        soundTimes = app.dataStore.loadSoundInfo(soundTimes, app.phraseLang);
        app.dataStore.saveSoundInfo(soundTimes, app.phraseLang);
        if (hasTreeFile()) {
            loadTreeFile();
            showTree();
        } else {
            if (app.dataStore.hasTopicTree(lang)) {
                loadLocalTree();
                showTree();
                loading = false;
            } else {
                // Stays true until saveTreeAndShow or an error ends the request, so paint draws no
                // half-built tree meanwhile.
                loading = true;
                app.setWaitFlag(111);
                LabelEntry request = new LabelEntry(16,
                        new StringBuffer().append("http://phrasebook.example/amr/topics.php?cmd=get_tree&lang=")
                                .append(LangCodes.langCodes[lang][0]).append("&imei=").append(app.imei).append("&c=")
                                .append(app.statusText).toString());
                // The loader is given this screen as listener, so the reply comes back through
                // onResponse with type 16.
                app.webLoader.enqueue(request, this);
                app.webLoader.requestExecCommand();
            }
        }
    }

    /**
     * Drops every vector and array so they can be collected; open has to run again before the
     * screen is used, since most methods dereference phrases and savedPhrases.
     */
    public final void release() {
        phrases.removeAllElements();
        phrases = null;
        savedPhrases.removeAllElements();
        savedPhrases = null;
        soundTimes = null;
        soundText = null;
        menuItems = null;
        // list is still null when the tree never arrived (a network error in state 10)
        if (list != null) {
            list.clearItems();
        }
        list = null;
        TextRenderer.collectGarbage();
    }

    /**
     * Inserts the bookmarks placeholder at root position 0, so every real topic sits one place
     * later. If a subtopic was opened before, its topic is expanded and that subtopic highlighted;
     * otherwise the placeholder itself is current and counts as the last toggled node. The list is
     * then rebuilt and scrolled so the current row is centred and selected.
     */
    private void showTree() {
        addPlaceholder();
        Vector children = tree.root.children;
        // selTopic and selSubtopic were taken on a tree that already had the placeholder, so they
        // index the rebuilt tree directly.
        if (selTopic >= 0 & selSubtopic >= 0) {
            tree.lastToggled = (Fragment) children.elementAt(selTopic);
            tree.lastToggled.expanded = true;
            children = tree.lastToggled.children;
            tree.current = (Fragment) children.elementAt(selSubtopic);
            tree.current.highlighted = true;
        } else {
            tree.current = (Fragment) children.elementAt(0);
            tree.current.highlighted = true;
            tree.lastToggled = tree.current;
        }
        buildList();
        int itemIdx = tree.positionOfCurrent();
        list.centerItem(itemIdx);
        list.selectItem(itemIdx);
        app.activeMenu = list;
    }

    /**
     * A resource stream that opens means a bundled tree exists for the two-letter code in
     * langCodes[lang][0].
     */
    private boolean hasTreeFile() {
        InputStream in = getClass().getResourceAsStream(
                new StringBuffer().append("/topics/").append(LangCodes.langCodes[lang][0]).append("/tree.dat").toString());
        if (in != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads the bundled tree with the Unicode reader when isCjkIndex(lang) holds and with the
     * byte-text reader otherwise; a failure on close is ignored.
     */
    private void loadTreeFile() {
        tree = new NodeNavigator();
        TextRenderer.collectGarbage();
        InputStream in = getClass().getResourceAsStream(
                new StringBuffer().append("/topics/").append(LangCodes.langCodes[lang][0]).append("/tree.dat").toString());
        DataInputStream dis = null;
        dis = new DataInputStream(in);
        Fragment root;
        if (MainCanvas.getInstance().isCjkIndex(lang)) {
            root = MainCanvas.getInstance().dataStore.readTopicTreeUnicode(dis, null);
        } else {
            root = MainCanvas.getInstance().dataStore.readTopicTreeText(dis, null);
        }
        try {
            dis.close();
        } catch (Exception _ex) {
        }
        tree.root = root;
        TextRenderer.collectGarbage();
    }

    /**
     * Builds a top-level node with one child, both labelled by app.bookmarks[lang], and puts it
     * first; bookmarksLeaf and loadPhrases rely on it being at index 0.
     */
    private void addPlaceholder() {
        Fragment frag = new Fragment(tree.root, app.bookmarks[lang]);
        Fragment child = new Fragment(frag, app.bookmarks[lang]);
        frag.addChild(child);
        tree.root.insertChild(frag, 0);
    }

    /**
     * The tree list is 262 px high; the phrase lists are 242 px to leave room for the navigation
     * row above them.
     */
    private void buildList() {
        list = null;
        list = new ItemListView(220, 262);
        addListItems(tree.root);
        list.layoutItems(2);
        TextRenderer.collectGarbage();
    }

    /**
     * Walks the tree depth first and adds one row per visible node. A node's children are listed
     * only when it is expanded and its first child is not collapsed, and that same test sets the
     * row's expander flag.
     */
    private void addListItems(Fragment frag) {
        Vector children = frag.children;
        for (int i = 0, count = frag.childCount(); i < count; i++) {
            frag = (Fragment) children.elementAt(i);
            byte[] text = (byte[]) frag.text;
            boolean hasKids = false;
            Vector subKids;
            if ((subKids = frag.children).size() > 0) {
                hasKids = !((Fragment) subKids.elementAt(0)).collapsed;
            }
            list.addItem(new SoundItem(text, 2, frag.expanded, frag.depth, hasKids, 212, 4, lang));
            if (frag.expanded & hasKids) {
                addListItems(frag);
            }
        }
    }

    private void loadLocalTree() {
        tree = new NodeNavigator();
        TextRenderer.collectGarbage();
        Fragment root = app.dataStore.loadTopicTree(lang);
        tree.root = root;
        TextRenderer.collectGarbage();
    }

    /**
     * Screen 10 draws the list at y 30 once the tree has loaded. Screen 20 draws it at y 45 below
     * the navigation row, hides it during a topic download, and draws the sound box over it. The
     * message box comes last so it stays on top.
     */
    public final void paint(Graphics g, int screen) {
        g.setClip(0, 0, 240, 320);
        if (screen == 10) {
            if (!loading & list != null) {
                list.paint();
                g.drawImage(list.buffer, 10, 30, 0);
            }
        } else if (screen == 20) {
            if (list != null) {
                if (!waitingNet) {
                    list.paint();
                    g.drawImage(list.buffer, 10, 45, 0);
                    drawNavRow(g, 10, 45, 220);
                }
            }
            if (showSound) {
                drawPhraseBox(g);
            }
        }
        if (messageId >= 0) {
            app.drawMessageBox(g, 20, 100, 200, 40, app.strings[messageId], false);
        }
    }

    /**
     * Tiles hScrollImage in 20 px steps along a strip 3 px plus the image height above the list,
     * then draws a 25 px slice at each end. The left slice is shifted 20 px for the first sibling
     * and 45 px otherwise, and the right slice 95 px for the last sibling and 70 px otherwise, so
     * each end shows a different part of the strip image. The label of the current node is
     * centred: with w 220 and a label 100 px wide it starts 60 px in.
     */
    private void drawNavRow(Graphics g, int x, int y, int w) {
        Fragment c = tree.current;
        Fragment parent;
        int child = NodeNavigator.indexOfChild(parent = c.parent, c);
        int stripY = y - app.hScrollImage.getHeight() - 3;
        int tile = 0;
        // Each pass draws one 20 px tile; the loop stops at the first tile that would pass x + w.
        do {
            if (x + 20 * tile + 20 > x + w) {
                g.setClip(x + 20 * tile, stripY, 20 * tile - w, 16);
                g.drawImage(app.hScrollImage, x + 20 * tile, stripY, 20);
                break;
            }
            g.setClip(x + 20 * tile, stripY, 20, 16);
            g.drawImage(app.hScrollImage, x + 20 * tile, stripY, 20);
            ++tile;
        } while (true);
        g.setClip(x, stripY, 25, 16);
        g.drawImage(app.hScrollImage, (child == 0 ? x - 20 : x - 45), stripY, 20);
        g.setClip(x + w - 25, stripY, 25, 16);
        // This uses parent.childCount() - 1 to detect the last sibling, matching the bounds
        // onPhraseKey keys 2 and 4 allow.
        g.drawImage(app.hScrollImage, (child == parent.childCount() - 1 ? x + w - 25 - 95 : x + w - 25 - 70), stripY,
                20);
        byte[] label = (byte[]) tree.current.text;
        TextRenderer.drawText(g, x + (w - TextRenderer.measureWrappedBytes(label, 0, -1, 1, 1, lang))/ 2, stripY + 2, label, 0, -1, 1, 1, false, w, lang, null, 0, 0, -16777216);
    }

    /**
     * Any key first dismisses an open message; only with no message is it routed to the tree or
     * phrase handler by screen.
     */
    public final void handleAction(int screen, int keyCode, int key) {
        if (messageId >= 0) {
            messageId = -1;
        } else {
            switch (screen) {
            default:
                return;

            case 10:
                onTreeKey(key);
                return;

            case 20:
                onPhraseKey(key);
                break;
            }
        }
    }

    /**
     * Key 6 sets next state 1. Keys 5 and 7 toggle a node that has children, or open a leaf on
     * screen 20. Keys 1 and 3 move the list selection and the tree cursor together so both point
     * at the same row.
     */
    private void onTreeKey(int key) {
        switch (key) {
        default:
            break;

        case 6:
            app.nextState = 1;
            break;

        case 5:
        case 7:
            if (tree != null && tree.current != null) {
                Vector children;
                if ((children = tree.current.children).size() > 0) {
                    // Only one branch stays open: toggling a different node first collapses the
                    // one toggled before.
                    if (!tree.current.equals(tree.lastToggled)) {
                        tree.lastToggled.expanded = false;
                    }
                    tree.current.expanded = !tree.current.expanded;
                    tree.lastToggled = tree.current;
                    // Expanding or collapsing changes which rows exist, so the whole list is
                    // rebuilt and the current row found again.
                    buildList();
                    int itemIdx = tree.positionOfCurrent();
                    list.centerItem(itemIdx);
                    list.selectItem(itemIdx);
                    break;
                }
                Fragment parent;
                // For a leaf two levels down, parent.parent is the root, so selTopic counts the
                // placeholder as 0; a leaf under the second real topic gives 2.
                selTopic = NodeNavigator.indexOfChild((parent = tree.current.parent).parent, parent);
                selSubtopic = NodeNavigator.indexOfChild(tree.current.parent, tree.current);
                app.nextState = 20;
                return;
            }
            break;

        case 1:
            list.moveSelectionUp();
            tree.movePrevious();
            return;

        case 3:
            list.moveSelectionDown();
            tree.moveNext();
            return;
        }
    }

    /**
     * With the sound box open any key just closes it. Key 6 cancels a sound download or returns to
     * the tree, keys 2 and 4 step to the next or previous subtopic, key 5 opens the menu and key 7
     * plays the selected phrase.
     */
    private void onPhraseKey(int key) {
        if (showSound) {
            showSound = false;
        } else {
            switch (key) {
            default:
                break;

            case 6:
                if (soundPending) {
                    cancelSoundWait();
                    return;
                }
                app.nextState = 10;
                break;

            case 1:
                list.moveSelectionUp();
                return;

            case 2: {
                tree.current.highlighted = false;
                Fragment parent;
                int child;
                // Moves to the next sibling only when one exists. At the last subtopic the
                // highlight is kept (the menu tells the bookmarks by it) and nothing else changes.
                if ((child = NodeNavigator.indexOfChild(parent = tree.current.parent, tree.current)) < parent.childCount() - 1) {
                    Vector children = parent.children;
                    tree.current = (Fragment) children.elementAt(child + 1);
                    tree.current.highlighted = true;
                    loadPhrases();
                }
                tree.current.highlighted = true;
                break;
            }

            case 3:
                list.moveSelectionDown();
                return;

            case 4: {
                tree.current.highlighted = false;
                Fragment parent;
                int child;
                // Moves to the previous sibling only when one exists. At the first subtopic the
                // highlight is kept (the menu tells the bookmarks by it) and nothing else changes.
                if ((child = NodeNavigator.indexOfChild(parent = tree.current.parent, tree.current)) > 0) {
                    Vector children = parent.children;
                    tree.current = (Fragment) children.elementAt(child - 1);
                    tree.current.highlighted = true;
                    loadPhrases();
                }
                tree.current.highlighted = true;
                break;
            }

            case 5:
                buildMenu();
                break;

            // Decides between a bundled sound and a download. A never-played phrase with no
            // bundled sound is downloaded. A bundled sound plays as type 0 with its bundled text.
            // A played phrase without a bundled sound plays as type 1, the type also used after a
            // downloaded sound is stored, with text from the store.
            case 7:
                if (list.indexOfSelectedVisible() < 0) {
                    break;
                }
                int id = selectedPhraseId();
                if (soundTimes[id] == 0L) {
                    if (!soundExists()) {
                        requestSound();
                        return;
                    } else {
                        soundText = loadSoundText(phraseLang, id);
                        // loadSoundText returns null when there is no text resource, so the height
                        // is only measured for real text.
                        if (soundText != null) {
                            textHeight = TextRenderer.measureUnicodeText(soundText, 4, 2, textWidth - 15, phraseLang);
                        }
                        startScroll();
                        playPhrase(0);
                        break;
                    }
                }
                if (soundExists()) {
                    soundText = loadSoundText(phraseLang, id);
                    textHeight = TextRenderer.measureUnicodeText(soundText, 4, 2, textWidth - 15, phraseLang);
                    startScroll();
                    playPhrase(0);
                    break;
                } else {
                    soundText = MainCanvas.getInstance().dataStore.loadPhraseText(phraseLang, id);
                    textHeight = TextRenderer.measureUnicodeText(soundText, 4, 2, textWidth - 15, phraseLang);
                    startScroll();
                    playPhrase(1);
                    return;
                }
            }
        }
    }

    /**
     * Turns the selected row into a phrase id by parsing the phraseId of the matching entry in
     * phrases. It also sets uid, which requestSound sends. This only works while phrases holds the
     * rows in the same order as list. Returns -1 when there is no list.
     */
    private int selectedPhraseId() {
        int selRow = -1;
        if (list != null) {
            selRow = list.indexOfSelectedVisible();
            StringRecord entry;
            // phraseId is kept as decimal text; an entry with phraseId "42" gives 42, which also
            // indexes soundTimes.
            selRow = Integer.parseInt((entry = (StringRecord) phrases.elementAt(selRow)).phraseId);
            uid = entry.uid;
        }
        return selRow;
    }

    /**
     * Keeps a single SoundPlayer and stops its current sound before loading the new one. The play
     * time goes into soundTimes only in memory; onSoundLoaded is where the array is saved.
     */
    private void playPhrase(int type) {
        long now = 0L;
        int id = selectedPhraseId();
        if (sound == null) {
            sound = new SoundPlayer();
        } else {
            sound.stop();
        }
        sound.setSound(id, LangCodes.langCodes[app.phraseLang][0], type);
        sound.play();
        now = TextRenderer.currentDateCode();
        soundTimes[id] = now;
    }

    /**
     * child is the topic's position among root children and row the subtopic within it. Position 0
     * is the bookmarks placeholder and shows the saved phrases. Any other topic uses real index
     * child - 1, so the third subtopic of the second real topic gives child 2, row 2, file
     * phrase_1.dat and group 2.
     */
    public final void loadPhrases() {
        Fragment parent;
        int child = NodeNavigator.indexOfChild((parent = tree.current.parent).parent, parent);
        int row = NodeNavigator.indexOfChild(tree.current.parent, tree.current);
        if (child == 0) {
            buildPhraseList();
        } else {
            // Kept so that savePhrasesAndShow can reload the same topic and subtopic when the
            // network reply arrives.
            fetchIndex = child - 1;
            fetchOffset = row;
            if (hasPhraseFile(child - 1)) {
                loadPhraseFile(child - 1, row);
                showPhrases(phrases);
            } else if (app.dataStore.hasTopicPhrase(lang, child - 1)) {
                log("begin loading topic from RMS");
                phrases = app.dataStore.loadTopicPhrases(lang, fetchIndex, fetchOffset);
                showPhrases(phrases);
            } else {
                log("begin loading topic from net");
                // Hides the phrase list until savePhrasesAndShow or onStatus clears it; the reply
                // arrives in onResponse as type 17.
                waitingNet = true;
                app.setWaitFlag(111);
                LabelEntry request = new LabelEntry(17,
                        new StringBuffer().append("http://phrasebook.example/amr/topics.php?cmd=get_topic&lang=")
                                .append(LangCodes.langCodes[lang][0]).append("&topicid=").append(child - 1)
                                .append("&imei=").append(app.imei).append("&c=").append(app.statusText).toString());
                app.webLoader.enqueue(request, this);
                app.webLoader.requestExecCommand();
            }
        }
    }

    /**
     * Reloads the bookmarks from the store and adds each one both to list and to phrases, in the
     * same order, so rows map back to bookmark entries.
     */
    private void buildPhraseList() {
        savedPhrases.removeAllElements();
        app.dataStore.loadBookmarks(savedPhrases, lang);
        list = null;
        list = new ItemListView(220, 242);
        phrases.removeAllElements();
        TextRenderer.collectGarbage();
        int count = savedPhrases.size();
        for (int i = 0; i < count; i++) {
            StringRecord entry = (StringRecord) savedPhrases.elementAt(i);
            list.addItem(new ChoiceItem(entry.bytes, 2, -1, 4, true, 212, lang));
            phrases.addElement(entry);
        }
        list.layoutItems(2);
        list.selectFirstOnScreen();
    }

    private boolean hasPhraseFile(int i) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/topics/")
                .append(LangCodes.langCodes[lang][0]).append("/phrase_").append(i).append(".dat").toString());
        if (in != null) {
            return true;
        }
        return false;
    }

    /**
     * Clears list and phrases, then lets the matching reader fill phrases; the caller then builds
     * the list from it with showPhrases.
     */
    private void loadPhraseFile(int topicIdx, int offset) {
        list = null;
        list = new ItemListView(220, 242);
        phrases.removeAllElements();
        TextRenderer.collectGarbage();
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/topics/")
                .append(LangCodes.langCodes[lang][0]).append("/phrase_").append(topicIdx).append(".dat").toString());
        if (MainCanvas.getInstance().isCjkIndex(lang)) {
            readPhrasesUnicode(topicIdx, offset);
        } else {
            readPhrasesText(topicIdx, offset);
        }
    }

    /**
     * Each byte 91 marks the start of a group. Groups are counted until the one at offset, whose
     * records are then read until readPhraseText returns non-zero. With offset 2 the first two
     * markers are passed and reading starts after the third. The end of the stream ends the scan
     * through the caught exception, leaving phrases as filled so far.
     */
    private void readPhrasesText(int topicIdx, int offset) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/topics/")
                .append(LangCodes.langCodes[lang][0]).append("/phrase_").append(topicIdx).append(".dat").toString());
        DataInputStream dis = new DataInputStream(in);
        int group = 0;
        try {
            while (true) {
                if (dis.readUnsignedByte() == 91) {
                    if (group == offset) {
                        int result;
                        do {
                            StringRecord entry = new StringRecord();
                            if ((result = RmsStore.readPhraseText(dis, entry)) == 0) {
                                phrases.addElement(entry);
                            }
                        } while (result == 0);
                        return;
                    }
                    group++;
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Reads 16-bit chars. Only ']' advances the group count, and a '[' at the wanted group starts
     * reading records until readPhraseUnicode returns non-zero. Any other character, and a '[' for
     * another group, falls through to the loops that skip one record. The end of the stream ends
     * the scan through the caught exception.
     */
    private void readPhrasesUnicode(int topicIdx, int offset) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/topics/")
                .append(LangCodes.langCodes[lang][0]).append("/phrase_").append(topicIdx).append(".dat").toString());
        DataInputStream dis = new DataInputStream(in);
        int group = 0;
        try {
            while (true) {
                char ch;
                if ((ch = dis.readChar()) == '[') {
                    if (group == offset) {
                        int result;
                        do {
                            StringRecord entry = new StringRecord();
                            if ((result = RmsStore.readPhraseUnicode(dis, entry)) == 0) {
                                phrases.addElement(entry);
                            }
                        } while (result == 0);
                        return;
                    }
                } else if (ch == ']') {
                    group++;
                    continue;
                }
                // skip the rest of the record: two backslash-terminated fields, then up to '|' and the line end
                while (dis.readChar() != '\\') {
                }
                while (dis.readChar() != '\\') {
                }
                while (dis.read() != 124) {
                }
                while (dis.read() != 10) {
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Fills only list; callers pass phrases itself so rows and entries stay aligned.
     */
    private void showPhrases(Vector entries) {
        list = null;
        list = new ItemListView(220, 242);
        TextRenderer.collectGarbage();
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            StringRecord entry = (StringRecord) entries.elementAt(i);
            list.addItem(new ChoiceItem(entry.bytes, 2, -1, 4, true, 212, lang));
        }
        list.layoutItems(2);
        list.selectFirstOnScreen();
    }

    /**
     * Adds the selected phrase to the stored bookmarks unless one with the same phraseId is
     * already there. New entries are tagged with selTopic so buildMenuItems can find their topic
     * later: selTopic 3 makes the menu list the subtopics of root child 3. The bookmarks are saved
     * either way and the menu is closed.
     */
    public final void toggleBookmark() {
        int selRow;
        if ((selRow = list.indexOfSelectedVisible()) >= 0 & phrases.size() > 0) {
            StringRecord entry = (StringRecord) phrases.elementAt(selRow);
            // A new screen starts with no bookmarks held, so the stored ones are read first
            savedPhrases.removeAllElements();
            app.dataStore.loadBookmarks(savedPhrases, lang);
            // selRow is reused here as the bookmark count for the duplicate search.
            selRow = savedPhrases.size();
            int selId = Integer.parseInt(entry.phraseId);
            boolean exists = false;
            for (int i = 0; i < selRow; i++) {
                if (selId == Integer.parseInt(((StringRecord) savedPhrases.elementAt(i)).phraseId)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                entry.topicIndex = (byte) selTopic;
                savedPhrases.addElement(entry);
            }
            app.dataStore.saveBookmarks(savedPhrases, lang);
        }
        app.menuOpen = false;
    }

    /**
     * On the bookmarks screen list rows match savedPhrases, so the selected row is removed
     * directly. After the rebuild the same row stays selected, or the one before it when the last
     * was removed: with 3 bookmarks and row 2 removed, 2 remain and row 1 is selected.
     */
    public final void removeBookmark() {
        int selRow = list.indexOfSelectedVisible();
        if (selRow < 0) {
            app.menuOpen = false;
            return;
        }
        savedPhrases.removeElementAt(selRow);
        app.dataStore.saveBookmarks(savedPhrases, lang);
        buildPhraseList();
        if (savedPhrases.size() > 0) {
            selRow = selRow > savedPhrases.size() - 1 ? selRow - 1 : selRow;
            list.selectItem(selRow);
        }
        app.menuOpen = false;
    }

    // first child of the first top-level node, i.e. of the bookmarks placeholder
    private Fragment bookmarksLeaf() {
        return (Fragment) ((Fragment) tree.root.children.elementAt(0)).children.elementAt(0);
    }

    /**
     * With the bookmarks leaf highlighted, the menu lists the subtopics of the selected bookmark's
     * topic, stored in topicIndex. Otherwise it lists the siblings of the current node. With no valid
     * selection no menu is set.
     */
    public final void buildMenuItems() {
        Fragment sourceNode = null;
        if (bookmarksLeaf().highlighted) {
            int selRow;
            if ((selRow = list.indexOfSelectedVisible()) >= 0 & phrases.size() > selRow) {
                StringRecord entry = (StringRecord) phrases.elementAt(selRow);
                sourceNode = (Fragment) tree.root.children.elementAt(entry.topicIndex);
            }
        } else {
            sourceNode = tree.current.parent;
        }
        if (sourceNode != null) {
            Vector children = sourceNode.children;
            menuItems = new DataSlice[children.size()];
            for (int i = 0; i < children.size(); i++) {
                Fragment child = (Fragment) children.elementAt(i);
                // Each menu entry wraps a subtopic node so selectMenuItem can get it back through
                // source.
                menuItems[i] = new DataSlice(child, 7);
            }
            app.openMenu(menuItems);
        }
    }

    /**
     * Collapses the old branch, expands the chosen item's parent (now lastToggled), makes the item
     * current, then loads its phrases.
     */
    public final void selectMenuItem() {
        Fragment target = null;
        tree.current.highlighted = false;
        tree.current.parent.expanded = false;
        // app.menuCursor must index the subtopic entries built by buildMenuItems, since source is
        // read as a tree node.
        DataSlice slice = menuItems[app.menuCursor];
        target = slice.source;
        target.parent.expanded = true;
        tree.lastToggled = target.parent;
        target.highlighted = true;
        tree.current = target;
        loadPhrases();
        app.menuOpen = false;
    }

    /**
     * The raw reply body is stored under the topic first and then read back with fetchOffset, so
     * downloaded and stored topics go through the same parser. waitingNet is cleared only after
     * the new list exists.
     */
    private void savePhrasesAndShow(String body) {
        app.dataStore.saveTopicPhrase(body, lang, fetchIndex);
        phrases = app.dataStore.loadTopicPhrases(lang, fetchIndex, fetchOffset);
        showPhrases(phrases);
        waitingNet = false;
    }

    /**
     * Stores the reply, reads it back as the local tree and shows it; loading is cleared last so
     * paint only draws the finished list.
     */
    private void saveTreeAndShow(String body) {
        app.dataStore.saveTopicTree(body, lang);
        loadLocalTree();
        showTree();
        loading = false;
    }

    /**
     * The reply holds decimal length digits, one separator byte, the text, two more bytes and then
     * the audio payload. The payload is restored, stored with its text, timed and played as type
     * 1. A bad size or a failed store shows message 39.
     */
    private void onSoundLoaded(byte[] data) {
        log("loadPhraseComplete");
        int id = selectedPhraseId();
        int skip = parseSoundSize(data);
        // This relies on parseSoundSize having just set soundText as a side effect. A null result
        // gives -1, which takes the error branch below. The extra 1 and 2 are the separator byte
        // after the digits and the two bytes that follow the text.
        int declaredLen = soundText == null ? -1 : data.length - soundText.length - 1 - skip - 2;
        if (declaredLen < 0) {
            soundPending = false;
            app.setWaitFlag(-1);
            app.restoreCursor();
            messageId = 39;
            return;
        }
        textHeight = TextRenderer.measureUnicodeText(soundText, 4, 2, textWidth - 15, phraseLang);

        // prepend the AMR file header and undo the XOR chaining of the audio payload
        byte[] packed = new byte[declaredLen + 6];
        System.arraycopy(data, soundText.length + 1 + skip + 2, packed, 6, declaredLen);
        packed[0] = 35;
        packed[1] = 33;
        packed[2] = 65;
        packed[3] = 77;
        packed[4] = 82;
        packed[5] = 10;
        // Runs from the end so each byte is combined with its successor's already restored value;
        // the last byte is kept as is. For trailing bytes a, b, c: c stays, b becomes b^c, a
        // becomes a^(b^c).
        for (int i = packed.length - 2; i >= 6; i--) {
            packed[i] ^= packed[i + 1];
        }
        // A negative slot means the sound could not be stored; only a stored sound gets a time, a
        // saved soundTimes and playback.
        long slot = app.dataStore.appendSoundRecords(packed, phraseLang, id, soundText);
        soundPending = false;
        app.setWaitFlag(-1);
        app.restoreCursor();
        if (slot >= 0) {
            textHeight = TextRenderer.measureUnicodeText(soundText, 4, 2, textWidth - 15, phraseLang);
            startScroll();
            long now = 0L;
            now = TextRenderer.currentDateCode();
            soundTimes[id] = now;
            app.dataStore.saveSoundInfo(soundTimes, phraseLang);
            playPhrase(1);
        } else {
            messageId = 39;
        }
    }

    /**
     * Marks the download as pending so key 6 can cancel it; phrase id and uid both come from the
     * selected entry, and the reply returns as type 18.
     */
    private void requestSound() {
        soundPending = true;
        app.setWaitFlag(111);
        int id = selectedPhraseId();
        LabelEntry request = new LabelEntry(18,
                new StringBuffer().append("http://phrasebook.example/amr/getphrase.php?cmd=getsnd&lang=")
                        .append(LangCodes.langCodes[phraseLang][0]).append("&snd_id=").append(id).append("&uid=")
                        .append(uid).append("&imei=").append(app.imei).append("&c=").append(app.statusText)
                        .append("&phr_lang=").append(LangCodes.langCodes[phraseLang][0]).toString());
        app.webLoader.enqueue(request, this);
        app.webLoader.requestExecCommand();
    }

    private void cancelSoundWait() {
        app.cancelRequest();
        app.restoreCursor();
        soundPending = false;
    }

    /**
     * Three fixed entries; the first is replaced with a different entry when the bookmarks leaf is
     * the current node.
     */
    private void buildMenu() {
        menuItems = (new DataSlice[]{new DataSlice(3, 0), new DataSlice(5, 3), new DataSlice(7, 2)});
        menuItems[0] = (bookmarksLeaf().highlighted ? new DataSlice(4, 1) : new DataSlice(3, 0));
        app.openMenu(menuItems);
        app.menuOpen = true;
    }

    /**
     * Type 16 carries the tree, 17 a topic and 18 a sound, with 16 and 17 read as text and 18 as
     * raw bytes. Each type has error replies that clear the wait flag and show an overlay or the
     * network error; a failed topic also sends both states back to the tree. Only replies that get
     * through to the end have the wait flag cleared and a repaint requested there.
     */
    public final void onResponse(int requestType, String body, byte[] rawData) {
        MainCanvas waitOwner;
        if (requestType == 16) {
            if (body.indexOf("VTGETTREE|1|") == 0) {
                log("loading translator tree error");
                log(body);
                app.setWaitFlag(-1);
                onStatus(10);
                return;
            }
            if (body.indexOf("VTERROR0") == 0) {
                app.setWaitFlag(-1);
                app.saveCursor(-1, 7, 1);
                app.saveCursor(-1, 7, 1);
                app.showOverlay(171);
                return;
            }
            if (body.indexOf("VTERROR2") == 0) {
                app.setWaitFlag(-1);
                app.saveCursor(-1, 7, 1);
                app.saveCursor(-1, 7, 1);
                app.showOverlay(158);
                return;
            } else {
                // The prefix is removed by length alone: "VTGETTREE|0|abc" becomes "abc".
                saveTreeAndShow(body.substring("VTGETTREE|0|".length()));
            }
            waitOwner = MainCanvas.getInstance();
        } else if (requestType == 17) {
            if (body.indexOf("VTGETTOPIC|1|") == 0) {
                log("loading translator phrase error");
                log(body);
                MainCanvas.getInstance().setWaitFlag(-1);
                onStatus(20);
                return;
            }
            if (body.indexOf("VTERROR0") == 0) {
                app.setWaitFlag(-1);
                app.saveCursor(-1, 7, 1);
                app.saveCursor(-1, 7, 1);
                app.showOverlay(171);
                app.currentState = 10;
                app.nextState = 10;
                return;
            }
            if (body.indexOf("VTERROR2") == 0) {
                app.setWaitFlag(-1);
                app.saveCursor(-1, 7, 1);
                app.saveCursor(-1, 7, 1);
                app.showOverlay(158);
                app.currentState = 10;
                app.nextState = 10;
                return;
            } else {
                savePhrasesAndShow(body.substring("VTGETTOPIC|0|".length()));
            }
            waitOwner = MainCanvas.getInstance();
        } else {
            // Any other request type is ignored.
            if (requestType != 18)
                return;
            MainCanvas.getInstance().allowBack = false;
            // Two fixed byte prefixes mark a failed sound reply; rawData needs at least four bytes
            // for this test.
            if ((rawData[0] == 69 & rawData[1] == 82 & rawData[2] == 82 & rawData[3] == 49)) {
                app.setWaitFlag(-1);
                app.restoreCursor();
                app.showOverlay(158);
                app.needsRepaint = true;
                soundPending = false;
                return;
            }
            if ((rawData[0] == 87 & rawData[1] == 97 & rawData[2] == 114)) {
                app.setWaitFlag(-1);
                app.restoreCursor();
                app.showOverlay(171);
                soundPending = false;
                return;
            } else {
                onSoundLoaded(rawData);
            }
            waitOwner = app;
        }
        waitOwner.setWaitFlag(-1);
        app.needsRepaint = true;
    }

    /**
     * On the tree screen it saves the cursor as the tree errors do. On the phrase screen it stops
     * waiting and sends both states back to the tree. Code 171 also cancels the request, and every
     * code shows network error 0.
     */
    public final void onStatus(int code) {
        if (app.currentState == 10) {
            MainCanvas.getInstance().saveCursor(-1, 7, 1);
            MainCanvas.getInstance().saveCursor(-1, 7, 1);
        } else if (app.currentState == 20) {
            waitingNet = false;
            app.currentState = 10;
            app.nextState = 10;
        }
        if (code == 171) {
            MainCanvas.getInstance().cancelRequest();
        }
        MainCanvas.getInstance().showNetworkError(0);
    }

    /**
     * Looks for /sound/<code>/<id>.amr in the resources; an exception while finding the id counts
     * as no sound.
     */
    private boolean soundExists() {
        InputStream in;
        in = null;
        try {
            int id;
            id = selectedPhraseId();
            in = getClass().getResourceAsStream(new StringBuffer().append("/sound/")
                    .append(LangCodes.langCodes[app.phraseLang][0]).append("/").append(id).append(".amr").toString());
        } catch (Exception _ex) {
        }
        if (in != null) {
            return true;
        }
        return false;
    }

    /**
     * The box slides down from above the screen. top is scrollY - boxHeight capped at 23, and the
     * title bar is drawn 23 px above top. With a text height of 40, boxHeight is 50, top starts
     * at -50, and after 19 ticks of 4 px it reaches the cap, with the bar at y 0.
     */
    private void drawPhraseBox(Graphics g) {
        g.setClip(1, 0, 238, 320);
        int top = scrollY - boxHeight;
        if (top > 23) {
            top = 23;
        }
        int barY = top - 23;

        g.setClip(0, barY, 39, 23);
        g.drawImage(MainCanvas.getInstance().borderImage, 0, barY, 20);

        int bx = 39;
        int bw = 39;
        // Six 39 px tiles of borderImage follow the left corner across the title bar, drawn from
        // 23 px down in the image.
        for (int i = 0; i < 6; i++) {
            if (bx + bw > 234) {
                bw = bx + bw - 240 - 6;
            }
            g.setClip(bx, barY, bw, 23);
            g.drawImage(MainCanvas.getInstance().borderImage, bx, barY - 23, 20);
            bx += 39;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        // White body of the box, boxHeight tall, between the two borders.
        g.fillRect(BORDER_W, top, textWidth, boxHeight);

        // One title string per phrase language, starting at string 115.
        byte[] title = MainCanvas.getInstance().strings[115 + phraseLang];
        TextRenderer.drawText(g, (240 - TextRenderer.measureWrappedBytes(title, 0, -1, 3, 1, -1)) / 2, barY + 4, title, 0, -1, 3, 1, false, 240, -1, null, 0, 0, -16777216);

        // A 4 px bottom edge made of up to seven 36 px tiles, cut at x 234, from 46 px down in
        // borderImage.
        int bx2 = 6;
        int bw2 = 36;
        for (int i = 0; i < 7; i++) {
            if (bx2 + bw2 > 234) {
                bw2 = 234 - bx2;
            }
            g.setClip(bx2, top + boxHeight, bw2, 4);
            g.drawImage(MainCanvas.getInstance().borderImage, bx2, top + boxHeight - 46, 20);
            bx2 += 36;
        }

        if (soundText != null) {
            TextRenderer.drawUnicodeParagraph(g, BORDER_W + 5, top + 5, textWidth - 15, 150, -1, soundText, 0, -1, 4, 2, phraseLang, null, 0, -16777216);
        }

        // Screen y of the selected row, since the list is drawn at y 45. A row under the box is
        // drawn again just below it: with top 23 and boxHeight 50, any row at or above y 77 is
        // redrawn at y 77.
        int selY = list.getItemY(list.indexOfSelectedVisible()) - list.scrollOffset;
        selY += 45;
        if (selY <= boxHeight + top + 4) {
            int ih = list.getItemHeight(list.indexOfSelectedVisible()) + 4;
            int sy2 = top + boxHeight + 4;
            g.setClip(0, 0, 240, 320);
            g.setColor(14202253);
            g.fillRect(10, sy2, 212, ih);
            g.setColor(0);
            g.drawRect(10, sy2, 212, ih);
            ChoiceItem selItem = (ChoiceItem) list.getItem(list.indexOfSelectedVisible());
            TextRenderer.drawParagraph(g, 12, sy2 + 2, 212, 150, -1, selItem.text, 0, -1, 4, 2, selItem.lang, null, 0, -16777216);
        }
    }

    /**
     * Stops growing once the box top, scrollY - boxHeight, reaches the height of borderImage;
     * drawPhraseBox also caps that top at 23.
     */
    private void advanceScroll() {
        if (scrollY - boxHeight < MainCanvas.getInstance().borderImage.getHeight()) {
            scrollY += scrollStep;
        }
    }

    /**
     * With scrollY 0 the box top is -boxHeight, so it starts fully above the screen.
     */
    private void startScroll() {
        showSound = true;
        boxHeight = textHeight + 10;
        scrollY = 0;
    }

    /**
     * Only moves the box and asks for a repaint while it is shown.
     */
    public final void tick() {
        if (showSound) {
            advanceScroll();
            app.needsRepaint = true;
        }
    }

    /**
     * Reads the leading decimal digits as a total length N, skips one separator byte, and puts the
     * next N-2 bytes into soundText. For "12|..." that is 10 bytes from index 3. With no digits,
     * only digits, N below 2, a digit run that overflows int, or too few bytes, soundText becomes
     * null. Returns the number of digits.
     */
    private int parseSoundSize(byte[] data) {
        byte[] soundBytes = null;
        String sizeStr = "";
        for (int i = 0; i < data.length; i++) {
            char c;
            if (!((c = (char) data[i]) >= '0' & c <= '9')) {
                break;
            }
            sizeStr = new StringBuffer().append(sizeStr).append(c).toString();
        }
        // At least one byte must follow the digits, for the separator.
        if (sizeStr.length() != 0 && sizeStr.length() < data.length) {
            int len;
            try {
                len = Integer.parseInt(sizeStr);
            } catch (NumberFormatException _ex) {
                len = -1;
            }
            int start = sizeStr.length() + 1;
            // len 12 with start 3 needs 10 bytes from index 3 on; anything shorter leaves
            // soundText null.
            if (len >= 2 && len - 2 <= data.length - start) {
                soundBytes = new byte[len - 2];
                System.arraycopy(data, start, soundBytes, 0, len - 2);
            }
        }
        soundText = soundBytes;
        return sizeStr.length();
    }

    /**
     * Reads two bytes at a time from /sound/phrase/<code>/phrase<index-1>, so id 5 reads phrase4.
     * It stops at code unit 10, at the end of the stream or after 100 bytes. The text is returned
     * followed by two zero bytes, or null when there is no resource.
     */
    private byte[] loadSoundText(int lang, int index) {
        byte[] buf = new byte[100];
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/sound/phrase/")
                .append(LangCodes.langCodes[lang][0]).append("/phrase").append(index - 1).toString());
        if (in == null) {
            return null;
        }
        int pos = 0;
        while (pos < buf.length) {
            int b1;
            int b2;
            try {
                if ((b1 = in.read()) == -1 || (b2 = in.read()) == -1) {
                    break;
                }
                if ((b1 * 256 + b2) == 10) {
                    break;
                }
                buf[pos++] = (byte) b1;
                buf[pos++] = (byte) b2;
            } catch (Exception _ex) {
            }
        }
        byte[] out = new byte[pos + 2];
        System.arraycopy(buf, 0, out, 0, pos);
        return out;
    }

    /**
     * Prints the message to standard output.
     */
    private static void log(final String s) {
        System.out.println(s);
    }
}
