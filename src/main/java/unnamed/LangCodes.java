package unnamed;

/**
 * The tables the program is built on: languages, fonts and their glyph files, the two-byte
 * languages' glyph pages, and the weather icon sheet. Other files read some tables under other
 * names; those names are the same arrays.
 */
public interface LangCodes {
    /** Language codes, in the order of their names (strings 115 to 127). Two-byte ones from 8 on */
    String[][] langs = {{"en"}, {"ru"}, {"de"}, {"fr"}, {"es"}, {"it"}, {"pt"}, {"tr"},
                        {"ch_si"}, {"ch_tr"}, {"jp"}, {"ko"}, {"ar"}};

    /** Per font: cell width, cell height (line height), cells per sheet row, fontData slot, ARGB colour */
    int[][] fontInfo = {
        {8, 12, 16, 0, 0xFF000000},
        {8, 12, 16, 0, 0xFF000000},
        {9, 12, 16, 1, 0xFF000000},
        {9, 12, 16, 1, 0xFF000000},
        {8, 12, 16, 0, 0xFF000000},
        {8, 12, 16, 0, 0xFF00008B},
        {8, 12, 16, 0, 0xFF404040},
        {8, 12, 16, 0, 0xFF000000},
        {8, 12, 16, 0, 0xFF000000},
        {8, 12, 16, 0, 0xFF000000},
        {8, 12, 16, 0, 0xFF000000}};

    /** Glyph file of each font under /bin/ */
    String[] binNames = {"font.bin", "font.bin", "bold.bin", "bold.bin", "font.bin", "font.bin",
                         "font.bin", "font.bin", "font.bin", "font.bin", "font.bin"};

    /** Advance of each glyph code, without the gap between glyphs */
    byte[] REGULAR_ADVANCES = {
        0, 1, 3, 7, 5, 7, 7, 1, 2, 2, 5, 7, 1, 3, 1, 3,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 1, 6, 6, 6, 4,
        7, 7, 5, 6, 6, 5, 4, 6, 6, 1, 3, 5, 5, 7, 6, 6,
        5, 6, 6, 5, 5, 6, 7, 7, 6, 7, 6, 2, 3, 2, 6, 5,
        2, 5, 5, 4, 5, 5, 4, 5, 5, 1, 2, 4, 1, 7, 5, 5,
        5, 5, 3, 4, 4, 5, 5, 7, 5, 5, 4, 4, 0, 4, 6, 2,
        7, 5, 6, 5, 6, 5, 5, 0, 7, 5, 7, 5, 7, 7, 6, 4,
        5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 3, 6, 5, 7, 7,
        6, 5, 6, 5, 7, 5, 0, 5, 4, 6, 4, 7, 5, 0, 2, 5,
        5, 0, 7, 5, 6, 5, 5, 4, 4, 4, 0, 4, 5, 2, 5, 1,
        5, 1, 1, 5, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        7, 5, 5, 5, 7, 5, 7, 5, 6, 6, 6, 6, 7, 6, 6, 6,
        5, 6, 5, 6, 7, 6, 7, 5, 7, 7, 6, 7, 5, 6, 7, 5,
        5, 5, 4, 4, 6, 5, 7, 4, 5, 5, 5, 6, 6, 5, 5, 5,
        5, 4, 5, 5, 7, 5, 6, 4, 7, 7, 6, 6, 4, 4, 7, 4};
    byte[] BOLD_ADVANCES = {
        0, 2, 3, 7, 5, 8, 8, 1, 3, 3, 5, 7, 2, 3, 2, 4,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 6, 6, 6, 4,
        8, 8, 6, 6, 7, 5, 5, 7, 7, 2, 3, 6, 5, 8, 7, 7,
        6, 7, 7, 6, 6, 7, 8, 8, 7, 8, 6, 3, 4, 3, 6, 5,
        2, 6, 6, 5, 6, 6, 5, 6, 6, 2, 3, 6, 2, 8, 6, 6,
        6, 6, 4, 5, 5, 6, 6, 8, 6, 6, 4, 5, 0, 5, 6, 2,
        8, 6, 7, 6, 7, 6, 6, 0, 8, 6, 8, 6, 8, 8, 6, 5,
        5, 6, 5, 6, 5, 6, 5, 6, 4, 4, 4, 4, 7, 6, 8, 8,
        7, 6, 7, 6, 8, 6, 0, 6, 5, 6, 4, 8, 6, 0, 3, 6,
        6, 0, 8, 6, 7, 6, 6, 4, 5, 4, 0, 4, 6, 2, 6, 2,
        6, 2, 2, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        8, 6, 6, 5, 8, 5, 8, 6, 7, 7, 7, 7, 8, 7, 7, 7,
        6, 6, 6, 7, 8, 7, 8, 6, 8, 8, 7, 8, 6, 6, 8, 6,
        6, 6, 5, 4, 7, 6, 8, 5, 5, 5, 6, 6, 6, 5, 6, 5,
        6, 5, 6, 6, 8, 6, 6, 5, 8, 8, 7, 8, 5, 4, 8, 5};
    byte[][] glyphWidths = {REGULAR_ADVANCES, REGULAR_ADVANCES, BOLD_ADVANCES, BOLD_ADVANCES,
                            REGULAR_ADVANCES, REGULAR_ADVANCES, REGULAR_ADVANCES, REGULAR_ADVANCES,
                            REGULAR_ADVANCES, REGULAR_ADVANCES, REGULAR_ADVANCES};

