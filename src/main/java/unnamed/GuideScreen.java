/*
 * Shows a phone guide browser over four levels: the guide menu, a guide's sections, a section's
 * pages and one page's text. The depth field and savedCursor drive it: onKey records the chosen
 * row, raises or lowers depth and calls advance, which rebuilds panel for the new level and makes
 * it app.activeMenu. Guide trees and pages come from bundled resources first, then app.dataStore,
 * and only then from the guide server. Requests go through app.webLoader with this object as
 * listener, and onResponse finishes the step. Downloaded trees, pages and the pageDates table are
 * written back to app.dataStore.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Every request built here passes this object to app.webLoader.enqueue, so all replies come back
 * through onResponse.
 */
public final class GuideScreen extends ResponseListener implements LangCodes {

    public MainCanvas app;

    public ItemListView panel;

    /**
     * Element 0 holds only the guide title and elements 1 onward are the sections with their page
     * titles, so the section at zero-based index i is at element i + 1.
     */
    private Vector sections;

    /**
     * Holds the downloaded text of a section's placeholder pages, in the order those placeholders
     * appear in the section; showSectionPages reads it back in that order.
     */
    private byte[][] rawPageBuffers = new byte[4][];
    /**
     * Position in missingPages of the page being fetched, which is also the rawPageBuffers slot
     * its text goes into.
     */
    private int fetchingIndex;
    /**
     * Section and page of the last page request; onResponse uses them to file the reply in
     * dataStore and pageDates.
     */
    private int fetchingPage;
    private int fetchingSection;

    /**
     * Page positions of the section's placeholder entries, with the first numberMissing slots
     * used; a slot becomes -1 once its page has arrived.
     */
    private int[] missingPages;
    private int numberMissing;

    public boolean isPurchasingGuide = false;

    /**
     * Installed guide names as bytes, filled from dataStore by open; menu row n + 1 shows element
     * n.
     */
    private Vector guideNames;
    /**
     * Guide names from the server's guide list reply, encoded through TextRenderer.encodeString.
     */
    private Vector purchasableGuides;
    /**
     * Name of the open guide after mapByteCodes; the tree, page and storage calls all decode it
     * back into the guide name.
     */
    private byte[] currentName;
    /**
     * Copied from app at open and used as the row in LangCodes.langCodes whose first column is
     * sent as the lang parameter.
     */
    public int selectedLang = 0;

    // screen level: 0 guide menu, 1 guide sections, 2 section pages, 3 page
    private int depth;
    /**
     * savedCursor[d][0] is the row chosen at depth d before going one level deeper: [0] is the
     * menu choice, [1] the section index and [2] the page index, and the later levels read these
     * back.
     */
    private int[][] savedCursor = new int[4][2];

    /**
     * pageDates[sectionId][pageId] is the date code of when the page was stored locally, and 0
     * while it is not stored.
     */
    public long[][] pageDates;

    public GuideScreen(MainCanvas app) {
        this.app = app;
    }

    /**
     * Must run before any key is handled, because it builds guideNames and the menu panel;
     * onResponse also calls it again after a guide list reply so that the menu is rebuilt from
     * depth 0.
     */
    public final void open() {
        selectedLang = app.selectedLang;
        depth = 0;
        guideNames = new Vector();
        app.dataStore.loadGuideList(guideNames);
        app.saveCursor(10, 7, 1);
        advance(0);
    }

    /**
     * Drops every list, buffer and panel reference; after this, savedCursor and rawPageBuffers are
     * null.
     */
    public final void release() {
        if (sections != null) {
            sections.removeAllElements();
            sections = null;
        }

        savedCursor = null;
        if (guideNames != null) {
            guideNames.removeAllElements();
            guideNames = null;
        }
        if (purchasableGuides != null) {
            purchasableGuides.removeAllElements();
            purchasableGuides = null;
        }
        currentName = null;
        rawPageBuffers = null;
        if (panel != null) {
            panel.clearItems();
            panel = null;
        }
    }

