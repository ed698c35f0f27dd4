package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 멀티선택(체크박스) 라벨과 체크심볼 사각형을 같이 그리는 아이템입니다.
 * 선택된 상태에서는 배경색을 변경하여 피드백을 제공합니다.
 */
public final class ChoiceItem extends BaseItem implements LangCodes {

    /** 이 항목이 표시할 텍스트 바이트 */
    public byte[] text = null;
    /** 문자 단위 렌더링을 사용할 경우 이 배열에 저장됩니다. */
    public char[] textChars = null;

    /** 글꼴 인덱스 (-1이면 기본 글꼴) */
    public int fontIndex = -1;

    /** 언어 그룹 인덱스 */
    public int lang = -1;

    /**
     * 체크박스 상태
     *   -1 = 체크박스 없음
     *    0 = 미선택
     *    1 = 선택됨
     */
    public int checkState = -1;

    /**
     * 비선택 상태의 CJK 텍스트를 그려 둔 RGB 버퍼 캐시.
     * release()에서 해제됩니다.
     */
    public int[] rgbBuffer = null;

    public ChoiceItem() {
        fixedY = -1;
        y = -1;
    }

    /** 체크박스 없는 텍스트 항목을 만듭니다. */
    public ChoiceItem(byte[] label, int left, int top, int font, boolean canSelect, int itemWidth, int language) {
        text = label;
        x = left;
        fixedY = top;
        y = top;
        fontIndex = font;
        lang = language;
        selectable = canSelect;
        this.width = itemWidth;
    }

    /** 체크박스 상태를 가진 텍스트 항목을 만듭니다. */
    public ChoiceItem(byte[] label, int left, int font, boolean canSelect, int itemWidth, int language, int state) {
        text = label;
        x = left;
        fontIndex = font;
        lang = language;
        selectable = canSelect;
        this.width = itemWidth;
        checkState = state;
        fixedY = -1;
        y = -1;
    }

    /** 문자 배열 텍스트를 설정합니다. */
    public final void setChars(char[] chars, int n) {
        // Only the first n chars are copied, and a 0 ends them, so the last one is drawn too.
        // n larger than chars.length throws.
        textChars = new char[n + 1];
        System.arraycopy(chars, 0, textChars, 0, n);
    }

    // ---------------------------------------------------------------

    public final void paint(Graphics g, int top) {
        g.setClip(0, 0, 240, 320);

        // 선택된 항목인 경우 배경 하이라이트 박스를 그립니다.
        if (selected) {
            g.setColor(100, 100, 100);
            // 외곽선 테두리 그리기
            g.fillRect(x - 2, top - 2, width, height + 4);
            // 안쪽 배경 채우기
            g.setColor(0xD8B58D);
            g.fillRect(x + 1 - 2, (top - 1), (width - 2), (height + 2));
        }

        // 체크박스 상태가 있으면 이를 표시할 사각형과 아이콘을 렌더링합니다.
        int textOffset = 0;
        // -1 selects the renderer's default font. Any other value is passed through
        // unchanged.
        int font = (fontIndex == -1) ? TextRenderer.getDefaultFont() : fontIndex;
        if (checkState >= 0) {
            // Text moves right by 10 px to clear the 8 px box.
            textOffset = 10; // 사각형 공간 확보
            g.setColor(0, 0, 0);
            g.drawRect(x, top + 2, 8, 8); // 체크상자 외곽선
            // checkState == 1 이면 X 문양으로 선택 표시
            if (checkState == 1) {
                g.drawLine(x, top + 2, x + 8, top + 2 + 8);
                g.drawLine(x + 8, top + 2, x, top + 2 + 8);
            }
        }

        // 텍스트 레이블 렌더링
        if (text != null) {
            if (!MainCanvas.getInstance().isCjkIndex(lang)) {
                TextRenderer.drawLines(g, text, x + textOffset, top, width - textOffset, font, 2, lang);
            } else if (selected) {
                // 선택 상태: 화면에 직접 그리기
                int color = LangCodes.fontMetrics[font][4];
                TextRenderer.drawParagraph(g, x + textOffset, top, width - textOffset, -1, -1, text, 0, -1, font, 2, lang, null, 0, color);
            } else {
                // 비선택 상태: RGB 버퍼에 한 번 그려 두고 재사용
                if (rgbBuffer == null) {
                    // The buffer is built only while null. After text or width changes, release()
                    // must run or the old pixels are reused.
                    rgbBuffer = new int[height * (width - textOffset)];
                    int color = LangCodes.fontMetrics[font][4];
                    TextRenderer.drawParagraph(g, 0, top, width - textOffset,
                            -1, -1, text, 0, -1, font, 2, lang, rgbBuffer, width - textOffset, color);
                }
                g.setClip(0, 0, 240, 320);
                // Alpha is processed, so buffer pixels that were never drawn stay transparent over
                // the background.
                g.drawRGB(rgbBuffer, 0, width - textOffset, x + textOffset, top, width - textOffset, height, true);
            }
        } else if (textChars != null) {
            TextRenderer.drawCharLines(g, textChars, x + textOffset, top, width - textOffset, font, 2);
        }
    }

    // ------------------------------------------------------------------
    // BaseItem 정책 구현
    // ------------------------------------------------------------------

    /**
     * 아이템 높이를 계산합니다.
     */
    public final void updateLayout() {
        int font = (fontIndex == -1) ? TextRenderer.getDefaultFont() : fontIndex;
        int h = 0;
        if (text != null) {
            h = computeHeight(font, 2);
        } else if (textChars != null) {
            h = computeCharHeight(font, 2);
        } else {
            // Without text, height keeps its previous value.
            return;
        }
        height = h;
    }

    public final int getHeight() {
        return height;
    }

    // ------------------------------------------------------------------
    // 내부 계산 로직
    // ------------------------------------------------------------------

    private int computeHeight(int font, int spacing) {
        int offset = 0;
        int totalHeight = 0;
        while (true) {
            // Each call returns the length of one wrapped line. 0 means nothing is left, and a
            // negative value marks the last line.
            int wrapped = TextRenderer.wrapBytes(text, null, offset, -1, width, font, spacing, lang);
            if (wrapped == 0) {
                break;
            }
            if (MainCanvas.getInstance().isCjkIndex(lang)) {
                // CJK lines use the language's own line height, or 13 with no language set. Three
                // lines at 13 give a height of 39.
                if (lang < 0) {
                    totalHeight += 13;
                } else {
                    totalHeight += LangCodes.lineSpacings[lang];
                }
            } else {
                totalHeight += LangCodes.fontMetrics[font][1];
            }
            // The absolute value is taken because the last line comes back negated.
            offset += Math.abs(wrapped);
            if (wrapped <= 0) {
                break;
            }
        }
        return totalHeight;
    }

    /**
     * 문자 배열 텍스트의 아이템 높이를 계산합니다.
     */
    private int computeCharHeight(int font, int spacing) {
        int offset = 0;
        int totalHeight = 0;
        while (true) {
            int wrapped = TextRenderer.wrapChars(textChars, null, offset, -1, width, font, spacing);
            if (wrapped == 0) {
                break;
            }
            totalHeight += LangCodes.fontMetrics[font][1];
            offset += Math.abs(wrapped);
            if (wrapped <= 0) {
                break;
            }
        }
        return totalHeight;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void setY(int top) {
        y = top;
    }

    public final int getPadding(byte col) {
        return 0;
    }

    public final void onFocusLost() {
    }

    public final void onKey(int event) {
    }

    public final void release() {
        rgbBuffer = null;
    }

    public final boolean isExpanded() {
        return false;
    }
}
