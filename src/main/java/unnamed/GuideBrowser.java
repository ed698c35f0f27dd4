/*
 * Runs a four-level guide browser on owner's screen: a menu of installed guides at depth 0, one
 * guide's section list at depth 1, a section's page list at depth 2 and a single page at depth 3.
 * Each select key stores the cursor in history[depth][0], raises depth and calls dispatchState,
 * which rebuilds that level's ItemList and hands it to owner.activeList. Trees and pages come
 * first from bundled resources, then from owner.store, and otherwise from HTTP requests. Replies
 * to requests 11, 12 and 13 arrive in onResponse, which parses them, saves them back to the store
 * and shows the result. start must run before keys are handled, since it resets depth and fills
 * guideNames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public final class GuideBrowser extends BaseScreen implements CommandListener {
    /**
     * Host screen whose store, http, status and state calls every level goes through.
     */
    public MainCanvas owner;
    public ItemList list;
    /**
     * Row of CommandListener.langCodes whose first column goes into every request URL; start
     * copies it from owner.mode.
     */
    public int langIndex = 0;
    /**
     * When true, the select key sends a purchase request for the cursor row instead of descending;
     * entering a guide clears it.
     */
    public boolean purchaseMode = false;

    /**
     * Current level, 0 to 3; onKey never descends past 3 and onFailure or an error reply steps it
     * back by one.
     */
    private int depth;
    /**
     * history[d][0] is the cursor chosen at level d, so history[1][0] is the open section's index
     * and history[2][0] the open page's index.
     */
    private int[][] history = new int[4][2];
    /**
     * Element 0 is a root entry holding only the guide title; each later element is a section with
     * its page titles in pages.
     */
    private Vector sections;
    /**
     * Installed guide names as packed bytes; dispatchState unpacks the chosen one.
     */
    private Vector guideNames;
    /**
     * Guide names from the web list, Util.encode'd, indexed by requestPurchase.
     */
    private Vector guideList;
    /**
     * Unpacked name bytes of the open guide, decoded for every URL and store key.
     */
    private byte[] currentGuide;
    /**
     * Page and section of the page being loaded, read back by the page reply to save it in the
     * right slot.
     */
    private int pageIndex;
    private int sectionIndex;
    /**
     * Page indices of the current section that still need fetching; an entry becomes -1 once its
     * text has arrived.
     */
    private int[] missingPages;
    /**
     * Fetched text for the placeholder pages, slot k belonging to missingPages[k].
     */
    private byte[][] pageBytes = new byte[4][];
    /**
     * Number of placeholder pages; zero makes a page reply count as a single page view, not a
     * batch fill.
     */
    private int missingCount;
    private int pendingIndex;
    /**
     * pageDates[s][p] is when page p of section s was saved, 0 if never; row s belongs to sections
     * element s+1.
     */
    public long[][] pageDates;

    public GuideBrowser(MainCanvas owner) {
        // Nothing is loaded here; start does the setup.
        new Stack();
        this.owner = owner;
    }

    public final void start() {
        // Resets to the menu with a fresh copy of the installed names, so calling start after a
        // reply rebuilds depth 0 from the store.
        this.langIndex = owner.mode;
        this.depth = 0;
        this.guideNames = new Vector();
        owner.store.fillGuideNames(this.guideNames);
        owner.setState(10, 7, 1);
        dispatchState(0);
    }

    /**
     * Drops every vector, buffer and the list; start does not recreate history, so use this only
     * when the screen is finished.
     */
    public final void release() {
        if (this.sections != null) {
            this.sections.removeAllElements();
            this.sections = null;
        }
        this.history = null;
        if (this.guideNames != null) {
            this.guideNames.removeAllElements();
            this.guideNames = null;
        }
        if (this.guideList != null) {
            this.guideList.removeAllElements();
            this.guideList = null;
        }
        this.currentGuide = null;
        this.pageBytes = null;
        if (this.list != null) {
            this.list.dispose();
            this.list = null;
        }
    }

    /**
     * childIndex is the cursor picked at the level above, so depth 1 gets the menu row, depth 2
     * the section row and depth 3 the page row.
     */
    private void dispatchState(int childIndex) {
        switch (this.depth) {
            case 0:
                owner.setState(10, 7, 1);
                this.list = null;
                Util.clearLayout();
                buildMenu();
                this.list.reset();
                owner.activeList = this.list;
                break;
            case 1:
                // Cursor 0 is the web-list entry; cursor n above 0 is guideNames element n-1, so
                // cursor 2 opens the second installed guide.
                if (childIndex == 0) {
                    requestGuideList();
                    break;
                }
                this.purchaseMode = false;
                childIndex--;
                owner.setState(10, 7, 1);
                this.currentGuide = (byte[]) this.guideNames.elementAt(childIndex);
                this.currentGuide = Util.unpack(this.currentGuide);
                String guideName = Util.decode(this.currentGuide).trim();
                // Lookup order is bundled tree resource, then stored sections, then the server; an
                // empty stored vector also goes to the server, and the reply finishes this level
                // in onResponse.
                this.sections = loadTreeResource(guideName);
                if (this.sections == null) {
                    this.sections = owner.store.loadSections(guideName);
                    if (this.sections == null) {
                        requestTree(guideName);
                        return;
                    }
                    if (this.sections.size() == 0) {
                        requestTree(guideName);
                        return;
                    }
                }
                // Stored save times say which pages are cached; without them a zeroed table sized
                // to the tree is built.
                this.pageDates = owner.store.loadPageIds(guideName);
                if (this.pageDates == null) {
                    initPageRecords();
                }
                this.list = null;
                Util.clearLayout();
                showSections(this.sections);
                this.list.reset();
                // Restores the cursor this level had before, so coming back lands on the same
                // section.
                this.list.setCursor(this.history[this.depth][0]);
                this.list.scrollTo(this.history[this.depth][0]);
                break;
            case 2:
                owner.setState(10, 7, 1);
                // Element 0 is the root, so cursor 0 opens sections element 1.
                GuideSection child = (GuideSection) this.sections.elementAt(childIndex + 1);
                markMissingPages(child);
                // With every page title present the menu is shown now; otherwise the placeholders
                // are fetched one by one and the last reply shows the menu.
                if (this.missingCount == 0) {
                    showPageMenu(child);
                    break;
                }
                requestNextPage();
                break;
            case 3:
                // The page is taken from a resource, the store or the server, in that order.
                loadPageData(childIndex);
                break;
            default:
                break;
        }
        Util.clearLayout();
    }

    /**
     * Rows are a non-selectable header, the web-list entry, then one selectable row per installed
     * guide, which is the order dispatchState's cursor mapping assumes.
     */
    private void buildMenu() {
        int guideCount = this.guideNames.size();
        this.list = new ItemList(156, 167);
        // Built-in text is used when useDefaultTexts is set, otherwise owner.texts[40].
        byte[] installedGuides = MainCanvas.useDefaultTexts() ? Util.encode("Instaled Guides").getBytes() : owner.texts[40];
        ListItem item = new ListItem(installedGuides, 2, -1, 3, false, 148, 0);
        this.list.add(item);
        installedGuides = Util.encode("Guide in WEB").getBytes();
        item = new ListItem(installedGuides, 2, -1, 5, true, 148, 0);
        this.list.add(item);
        for (int i = 0; i < guideCount; i++) {
            byte[] guideName = (byte[]) this.guideNames.elementAt(i);
            item = new ListItem(guideName, 2, -1, 5, true, 148, 0);
            this.list.add(item);
        }
        this.list.arrange(2);
        owner.setState(10, 7, 1);
        owner.activeList = this.list;
    }

    private void requestGuideList() {
        String url = new StringBuffer()
            .append("http://guides.example/amr/getallguides.php?cmd=get_all_guides_list&lang=")
            .append(CommandListener.langCodes[this.langIndex][0])
            .append("&imei=")
            .append(owner.imei)
            .append("&c=")
            .append(owner.clientId)
            .toString();
        // Id 12 routes the reply to the guide-list branch of onResponse.
        HttpRequest request = new HttpRequest(12, url, null, null);
        owner.http.request(request, this);
        owner.http.send();
    }

    private void requestTree(String guideName) {
        String url = new StringBuffer()
            .append("http://guides.example/amr/guides.php?cmd=get_tree&lang=")
            .append(CommandListener.langCodes[this.langIndex][0])
            .append("&guidename=")
            .append(GuideScreen.urlEncode(guideName))
            .append("&imei=")
            .append(owner.imei)
            .append("&c=")
            .append(owner.clientId)
            .toString();
        // Id 11 routes the reply to the tree branch of onResponse; depth has already been raised
        // to 1.
        HttpRequest request = new HttpRequest(11, url, null, null);
        owner.http.request(request, this);
        owner.http.send();
    }

    /**
     * Builds one row per section, skipping the root, each as long as that section's page list,
     * with zeros meaning never saved; root plus sections of 4 and 2 pages gives rows of length 4
     * and 2. sections must hold at least the root.
     */
    private void initPageRecords() {
        if (this.sections != null) {
            int sectionCount = this.sections.size();
            this.pageDates = new long[sectionCount - 1][];
            for (int i = 1; i < sectionCount; i++) {
                GuideSection sec = (GuideSection) this.sections.elementAt(i);
                int pageCount = sec.pages.size();
                this.pageDates[i - 1] = new long[pageCount];
            }
        }
    }

    /**
     * Element 0 must exist; its name becomes the non-selectable header and each later section a
     * selectable row.
     */
    private void showSections(Vector sections) {
        int count = sections.size();
        GuideSection first = (GuideSection) sections.elementAt(0);
        this.list = new ItemList(156, 167);
        ListItem header = new ListItem(first.name, 2, -1, 3, false, 148, 0);
        this.list.add(header);
        for (int i = 1; i < count; i++) {
            GuideSection sec = (GuideSection) sections.elementAt(i);
            ListItem item = new ListItem(sec.name, 2, -1, 5, true, 148, 0);
            this.list.add(item);
        }
        this.list.arrange(2);
        owner.activeList = this.list;
    }

    public final void onKey(int keyCode) {
        // Steps back one level through owner.back; the level above is rebuilt with the cursor that
        // led to it, history[depth-1][0], and then gets its own cursor back.
        if (owner.flags & keyCode == 6) {
            owner.back();
            // A request left running by another screen is cancelled on the menu, at depth 0.
            if (this.depth > 0) {
                this.depth--;
            }
            if (this.depth > 0) {
                dispatchState(this.history[this.depth - 1][0]);
                this.list.setCursor(this.history[this.depth][0]);
            }
            return;
        }
        // Other keys are ignored while owner.busy is set.
        if (owner.busy)
            return;
        switch (keyCode) {
            case 1:
                this.list.moveUp();
                break;
            case 3:
                this.list.moveDown();
                break;
            case 5:
            case 7:
                // The page view is the deepest level, so select does nothing there.
                if (this.depth >= 3)
                    break;
                {
                    int cursor = this.list.getCursor();
                    // In purchase mode the row is bought, not opened, and depth stays the same.
                    if (this.purchaseMode) {
                        requestPurchase(cursor);
                        return;
                    }
                    // Saving the cursor before descending is what lets the back key restore it
                    // later.
                    this.history[this.depth][0] = cursor;
                    this.depth++;
                    dispatchState(cursor);
                }
                break;
            // Back from depth 2 to 1 calls dispatchState(history[0][0]), reopening the same guide
            // with the cursor set to history[1][0]; from 1 to 0 it rebuilds the menu.
            case 6:
                if (this.depth > 0) {
                    this.depth--;
                    if (this.depth > 0) {
                        dispatchState(this.history[this.depth - 1][0]);
                        this.list.setCursor(this.history[this.depth][0]);
                        this.list.scrollTo(this.history[this.depth][0]);
                    } else {
                        dispatchState(0);
                        this.list.setCursor(this.history[this.depth][0]);
                        this.list.scrollTo(this.history[this.depth][0]);
                    }
                } else if (this.depth == 0) {
                    // At the menu, back sets owner.exitCode to 1 instead of changing depth.
                    owner.exitCode = 1;
                }
                break;
        }
    }

    // Pages marked ".ULL" in the tree still have to be downloaded
    private void markMissingPages(GuideSection section) {
        // Only a title of exactly four bytes equal to the marker counts; pages [A, marker, B,
        // marker] give missingPages [1, 3, 0, 0] and missingCount 2. pageBytes is resized for the
        // fetched texts.
        int pageCount = section.pages.size();
        this.missingPages = new int[pageCount];
        this.pageBytes = new byte[pageCount][];
        this.missingCount = 0;
        for (int i = 0; i < pageCount; i++) {
            byte[] page = (byte[]) section.pages.elementAt(i);
            if (page.length == 4) {
                boolean isMissing = (page[0] == 46) & (page[1] == 85) & (page[2] == 76) & (page[3] == 76);
                if (isMissing) {
                    this.missingPages[this.missingCount] = i;
                    this.missingCount++;
                }
            }
        }
    }

    /**
     * Regular titles become selectable rows; each placeholder is replaced in place by the parsed
     * rows of the next pageBytes entry.
     */
    private void showPageMenu(GuideSection section) {
        this.list = null;
        Util.clearLayout();
        int pageCount = section.pages.size();
        this.list = new ItemList(156, 167);
        ListItem header = new ListItem(section.name, 2, -1, 3, false, 148, 0);
        this.list.add(header);
        int loadedCount = 0;
        for (int i = 0; i < pageCount; i++) {
            byte[] page = (byte[]) section.pages.elementAt(i);
            if (page.length == 4) {
                // A "Null" entry is replaced by the text of the next downloaded page
                if ((page[0] == 46) & (page[1] == 85) & (page[2] == 76) & (page[3] == 76)) {
                    // loadedCount walks pageBytes in placeholder order, the same order
                    // requestNextPage fills it in, so the k-th placeholder gets the k-th fetched
                    // text.
                    byte[] data = new byte[10000];
                    Util.copyBlock(this.pageBytes[loadedCount], data, 0, 148, 4, 2);
                    Vector items = Util.parseItems(data, 148, 4, 2, 0);
                    for (int j = 0; j < items.size(); j++) {
                        ListItem item = (ListItem) items.elementAt(j);
                        // Inline rows take the same non-selectable style and width as rows in
                        // showPage.
                        item.kind = 2;
                        item.style = 4;
                        item.bold = false;
                        item.italic = false;
                        item.width = 148;
                        this.list.add(item);
                    }
                    loadedCount++;
                    continue;
                }
            }
            ListItem item = new ListItem(page, 2, -1, 5, true, 148, 0);
            this.list.add(item);
        }
        this.list.arrange(2);
        this.list.reset();
        owner.activeList = this.list;
    }

    private void requestNextPage() {
        // The loop stops at the first entry not yet -1 and leaves pendingIndex on it; missingPages
        // [-1, 3] fetches page 3 into slot 1.
        this.pendingIndex = 0;
        int pageId = -1;
        for (int i = 0; i < this.missingCount && (pageId = this.missingPages[i]) < 0; i++)
            this.pendingIndex++;
        // pageId stays -1 when every placeholder is done or missingCount is zero, which ends the
        // batch.
        if (pageId >= 0) {
            String guideName = Util.decode(this.currentGuide);
            // The section id in the URL is the cursor at depth 1, the same index that keys
            // pageDates.
            int sectionIdx = this.history[1][0];
            String url = new StringBuffer()
                .append("http://guides.example/amr/guides.php?cmd=get_guide_page&lang=")
                .append(CommandListener.langCodes[this.langIndex][0])
                .append("&guidename=")
                .append(GuideScreen.urlEncode(guideName))
                .append("&secid=")
                .append(sectionIdx)
                .append("&pageid=")
                .append(pageId)
                .append("&imei=")
                .append(MainCanvas.instance().imei)
                .append("&c=")
                .append(owner.clientId)
                .toString();
            HttpRequest request = new HttpRequest(13, url, null, null);
            owner.http.request(request, this);
            owner.http.send();
        } else {
            owner.setStatus(-1);
            this.missingCount = 0;
            // All placeholders are filled, so the page list for the open section is shown.
            GuideSection section = (GuideSection) this.sections.elementAt(this.history[1][0] + 1);
            showPageMenu(section);
        }
    }

    /**
     * Tries the bundled page, then the stored copy, and goes to the server only when neither is
     * found.
     */
    private void loadPageData(int pageIdx) {
        byte[] data = null;
        String guideName = Util.decode(this.currentGuide);
        // Set before any request so the page reply can save under this section and page.
        this.pageIndex = pageIdx;
        this.sectionIndex = this.history[1][0];
        data = loadPageResource(guideName, this.sectionIndex, pageIdx);
        if (data != null) {
            showPage(data);
        } else {
            // Only a nonzero save time sends the lookup to the store; key gp_G_1_2 is page 2 of
            // section 1 of guide G.
            long savedDate = this.pageDates[this.sectionIndex][pageIdx];
            if (savedDate > 0L) {
                String key = new StringBuffer()
                    .append("gp_")
                    .append(guideName)
                    .append("_")
                    .append(this.sectionIndex)
                    .append("_")
                    .append(this.pageIndex)
                    .toString();
                data = owner.store.loadPage(key);
                if (data == null) {
                    requestPage(guideName, this.sectionIndex, pageIdx);
                } else {
                    showPage(data);
                }
            } else {
                requestPage(guideName, this.sectionIndex, pageIdx);
            }
        }
    }

    /**
     * The status is shown while the page builds and cleared afterwards; the header is the page
     * title at sections[history[1][0]+1].pages[history[2][0]].
     */
    private void showPage(byte[] pageData) {
        owner.setState(-1, -1, 1);
        owner.setStatus(132);
        this.list = null;
        Util.clearLayout();
        byte[] data = new byte[10000];
        Util.copyBlock(pageData, data, 0, 148, 4, 2);
        Vector items = Util.parseItems(data, 148, 4, 2, 0);
        int sectionIdx = this.history[1][0] + 1;
        GuideSection section = (GuideSection) this.sections.elementAt(sectionIdx);
        byte[] title = (byte[]) section.pages.elementAt(this.history[2][0]);
        this.list = new ItemList(156, 167);
        ListItem header = new ListItem(title, 2, -1, 3, false, 148, 0);
        this.list.add(header);
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            // Each row's payload is expanded before display.
            item.payload = Util.expand(item.payload);
            item.kind = 2;
            item.style = 4;
            item.bold = false;
            item.italic = false;
            item.width = 148;
            item.offset = 0;
            this.list.add(item);
        }
        this.list.arrange(2);
        Util.clearLayout();
        owner.setStatus(-1);
        owner.setState(-1, 7, 1);
        owner.activeList = this.list;
    }

    private void requestPage(String guideName, int sectionIdx, int pageIdx) {
        String url = new StringBuffer()
            .append("http://guides.example/amr/guides.php?cmd=get_guide_page&lang=")
            .append(CommandListener.langCodes[this.langIndex][0])
            .append("&guidename=")
            .append(GuideScreen.urlEncode(guideName))
            .append("&secid=")
            .append(sectionIdx)
            .append("&pageid=")
            .append(pageIdx)
            .append("&imei=")
            .append(MainCanvas.instance().imei)
            .append("&c=")
            .append(owner.clientId)
            .toString();
        // Id 13 sends the reply to the page branch of onResponse, which treats it as one page
        // because missingCount is zero.
        HttpRequest request = new HttpRequest(13, url, null, null);
        owner.http.request(request, this);
        owner.http.send();
    }

    private void requestPurchase(int index) {
        // An index outside the web list, or no list yet, sends nothing.
        if (this.guideList != null && index < this.guideList.size()) {
            byte[] guideBytes = Util.unpack((byte[]) this.guideList.elementAt(index));
            String guideName = Util.decode(guideBytes);
            String url = new StringBuffer()
                .append("http://guides.example/amr/guides.php?cmd=pay_guide&lang=")
                .append(CommandListener.langCodes[this.langIndex][0])
                .append("&guidename=")
                .append(guideName)
                .append("&imei=")
                .append(MainCanvas.instance().imei)
                .append("&c=")
                .append(owner.clientId)
                .toString();
            // No id-15 branch exists in onResponse, so its reply returns without setting dirty.
            HttpRequest request = new HttpRequest(15, url, null, null);
            owner.http.request(request, this);
            owner.http.send();
        }
    }

    /**
     * Dispatches on request id: 11 is the tree, 12 the guide list and 13 a page. Other ids return
     * before dirty is set, as do guide-list replies other than the list.
     */
    public final void onResponse(int requestId, String response, byte[] rawData) {
        switch (requestId) {
            default:
                return;
            case 11:
                // Success needs the prefix at the very start of the reply.
                if (response.indexOf("VTGETTREE|0|") == 0) {
                    owner.setStatus(-1);
                    this.sections = parseTree(response);
                    if (this.sections == null) {
                        return;
                    }
                    int count = this.sections.size();
                    // An empty tree counts as a failure: onFailure steps depth back and shows
                    // error 0, then errorCode is set.
                    if (count > 0) {
                        String guideName = Util.decode(this.currentGuide);
                        // The tree is stored so the next visit skips the server.
                        owner.store.saveSections(guideName, this.sections);
                        showSections(this.sections);
                        this.list.reset();
                        // Restores the cursor this level had before.
                        this.list.setCursor(this.history[this.depth][0]);
                        this.list.scrollTo(this.history[this.depth][0]);
                        this.pageDates = owner.store.loadPageIds(guideName);
                        if (this.pageDates == null) {
                            initPageRecords();
                        }
                        owner.activeList = this.list;
                    } else {
                        onFailure(0);
                        owner.errorCode = 112;
                    }
                } else if (response.indexOf("VTERROR0") == 0) {
                    owner.setStatus(-1);
                    // Depth was raised before the request, so an error reply steps it back.
                    this.depth--;
                    owner.showMessage(158);
                    return;
                } else if (response.indexOf("VTERROR2") == 0) {
                    owner.setStatus(-1);
                    this.depth--;
                    owner.showMessage(158);
                    return;
                } else {
                    onFailure(0);
                    owner.errorCode = 112;
                }
                break;
            case 12:
                if (response.indexOf("VTGETGUIDELIST|0|") == 0) {
                    // Newlines and tabs become spaces before the list is split on semicolons.
                    response = response.replace('\n', ' ');
                    response = response.replace('\t', ' ');
                    parseGuideList(response);
                    owner.setStatus(-1);
                    owner.store.saveGuideList(this.guideList);
                    // start rebuilds the menu from the store after the new list is saved.
                    start();
                } else if (response.indexOf("VTERROR0") == 0) {
                    owner.setStatus(-1);
                    start();
                    owner.showMessage(171);
                    return;
                } else if (response.indexOf("VTERROR2") == 0) {
                    owner.setStatus(-1);
                    start();
                    owner.showMessage(158);
                    return;
                } else {
                    // any other reply is a server error as well
                    owner.setStatus(-1);
                    start();
                    owner.showMessage(158);
                    return;
                }
                break;
            case 13:
                if (response.indexOf("VTERROR0") == 0) {
                    owner.setStatus(-1);
                    this.depth--;
                    owner.showMessage(158);
                } else if (response.indexOf("VTERROR2") == 0) {
                    owner.setStatus(-1);
                    this.depth--;
                    owner.showMessage(158);
                } else if (this.missingCount == 0) {
                    owner.setStatus(-1);
                    String pageText = extractPage(response);
                    byte[] pageData = pageText.getBytes();
                    String guideName = Util.decode(this.currentGuide);
                    long saved = MainCanvas.instance().store.savePage(guideName, this.sectionIndex, this.pageIndex, pageData);
                    // A save time is recorded only when savePage returns a positive value.
                    if (saved > 0L) {
                        long now = Util.now();
                        this.pageDates[this.sectionIndex][this.pageIndex] = now;
                    }
                    showPage(pageText.getBytes());
                    MainCanvas.instance().store.savePageIds(this.pageDates, Util.decode(this.currentGuide));
                } else {
                    // In a batch fill the text goes into the pending slot, that slot is marked -1
                    // and saved, then the next placeholder is requested.
                    String pageText = extractPage(response);
                    this.pageBytes[this.pendingIndex] = pageText.getBytes();
                    this.sectionIndex = this.history[1][0];
                    this.pageIndex = this.missingPages[this.pendingIndex];
                    this.missingPages[this.pendingIndex] = -1;
                    long saved = MainCanvas.instance().store.savePage(Util.decode(this.currentGuide), this.sectionIndex, this.pageIndex, pageText.getBytes());
                    if (saved > 0L) {
                        long now = Util.now();
                        this.pageDates[this.sectionIndex][this.pageIndex] = now;
                        MainCanvas.instance().store.savePageIds(this.pageDates, Util.decode(this.currentGuide));
                    }
                    requestNextPage();
                }
                break;
        }
        // Reached by tree replies other than the two error prefixes and a null parse, by a good
        // guide list, and by every page reply.
        owner.dirty = true;
    }

    /**
     * After the prefix, fields are split by backslashes: the guide title, then each section title
     * followed by its page titles. A ']' after a backslash ends a section, and it and the next
     * character are skipped. Payload G\S1\P1\P2\]xS2\]x yields root G, S1 with P1 and P2, and S2
     * with none. A section is added only once its ']' is found.
     */
    private Vector parseTree(String raw) {
        Vector result = null;
        int marker = raw.indexOf("VTGETTREE|0|");
        if (marker != 0)
            return result;
        result = new Vector();
        String payload = raw.substring("VTGETTREE|0|".length());
        // An empty first field adds no root, so element 0 is then a real section.
        int split = payload.indexOf('\\');
        if (split > 0) {
            String guideTitle = payload.substring(0, split);
            payload = payload.substring(split + 1);
            GuideSection section = new GuideSection();
            section.name = guideTitle.getBytes();
            result.addElement(section);
        }
        split = payload.indexOf('\\');
        while (split > 0) {
            String sectionTitle = payload.substring(0, split);
            payload = payload.substring(split + 1);
            GuideSection section = new GuideSection();
            section.name = sectionTitle.getBytes();
            char lookahead = payload.charAt(0);
            if (lookahead == ']') {
                payload = payload.substring(2);
                result.addElement(section);
            } else {
                split = payload.indexOf('\\');
                while (split > 0) {
                    String pageTitle = payload.substring(0, split);
                    payload = payload.substring(split + 1);
                    section.pages.addElement(pageTitle.getBytes());
                    lookahead = payload.charAt(0);
                    if (lookahead == ']') {
                        payload = payload.substring(2);
                        result.addElement(section);
                        break;
                    }
                    split = payload.indexOf('\\');
                    if (split <= 0)
                        break;
                }
            }
            split = payload.indexOf('\\');
        }
        return result;
    }

    /**
     * Entries end in ';' and are trimmed and encoded; A; B; gives A and B, text after the last ';'
     * is dropped, and an empty leading entry stops parsing.
     */
    private void parseGuideList(String raw) {
        int marker = raw.indexOf("VTGETGUIDELIST|0|");
        if (marker != 0)
            return;
        String payload = raw.substring("VTGETGUIDELIST|0|".length());
        // The list is reused and cleared, so each reply replaces the previous one.
        if (this.guideList == null) {
            this.guideList = new Vector();
        }
        this.guideList.removeAllElements();
        byte[] payloadBytes = null;
        String entry = null;
        String entryEncoded = null;
        int split = payload.indexOf(";");
        while (split > 0) {
            entry = payload.substring(0, split);
            payload = payload.substring(split + 1);
            entry = entry.trim();
            entryEncoded = Util.encode(entry);
            payloadBytes = entryEncoded.getBytes();
            this.guideList.addElement(payloadBytes);
            split = payload.indexOf(";");
        }
    }

    /**
     * Returns everything after the prefix, or an empty string when the reply does not start with
     * it.
     */
    private static String extractPage(String raw) {
        int marker = raw.indexOf("VTGETGUIDEPAGE|0|");
        if (marker != 0)
            return "";
        String paragraphs = raw.substring("VTGETGUIDEPAGE|0|".length());
        return paragraphs;
    }

    /**
     * Steps depth back one level; id 171 also calls owner back, and every call here passes 0.
     */
    public final void onFailure(int requestId) {
        this.depth--;
        if (requestId == 171)
            MainCanvas.instance().back();
        MainCanvas.instance().showError(0);
    }

    /**
     * Reads /guides/<name>/<name>.tree; a missing resource or a file too big for the buffer throws
     * inside the try, leaves rawText empty and returns null, so the caller falls back to the
     * store.
     */
    private Vector loadTreeResource(String guideName) {
        Vector result = null;
        String rawText = "";
        try {
            String resourcePath = new StringBuffer()
                .append("/guides/")
                .append(guideName)
                .append("/")
                .append(guideName)
                .append(".tree")
                .toString();
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(stream);
            byte[] chunk = new byte[15000];
            int totalRead = 0;
            int bytesRead = 0;
            // Reads in 1024-byte steps until the end of the stream.
            do {
                bytesRead = dis.read(chunk, totalRead, 1024);
                // read returns -1 at the end of the stream, which must not shrink the total.
                totalRead += Math.max(bytesRead, 0);
            } while (bytesRead > 0);
            byte[] trimmed = new byte[totalRead];
            System.arraycopy(chunk, 0, trimmed, 0, totalRead);
            rawText = Util.decode(trimmed);
            dis.close();
        } catch (Exception ex) {}
        if (rawText.length() > 0) {
            result = parseTreeString(rawText);
        }
        return result;
    }

    /**
     * Same grammar as parseTree without the reply prefix, used for bundled tree files.
     */
    private static Vector parseTreeString(String raw) {
        Vector result = new Vector();
        int split = raw.indexOf('\\');
        if (split > 0) {
            String guideTitle = raw.substring(0, split);
            raw = raw.substring(split + 1);
            GuideSection rootSection = new GuideSection();
            rootSection.name = guideTitle.getBytes();
            result.addElement(rootSection);
        }
        split = raw.indexOf('\\');
        while (split > 0) {
            String pageTitle = raw.substring(0, split);
            raw = raw.substring(split + 1);
            GuideSection section = new GuideSection();
            section.name = pageTitle.getBytes();
            char lookahead = raw.charAt(0);
            if (lookahead == ']') {
                raw = raw.substring(2);
                result.addElement(section);
            } else {
                int innerSplit = raw.indexOf('\\');
                while (innerSplit > 0) {
                    String subPageTitle = raw.substring(0, innerSplit);
                    raw = raw.substring(innerSplit + 1);
                    section.pages.addElement(subPageTitle.getBytes());
                    lookahead = raw.charAt(0);
                    if (lookahead == ']') {
                        raw = raw.substring(2);
                        result.addElement(section);
                        break;
                    }
                    innerSplit = raw.indexOf('\\');
                    if (innerSplit <= 0)
                        break;
                }
            }
            split = raw.indexOf('\\');
        }
        return result;
    }

    /**
     * Reads /guides/<name>/<name>_<section>_<page>.data into a buffer of up to 25000 bytes; any
     * exception leaves data null, which makes loadPageData try the store.
     */
    private byte[] loadPageResource(String guideName, int sectionIdx, int pageIdx) {
        byte[] data = null;
        String resourcePath = new StringBuffer()
            .append("/guides/")
            .append(guideName)
            .append("/")
            .append(guideName)
            .append("_")
            .append(sectionIdx)
            .append("_")
            .append(pageIdx)
            .append(".data")
            .toString();
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(stream);
        byte[] chunk = new byte[25000];
        int totalRead = 0;
        int bytesRead = 0;
        String rawText = "";
        try {
            do {
                bytesRead = dis.read(chunk, totalRead, 1024);
                totalRead += Math.max(bytesRead, 0);
            } while (bytesRead > 0);
            data = new byte[totalRead];
            System.arraycopy(chunk, 0, data, 0, totalRead);
            dis.close();
        } catch (Exception ex) {}
        parseTreeString(rawText);
        return data;
    }
}