    /**
     * Builds the screen for the current depth from the index chosen one level up. At depth 1 and
     * depth 2 it may only start a request and leave onResponse to build the panel.
     */
    private void advance(int index) {
        
        switch (depth) {
            case 0: // menu
                app.saveCursor(10, 7, 1);
                panel = null;
                TextRenderer.collectGarbage();
                buildMenu();
                panel.selectFirstOnScreen();
                app.activeMenu = panel;
                break;

            case 1: // my guide list
                if (index == 0) {
                    // guides available on the web
                    requestGuideList();
                    break;
                }
                isPurchasingGuide = false;
                // Row 0 of the menu is the web entry, so menu index n maps to guideNames element n
                // - 1.
                index--;
                app.saveCursor(10, 7, 1);

                currentName = (byte[]) guideNames.elementAt(index);
                byte[] mappedData = TextRenderer.mapByteCodes(currentName);
                currentName = mappedData;
                String name = TextRenderer.bytesToString(currentName);
                String guideName = name.trim();

                // Lookup order for the tree: bundled resource, then the stored copy, then a
                // get_tree request; a stored tree that is null or has no entries counts as
                // missing.
                sections = loadTreeResource(guideName);

                if (sections == null) {
                    sections = app.dataStore.loadGuide(guideName);
                    if (sections == null) {
                        // Returning here skips the panel rebuild; onResponse with id 11 parses the
                        // tree and shows it.
                        requestTree(guideName);
                        return;
                    } else if (sections.size() == 0) {
                        requestTree(guideName);
                        return;
                    }
                }

                // Reuses the stored page date table; if there is none, a table of zeros is sized
                // from sections.
                pageDates = app.dataStore.loadInfoTable(guideName);
                if (pageDates == null) {
                    initPageRecords();
                }

                panel = null;
                TextRenderer.collectGarbage();
                showSections(sections);
                panel.selectFirstOnScreen();
                // Reselects the row last chosen at this depth, so going back to a guide lands on
                // the same section.
                panel.selectItem(savedCursor[depth][0]);
                panel.centerItem(savedCursor[depth][0]);
                break;
            
            case 2: // list of pages by section
                app.saveCursor(10, 7, 1);
                // The index is the zero-based section index, so + 1 skips the title entry in
                // sections.
                Payload section = (Payload) sections.elementAt(index + 1);
                findMissingPages(section);
                // With no placeholders the pages are shown at once; otherwise each missing page is
                // downloaded in turn, and requestNextPage shows the list after the last one.
                if (numberMissing == 0) {
                    showSectionPages(section);
                } else {
                    requestNextPage();
                }
                break;

            case 3: // show current page
                // Here index is the page index within the section held in savedCursor[1][0].
                loadPage(index);
                break;
        }
        
        TextRenderer.collectGarbage();

    }

    /**
     * Rows are the header (not selectable), the web entry, then one row per installed guide;
     * advance case 1 relies on this order when it maps index 0 to the web and index n to
     * guideNames n - 1.
     */
    private void buildMenu() {
        int count = guideNames.size();

        panel = new ItemListView(220, 267);
        final byte[] myGuideLabel = !MainCanvas.isCjkLang() ? app.strings[40]
                : TextRenderer.encodeString("Instaled Guides").getBytes();
        panel.addItem(new ChoiceItem(myGuideLabel, 2, -1,
                3, false, 212, 0));
        final byte[] guideWebLabel = TextRenderer.encodeString("Guide in WEB")
                .getBytes();
        panel.addItem(new ChoiceItem(guideWebLabel, 2, -1,
                5, true, 212, 0));
        for (int i = 0; i < count; i++) {
            byte[] guideName = (byte[]) guideNames.elementAt(i);
            panel.addItem(new ChoiceItem(guideName, 2, -1,
                    5, true, 212, 0));
        }

        panel.layoutItems(2);
        app.saveCursor(10, 7, 1);
        app.activeMenu = panel;

    }

    /**
     * Reply arrives as request id 12 and is parsed into purchasableGuides.
     */
    private void requestGuideList() {
        String url = "http://guides.example/amr/getallguides.php?cmd=get_all_guides_list&lang="
                + LangCodes.langCodes[selectedLang][0]
                + "&imei="
                + app.imei + "&c=" + app.statusText;
        // The first LabelEntry argument is the request id that onResponse switches on; enqueue
        // comes before requestExecCommand so the command has an entry to run.
        LabelEntry lb = new LabelEntry(12, url, null, null);
        app.webLoader.enqueue(lb, this);
        app.webLoader.requestExecCommand();

    }

