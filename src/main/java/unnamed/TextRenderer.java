/*
 * Draws, measures and wraps text in a bitmap font on a MIDP Graphics. Text is held either as one
 * byte per code, or as two bytes per code (big-endian) when the language's langKind entry is
 * nonzero; for lang -1 the two-byte form is used when MainCanvas.isCjkLang() is true, with
 * selectedLang. The dispatchers drawText, wrapBytes, measureWrappedBytes and drawStyledLine all
 * choose between the two paths by that rule. Paragraph drawers call a wrap routine to copy one
 * line into a scratch buffer, draw it, add the absolute returned count to start, and stop after a
 * zero or negative count. The markup drawers share the static currentFont, previousFont and
 * fontImage through setFont and restoreFont, which keep only one saved level. The remaining
 * helpers convert between characters and font codes, draw and encode numbers, rotate images with a
 * table-based sine, and pack the current time as BCD.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. The tables glyphSizes, glyphWidths, langKind, cjkCols, cjkSize,
 * lineSpacings, glyphMapIndex and arabicAdvances are not declared here and reach this class
 * through LangCodes. As used below, glyphSizes[font] holds the cell width, the cell height, the
 * number of cells per row of the font image, and an index into MainCanvas.fontData.
 */
public final class TextRenderer implements LangCodes {
    /**
     * Font saved by setFont for restoreFont to return to. Only one level is kept, so a second
     * setFont before restoreFont overwrites it.
     */
    public static int previousFont = 4;
    /**
     * Font index the markup drawers draw with; apart from its initial value, setFont and
     * restoreFont are its only writers here.
     */
    public static int currentFont = 4;
    /**
     * Cached image for currentFont, kept in step by setFont and restoreFont. It is read from
     * MainCanvas.getInstance() when the class initializes, so the canvas and its fontImages array
     * must exist before this class is first used.
     */
    public static Image fontImage = MainCanvas.getInstance().fontImages[currentFont];
    // Sine in thousandths for 0, 10, ..., 90 degrees
    private static int[] sineTable = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};

    /**
     * Draws text from start up to end (-1 for no limit), a NUL code or the array end, wrapping at
     * width unless singleLine is set. It returns the stop position minus start plus one, counted
     * in bytes on both paths. With lang -1 the canvas decides: the byte path when isCjkLang() is
     * false, otherwise the two-byte path with selectedLang. Any other lang picks the byte path
     * when langKind[lang] is 0. Only the two-byte path uses pixels, stride, pixelY and color.
     */
    public static int drawText(Graphics g, int x, int y, byte[] text, int start, int end, int font, int spacing, boolean singleLine, int width, int lang, int[] pixels, int stride, int pixelY, int color) {
        int result = -1;
        if (lang == -1) {
            if (!MainCanvas.getInstance().isCjkLang()) {
                result = drawAsciiLine(g, x, y, text, start, end, font, spacing, singleLine, width);
            } else {
                result = drawUnicodeLine(g, x, y, text, start, end, font, spacing, singleLine, width, MainCanvas.getInstance().selectedLang, pixels, stride, pixelY, color);
            }
        } else if (langKind[lang] == 0) {
            result = drawAsciiLine(g, x, y, text, start, end, font, spacing, singleLine, width);
        } else {
            result = drawUnicodeLine(g, x, y, text, start, end, font, spacing, singleLine, width, lang, pixels, stride, pixelY, color);
        }

        return result;
    }

    /**
     * Draws single-byte codes from one font sheet. For each code the clip is narrowed to one cell
     * at the pen, and the whole sheet is drawn shifted so that the code's cell lands in that clip.
     * The caller's clip is saved first and restored at the end, also after an exception.
     */
    private static int drawAsciiLine(Graphics g, int x, int y, byte[] text, int start, int end, int font, int spacing, boolean singleLine, int width) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int penX = x;
        int code;
        int index = start;
        Image image = MainCanvas.getInstance().fontImages[font];

        try {
            // A NUL code ends the text even when end and the array bound would allow more; with
            // end -1, only a NUL or the array end stops the loop.
            for(; index < text.length && (end == -1 || index != end) && (code = 255 & text[index]) != 0; ++index) {
                // 92 is a line break, 95 a space
                if (code == 92 | penX >= width + x) {
                    // A line-break code, or a pen already at the right edge, ends the call in
                    // singleLine mode. Otherwise the pen returns to x and moves down by one cell
                    // height plus one pixel.
                    if (singleLine) {
                        break;
                    }

                    penX = x;
                    y += glyphSizes[font][1] + 1;
                } else {
                    // A space code draws nothing and moves the pen by spacing plus 2 pixels.
                    if (code == 95) {
                        penX += spacing + 2;
                    } else {
                        g.setClip(penX, y, glyphSizes[font][0], glyphSizes[font][1]);
                        // Example with 8 by 10 cells and 16 cells per row: code 35 sits in column
                        // 3, row 2, so the sheet is drawn at (penX - 24, y - 20) and the cell at
                        // (24, 20) appears at the pen.
                        g.drawImage(image, penX - code % glyphSizes[font][2] * glyphSizes[font][0], y - code / glyphSizes[font][2] * glyphSizes[font][1], 0);
                        // The advance uses the code's own width from glyphWidths rather than the
                        // cell width, so glyphs are proportional inside fixed cells.
                        penX += glyphWidths[font][code] + spacing;
                    }

                    // Overflow is checked after drawing, so the glyph that crosses the right edge
                    // is still drawn on this line and the wrap applies to the next code.
                    if (penX >= x + width) {
                        if (singleLine) {
                            break;
                        }

                        penX = x;
                        y += glyphSizes[font][1] + 1;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a code beyond the width table, ends the drawing and is only
            // logged; the clip restore below still runs.
            logError("exeption in draw string evr");
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Example: start 0 with the loop stopping at index 5 returns 6.
        return index - start + 1;
    }

    /**
     * Two-byte counterpart of drawAsciiLine: start and end count characters and are doubled into
     * byte offsets. Codes below 256 use the byte font, or drawGlyphRow into pixels when a buffer
     * is given. Higher codes are looked up in glyphMaps[getTableIndex(lang)] and drawn bit by bit
     * through drawGlyphPixels. Wide glyphs advance by cjkCols[lang], or by
     * arabicAdvances[0][glyph] when isArabicLang(lang) holds.
     */
    private static int drawUnicodeLine(Graphics g, int x, int y, byte[] text, int start, int end, int font, int spacing, boolean singleLine, int width, int lang, int[] pixels, int stride, int pixelY, int color) {
        int cellWidth = cjkCols[lang];
        int tableIndex = getTableIndex(lang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(lang);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int penX = x;
        int index = 0;
        Image image = MainCanvas.getInstance().fontImages[font];

        try {
            // Two bytes per character, high byte first
            start *= 2;
            index = start;

            // end counts characters, so it is compared with index as end * 2. The loop needs two
            // bytes left, so a trailing odd byte is not read.
            while(index < text.length - 1 && (end == -1 || index != end * 2)) {
                int high = text[index];
                // Java bytes are signed; adding 256 turns -128..-1 into 128..255, the same as
                // masking with 255.
                if (high < 0) {
                    high += 256;
                }

                int low = text[index + 1];
                if (low < 0) {
                    low += 256;
                }

                int code = high * 256 + low;
                // A NUL character (both bytes 0) ends the text.
                if (code == 0) {
                    break;
                }

                // Same wrap rule as the byte path: a line-break code or a pen at the edge either
                // stops a single-line draw or starts a new row one pixel below the cell height.
                if (code == 92 | penX >= width + x) {
                    if (singleLine) {
                        break;
                    }

                    penX = x;
                    y += glyphSizes[font][1] + 1;
                } else {
                    if (code == 95) {
                        penX += spacing + 2;
                    } else {
                        if (code < 256) {
                            int row = code / 16;
                            int col = code % 16;
                            // With a pixel buffer, the glyph is written into the buffer at row
                            // pixelY instead of screen row y. pixelY is a buffer-relative row
                            // supplied by the paragraph drawers.
                            if (pixels != null) {
                                drawGlyphRow(g, penX, pixelY, row, col, font, pixels, stride, color);
                            } else {
                                g.setClip(penX, y, glyphSizes[font][0], glyphSizes[font][1]);
                                g.drawImage(image, penX - code % glyphSizes[font][2] * glyphSizes[font][0], y - code / glyphSizes[font][2] * glyphSizes[font][1], 0);
                            }

                            // Byte-range codes advance by their glyph width here; spacing is added
                            // once, below, for every non-space code.
                            penX += glyphWidths[font][code];
                        } else {
                            Integer key = new Integer(code);
                            // For an unmapped code, get returns null and intValue throws; the
                            // catch below turns that into the end of the line.
                            int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                            // The glyph number splits into a page of 256 glyphs and a position in
                            // a 16-by-16 grid. For example, glyph 4660 gives page 18 with
                            // remainder 52, so row 3, column 4.
                            int page = glyph / 256;
                            int row = (glyph - page * 256) / 16;
                            int col = (glyph - page * 256) % 16;
                            // Both branches draw the same way. They differ only in the advance:
                            // proportional from arabicAdvances, or a fixed cjkCols cell.
                            if (arabic) {
                                if (pixels != null) {
                                    // Buffer drawing uses pixelY and screen drawing uses y,
                                    // matching the byte-range branch above.
                                    drawGlyphPixels(g, penX, pixelY, page, row, col, lang, pixels, stride, color);
                                } else {
                                    drawGlyphPixels(g, penX, y, page, row, col, lang, pixels, stride, color);
                                }

                                penX += arabicAdvances[0][glyph];
                            } else {
                                if (pixels != null) {
                                    drawGlyphPixels(g, penX, pixelY, page, row, col, lang, pixels, stride, color);
                                } else {
                                    drawGlyphPixels(g, penX, y, page, row, col, lang, pixels, stride, color);
                                }

                                penX += cellWidth;
                            }
                        }

                        penX += spacing;
                    }

                    // As on the byte path, the code that crosses the edge has already been drawn,
                    // and the wrap affects the following code.
                    if (penX >= x + width) {
                        if (singleLine) {
                            break;
                        }

                        penX = x;
                        y += glyphSizes[font][1] + 1;
                    }
                }

                index += 2;
            }
        } catch (Exception e) {
            // Exceptions, including the null lookup above and an index past the array, are logged
            // and end the line; the clip is restored either way.
            logError("exception in drawString_vost");
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // index and start are byte offsets here, so the result counts bytes, not characters, plus
        // one.
        return index - start + 1;
    }

    /**
     * Returns the pixel height the text needs when wrapped at maxWidth. It starts at one cell
     * height and adds the cell height plus one pixel for each line-break code or overflow. Example
     * with cell height 10: a text with one line-break code and no overflow measures 10 + 11 = 21.
     * Null text measures one line.
     */
    public static int measureAsciiText(byte[] text, int font, int spacing, int maxWidth) {
        int code = 0;
        // Index just after the last space on the current line. 0 means none was seen; a real break
        // can never be 0, since a space at index 0 gives 1.
        int lastBreak = 0;
        int lineWidth = 0;
        int height = glyphSizes[font][1];
        if (text != null) {
            // Stops at the first NUL code or at the array end.
            for(int i = 0; i < text.length && (code = 255 & text[i]) != 0; ++i) {
                boolean inWord;
                if (code == 92) {
                    height += glyphSizes[font][1] + 1;
                    lastBreak = 0;
                    lineWidth = 0;
                } else {
                    if (code == 95) {
                        lineWidth += spacing + 2;
                        // Records the position after the space, so a rewind restarts the
                        // overflowing word there.
                        lastBreak = i + 1;
                        inWord = false;
                    } else {
                        inWord = true;
                        lineWidth += glyphWidths[font][code] + spacing;
                    }

                    // An overflow starts a new line. If the overflow is inside a word and a break
                    // point was seen on this line, the scan rewinds to just after that break so the
                    // whole word is measured on the new line
                    if (lineWidth >= maxWidth) {
                        lineWidth = 0;
                        height += glyphSizes[font][1] + 1;
                        if (lastBreak != 0 && inWord) {
                            // i becomes lastBreak - 1 and the loop's ++i resumes at lastBreak. A
                            // word that overflowed with no earlier space on the line is not
                            // rewound and simply continues on the new line.
                            i = lastBreak - 1;
                        }
                        lastBreak = 0;
                    }
                }
            }

            return height;
        } else {
            return height;
        }
    }

    /**
     * Same wrapping as measureAsciiText over two-byte codes of a text in language lang. lastBreak
     * and the rewind are byte offsets, hence i + 2 and lastBreak - 2
     */
    public static int measureUnicodeText(byte[] text, int font, int spacing, int maxWidth, int lang) {
        int lastBreak = 0;
        // cellSize comes from the canvas's selectedLang, not from lang, while the glyph map and
        // the Arabic test follow lang.
        int cellSize = cjkSize[MainCanvas.getInstance().selectedLang];
        int tableIndex = getTableIndex(lang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(lang);
        int lineWidth = 0;
        int height = glyphSizes[font][1];
        if (text != null) {
            for(int i = 0; i < text.length; i += 2) {
                int high = text[i];
                if (high < 0) {
                    high += 256;
                }

                int low = text[i + 1];
                if (low < 0) {
                    low += 256;
                }

                int code = high * 256 + low;
                boolean inWord;
                if (code == 0) {
                    // A NUL character ends the scan and returns the height so far.
                    return height;
                }

                if (code == 92) {
                    // code is 92 in this branch, so the test always picks the font's cell height.
                    height += (code < 256 ? glyphSizes[font][1] : cellSize) + 1;
                    lastBreak = 0;
                    lineWidth = 0;
                } else {
                    if (code == 95) {
                        lineWidth += spacing + 2;
                        lastBreak = i + 2;
                        inWord = false;
                    } else {
                        inWord = true;
                        if (code < 256) {
                            lineWidth += glyphWidths[font][code];
                        } else if (arabic) {
                            Integer key = new Integer(code);
                            // There is no catch in this method, so an unmapped wide code, whose
                            // lookup yields null, throws to the caller.
                            int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                            lineWidth += arabicAdvances[0][glyph];
                        } else {
                            // Other wide codes count cellSize each.
                            lineWidth += cellSize;
                        }

                        lineWidth += spacing;
                    }

                    if (lineWidth >= maxWidth) {
                        lineWidth = 0;
                        // On overflow, the added line height follows the code that crossed the
                        // edge: the font's cell height for a byte-range code, cellSize for a wide
                        // one.
                        height += (code < 256 ? glyphSizes[font][1] : cellSize) + 1;
                        if (lastBreak != 0 && inWord) {
                            i = lastBreak - 2;
                        }
                        lastBreak = 0;
                    }
                }
            }

            return height;
        } else {
            return height;
        }
    }

    /**
     * Draws one line clipped to width, stopping at a NUL or line-break code. When the rest would
     * not fit, it ends with two code-14 glyphs. The language choice matches drawText, and pixels,
     * stride and color reach only the two-byte drawStyledText.
     */
    public static void drawStyledLine(Graphics g, int x, int y, byte[] text, int width, int font, int lang, int[] pixels, int stride, int color) {
        if (lang == -1) {
            if (!MainCanvas.getInstance().isCjkLang()) {
                drawClippedText(g, x, y, text, width, font);
                return;
            }

            drawStyledText(g, x, y, text, width, font, pixels, stride, color, MainCanvas.getInstance().selectedLang);
        } else {
            if (langKind[lang] == 0) {
                drawClippedText(g, x, y, text, width, font);
                return;
            }

            drawStyledText(g, x, y, text, width, font, pixels, stride, color, lang);
        }

    }

    /**
     * Byte-path truncating drawer in which x itself is the pen. Gaps are a fixed 2 pixels and
     * spaces advance only 2, unlike drawAsciiLine, which takes a spacing argument.
     */
    private static void drawClippedText(Graphics g, int x, int y, byte[] text, int width, int font) {
        int code = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Leave room for two glyphs 14 as an ellipsis
        int limit = x + (width - glyphWidths[font][14] * 2);
        Image image = MainCanvas.getInstance().fontImages[font];

        // Example: width 100 and a code-14 width of 4 put the limit at x + 92, so any glyph whose
        // right side would reach that point is replaced by the two marks.
        for(int i = 0; i < text.length && (code = 255 & text[i]) != 0 && code != 92; ++i) {
            // The test uses the next code's width even when that code is a space, so a space near
            // the limit can also trigger the marks.
            if (x + glyphWidths[font][code] >= limit) {
                g.setClip(x, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, x - 14 % glyphSizes[font][2] * glyphSizes[font][0], y - 14 / glyphSizes[font][2] * glyphSizes[font][1], 0);
                // The second mark sits one mark width plus 2 pixels to the right of the first.
                int nextX = x + (glyphWidths[font][14] + 2);
                g.setClip(nextX, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, nextX - 14 % glyphSizes[font][2] * glyphSizes[font][0], y - 14 / glyphSizes[font][2] * glyphSizes[font][1], 0);
                break;
            }

            if (code == 95) {
                x += 2;
            } else {
                g.setClip(x, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, x - code % glyphSizes[font][2] * glyphSizes[font][0], y - code / glyphSizes[font][2] * glyphSizes[font][1], 0);
                x += glyphWidths[font][code] + 2;
            }
        }

        // Restores the caller's clip, which each glyph draw narrowed to one cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Two-byte truncating drawer. Codes are read as pairs and the glyph-map lookup uses lang,
     * while cellSize and the Arabic test come from the canvas's selectedLang and phraseLang. The
     * fit test uses cellSize for every wide code, even when the advance actually drawn comes from
     * arabicAdvances.
     */
    private static void drawStyledText(Graphics g, int x, int y, byte[] text, int width, int font, int[] pixels, int stride, int color, int lang) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cellSize = cjkSize[MainCanvas.getInstance().selectedLang];
        int tableIndex = getTableIndex(lang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().selectedLang);
        arabic |= MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().phraseLang);
        int limit = x + (width - glyphWidths[font][14] * 2);
        Image image = MainCanvas.getInstance().fontImages[font];

        for(int i = 0; i < text.length - 1; i += 2) {
            int high = text[i];
            if (high < 0) {
                high += 256;
            }

            int low = text[i + 1];
            if (low < 0) {
                low += 256;
            }

            int code = high * 256 + low;
            // A NUL or line-break code ends the single line.
            if (code == 0 || code == 92) {
                break;
            }

            int advance = code < 256 ? (int)glyphWidths[font][code] : cellSize;
            if (x + advance < limit) {
                if (code == 95) {
                    // A space advances only 2 pixels; the 2-pixel gap below applies only to drawn
                    // glyphs.
                    x += 2;
                } else {
                    if (code < 256) {
                        g.setClip(x, y, glyphSizes[font][0], glyphSizes[font][1]);
                        g.drawImage(image, x - code % glyphSizes[font][2] * glyphSizes[font][0], y - code / glyphSizes[font][2] * glyphSizes[font][1], 0);
                        x += glyphWidths[font][code];
                    } else {
                        Integer key = new Integer(code);
                        // An unmapped wide code yields null here and the call throws, since this
                        // method has no catch.
                        int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                        int page = glyph / 256;
                        int row = (glyph - page * 256) / 16;
                        int col = (glyph - page * 256) % 16;
                        if (arabic) {
                            drawGlyphPixels(g, x, y, page, row, col, lang, pixels, stride, color);
                            x += arabicAdvances[0][glyph];
                        } else {
                            drawGlyphPixels(g, x, y, page, row, col, lang, pixels, stride, color);
                            x += cellSize;
                        }
                    }

                    x += 2;
                }
            } else {
                // When the next code would reach the limit, two code-14 marks are drawn at the pen
                // and drawing stops.
                g.setClip(x, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, x - 14 % glyphSizes[font][2] * glyphSizes[font][0], y - 14 / glyphSizes[font][2] * glyphSizes[font][1], 0);
                int nextX = x + (glyphWidths[font][14] + 2);
                g.setClip(nextX, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, nextX - 14 % glyphSizes[font][2] * glyphSizes[font][0], y - 14 / glyphSizes[font][2] * glyphSizes[font][1], 0);
                break;
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws bytes from start to end in the shared currentFont, switching fonts on style markers.
     * It wraps only on line-break codes, never on width. A 28 followed by 34 selects font 3 and
     * followed by 41 selects font 6; a 30 calls restoreFont, returning to previousFont.
     */
    private static void drawMarkup(Graphics g, int x, int y, byte[] text, int start, int end, int spacing, boolean singleLine) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int penX = x;
        int first = start;

        // Leading space codes are skipped so a wrapped line does not begin with a gap; only the
        // drawing start moves, end stays the same.
        for(int i = start; i < text.length && (255 & text[i]) == 95; ++i) {
            ++first;
        }

        for(int i = first; i < text.length && (end == -1 || i != end); ++i) {
            int code = 255 & text[i];
            // 28 starts a styled run, 30 ends it
            if (code == 28) {
                // The style byte is consumed together with the marker. An unrecognized style byte
                // reaches continue, so both bytes are skipped with no font change.
                ++i;
                int font;
                switch(255 & text[i]) {
                    case 34:
                        font = 3;
                        break;
                    case 41:
                        font = 6;
                        break;
                    default:
                        continue;
                }

                // setFont saves only one level: two style openers in a row followed by one closer
                // leave the first style's font active.
                setFont(font);
            } else if (code == 30) {
                restoreFont();
            } else {
                if (code == 0) {
                    break;
                }

                if (code == 92) {
                    if (singleLine) {
                        break;
                    }

                    penX = x;
                    // Row height follows currentFont, so a break inside a styled run uses the
                    // styled font's cell height.
                    y += glyphSizes[currentFont][1] + 1;
                } else if (code == 95) {
                    penX += spacing + 2;
                } else {
                    g.setClip(penX, y, glyphSizes[currentFont][0], glyphSizes[currentFont][1]);
                    // Draws from fontImage, the cached image of currentFont, rather than fetching
                    // an image per glyph.
                    g.drawImage(fontImage, penX - code % glyphSizes[currentFont][2] * glyphSizes[currentFont][0], y - code / glyphSizes[currentFont][2] * glyphSizes[currentFont][1], 0);
                    penX += glyphWidths[currentFont][code] + spacing;
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Char-array version of drawMarkup that also draws wide characters. Codes from 256 up are
     * looked up in the glyph map of the canvas's selectedLang and drawn on screen through
     * drawGlyphPixels. Wide glyphs advance by cellSize, which stays 0 unless
     * isCjkIndex(selectedLang) holds, or by arabicAdvances when isArabicLang holds for
     * selectedLang or phraseLang.
     */
    private static void drawMarkupChars(Graphics g, char[] text, int x, int y, int start, int end, int font, int spacing, boolean singleLine, int lang) {
        int cellSize = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (MainCanvas.getInstance().isCjkIndex(MainCanvas.getInstance().selectedLang)) {
            cellSize = cjkSize[MainCanvas.getInstance().selectedLang];
        }

        int tableIndex = getTableIndex(MainCanvas.getInstance().selectedLang);
        int selectedLang = MainCanvas.getInstance().selectedLang;
        boolean arabic = MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().selectedLang);
        arabic |= MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().phraseLang);
        int penX = x;
        int first = start;

        for(int i = start; i < text.length && text[i] == '_'; ++i) {
            ++first;
        }

        for(int i = first; i < text.length && (end == -1 || i != end); ++i) {
            char c = text[i];
            // Char 28 followed by '"' selects font 3 and followed by ')' selects font 6; any other
            // style char is skipped together with the marker.
            if (c == '\u001c') {
                ++i;
                int styleFont;
                switch(text[i]) {
                    case '"':
                        styleFont = 3;
                        break;
                    case ')':
                        styleFont = 6;
                        break;
                    default:
                        continue;
                }

                setFont(styleFont);
            } else if (c == '\u001e') {
                restoreFont();
            } else {
                if (c == '\0') {
                    break;
                }

                if (c == '\\') {
                    if (singleLine) {
                        break;
                    }

                    penX = x;
                    y += glyphSizes[currentFont][1] + 1;
                } else if (c == '_') {
                    penX += spacing + 2;
                } else if (c < '\u0100') {
                    g.setClip(penX, y, glyphSizes[currentFont][0], glyphSizes[currentFont][1]);
                    g.drawImage(fontImage, penX - c % glyphSizes[currentFont][2] * glyphSizes[currentFont][0], y - c / glyphSizes[currentFont][2] * glyphSizes[currentFont][1], 0);
                    penX += glyphWidths[currentFont][c] + spacing;
                } else {
                    Integer key = new Integer(c);
                    Integer glyphEntry = (Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key);
                    // Wide characters missing from the map are skipped without moving the pen.
                    if (glyphEntry == null) {
                        continue;
                    }

                    int glyph = glyphEntry.intValue();
                    int page = glyph / 256;
                    int row = (glyph - page * 256) / 16;
                    int col = (glyph - page * 256) % 16;
                    if (arabic) {
                        // No pixel buffer is passed, so drawGlyphPixels plots each set bit as a
                        // one-pixel line in color 0.
                        drawGlyphPixels(g, penX, y, page, row, col, selectedLang, (int[])null, 0, 0);
                        penX += arabicAdvances[0][glyph] + spacing;
                    } else {
                        drawGlyphPixels(g, penX, y, page, row, col, selectedLang, (int[])null, 0, 0);
                        penX += cellSize + spacing;
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a paragraph line by line. wrapBytes copies each line into a 255-byte buffer, drawText
     * draws it as a single line, and y and the buffer row counter bufferY advance together. A maxY
     * above 0 stops drawing once y reaches it. A minY of 0 or more skips lines whose bottom lies
     * above it, so a scrolled paragraph can start above the visible area.
     */
    public static void drawParagraph(Graphics g, int x, int y, int width, int maxY, int minY, byte[] text, int start, int end, int font, int spacing, int lang, int[] pixels, int stride, int color) {
        byte[] line = new byte[255];
        int bufferY = 0;
        int count;

        do {
            // & evaluates both sides, with the same outcome as && here.
            if (y >= maxY & maxY > 0) {
                return;
            }

            // A zero count means nothing is left to wrap; the byte path returns 0 when start is
            // past the text.
            if ((count = wrapBytes(text, line, start, end, width, font, spacing, lang)) == 0) {
                return;
            }

            // Example with cell height 10 and minY 0: a line at y = -5 ends at 5 and is drawn
            // partly visible, while one at y = -12 is skipped but still advances y.
            if (y + glyphSizes[font][1] >= minY | minY < 0) {
                // bufferY starts at 0 for the first line, so rows in the pixel buffer are relative
                // to the paragraph's top, not to the screen.
                drawText(g, x, y, line, 0, -1, font, spacing, true, width, lang, pixels, stride, bufferY, color);
            }

            // The count may be negative for the last line; its magnitude is what was consumed. It
            // is in bytes on the byte path and in characters on the two-byte path, matching how
            // each wrap routine reads start.
            start += Math.abs(count);
            // Line pitch is lineSpacings[lang] when isCjkIndex(lang) holds, a fixed 13 when that
            // holds for a negative lang, and the font's cell height otherwise.
            if (MainCanvas.getInstance().isCjkIndex(lang)) {
                if (lang < 0) {
                    bufferY += 13;
                    y += 13;
                    // continue in a do-while jumps to the loop test, so the count check still ends
                    // the paragraph.
                    continue;
                }

                bufferY += lineSpacings[lang];
                y += lineSpacings[lang];
            } else {
                bufferY += glyphSizes[font][1];
                y += glyphSizes[font][1];
            }
        } while(count > 0);

    }

    /**
     * Same paragraph loop as drawParagraph, but always on the two-byte path with the given lang,
     * and always with the font's cell height as the line pitch.
     */
    public static void drawUnicodeParagraph(Graphics g, int x, int y, int width, int maxY, int minY, byte[] text, int start, int end, int font, int spacing, int lang, int[] pixels, int stride, int color) {
        byte[] line = new byte[255];
        int bufferY = 0;
        int count;

        do {
            if (y >= maxY & maxY > 0) {
                return;
            }

            if ((count = wrapUnicodeBytes(text, line, start, end, width, font, spacing, lang)) == 0) {
                return;
            }

            if (y + glyphSizes[font][1] >= minY | minY < 0) {
                // Calls drawUnicodeLine directly, bypassing drawText's language test.
                drawUnicodeLine(g, x, y, line, 0, -1, font, spacing, true, width, lang, pixels, stride, bufferY, color);
            }

            start += Math.abs(count);
            bufferY += glyphSizes[font][1];
            y += glyphSizes[font][1];
        } while(count > 0);

    }

    /**
     * Paragraph loop without a pixel buffer that centres each line within width.
     */
    public static void drawCenteredParagraph(Graphics g, int x, int y, int width, int maxY, int minY, byte[] text, int start, int end, int font, int spacing, int lang) {
        byte[] line = new byte[255];
        int count;

        do {
            if (y >= maxY & maxY > 0) {
                return;
            }

            if ((count = wrapBytes(text, line, start, end, width, font, spacing, lang)) == 0) {
                return;
            }

            if (y + glyphSizes[font][1] >= minY | minY < 0) {
                // Each line is measured with spacing 2 and lang -1, whatever spacing and lang it
                // is drawn with. Example: width 120 and a measured 80 place the line at x + 20.
                drawText(g, x + (width - measureWrappedBytes(line, 0, -1, font, 2, -1)) / 2, y, line, 0, -1, font, spacing, true, width, lang, (int[])null, 0, 0, 0);
            }

            start += Math.abs(count);
            y += glyphSizes[font][1];
        } while(count > 0);

    }

    /**
     * Draws text wrapped at width with style markup. It sets currentFont to font first, so
     * drawMarkup starts in it, and restores the previous font afterwards. Each line is drawn
     * straight from text between start and start + |count|; the line buffer only receives
     * wrapBytes's copy.
     */
    public static void drawLines(Graphics g, byte[] text, int x, int y, int width, int font, int spacing, int lang) {
        byte[] line = new byte[255];
        setFont(font);
        int start = 0;
        int count;

        while((count = wrapBytes(text, line, start, -1, width, font, spacing, lang)) != 0) {
            drawMarkup(g, x, y, text, start, start + Math.abs(count), spacing, true);
            start += Math.abs(count);
            y += glyphSizes[font][1];
            // A negative count marks the final line, which has just been drawn.
            if (count <= 0) {
                break;
            }
        }

        restoreFont();
    }

    /**
     * Char-array counterpart of drawLines, wrapping with wrapChars and drawing with
     * drawMarkupChars.
     */
    public static void drawCharLines(Graphics g, char[] text, int x, int y, int width, int font, int spacing) {
        char[] line = new char[255];
        setFont(font);
        int start = 0;
        int count;

        while((count = wrapChars(text, line, start, -1, width, font, spacing)) != 0) {
            drawMarkupChars(g, text, x, y, start, start + Math.abs(count), font, spacing, true, -1);
            start += Math.abs(count);
            y += glyphSizes[font][1];
            if (count <= 0) {
                break;
            }
        }

        restoreFont();
    }

    /**
     * Dispatches to the byte or two-byte wrapper with the same language rule as drawText. The
     * result is positive for a line with more text after it, and negative for the last line, with
     * the consumed length as its magnitude. When start is past the text, the byte path returns 0
     * and the two-byte path returns -1.
     */
    public static int wrapBytes(byte[] text, byte[] out, int start, int end, int width, int font, int spacing, int lang) {
        int count = 0;
        if (lang == -1) {
            if (!MainCanvas.getInstance().isCjkLang()) {
                count = wrapAsciiBytes(text, out, start, end, width, font, spacing);
            } else {
                count = wrapUnicodeBytes(text, out, start, end, width, font, spacing, MainCanvas.getInstance().selectedLang);
            }
        } else if (langKind[lang] == 0) {
            count = wrapAsciiBytes(text, out, start, end, width, font, spacing);
        } else {
            count = wrapUnicodeBytes(text, out, start, end, width, font, spacing, lang);
        }

        return count;
    }

    // Copies one wrapped line into out; returns its length, negative when the text ended
    public static int wrapChars(char[] text, char[] out, int start, int end, int width, int font, int spacing) {
        // curFont follows the current style run, so widths are measured in the styled font.
        int curFont = font;
        int count = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        boolean inWord = true;
        int wordWidth = 0;
        // cellWidth, tableIndex and the Arabic test come from the canvas's selectedLang and
        // phraseLang, because this method takes no language.
        int cellWidth = cjkCols[MainCanvas.getInstance().selectedLang];
        int tableIndex = getTableIndex(MainCanvas.getInstance().selectedLang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().selectedLang);
        arabic |= MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().phraseLang);
        // A start at or past the end yields -1, which callers treat as the last line.
        if (start >= text.length) {
            return -1;
        } else {
            char c;
            int pos;
            // Leading spaces are counted, so the caller's start moves past them, but they are not
            // copied into out.
            for(pos = start; pos < text.length && !((c = text[pos]) == '\0' | c == '\\') && c == '_'; ++pos) {
                ++count;
            }

            int outPos = 0;
            if (pos < text.length) {
                if (out != null) {
                    out[0] = '\0';
                }

                int i = pos;

                while(true) {
                    // Reaching the final element ends the text: a line-break terminator is written
                    // at index count, the slot before it is cleared, and count is negated.
                    if (i + 1 >= text.length) {
                        if (out != null) {
                            if (count > 0) {
                                out[count - 1] = '\0';
                            }

                            out[count] = '\\';
                        }

                        inWord = false;
                        count *= -1;
                        break;
                    }

                    // Once the line is at least width wide, the code that crossed the edge is
                    // dropped from the count and starts the next line; a space stays on this one
                    if (lineWidth >= width) {
                        count -= text[i - 1] == '_' ? 0 : 1;
                        break;
                    }

                    // end is an absolute index into text; reaching it ends the line with a
                    // positive count.
                    if (end != -1 && i == end) {
                        break;
                    }

                    c = text[i];
                    // A style marker and the char after it are copied and counted together. For
                    // measuring, '"' or 'B' selects font 3 and ')' or 'I' selects font 6.
                    if (c == '\u001c') {
                        if (out != null) {
                            out[outPos] = c;
                        }

                        ++count;
                        ++outPos;
                        ++i;
                        char style = text[i];
                        switch(style) {
                            case '"':
                            case 'B':
                                curFont = 3;
                                break;
                            case ')':
                            case 'I':
                                curFont = 6;
                                break;
                            default:
                                break;
                        }

                        if (out != null) {
                            out[outPos] = style;
                        }

                        ++count;
                        ++outPos;
                    } else if (c == '\u001e') {
                        // A style closer returns measuring to the base font, not to any outer
                        // style.
                        curFont = font;
                        if (out != null) {
                            out[outPos] = c;
                        }

                        ++count;
                        ++outPos;
                    } else {
                        if (out != null) {
                            out[outPos] = c;
                        }

                        ++count;
                        ++outPos;
                        // The NUL is included in the count, and the count is then negated to mark
                        // the last line.
                        if (c == '\0') {
                            inWord = false;
                            count *= -1;
                            wordWidth = 0;
                            break;
                        }

                        // A line break is counted, so the next call starts after it, and it ends
                        // the line with a positive count.
                        if (c == '\\') {
                            inWord = false;
                            wordWidth = 0;
                            break;
                        }

                        // Narrow codes extend both the line and the current word, which may be cut
                        // later.
                        if (c != '_' && c < '\u0100') {
                            lineWidth += glyphWidths[curFont][c] + spacing;
                            wordWidth += glyphWidths[curFont][c] + spacing;
                            inWord = true;
                        } else {
                            // Spaces and wide glyphs are break points
                            if (c == '_') {
                                lineWidth += spacing + 2;
                            } else if (arabic) {
                                Integer key = new Integer(c);
                                int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                                lineWidth += arabicAdvances[0][glyph] + spacing;
                            } else {
                                lineWidth += cellWidth + spacing;
                            }

                            // The break position is the count just after the space or wide glyph,
                            // so the break character stays on this line.
                            lastBreak = count;
                            inWord = false;
                            wordWidth = 0;
                        }
                    }

                    ++i;
                }
            }

            // If the loop ended inside a word, the cut moves. A word at least width wide cannot
            // fit on any line, so it loses only its last char. Otherwise the line ends at
            // lastBreak and the word moves to the next line.
            if (inWord) {
                if (wordWidth >= width) {
                    --count;
                } else {
                    count = lastBreak;
                }
            }

            // The terminator goes at index count in out, right after the line, and only for
            // non-negative counts.
            if (count >= 0 & out != null) {
                out[count] = '\\';
            }

            return count;
        }
    }

    /**
     * Byte counterpart of wrapChars: copies one line's codes into out and returns its length,
     * negative for the last line, with the same style, space and word rules. Unlike wrapChars, it
     * returns 0 for a start past the end, and it writes the line-break terminator for the last
     * line as well.
     */
    private static int wrapAsciiBytes(byte[] text, byte[] out, int start, int end, int width, int font, int spacing) {
        int curFont = font;
        int count = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        boolean inWord = true;
        int wordWidth = 0;
        if (start >= text.length) {
            return 0;
        } else {
            int pos;
            // Same leading-space rule as wrapChars: the spaces are counted but not copied.
            for(pos = start; pos < text.length && !(text[pos] == 0 | text[pos] == 92) && text[pos] == 95; ++pos) {
                ++count;
            }

            int outPos = 0;
            if (pos < text.length) {
                int i = pos;

                while(true) {
                    if (out != null) {
                        // Clearing the next slot before each step keeps out NUL-terminated after
                        // the last copied code.
                        out[outPos] = 0;
                    }

                    // Running off the array ends the text with a negated count, like a NUL code.
                    if (i >= text.length) {
                        inWord = false;
                        count *= -1;
                        break;
                    }

                    // Overflow is tested before reading the next code, so the line holds every
                    // code up to and including the one that reached width; the word rule below may
                    // then cut it back.
                    if (lineWidth >= width || end != -1 && i == end) {
                        break;
                    }

                    int code = 255 & text[i];
                    if (code == 28) {
                        if (out != null) {
                            out[outPos] = (byte)code;
                        }

                        ++count;
                        ++outPos;
                        ++i;
                        int style = 255 & text[i];
                        switch(style) {
                            case 34:
                            case 66:
                                curFont = 3;
                                break;
                            case 41:
                            case 73:
                                curFont = 6;
                                break;
                            default:
                                break;
                        }

                        if (out != null) {
                            out[outPos] = (byte)style;
                        }

                        ++count;
                        ++outPos;
                    } else if (code == 30) {
                        curFont = font;
                        if (out != null) {
                            out[outPos] = (byte)code;
                        }

                        ++count;
                        ++outPos;
                    } else {
                        if (out != null) {
                            out[outPos] = (byte)code;
                        }

                        ++count;
                        ++outPos;
                        if (code == 0) {
                            inWord = false;
                            count *= -1;
                            wordWidth = 0;
                            break;
                        }

                        if (code == 92) {
                            inWord = false;
                            wordWidth = 0;
                            break;
                        }

                        // Example with every glyph 6 wide, spacing 1 and width 20: 'a' and 'b'
                        // bring the line to 14, and the space brings it to 17 with lastBreak 3.
                        // 'c' brings it to 24, so the next step sees the overflow. 'c' is inside a
                        // word only 7 wide, so the count becomes 3 and the next line starts at
                        // 'c'.
                        if (code == 95) {
                            lineWidth += spacing + 2;
                            lastBreak = count;
                            inWord = false;
                            wordWidth = 0;
                        } else {
                            lineWidth += glyphWidths[curFont][code] + spacing;
                            wordWidth += glyphWidths[curFont][code] + spacing;
                            inWord = true;
                        }
                    }

                    ++i;
                }
            }

            if (inWord) {
                if (wordWidth >= width) {
                    --count;
                } else {
                    count = lastBreak;
                }
            }

            // The terminator is written at index |count|, so codes copied past a cut-back point
            // sit behind it.
            if (Math.abs(count) > 0 & out != null) {
                out[Math.abs(count)] = 92;
            }

            return count;
        }
    }

    /**
     * Two-byte counterpart in which start and the returned count are in characters, while i and
     * outPos are byte offsets. Each character therefore takes two slots in out, and the terminator
     * is written as the pair 0, 92.
     */
    private static int wrapUnicodeBytes(byte[] text, byte[] out, int start, int end, int width, int font, int spacing, int lang) {
        int curFont = font;
        int count = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        boolean inWord = true;
        int wordWidth = 0;
        int cellWidth = cjkCols[lang];
        int tableIndex = getTableIndex(lang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(lang);
        // A start past the text yields -1.
        if (start * 2 >= text.length) {
            return -1;
        } else {
            int pos;
            for(pos = start * 2; pos < text.length; pos += 2) {
                int high = text[pos];
                if (high < 0) {
                    high += 256;
                }

                int low = text[pos + 1];
                if (low < 0) {
                    low += 256;
                }

                int code = high * 256 + low;
                // Stops at the first code that is not a space, so only leading spaces are counted;
                // they are not copied into out.
                if ((code == 0 | code == 92) || code != 95) {
                    break;
                }

                ++count;
            }

            int outPos = 0;
            if (pos < text.length) {
                if (out != null) {
                    out[0] = 0;
                    out[1] = 0;
                }

                int i = pos;

                while(true) {
                    // The final two bytes end the text: a 0, 92 pair is written over the last
                    // copied character, and the result is -1 whatever the length of the line.
                    if (i + 1 >= text.length) {
                        if (out != null) {
                            out[(count - 1) * 2] = 0;
                            out[(count - 1) * 2 + 1] = 92;
                        }

                        inWord = false;
                        count = -1;
                        break;
                    }

                    // The character that crossed the edge is dropped from the count even when it
                    // is a space, whereas wrapChars keeps a space.
                    if (lineWidth >= width) {
                        --count;
                        break;
                    }

                    // end is compared with the byte offset i.
                    if (end != -1 && i == end) {
                        break;
                    }

                    int high = text[i];
                    if (high < 0) {
                        high += 256;
                    }

                    int low = text[i + 1];
                    if (low < 0) {
                        low += 256;
                    }

                    int code = high * 256 + low;
                    // A style marker is copied with its following style character; count grows by
                    // two characters and outPos by four bytes.
                    if (code == 28) {
                        if (out != null) {
                            out[outPos] = (byte)high;
                            out[outPos + 1] = (byte)low;
                        }

                        ++count;
                        outPos += 2;
                        i += 2;
                        int styleHigh = text[i];
                        if (styleHigh < 0) {
                            styleHigh += 256;
                        }

                        int styleLow = text[i + 1];
                        if (styleLow < 0) {
                            styleLow += 256;
                        }

                        switch(styleHigh * 256 + styleLow) {
                            case 34:
                            case 66:
                                curFont = 3;
                                break;
                            case 41:
                            case 73:
                                curFont = 6;
                                break;
                            default:
                                break;
                        }

                        if (out != null) {
                            out[outPos] = (byte)styleHigh;
                            out[outPos + 1] = (byte)styleLow;
                        }

                        ++count;
                        outPos += 2;
                    } else if (code == 30) {
                        curFont = font;
                        if (out != null) {
                            out[outPos] = (byte)high;
                            out[outPos + 1] = (byte)low;
                        }

                        ++count;
                        outPos += 2;
                    } else {
                        if (out != null) {
                            out[outPos] = (byte)high;
                            out[outPos + 1] = (byte)low;
                        }

                        ++count;
                        outPos += 2;
                        if (code == 0) {
                            inWord = false;
                            // A NUL makes the result -1, the same value as reaching the array end.
                            count = -1;
                            wordWidth = 0;
                            break;
                        }

                        if (code == 92) {
                            inWord = false;
                            wordWidth = 0;
                            break;
                        }

                        // Spaces and wide codes are break points. Wide codes add their
                        // proportional or fixed width plus spacing.
                        if (code != 95 && code < 256) {
                            lineWidth += glyphWidths[curFont][code] + spacing;
                            wordWidth += glyphWidths[curFont][code] + spacing;
                            inWord = true;
                        } else {
                            if (code == 95) {
                                lineWidth += spacing + 2;
                            } else if (arabic) {
                                Integer key = new Integer(code);
                                int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                                lineWidth += arabicAdvances[0][glyph] + spacing;
                            } else {
                                lineWidth += cellWidth + spacing;
                            }

                            lastBreak = count;
                            inWord = false;
                            wordWidth = 0;
                        }
                    }

                    i += 2;
                }
            }

            if (inWord) {
                if (wordWidth >= width) {
                    --count;
                } else {
                    count = lastBreak;
                }
            }

            // The 0, 92 terminator pair goes at character index count.
            if (count >= 0 & out != null) {
                out[count * 2] = 0;
                out[count * 2 + 1] = 92;
            }

            return count;
        }
    }

    /**
     * Returns the pixel width of one line from start up to end, a NUL, a line-break code or the
     * array end. The path is chosen by the same language rule as drawText.
     */
    public static int measureWrappedBytes(byte[] text, int start, int end, int font, int spacing, int lang) {
        int width = 0;
        if (lang == -1) {
            if (!MainCanvas.getInstance().isCjkLang()) {
                width = measureAsciiLine(text, start, end, font, spacing);
            } else {
                width = measureUnicodeLine(text, start, end, font, spacing, MainCanvas.getInstance().selectedLang);
            }
        } else if (langKind[lang] == 0) {
            width = measureAsciiLine(text, start, end, font, spacing);
        } else {
            width = measureUnicodeLine(text, start, end, font, spacing, lang);
        }

        return width;
    }

    /**
     * Sums widths on the byte path: a space counts spacing plus 2, any other code its glyph width
     * plus spacing. Example with spacing 1 and glyph widths 5 and 6 on either side of one space: 6
     * + 3 + 7 = 16. Null text returns 0, and any exception returns the width so far.
     */
    private static int measureAsciiLine(byte[] text, int start, int end, int font, int spacing) {
        int width = 0;
        int code = 0;

        try {
            if (text == null) {
                return 0;
            }

            for(int i = start; (end == -1 || i != end) && i < text.length && (code = 255 & text[i]) <= 255 && code != 0 && code != 92; ++i) {
                if (code == 95) {
                    width += spacing + 2;
                } else {
                    width += glyphWidths[font][code] + spacing;
                }
            }

            return width;
        } catch (Exception e) {
        }

        return width;
    }

    /**
     * Two-byte width, with start and end counted in characters. Codes below 256 use glyph widths.
     * Wide codes use arabicAdvances when isArabicLang holds for selectedLang or phraseLang, and
     * cjkCols[lang] otherwise.
     */
    private static int measureUnicodeLine(byte[] text, int start, int end, int font, int spacing, int lang) {
        int width = 0;

        try {
            int cellWidth = cjkCols[lang];
            int tableIndex = getTableIndex(lang);
            boolean arabic = MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().selectedLang);
            arabic |= MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().phraseLang);
            if (text == null) {
                return 0;
            }

            for(int i = start * 2; (end * 2 == -1 || i != end * 2) && i < text.length * 2 - 1; i += 2) {
                int high = text[i];
                if (high < 0) {
                    high += 256;
                }

                int low = text[i + 1];
                if (low < 0) {
                    low += 256;
                }

                int code = high * 256 + low;
                // A NUL or line-break code ends the line and returns its width.
                if (code == 0 || code == 92) {
                    return width;
                }

                if (code == 95) {
                    width += spacing + 2;
                } else if (code < 256) {
                    width += glyphWidths[font][code] + spacing;
                } else if (arabic) {
                    Integer key = new Integer(code);
                    int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                    width += arabicAdvances[0][glyph] + spacing;
                } else {
                    width += cellWidth + spacing;
                }
            }

            return width;
        } catch (Exception e) {
        }

        // Reached only when the scan threw, as with an unmapped wide code or an index past the
        // array; the width summed so far is returned.
        return width;
    }

    /**
     * Each line is copied into its own ChoiceItem of |count| bytes. A single line longer than the
     * 10000-byte buffer fails
     */
    public static Vector splitBytes(byte[] text, int width, int font, int spacing, int lang) {
        byte[] buffer = new byte[10000];
        Vector lines = new Vector();
        int start = 0;

        int count;
        // The loop ends after a zero count, or after storing the negative last line.
        while((count = wrapBytes(text, buffer, start, -1, width, font, spacing, lang)) != 0) {
            ChoiceItem item;
            (item = new ChoiceItem()).text = new byte[Math.abs(count)];
            System.arraycopy(buffer, 0, item.text, 0, Math.abs(count));
            lines.addElement(item);
            start += Math.abs(count);
            if (count < 0) {
                break;
            }
        }

        return lines;
    }

    /**
     * Char counterpart of splitBytes, using wrapChars and a 10000-char buffer; each item receives
     * the buffer and the line's length through setChars.
     */
    public static Vector splitChars(char[] text, int width, int font, int spacing) {
        char[] buffer = new char[10000];
        Vector lines = new Vector();
        int start = 0;

        int count;
        while((count = wrapChars(text, buffer, start, -1, width, font, spacing)) != 0) {
            ChoiceItem item;
            (item = new ChoiceItem()).setChars(buffer, Math.abs(count));
            lines.addElement(item);
            start += Math.abs(count);
            if (count < 0) {
                break;
            }
        }

        return lines;
    }

    private static void setFont(int font) {
        previousFont = currentFont;
        currentFont = font;
        fontImage = MainCanvas.getInstance().fontImages[currentFont];
    }

    /**
     * Leaves previousFont unchanged, so a second call restores the same font again.
     */
    private static void restoreFont() {
        currentFont = previousFont;
        fontImage = MainCanvas.getInstance().fontImages[currentFont];
    }

    /**
     * Removes leading space codes in place and returns the same array; the scan also stops at a
     * NUL or line-break code. Example: 95, 95, 65, 66, 0 becomes 65, 66, 0, 0, 0: the copy shifts
     * three bytes, and a zero is written at length minus count. An all-space array gets 0 in its
     * first byte.
     */
    public static byte[] trimLeadingSpaces(byte[] text) {
        int count;

        for(count = 0; count < text.length && text[count] != 0 & text[count] != 92 && text[count] == 95; ++count) {
        }

        if (count > 0) {
            System.arraycopy(text, count, text, 0, text.length - count);
            text[text.length - count] = 0;
        }

        return text;
    }

    public static int getDefaultFont() {
        return MainCanvas.getInstance().cellRows;
    }

    /**
     * Copies text from start into out while tracking line width like the wrap routines. On
     * overflow it cuts out back to just after the last space, reopens any active style there, and
     * rescans from the code after that space. breakPos is the input index of the last space or
     * style byte; breakOutPos is the output index just after the last space.
     */
    public static void reflowBytes(byte[] text, byte[] out, int start, int width, int font, int spacing) {
        int lineStart = 0;
        int curFont = font;
        int outPos = 0;
        int lineWidth = 0;
        int breakOutPos = 0;
        int breakPos = 0;
        boolean inWord = true;
        int code = 0;
        int style = 0;
        int prevStyle = 0;
        int wordWidth = 0;

        for(int i = start; i < text.length; ++i) {
            // Overflow is handled only when the last code read was not a space.
            if (lineWidth >= width & code != 95) {
                if (wordWidth >= width) {
                    // A word wider than the line is split. The last copied code's slot becomes a
                    // space and any active style is reopened after it. i then drops by two, so the
                    // loop's ++i re-reads that code as the start of the next line.
                    out[outPos - 1] = 95;
                    if (style != 0) {
                        out[outPos] = 28;
                        out[outPos + 1] = (byte)style;
                        outPos += 2;
                    }

                    wordWidth = 0;
                    i -= 2;
                    lineWidth = 0;
                    continue;
                }

                // With a style open, the opener 28 and the style byte are written right after the
                // last space so the next line starts styled; moving outPos discards the output
                // beyond them.
                if (style != 0) {
                    out[breakOutPos] = 28;
                    out[breakOutPos + 1] = (byte)style;
                    outPos = breakOutPos + 2;
                } else if (text[i - 1] == 12 & text[i - 2] == 30) {
                    out[breakOutPos] = 28;
                    out[breakOutPos + 1] = (byte)prevStyle;
                    outPos = breakOutPos + 2;
                } else if (inWord) {
                    // Otherwise a cut inside a word drops the word's copied codes, while a cut
                    // right after a space keeps outPos.
                    outPos = breakOutPos;
                }

                lineWidth = 0;
                // i is set to the code after the last space, which is read below in this same
                // pass, without the loop's ++i.
                i = breakPos + 1;
                new String(out, lineStart, outPos - lineStart);
                lineStart = outPos;
                wordWidth = 0;
            }

            code = 255 & text[i];
            out[outPos] = (byte)code;
            ++outPos;
            // The opener and its style byte are copied together. 34 or 66 measure with font 3, and
            // 41 or 73 with font 6. breakPos moves to the style byte so that a rescan resumes
            // after the opener.
            if (code == 28) {
                inWord = true;
                ++i;
                style = code = 255 & text[i];
                out[outPos] = (byte)code;
                ++outPos;
                switch(code) {
                    case 34:
                    case 66:
                        curFont = 3;
                        break;
                    case 41:
                    case 73:
                        curFont = 6;
                        break;
                    default:
                        break;
                }

                breakPos = i;
            } else if (code == 30) {
                // The closed style is remembered in prevStyle for the reopening case above.
                prevStyle = style;
                style = 0;
                curFont = font;
            } else {
                if (code == 0) {
                    // A NUL code, already copied into out, ends the reflow.
                    return;
                }

                if (code == 92) {
                    // Inside a style run the break is rewritten as 30, 92, 28, style, closing the
                    // run before the break and reopening it after; outPos ends just past the style
                    // byte.
                    if (style != 0) {
                        out[outPos - 1] = 30;
                        out[outPos] = 92;
                        out[outPos + 1] = 28;
                        out[outPos + 2] = (byte)style;
                        outPos += 3;
                    }

                    lineWidth = 0;
                    inWord = false;
                    wordWidth = 0;
                } else if (code == 95) {
                    // The space's input index, and the output index just after it, become the next
                    // cut point.
                    lineWidth += spacing + 2;
                    breakPos = i;
                    breakOutPos = outPos;
                    inWord = false;
                    wordWidth = 0;
                } else {
                    inWord = true;
                    lineWidth += glyphWidths[curFont][code] + spacing;
                    wordWidth += glyphWidths[curFont][code] + spacing;
                }
            }
        }

    }

    /**
     * Char counterpart of reflowBytes that also measures wide characters, using arabicAdvances or
     * cellSize. These are taken from selectedLang when isCjkIndex holds for it, and from
     * phraseLang otherwise. The loop stops two chars before the array end. A line break inside a
     * style run is rewritten only as char 30 followed by a backslash, without reopening the style.
     */
    public static void reflowChars(char[] text, char[] out, int start, int width, int font, int spacing) {
        int lineStart = 0;
        int curFont = font;
        int outPos = 0;
        int lineWidth = 0;
        int breakOutPos = 0;
        int breakPos = 0;
        boolean inWord = true;
        char current = '\0';
        char style = '\0';
        char prevStyle = '\0';
        int wordWidth = 0;
        int cellSize;
        int lang;
        if (MainCanvas.getInstance().isCjkIndex(MainCanvas.getInstance().selectedLang)) {
            cellSize = cjkSize[MainCanvas.getInstance().selectedLang];
            lang = MainCanvas.getInstance().selectedLang;
        } else {
            cellSize = cjkSize[MainCanvas.getInstance().phraseLang];
            lang = MainCanvas.getInstance().phraseLang;
        }

        int tableIndex = getTableIndex(lang);
        boolean arabic = MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().selectedLang);
        arabic |= MainCanvas.getInstance().isArabicLang(MainCanvas.getInstance().phraseLang);

        for(int i = start; i < text.length - 2; ++i) {
            if (lineWidth >= width & current != '_') {
                if (wordWidth >= width) {
                    out[outPos - 1] = '_';
                    if (style != '\0') {
                        out[outPos] = '\u001c';
                        out[outPos + 1] = style;
                        outPos += 2;
                    }

                    wordWidth = 0;
                    i -= 2;
                    lineWidth = 0;
                    continue;
                }

                if (style != '\0') {
                    out[breakOutPos] = '\u001c';
                    out[breakOutPos + 1] = style;
                    outPos = breakOutPos + 2;
                } else if (text[i - 1] == '\f' & text[i - 2] == '\u001e') {
                    out[breakOutPos] = '\u001c';
                    out[breakOutPos + 1] = prevStyle;
                    outPos = breakOutPos + 2;
                } else if (inWord) {
                    outPos = breakOutPos;
                }

                lineWidth = 0;
                i = breakPos + 1;
                new String(out, lineStart, outPos - lineStart);
                lineStart = outPos;
                wordWidth = 0;
            }

            current = text[i];
            out[outPos] = current;
            ++outPos;
            if (current == '\u001c') {
                inWord = true;
                ++i;
                style = current = text[i];
                out[outPos] = current;
                ++outPos;
                switch(current) {
                    case '"':
                    case 'B':
                        curFont = 3;
                        break;
                    case ')':
                    case 'I':
                        curFont = 6;
                        break;
                    default:
                        break;
                }

                breakPos = i;
            } else if (current == '\u001e') {
                prevStyle = style;
                style = '\0';
                curFont = font;
            } else {
                if (current == '\0') {
                    return;
                }

                if (current == '\\') {
                    if (style != '\0') {
                        out[outPos - 1] = '\u001e';
                        out[outPos] = '\\';
                        ++outPos;
                    }

                    lineWidth = 0;
                    inWord = false;
                    wordWidth = 0;
                } else if (current == '_') {
                    lineWidth += spacing + 2;
                    breakPos = i;
                    breakOutPos = outPos;
                    inWord = false;
                    wordWidth = 0;
                } else {
                    inWord = true;
                    if (current < '\u0100') {
                        lineWidth += glyphWidths[curFont][current] + spacing;
                        wordWidth += glyphWidths[curFont][current] + spacing;
                    } else if (arabic) {
                        Integer key = new Integer(current);
                        // An unmapped wide character yields null here and the call throws.
                        int glyph = ((Integer)MainCanvas.getInstance().glyphMaps[tableIndex].get(key)).intValue();
                        lineWidth += arabicAdvances[0][glyph] + spacing;
                        wordWidth += arabicAdvances[0][glyph] + spacing;
                    } else {
                        lineWidth += cellSize + spacing;
                        wordWidth += cellSize + spacing;
                    }
                }
            }
        }

    }

    /**
     * System.gc and Runtime.gc only request a collection, which the runtime may run or ignore, so
     * repeating the calls guarantees no freed memory.
     */
    public static void collectGarbage() {
        System.gc();
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Replaces every occurrence of target. After each insertion, the search resumes past the
     * replacement, so a replacement containing target is not replaced again. Example: "a-b-c" with
     * "-" and "+" gives "a+b+c". When target is absent, the original string is returned.
     */
    public static String replaceAll(String text, String target, String replacement) {
        String result = "";
        if (text.indexOf(target) >= 0) {
            int pos = 0;

            do {
                // indexOf from pos returning -1 ends the loop; result then holds the text after
                // the last replacement.
                if ((pos = text.indexOf(target, pos)) >= 0) {
                    String head = text.substring(0, pos);
                    head = (new StringBuffer()).append(head).append(replacement).toString();
                    text = result = (new StringBuffer()).append(head).append(text.substring(pos + target.length(), text.length())).toString();
                    if (pos >= 0) {
                        pos += replacement.length();
                    }
                }
            } while(pos >= 0);
        } else {
            result = text;
        }

        return result;
    }

    /**
     * Draws value in decimal with up to four digits and no leading zeros; a value at or below 0
     * draws a single 0. Example 305: the thousands digit 0 is skipped, then 3, 0 and 5 are drawn,
     * the zero because a digit has already started. Each digit advances by its glyph width plus
     * one pixel.
     */
    public static void drawNumber(Graphics g, int x, int y, int value, int font) {
        int digits = 4;
        Image image = MainCanvas.getInstance().fontImages[font];
        boolean started = false;
        if (value <= 0) {
            value = 0;
            digits = 1;
            started = true;
        }

        int divisor = 1000;

        for(int i = 0; i < digits; ++i) {
            int digit = value / divisor;
            value %= divisor;
            divisor /= 10;
            // A zero is drawn only after a nonzero digit, or as the single digit of a nonpositive
            // value.
            if (digit != 0 || started && digit == 0) {
                // Digit glyphs start at code 16
                int code = 16 + digit;
                g.setClip(x, y, glyphSizes[font][0], glyphSizes[font][1]);
                g.drawImage(image, x - code % glyphSizes[font][2] * glyphSizes[font][0], y - code / glyphSizes[font][2] * glyphSizes[font][1], 0);
                x += glyphWidths[font][code] + 1;
                started = true;
            }
        }

    }

    /**
     * Same digit rule as drawNumber, but each digit keeps its place among four bytes and skipped
     * places stay 0. Example: 305 gives 0, 19, 16, 21, and 0 gives 16, 0, 0, 0.
     */
    public static byte[] encodeNumber(int value) {
        int digits = 4;
        byte[] result = new byte[4];
        boolean started = false;
        if (value <= 0) {
            value = 0;
            digits = 1;
            started = true;
        }

        int divisor = 1000;

        for(int i = 0; i < digits; ++i) {
            int digit = value / divisor;
            value %= divisor;
            divisor /= 10;
            if (digit != 0 || started && digit == 0) {
                result[i] = (byte)(16 + digit);
                started = true;
            }
        }

        return result;
    }

    /**
     * Compares each byte, read as an unsigned value 0 to 255, with c, and returns the index of the
     * first match or -1.
     */
    public static int indexOfChar(byte[] text, char c) {
        for(int i = 0; i < text.length; ++i) {
            char current = (char)(255 & text[i]);
            if (current == c) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns 0 when pattern matches text at offset, and -1 otherwise, including when the pattern
     * runs past the end of text. An empty pattern matches.
     */
    public static int matchAt(byte[] pattern, byte[] text, int offset) {
        for(int i = 0; i < pattern.length; ++i) {
            if (i + offset >= text.length) {
                return -1;
            }

            if (pattern[i] != text[i + offset]) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Each byte becomes the char with the same unsigned value, 0 to 255.
     */
    public static String bytesToString(byte[] data) {
        char[] chars = new char[data.length];

        for(int i = 0; i < data.length; ++i) {
            chars[i] = (char)(255 & data[i]);
        }

        return String.valueOf(chars);
    }

    /**
     * Keeps digits and minus signs, skips plus signs, stops at any other char, then parses what it
     * kept; nothing kept gives 0. Example: "-12ab" gives -12, and " 12" gives 0 because the
     * leading space stops the scan. A minus after digits, as in "1-2", makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int parseInt(String text) {
        String digits = "";

        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c >= '0' & c <= '9') {
                digits = (new StringBuffer()).append(digits).append(c).toString();
            } else {
                if (c == '+') {
                    continue;
                }

                if (c != '-') {
                    break;
                }

                digits = (new StringBuffer()).append(digits).append(c).toString();
            }
        }

        return digits.length() > 0 ? Integer.parseInt(digits) : 0;
    }

    /**
     * Maps each char through charToCode into a string. A negative byte code is sign-extended by
     * the char cast, so code -128 becomes U+FF80.
     */
    public static String encodeString(String text) {
        String result = "";

        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            c = (char)charToCode(c);
            result = (new StringBuffer()).append(result).append(c).toString();
        }

        return result;
    }

    /**
     * Byte-array version of encodeString, one code per byte.
     */
    public static byte[] encodeBytes(byte[] data) {
        byte[] result = new byte[data.length];

        for(int i = 0; i < data.length; ++i) {
            char c = (char)(255 & data[i]);
            result[i] = charToCode(c);
        }

        return result;
    }

    /**
     * Reads little-endian char pairs and re-encodes them. Chars below U+00FF, and chars from
     * U+0410 up to but not including U+045F, go through charToCode and are made unsigned, 0 to
     * 255; all others are kept as they are. The result has data.length / 2 slots, and slots not
     * reached stay 0.
     */
    public static char[] decodeChars(byte[] data) {
        char[] chars = new char[data.length / 2];
        int count = 0;

        // Two bytes per character, low byte first
        for(int i = 0; i < data.length - 2; i += 2) {
            int low = data[i];
            if (low < 0) {
                low += 256;
            }

            int high = data[i + 1];
            if (high < 0) {
                high += 256;
            }

            char c;
            if ((c = (char)(high * 256 + low)) < '\u00ff') {
                int code;
                if ((code = charToCode(c)) < 0) {
                    code += 256;
                }

                chars[count++] = (char)code;
            } else if (c >= '\u0410' & c < '\u045f') {
                int code;
                if ((code = charToCode(c)) < 0) {
                    code &= 255;
                }

                chars[count++] = (char)code;
            } else {
                chars[count++] = c;
            }
        }

        return chars;
    }

    /**
     * Maps each char through codeToChar.
     */
    public static String mapStringCodes(String text) {
        String result = "";

        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            c = codeToChar(c);
            result = (new StringBuffer()).append(result).append(c).toString();
        }

        return result;
    }

    /**
     * Byte-array version of mapStringCodes; every result of codeToChar fits in a byte.
     */
    public static byte[] mapByteCodes(byte[] data) {
        byte[] result = new byte[data.length];

        for(int i = 0; i < data.length; ++i) {
            char c = (char)(255 & data[i]);
            result[i] = (byte)codeToChar(c);
        }

        return result;
    }

    /**
     * Maps a char to a font code. Space gives 95, newline and carriage return give 92, and other
     * printable ASCII gives c - 32 (so 'A' gives 33). Cyrillic U+0410..U+044F gives 192 plus its
     * offset, stored as a signed byte (U+0410 gives -64). Listed accented letters get fixed codes,
     * and any other char gives 0.
     */
    public static byte charToCode(char c) {
        byte code = 0;
        if (c == ' ') {
            code = 95;
        } else if (c == '\n') {
            code = 92;
        } else if (c == '\r') {
            code = 92;
        } else if (((c >= ' ' ? true : false) & (c <= '~' ? true : false)) != false) {
            code = (byte)(c - 32);
        } else if (((c >= '\u0410' ? true : false) & (c <= '\u044f' ? true : false)) != false) {
            code = (byte)(192 + c - 1040);
        } else if (c == 'Ä') {
            code = 96;
        } else if (c == 'ä') {
            code = 97;
        } else if (c == 'Ö') {
            code = 98;
        } else if (c == 'ö') {
            code = 99;
        } else if (c == 'Ü') {
            code = 100;
        } else if (c == 'ü') {
            code = 101;
        } else if (c == 'ß') {
            code = 102;
        } else if (c == 'À') {
            code = 104;
        } else if (c == 'à') {
            code = 105;
        } else if (c == 'Â') {
            code = 106;
        } else if (c == 'â') {
            code = 107;
        } else if (c == 'Æ') {
            code = 108;
        } else if (c == 'æ') {
            code = 109;
        } else if (c == 'Ç') {
            code = 110;
        } else if (c == 'ç') {
            code = 111;
        } else if (c == 'È') {
            code = 112;
        } else if (c == 'è') {
            code = 113;
        } else if (c == 'É') {
            code = 114;
        } else if (c == 'é') {
            code = 115;
        } else if (c == 'Ê') {
            code = 116;
        } else if (c == 'ê') {
            code = 117;
        } else if (c == 'Ë') {
            code = 118;
        } else if (c == 'ë') {
            code = 119;
        } else if (c == 'Î') {
            code = 120;
        } else if (c == 'î') {
            code = 121;
        } else if (c == 'Ï') {
            code = 122;
        } else if (c == 'ï') {
            code = 123;
        } else if (c == 'Ô') {
            code = 124;
        } else if (c == 'ô') {
            code = 125;
        } else if (c == 'Œ') {
            code = 126;
        } else if (c == 'œ') {
            code = 127;
        } else if (c == 'Ù') {
            code = -128;
        } else if (c == 'ù') {
            code = -127;
        } else if (c == 'Û') {
            code = -126;
        } else if (c == 'û') {
            code = -125;
        } else if (c == 'Ÿ') {
            code = -124;
        } else if (c == 'ÿ') {
            code = -123;
        } else if (c == 'Š') {
            code = -121;
        } else if (c == 'š') {
            code = -120;
        } else if (c == 'Ž') {
            code = -119;
        } else if (c == 'ž') {
            code = -118;
        } else if (c == 'Å') {
            code = -117;
        } else if (c == 'å') {
            code = -116;
        } else if (c == 'ì') {
            code = -114;
        } else if (c == 'ò') {
            code = -113;
        } else if (c == 'ó') {
            code = -112;
        } else if (c == '«') {
            code = -105;
        } else if (c == 'º') {
            code = -104;
        } else if (c == '»') {
            code = -103;
        } else if (c == 'Á') {
            code = -110;
        } else if (c == 'á') {
            code = -109;
        } else if (c == 'Ó') {
            code = -108;
        } else if (c == 'õ') {
            code = -107;
        } else if (c == 'ú') {
            code = -106;
        } else if (c == '¡') {
            code = -97;
        } else if (c == '¿') {
            code = -101;
        } else if (c == 'é') {
            code = -100;
        } else if (c == 'í') {
            code = -99;
        } else if (c == 'ñ') {
            code = -98;
        } else if (c == 'ğ') {
            code = -96;
        } else if (c == 'İ') {
            code = -95;
        } else if (c == 'ı') {
            code = -94;
        } else if (c == 'Ş') {
            code = -93;
        } else if (c == 'ş') {
            code = -92;
        }

        return code;
    }

    /**
     * Inverse of charToCode for printable ASCII only. 95 gives a space, 0 a newline, 1 to 94 add
     * 32 (33 gives 'A'), and anything else gives 0. The check for 0 comes before the range test,
     * so code 0 never becomes a space.
     */
    private static char codeToChar(char code) {
        char c = 0;
        if (code == '_') {
            c = ' ';
        } else if (code == 0) {
            c = '\n';
        } else if (((code >= 0 ? true : false) & (code <= '^' ? true : false)) != false) {
            c = (char)(code + 32);
        }

        return c;
    }

    /**
     * Turns day/month/year into year-month-day, padding a one-digit day or month with a leading
     * zero; empty input returns an empty string. Input with fewer than two slashes makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static String formatDate(String date) {
        String result = "";
        if (date.length() > 0) {
            int firstSlash = date.indexOf("/");
            String day = date.substring(0, firstSlash);
            if (day.length() == 1) {
                day = (new StringBuffer()).append("0").append(day).toString();
            }

            int secondSlash = date.indexOf("/", firstSlash + 1);
            String month = date.substring(firstSlash + 1, secondSlash);
            if (month.length() == 1) {
                month = (new StringBuffer()).append("0").append(month).toString();
            }

            String year = date.substring(secondSlash + 1);
            result = (new StringBuffer()).append(year).append("-").append(month).append("-").append(day).toString();
        }

        return result;
    }

    /**
     * Draws one wide glyph from MainCanvas.glyphData[glyphMapIndex[lang]][page], which stores one
     * int per pixel row with the leftmost pixel in bit cjkCols[lang] - 1. The glyph occupies
     * cjkSize[lang] rows starting at (row * 16 + col) * size; for size 12, row 3, col 4 that is
     * 624. With a buffer, set bits write color and clear bits write 0xFFFFFF, starting at y *
     * stride + x and stopping at the buffer end. Without one, set bits are plotted as one-pixel
     * lines.
     */
    private static void drawGlyphPixels(Graphics g, int x, int y, int page, int row, int col, int lang, int[] pixels, int stride, int color) {
        // The clip is opened to a fixed 240 by 320 area and is not restored here; the calling
        // drawers restore their saved clip.
        g.setClip(0, 0, 240, 320);
        int size = cjkSize[lang];
        int glyphWidth = cjkCols[lang];
        int dataIndex = row * 16 * size + col * size;
        int table = glyphMapIndex[lang];
        int offset = y * stride + x;
        if (pixels != null) {
            for(int line = 0; line < size; ++line) {
                if (offset >= pixels.length) {
                    return;
                }

                // Only the low 24 bits of each row are kept, which limits a glyph to 24 pixels
                // across.
                int bits = 16777215 & MainCanvas.getInstance().glyphData[table][page][dataIndex];
                int mask = 1 << glyphWidth - 1;

                for(int px = 0; px < glyphWidth && offset < pixels.length; ++offset, ++px) {
                    if ((bits & mask) > 1) {
                        if (pixels == null) {
                            g.setColor(color);
                            g.drawLine(x + px, y + line, x + px, y + line);
                        } else {
                            pixels[offset] = color;
                        }
                    } else if (pixels != null) {
                        pixels[offset] = 16777215;
                    }

                    mask >>>= 1;
                }

                // After a row, offset has moved glyphWidth places, so adding stride - glyphWidth
                // lands on the same column one buffer row down. Example with stride 240 and width
                // 12: offset 1000 moves to 1012, then to 1240.
                offset = offset + stride - glyphWidth;
                ++dataIndex;
            }

        } else {
            for(int line = 0; line < size; ++line) {
                int bits = 16777215 & MainCanvas.getInstance().glyphData[table][page][dataIndex];
                int mask = 1 << glyphWidth - 1;

                for(int px = 0; px < glyphWidth; ++px) {
                    if ((bits & mask) > 1) {
                        g.setColor(color);
                        g.drawLine(x + px, y + line, x + px, y + line);
                    }

                    mask >>>= 1;
                }

                ++dataIndex;
            }

        }
    }

    /**
     * Same row-bitmap drawing for byte-range codes. It reads
     * MainCanvas.fontData[glyphSizes[font][3]], with glyph width and height taken from
     * glyphSizes[font], and each glyph starts at (row * 16 + col) * height.
     */
    private static void drawGlyphRow(Graphics g, int x, int y, int row, int col, int font, int[] pixels, int stride, int color) {
        g.setClip(0, 0, 240, 320);
        int glyphWidth = glyphSizes[font][0];
        int glyphHeight = glyphSizes[font][1];
        int dataIndex = row * 16 * glyphHeight + col * glyphHeight;
        int offset = y * stride + x;
        if (pixels != null) {
            for(int line = 0; line < glyphHeight; ++line) {
                if (offset >= pixels.length) {
                    return;
                }

                int bits = 16777215 & MainCanvas.getInstance().fontData[glyphSizes[font][3]][dataIndex];
                int mask = 1 << glyphWidth - 1;

                for(int px = 0; px < glyphWidth && offset < pixels.length; ++offset, ++px) {
                    if ((bits & mask) > 1) {
                        if (pixels == null) {
                            g.setColor(color);
                            g.drawLine(x + px, y + line, x + px, y + line);
                        } else {
                            pixels[offset] = color;
                        }
                    } else if (pixels != null) {
                        pixels[offset] = 16777215;
                    }

                    mask >>>= 1;
                }

                offset = offset + stride - glyphWidth;
                ++dataIndex;
            }

        } else {
            for(int line = 0; line < glyphHeight; ++line) {
                int bits = 16777215 & MainCanvas.getInstance().fontData[glyphSizes[font][3]][dataIndex];
                int mask = 1 << glyphWidth - 1;

                for(int px = 0; px < glyphWidth; ++px) {
                    if ((bits & mask) > 1) {
                        g.setColor(color);
                        g.drawLine(x + px, y + line, x + px, y + line);
                    }

                    mask >>>= 1;
                }

                ++dataIndex;
            }

        }
    }

    /**
     * Maps a language index to the glyphMaps table its wide codes are looked up in.
     */
    private static int getTableIndex(int lang) {
        return glyphMapIndex[lang];
    }

    /**
     * Rotates image by angle degrees into out, which has the image's size and row order. It uses
     * inverse mapping: each output pixel takes the source pixel at its position rotated about the
     * centre, with sine and cosine in thousandths, or background when that position falls outside
     * the image. out must hold width times height ints.
     */
    public static void rotateImage(Image image, int[] out, int angle, int background) {
        int sin = sine(angle);
        int cos = cosine(angle);
        int height = image.getHeight();
        int width = image.getWidth();
        int centerX = width / 2;
        int centerY = height / 2;
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);

        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                out[row * width + col] = background;
                // Example at 90 degrees (sin 1000, cos 0): output (col, row) reads the source at x
                // = row - centerY + centerX and y = centerX - col + centerY. Integer division
                // truncates toward zero.
                int srcX = (cos * (col - centerX) + sin * (row - centerY)) / 1000 + centerX;
                int srcY = -(sin * (col - centerX) - cos * (row - centerY)) / 1000 + centerY;
                if (srcX > -1 && srcX < width && srcY > -1 && srcY < height) {
                    out[row * width + col] = source[srcY * width + srcX];
                }
            }
        }

    }

    // Interpolates the sine table for 0..90 degrees
    private static int sineLookup(int degrees) {
        // Valid only for 0 to 90 degrees, which callers fold angles into. Example for 45: index 4,
        // so 643 + (766 - 643) * 5 / 10 = 704.
        int index = degrees / 10;
        return degrees % 10 == 0 ? sineTable[index] : (sineTable[index + 1] - sineTable[index]) * (degrees % 10) / 10 + sineTable[index];
    }

    /**
     * Folds any angle into 0 to 360, negating the result for negative angles since sine is odd,
     * then into 0 to 90 by quadrant. Example: 200 degrees gives -sineLookup(20) = -342, and -30
     * gives -500.
     */
    public static int sine(int degrees) {
        int sign = 1;
        if (degrees % 360 < 0) {
            sign *= -1;
            degrees = -(degrees % 360);
        } else {
            degrees %= 360;
        }

        return degrees <= 90 ? sign * sineLookup(degrees) : (degrees <= 180 ? sign * sineLookup(180 - degrees) : (degrees <= 270 ? -sign * sineLookup(degrees - 180) : -sign * sineLookup(360 - degrees)));
    }

    /**
     * Cosine is even, so the sign of the folded angle is dropped, and each quadrant maps to a
     * sineLookup of a complementary angle. Example: 120 gives -sineLookup(30) = -500, and 300
     * gives 500.
     */
    public static int cosine(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees = -degrees;
        }

        return degrees <= 90 ? sineLookup(90 - degrees) : (degrees <= 180 ? -sineLookup(degrees - 90) : (degrees <= 270 ? -sineLookup(270 - degrees) : sineLookup(degrees - 270)));
    }

    /**
     * Writes message to standard output.
     */
    private static void logError(String message) {
        System.out.println(message);
    }

    // Packs the date as BCD digits: year in the high word, then month, day, hour and minute
    public static long currentDateCode() {
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 1, 2, 5, 10 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR and MINUTE. Each
        // decimal digit fills a 4-bit nibble, so minute 45 gives 0x45. The year is read as four
        // separate characters, so it must have four digits.
        long year = calendar.get(1);
        String yearText = (new StringBuffer()).append("").append(year).toString();
        long yearCode = ((Integer.parseInt(yearText.substring(0, 1)) << 4 | Integer.parseInt(yearText.substring(1, 2))) << 4 | Integer.parseInt(yearText.substring(2, 3))) << 4 | Integer.parseInt(yearText.substring(3, 4));
        String month = twoDigits(calendar.get(2));
        int monthCode = Integer.parseInt(month.substring(0, 1)) << 4 | Integer.parseInt(month.substring(1, 2));
        String day = twoDigits(calendar.get(5));
        int dayCode = Integer.parseInt(day.substring(0, 1)) << 4 | Integer.parseInt(day.substring(1, 2));
        String hour = twoDigits(calendar.get(10));
        int hourCode = Integer.parseInt(hour.substring(0, 1)) << 4 | Integer.parseInt(hour.substring(1, 2));
        String minute = twoDigits(calendar.get(12));
        int minuteCode = Integer.parseInt(minute.substring(0, 1)) << 4 | Integer.parseInt(minute.substring(1, 2));
        // yearCode is a long, so shifting it by 32 keeps all four year digits; the other parts are
        // shifted as ints before the OR widens them.
        return yearCode << 32 | monthCode << 24 | dayCode << 16 | hourCode << 8 | minuteCode;
    }

    /**
     * Pads 0 to 9 with a leading zero, so every field yields exactly two digits for the nibble
     * packing.
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return (new StringBuffer()).append("0").append(value).toString();
        }

        return (new StringBuffer()).append("").append(value).toString();
    }
}