    /** Non-zero for a two-byte language: its text is 16-bit and its glyph pages must be loaded */
    int[] langKind = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    /** glyphMaps and glyphData slot of each language; both Chinese forms share one glyph set */
    int[] tableIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    /** Glyph pages of 256 glyphs per language, from language 6 on */
    int[] tableSizes = {0, 0, 3, 3, 2, 2, 1};
    /** Code-to-glyph map per language, from language 6 on */
    String[] resourcePaths = {"", "", "/bin/ch/map.bin", "/bin/ch/map.bin", "/bin/jp/map.bin",
                              "/bin/ko/map.bin", "/bin/ar/map.bin"};
    /** Name of a language's glyph pages: resource /bin/<p>/bin<n>, record store bin_<p>_<n> */
    String[] binPrefixes = {"en", "ru", "de", "fr", "es", "it", "pt", "tr", "ch", "ch", "jp", "ko", "ar"};
    /** Rows per two-byte glyph; also the line height of 16-bit text */
    int[] cjkSize = {12, 12, 12, 12, 12, 12, 12, 12, 14, 14, 14, 14, 14};
    /** Columns per two-byte glyph */
    int[] cjkCols = {8, 8, 8, 8, 8, 8, 8, 8, 14, 14, 14, 14, 14};
    /** Line step of two-byte paragraphs */
    int[] lineSpacings = {13, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15};
    /** Row 0: advance of each Arabic glyph, in map order */
    int[][] arabicAdvances = {{2, 4, 4, 2, 2, 2, 2, 2, 7, 2, 2, 2, 2, 8, 9, 2, 2, 4, 4, 8, 9, 2, 2, 8,
                             9, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 4, 4, 5, 4, 5, 11, 12, 7,
                             8, 7, 8, 11, 7, 8, 11, 11, 7, 8, 8, 9, 7, 7, 9, 7, 7, 5, 4, 5, 4, 4, 4, 4,
                             9, 9, 4, 4, 7, 7, 4, 4, 7, 7, 4, 5, 6, 7, 2, 2, 5, 6, 4, 5, 6, 7, 2, 2,
                             4, 4, 4, 4, 4, 4, 7, 7, 7, 7, 2, 2, 5, 5, 5, 5}};

    /** Weather code from the server to its cell in /gfx/weather/all.png */
    int[] imageIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /** x, y, width, height of each cell */
    int[] imageRects = {0, 0, 32, 32, 32, 0, 32, 32, 64, 0, 32, 32, 0, 32, 32, 32, 32, 32, 32, 32, 64, 32, 32, 32,
                        0, 64, 32, 32, 32, 64, 32, 32, 64, 64, 32, 32};

    int[][] glyphSizes = fontInfo, fontMetrics = fontInfo, metrics = fontInfo, fontTable = fontInfo,
            layoutTable = fontInfo, sizeTable = fontInfo, styleMetrics = fontInfo;
    String[][] langCodes = langs, langTable = langs, CODES = langs;
    int[] glyphMapIndex = tableIds;
}