    /**
     * Reply arrives as request id 11; the guide name is percent-encoded because it may hold spaces
     * or symbols.
     */
    private void requestTree(String guideName) {
        String url = "http://guides.example/amr/guides.php?cmd=get_tree&lang="
                + LangCodes.langCodes[selectedLang][0] + "&guidename=" + urlEncode(guideName)
                + "&imei=" + app.imei + "&c=" + app.statusText + "";
        LabelEntry lb = new LabelEntry(11, url, null, null);
        app.webLoader.enqueue(lb, this);
        app.webLoader.requestExecCommand();
    }

    /**
     * One row per section without the title entry, each as long as that section's page list and
     * all zero, meaning nothing stored; for example a sections Vector of 4 (title plus 3 sections)
     * whose sections hold 5, 2 and 7 pages gives rows of 5, 2 and 7.
     */
    private void initPageRecords() {
        if (sections != null) {
            int sectionCount = sections.size();
            pageDates = new long[sectionCount - 1][];
            for (int i = 1; i < sectionCount; i++) {
                Payload sect = (Payload) sections.elementAt(i);
                pageDates[i - 1] = new long[sect.pages.size()];
            }
        }
    }

    /**
     * Row 0 is the guide title from element 0 and is not selectable; each later element adds one
     * selectable section row.
     */
    private void showSections(Vector sections) {

        int sectionCount = sections.size();
        Payload section = (Payload) sections.elementAt(0);

        panel = new ItemListView(220, 267);

        ChoiceItem guideName = new ChoiceItem(section.name, 2, -1,
                3, false, 212, 0);
        panel.addItem(guideName);
        for (int i = 1; i < sectionCount; i++) {
            section = (Payload) sections.elementAt(i);
            ChoiceItem sectionName = new ChoiceItem(section.name, 2,
                    -1, 5, true, 212, 0);
            panel.addItem(sectionName);
        }
        panel.layoutItems(2);

        app.activeMenu = panel;
    }

    public final void onKey(int key) {
        // Back (key 6) with app.allowBack set is handled here even while the wait flag is up; the
        // case 6 branch below runs only when allowBack is false.
        if (app.allowBack & key == 6) {
            app.cancelRequest();

            // Going back re-runs advance with the index chosen at the parent level. From depth 3
            // to 2, advance(savedCursor[1][0]) rebuilds that section's pages before
            // savedCursor[2][0] is reselected. A request left running by another screen is
            // cancelled on the guide menu, which stays at depth 0.
            if (depth > 0) {
                depth--;
            }
            if (depth > 0) {
                advance(savedCursor[depth - 1][0]);

                panel.selectItem(savedCursor[depth][0]);
                return;
            }
            return;
        }

        // Other keys are ignored while a wait indicator is visible, so a second request can't be
        // started before the first reply.
        if (app.waitVisible) {
            return;
        }

        switch (key) {
            case 1:
                panel.moveSelectionUp();
                return;

            case 3:
                panel.moveSelectionDown();
                return;

            case 5:
            case 7:
                // At depth 3 the page has no deeper level, so selection does nothing.
                if (depth < 3) {
                    // save selected index
                    int index = panel.indexOfSelectedVisible();
                    // In purchase mode the chosen row pays for a guide and depth stays the same.
                    if (isPurchasingGuide) {
                        payGuide(index);
                        return;
                    }
                    // Saved before depth++, so savedCursor[depth][0] always holds the parent row
                    // that the deeper level reads.
                    savedCursor[depth][0] = index;

                    depth++;
                    advance(index);
                }

                break;

            case 6:
                if (depth > 0) {
                    depth--;
                    if (depth > 0) {
                        advance(savedCursor[depth - 1][0]);
                        panel.selectItem(savedCursor[depth][0]);
                        panel.centerItem(savedCursor[depth][0]);
                    } else if (depth == 0) {
                        advance(0);
                    }

                } else if (depth == 0) {
                    // Back on the guide menu leaves the screen by setting app.nextState to 1.
                    app.nextState = 1;
                }

                break;
        }

    }

    /**
     * Records placeholder pages and resets the fetch state; for pages {A, ".ULL", B, ".ULL"}
     * missingPages starts {1, 3} and numberMissing is 2, and rawPageBuffers gets one slot per
     * page.
     */
    private void findMissingPages(Payload section) {
        int size = section.pages.size();
        missingPages = new int[size];
        rawPageBuffers = new byte[size][];
        numberMissing = 0;
        for (int i = 0; i < size; i++) {
            byte[] title = (byte[]) section.pages.elementAt(i);
            // entries ".ULL" are pages that still have to be downloaded
            if (title.length == 4 && title[0] == 46 && title[1] == 85
                    && title[2] == 76 && title[3] == 76) {
                missingPages[numberMissing] = i;
                numberMissing++;
            }
        }
    }

    /**
     * Placeholder entries are expanded into non-selectable lines of downloaded text; every other
     * title becomes a selectable row.
     */
    private void showSectionPages(Payload section) {
        TextRenderer.collectGarbage();

        ChoiceItem item;
        int index = 0;
        int size = section.pages.size();
        panel = new ItemListView(220, 267);
        ChoiceItem itemSectionName = new ChoiceItem(section.name, 2,
                -1, 3, false, 212, 0);
        panel.addItem(itemSectionName);
        for (int i = 0; i < size; i++) {
            byte[] title = (byte[]) section.pages.elementAt(i);
            // Titles of any other length can't be placeholders, so they go straight to the else
            // branch.
            if (title.length == 4) {
                boolean notOk = title[0] != 46 | title[1] != 85
                        | title[2] != 76 | title[3] != 76;
                if (!notOk) {
                    // a "Null" entry is replaced by the downloaded page text
                    byte[] rawPage = new byte[10000];
                    // index counts placeholders seen so far, matching the order in which
                    // requestNextPage filled rawPageBuffers.
                    TextRenderer.reflowBytes(rawPageBuffers[index],
                            rawPage, 0, 212, 4, 2);
                    Vector tmpItem = TextRenderer.splitBytes(rawPage, 212,
                            4, 2, 0);
                    for (int j = 0; j < tmpItem.size(); j++) {
                        item = (ChoiceItem) tmpItem.elementAt(j);
                        item.x = 2;
                        item.fontIndex = 4;
                        item.selectable = false;
                        item.spacedBelow = false;
                        item.width = 212;
                        panel.addItem(item);
                    }
                    index++;

                } else {
                    ChoiceItem pageName = new ChoiceItem(title, 2,
                            -1, 5, true,
                            212, 0);
                    panel.addItem(pageName);
                }
            } else {
                ChoiceItem pageName = new ChoiceItem(title, 2, -1,
                        5, true, 212, 0);
                panel.addItem(pageName);
            }
        }

        panel.layoutItems(2);
        panel.selectFirstOnScreen();
        app.activeMenu = panel;
    }

    /**
     * Finds the first missingPages slot not yet set to -1, counting skipped slots into
     * fetchingIndex. With {3, 5}, calls fetch page 3 into slot 0, then page 5 into slot 1; a third
     * call finds both -1, so next ends at -1 and the page list is shown.
     */
    private void requestNextPage() {
        int next = -1;
        fetchingIndex = 0;
        for (int i = 0; i < numberMissing; i++) {
            next = missingPages[i];
            if (next >= 0) {
                break;
            }
            fetchingIndex++;
        }

        if (next >= 0) {
            String name = TextRenderer.bytesToString(currentName);
            // Section index chosen at depth 1, the same value the reply handler uses for
            // fetchingSection.
            int secId = savedCursor[1][0];
            String url = "http://guides.example/amr/guides.php?cmd=get_guide_page&lang="
                    + LangCodes.langCodes[selectedLang][0]
                    + "&guidename="
                    + urlEncode(name)

                    + "&secid="
                    + (secId)
                    + "&pageid="
                    + (next)
                    + "&imei="
                    + app.getInstance().imei + "&c=" + app.statusText;
            LabelEntry lb = new LabelEntry(13, url, null, null);
            app.webLoader.enqueue(lb, this);
            app.webLoader.requestExecCommand();

        } else {
            // Clears the wait indicator and numberMissing so that later page replies take the
            // single page path in onResponse.
            app.setWaitFlag(-1);
            numberMissing = 0;
            Payload section = (Payload) sections.elementAt(savedCursor[1][0] + 1);
            showSectionPages(section);
        }
    }

    /**
     * Lookup order for a page: bundled resource, then the stored blob if pageDates marks it as
     * saved, then a download whose reply onResponse shows.
     */
    private void loadPage(int pageId) {
        byte[] content = null;

        String name = TextRenderer.bytesToString(currentName);
        fetchingPage = pageId;
        fetchingSection = savedCursor[1][0];
        if ((content = readPageResource(name, fetchingSection, fetchingPage)) != null) {
            showPage(content);
            return;
        }
        // pageDates has no title row, so it is indexed by the plain section index, while sections
        // needs that index + 1.
        long savedDate = pageDates[fetchingSection][fetchingPage];
        if (savedDate > 0) {
            // Stored page key is "gp_" + guide name + "_" + section + "_" + page, for example
            // "gp_Rome_2_0".
            String tmp = "gp_";
            tmp += name + "_";
            tmp += fetchingSection + "_";
            tmp += fetchingPage;
            byte[] pagePayload = app.dataStore.loadBlob(tmp);
            // A date without a stored blob still falls back to the server.
            if (pagePayload == null) {
                requestPage(name, fetchingSection, fetchingPage);
                return;
            }
            showPage(pagePayload);
        } else {
            requestPage(name, fetchingSection, fetchingPage);
        }

    }

    /**
     * Reflows the page bytes to 212-pixel lines and lists them under the page title; the wait flag
     * is raised while this runs and cleared at the end.
     */
    private void showPage(byte[] pagePayload) {
        app.saveCursor(-1, -1, 1);
        app.setWaitFlag(132);

        panel = null;
        TextRenderer.collectGarbage();
        byte[] rawPage = new byte[10000];
        TextRenderer.reflowBytes(pagePayload, rawPage, 0,
                212, 4, 2);
        Vector tmpItem = TextRenderer.splitBytes(rawPage, 212,
                4, 2, 0);

        // savedCursor[1][0] is the zero-based section index, so + 1 skips the title entry;
        // savedCursor[2][0] picks the page title.
        int currentSectionIndex = savedCursor[1][0] + 1;
        Payload sectionName = (Payload) sections.elementAt(currentSectionIndex);
        byte[] pageTitle = (byte[]) sectionName.pages
                .elementAt(savedCursor[2][0]);

        panel = new ItemListView(220, 267);
        ChoiceItem itemPageName = new ChoiceItem(pageTitle, 2, -1,
                3, false, 212, 0);
        panel.addItem(itemPageName);
        for (int j = 0; j < tmpItem.size(); j++) {
            ChoiceItem item = (ChoiceItem) tmpItem.elementAt(j);
            // Leading spaces left by reflowing are removed so every line starts at x = 2.
            item.text = TextRenderer.trimLeadingSpaces(item.text);
            item.x = 2;
            item.fontIndex = 4;
            item.selectable = false;
            item.spacedBelow = false;
            item.width = 212;
            item.lang = 0;
            panel.addItem(item);
        }
        panel.layoutItems(2);
        TextRenderer.collectGarbage();
        app.setWaitFlag(-1);
        app.saveCursor(-1, 7, 1);
        app.activeMenu = panel;
    }

    /**
     * Reply arrives as request id 13; with numberMissing at 0 onResponse shows it as a single
     * page.
     */
    private void requestPage(String name, int secId, int pageId) {
        String url = "http://guides.example/amr/guides.php?cmd=get_guide_page&lang="
                + LangCodes.langCodes[selectedLang][0]
                + "&guidename="
                + urlEncode(name)
                + "&secid=" + secId
                + "&pageid="
                + pageId
                + "&imei=" + app.getInstance().imei + "&c=" + app.statusText;
        LabelEntry lb = new LabelEntry(13, url, null, null);
        app.webLoader.enqueue(lb, this);
        app.webLoader.requestExecCommand();
    }

    /**
     * The value as a URL query carries it: letters, digits and "-_.~" stay, any other character
     * becomes %XX of its byte, so "Roma & Vaticano" gives "Roma%20%26%20Vaticano".
     */
    static String urlEncode(String value) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' & c <= 'z') | (c >= 'A' & c <= 'Z') | (c >= '0' & c <= '9') | "-_.~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                // Adding 256 and dropping the first hex digit always gives two digits, for example
                // a space (32) gives 288, which is "120" in hex, so "20"; only the low byte of the
                // character is kept.
                out.append('%').append(Integer.toHexString(256 + (c & 255)).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }

    /**
     * index is a row of purchasableGuides; out-of-range rows are ignored. The request uses id 15,
     * which onResponse returns on without acting.
     */
    private void payGuide(int index) {
        if (purchasableGuides == null || index >= purchasableGuides.size()) {
            return;
        }

        byte[] name = (byte[]) purchasableGuides.elementAt(index);
        byte[] data = TextRenderer.mapByteCodes(name);

        String guideName = TextRenderer.bytesToString(data);
        String url = "http://guides.example/amr/guides.php?cmd=pay_guide&lang="
                + LangCodes.langCodes[selectedLang][0] + "&guidename=" + guideName
                + "&imei=" + app.getInstance().imei
                + "&c=" + app.statusText;
        LabelEntry lb = new LabelEntry(15, url, null, null);
        app.webLoader.enqueue(lb, this);
        app.webLoader.requestExecCommand();
    }

    /**
     * Dispatches on the id given when the request was queued: 11 is a guide tree, 12 the guide
     * list and 13 a page. Any other id returns before needsRepaint is set.
     */
    public final void onResponse(int requestId, String msg, byte[] payload) {
        if (requestId == 11) {
            int index;
            index = msg.indexOf("VTGETTREE|0|");
            // A reply counts as success only when the expected prefix is at position 0.
            if (index != 0) {
                if (msg.indexOf("VTERROR0") == 0) {
                    app.setWaitFlag(-1);
                    // Undoes the depth++ done in onKey, since the guide level was never shown.
                    depth--;
                    app.showOverlay(158);
                    return;
                }
                if (msg.indexOf("VTERROR2") == 0) {
                    app.setWaitFlag(-1);
                    depth--;
                    app.showOverlay(158);
                    return;
                }
                // Any other failure goes through onStatus, which also lowers depth and shows the
                // network error.
                onStatus(0);
                app.overlayCode = 112;
            } else {
                app.setWaitFlag(-1);
                sections = parseTree(msg);
                // parseTree returns null only without the prefix already checked above; an empty
                // tree is treated as a failure below.
                if (sections == null) {
                    return;
                }
                if (sections.size() > 0) {
                    String name = TextRenderer.bytesToString(currentName);
                    // The parsed tree is saved under the guide name, so the next visit finds it in
                    // dataStore without the server.
                    app.dataStore.saveGuide(name, sections);
                    showSections(sections);
                    panel.selectFirstOnScreen();
                    panel.selectItem(savedCursor[depth][0]);
                    panel.centerItem(savedCursor[depth][0]);

                    pageDates = app.dataStore.loadInfoTable(name);
                    if (pageDates == null) {
                        initPageRecords();
                    }

                    app.activeMenu = panel;
                } else {
                    onStatus(0);
                    app.overlayCode = 112;
                }
            }
        } else if (requestId == 12) {
            int index = msg.indexOf("VTGETGUIDELIST|0|");
            // Every failure reopens the menu and then shows an overlay; only VTERROR0 uses overlay
            // 171.
            if (index != 0) {
                if (msg.indexOf("VTERROR0") == 0) {
                    app.setWaitFlag(-1);
                    open();
                    app.showOverlay(171);
                    return;
                }
                if (msg.indexOf("VTERROR2") == 0) {
                    app.setWaitFlag(-1);
                    open();
                    app.showOverlay(158);
                    return;
                }
                // any other reply is a server error as well
                app.setWaitFlag(-1);
                open();
                app.showOverlay(158);
                return;
            }
            // Newlines and tabs become spaces before the list is split on ';', and trim later
            // removes them from the ends of names.
            String tmpMsg = msg.replace('\n', ' ');
            tmpMsg = tmpMsg.replace('\t', ' ');
            parseGuideList(tmpMsg);
            app.setWaitFlag(-1);
            // After saving the list, open reloads guideNames from dataStore and rebuilds the menu
            // at depth 0.
            app.dataStore.saveGuideList(purchasableGuides);
            open();
        } else if (requestId == 13) {
            int index;
            index = msg.indexOf("VTERROR0");
            if (index == 0) {
                app.setWaitFlag(-1);

                depth--;
                app.showOverlay(158);
            } else if ((index = msg.indexOf("VTERROR2")) == 0) {
                app.setWaitFlag(-1);

                depth--;
                app.showOverlay(158);
            } else if (numberMissing == 0) {
                app.setWaitFlag(-1);

                // Without the page prefix the text becomes empty, and an empty page is stored and
                // shown.
                msg = stripPagePrefix(msg);
                long recordID = MainCanvas.getInstance().dataStore.savePage(TextRenderer.bytesToString(currentName), fetchingSection,
                        fetchingPage, msg.getBytes());
                // The date is recorded only when savePage returns a positive record id, so a
                // failed save leaves the page marked as not stored.
                if (recordID > 0) {
                    long dateCode = TextRenderer.currentDateCode();
                    pageDates[fetchingSection][fetchingPage] = dateCode;
                }
                showPage(msg.getBytes());
                MainCanvas.getInstance().dataStore.saveInfoTable(pageDates,
                                TextRenderer.bytesToString(currentName));
            } else {
                msg = stripPagePrefix(msg);
                // Stored in the slot requestNextPage chose; the slot is then set to -1 so the next
                // call moves on to the following placeholder.
                rawPageBuffers[fetchingIndex] = msg.getBytes();
                fetchingSection = savedCursor[1][0];
                fetchingPage = missingPages[fetchingIndex];
                missingPages[fetchingIndex] = -1;
                long recordID = MainCanvas.getInstance().dataStore.savePage(TextRenderer.bytesToString(currentName),
                        fetchingSection, fetchingPage, msg.getBytes());
                if (recordID > 0) {
                    long dateCode = TextRenderer.currentDateCode();
                    pageDates[fetchingSection][fetchingPage] = dateCode;
                    MainCanvas.getInstance().dataStore.saveInfoTable(pageDates,
                            TextRenderer.bytesToString(currentName));
                }
                requestNextPage();
            }
        } else {
            return;
        }
        app.needsRepaint = true;

    }

    /**
     * After the prefix the text before the first backslash is the guide title. Then each section
     * name ends with a backslash, followed by page titles that each end with a backslash until the
     * next character is ']'. For example "VTGETTREE|0|Rome\Sights\Forum\Arch\]|Food\Pasta\]|"
     * gives title Rome, section Sights with pages Forum and Arch, and section Food with page
     * Pasta.
     */
    private Vector parseTree(String msg) {
        String key = "VTGETTREE|0|";
        int index = msg.indexOf(key);

        if (index != 0) {
            return null;
        }
        Vector lst = new Vector();
        Payload tmpPayLoad;

        msg = msg.substring(key.length());
        index = msg.indexOf('\\');

        // An empty title (backslash at position 0) adds no title entry, and the section loop also
        // stops at once.
        if (index > 0) {
            String guideTitle = msg.substring(0, index);
            msg = msg.substring(index + 1);
            tmpPayLoad = new Payload();
            tmpPayLoad.name = guideTitle.getBytes();
            lst.addElement(tmpPayLoad);
        }
        nextSection:
        while ((index = msg.indexOf('\\')) > 0) {
            String sectionTitle = msg.substring(0, index);

            msg = msg.substring(index + 1);

            tmpPayLoad = new Payload();
            tmpPayLoad.name = sectionTitle.getBytes();

            char nextChar = msg.charAt(0);
            while (nextChar != ']') {
                index = msg.indexOf('\\');
                if (index > 0) {
                    sectionTitle = msg.substring(0, index);
                    msg = msg.substring(index + 1);
                    tmpPayLoad.pages.addElement(sectionTitle.getBytes());
                } else {
                    // unterminated section: parsing ends without adding it
                    continue nextSection;
                }
                nextChar = msg.charAt(0);
            }
            // Skips the ']' and the one character after it, which separates this section from the
            // next.
            msg = msg.substring(2);
            lst.addElement(tmpPayLoad);
        }
        return lst;
    }

    /**
     * Fills purchasableGuides from a ';'-separated list; "VTGETGUIDELIST|0|Rome; Paris;x" yields
     * "Rome" and "Paris", drops text after the last ';', and stops at an empty name because ';'
     * must be past position 0.
     */
    private void parseGuideList(String msg) {
        String key = "VTGETGUIDELIST|0|";
        int index = msg.indexOf(key);
        if (index != 0) {
            return;
        }
        msg = msg.substring(key.length());
        if (purchasableGuides == null) {
            purchasableGuides = new Vector();
        }
        // An existing Vector is cleared so the list never keeps names from an earlier reply.
        purchasableGuides.removeAllElements();
        while ((index = msg.indexOf(";")) > 0) {
            String sectionTitle = msg.substring(0, index);
            sectionTitle = sectionTitle.trim();
            String guideName = TextRenderer.encodeString(sectionTitle);

            msg = msg.substring(index + 1);
            purchasableGuides.addElement(guideName.getBytes());
        }
    }

    /**
     * Returns the page body after the prefix, or an empty string when the reply does not start
     * with it.
     */
    private static String stripPagePrefix(String msg) {
        String key = "VTGETGUIDEPAGE|0|";
        int index = msg.indexOf(key);
        if (index != 0) {
            return "";
        }

        msg = msg.substring(key.length());
        return msg;
    }

    /**
     * Lowers depth to undo the level entered for the failed request; status 171 also cancels the
     * pending request before the error is shown.
     */
    public final void onStatus(int status) {
        depth--;
        if (status == 171) {
            MainCanvas.getInstance().cancelRequest();

        }
        MainCanvas.getInstance().showNetworkError(0);
    }

    /**
     * Returns null when the bundled tree can't be read or is empty; any exception leaves data
     * empty, which sends advance to dataStore and then to the server.
     */
    private Vector loadTreeResource(String guideName) {
        Vector lst = null;

        String data = "";
        try {
            // Bundled trees live at /guides/<name>/<name>.tree, for example
            // /guides/Rome/Rome.tree.
            String fileName = "/guides/" + guideName + "/" + guideName + ".tree";
            InputStream in = getClass().getResourceAsStream(fileName);
            DataInputStream din = new DataInputStream(in);
            byte[] buffer = new byte[15000];
            int off = 0;
            int read = 0;
            // Reads in 1024-byte chunks into a 15000-byte buffer until the end of the stream.
            do {
                read = din.read(buffer, off, 1024);
                // read returns -1 at end of stream; taking the maximum with 0 keeps off unchanged,
                // and the loop stops on the next check.
                off += Math.max(read, 0);
            } while (read > 0);

            byte[] tmp = new byte[off];
            System.arraycopy(buffer, 0, tmp, 0, off);
            data = TextRenderer.bytesToString(tmp);
            din.close();
        } catch (Exception e) {
        }
        if (data.length() > 0) {
            lst = parseTreeResource(data);
        }
        return lst;

    }

    /**
     * Same grammar as parseTree but without the reply prefix, because bundled files start directly
     * with the guide title.
     */
    private static Vector parseTreeResource(String msg) {
        Vector lst = new Vector();
        int index;
        Payload tmpPayLoad;

        index = msg.indexOf('\\');

        if (index > 0) {
            String guideTitle = msg.substring(0, index);
            msg = msg.substring(index + 1);
            tmpPayLoad = new Payload();
            tmpPayLoad.name = guideTitle.getBytes();
            lst.addElement(tmpPayLoad);
        }
        nextSection:
        while ((index = msg.indexOf('\\')) > 0) {
            String sectionTitle = msg.substring(0, index);

            msg = msg.substring(index + 1);

            tmpPayLoad = new Payload();
            tmpPayLoad.name = sectionTitle.getBytes();

            char nextChar = msg.charAt(0);
            while (nextChar != ']') {
                index = msg.indexOf('\\');
                if (index > 0) {
                    sectionTitle = msg.substring(0, index);
                    msg = msg.substring(index + 1);
                    tmpPayLoad.pages.addElement(sectionTitle.getBytes());
                } else {
                    // unterminated section: parsing ends without adding it
                    continue nextSection;
                }
                nextChar = msg.charAt(0);
            }
            msg = msg.substring(2);
            lst.addElement(tmpPayLoad);
        }
        return lst;
    }

    /**
     * Returns the bytes of the bundled page /guides/<name>/<name>_<section>_<page>.data, or null
     * if reading fails before the copy, in which case loadPage goes on to the stored copy or the
     * server.
     */
    private byte[] readPageResource(String guideName, int secId, int pageId) {
        String fileName = "/guides/" + guideName + "/" + guideName + "_"
                + secId + "_" + pageId + ".data";
        InputStream in = getClass().getResourceAsStream(fileName);
        DataInputStream din = new DataInputStream(in);
        byte[] buffer = new byte[25000];
        int off = 0;
        int read = 0;
        String pageDate = "";
        byte[] payload = null;
        try {
            do {
                read = din.read(buffer, off, 1024);
                off += Math.max(read, 0);
            } while (read > 0);

            // The page is cut to the bytes actually read, so a bundled file that is present but
            // empty yields a zero-length page.
            payload = new byte[off];
            System.arraycopy(buffer, 0, payload, 0, off);
            din.close();
        } catch (Exception e) {
            // no bundled page
        }

        parseTreeResource(pageDate);
        return payload;
    }

}
