package unnamed;

import javax.microedition.lcdui.Graphics;

// ================================================================
// ConversionScreen: 단위환산 화면
// 단위환산 입력 필드 목록과 치수 표를 리스트 뷰로 보여 준다.
// ================================================================

public final class ConversionScreen
        extends ResponseListener
        implements LangCodes {

    // ----------------------------------------------------------------
    // Canvas 참조
    // ----------------------------------------------------------------
    public MainCanvas context;

    // ----------------------------------------------------------------
    // 리스트
    // ----------------------------------------------------------------
    public ItemListView list;

    // ----------------------------------------------------------------
    // 언어 / 글꼴 관련
    // ----------------------------------------------------------------
    /** 선택된 언어 인덱스 */
    public int  lang = 0;
    /** 문자열 리소스 바이트 배열 */
    public byte[][] strings;

    // ----------------------------------------------------------------
    // 환산 테이블 상태
    // ----------------------------------------------------------------
    /** 현재 선택된 환산 테이블 인덱스 */
    public int tableIndex = 0;
    /** 각 테이블의 문자열 리소스 오프셋 */
    public int[] offsets;
    /** 단위 환산 값 배열 */
    public String[][] unitValues;
    /**
     * Freezing point of water in the temperature units of table 4 (°C, °F, K), whose factors are
     * its boiling point: a temperature converts by its distance from the freezing point.
     */
    public String[] zeroPoints = {"0", "32", "273.15"};
    /** 4열 머리글 행 ID 배열 */
    public int[] headerIds;
    /** 2열 머리글 행 ID 배열 */
    public int[] subHeaderIds;
    /** 2열 머리글 행 ID 배열 (첫 번째 표 전용) */
    public int[] collarHeaderIds;
    // 몸집 사이즈 테이블 (Body sizes)
    public String[][] shoeSizes;
    public String[][] dressSizes;
    public String[][] suitSizes;
    public String[][] jacketSizes;
    public String[][] bustSizes;
    public String[][] collarSizes;
    public String[][] shirtSizes;
    public String[][] pantSizes;
    public String[][] ringSizes;
    public String[][] hatSizes;

    // ----------------------------------------------------------------
    // 메뉴 항목
    // ----------------------------------------------------------------
    public DataSlice[] menuEntries;

    // ================================================================
    // 생성자
    // ================================================================
    public ConversionScreen() {
        // Start index into strings for each unit table. Row i of table t is labelled by
        // strings[offsets[t] + i], so the labels of one table must sit consecutively, one per
        // factor.
        offsets = new int[]{203, 236, 220, 228, 259, 262};
        context = MainCanvas.getInstance();
        // Read once here. A later change of context.selectedLang is not seen by this screen until
        // a new instance is made.
        lang = context.selectedLang;
        strings = context.strings;

        // One row of factors per unit table 0–5, in the same order as the input fields, and the
        // row length sets how many fields buildList creates. All entries of a row share one base,
        // so any two convert by ratio: with factors 1 and 1000, an input of 2 in the second field
        // gives 2 × 1 ÷ 1000 = 0.002 in the first. Temperatures take the ratio of their distances
        // from zeroPoints.
        unitValues = new String[][]{
                {
                        "1",
                        "1000",
                        "100000",
                        "1000000",
                        "0.6213712",
                        "0.5399568",
                        "0.2071237",
                        "0.179986",
                        "4.556722",
                        "5.3966",
                        "1093.613",
                        "3280.84",
                        "39370.08",
                        "0.25",
                        "546.806649",
                        "49.7097",
                        "4.97097"
                },
                {
                        "1",
                        "100",
                        "1000",
                        "1000000",
                        "264.1720524",
                        "227.0207461",
                        "219.9692483",
                        "1056.6882094",
                        "908.0829842",
                        "879.8769932",
                        "2113.3764188",
                        "1816.1659685",
                        "1759.7539863",
                        "33814.0227008",
                        "35195.0797268",
                        "1.3079506",
                        "35.3146667",
                        "61023.7440929",
                        "6.2898108",
                        "6.1102569",
                        "8.6484094",
                        "14.1887966",
                        "27.496156"
                },
                {
                        "1",
                        "10000",
                        "0.000001",
                        "10.7639",
                        "1550",
                        "1.195990",
                        "0.0001",
                        "0.000247105"
                },
                {
                        "1",
                        "1000",
                        "0.001",
                        "2.204",
                        "2.679",
                        "35.27",
                        "32.15",
                        "5000.0"
                },
                {
                        "100",
                        "212",
                        "373.15"
                },
                {
                        "765",
                        "30.12",
                        "1020"
                }
        };
        // Column headers for the size tables. headerIds goes over four-column rows, and
        // subHeaderIds and collarHeaderIds go over two-column rows.
        headerIds = new int[]{275, 276, 277, 278};
        subHeaderIds = new int[]{275, 276};
        collarHeaderIds = new int[]{279, 280};

        // Each row is one line of a size table. Every row of a table has the same column count as
        // the header bar placed above it.
        shoeSizes = new String[][]{{"3", "35", "1.5", "20"}, {"4", "36", "2.5", "21"},
                {"5", "37", "3.5", "22"}, {"6", "38", "4.5", "23"},
                {"7", "39", "5.5", "24"}, {"8", "40", "6.5", "25"},
                {"9", "41", "7.5", "26"}, {"10", "42", "8.5", "27"}};
        dressSizes = new String[][]{{"3", "30", "5", "2"}, {"5", "32", "7", "4"},
                {"7", "34", "9", "6"}, {"9", "36", "11", "8"},
                {"11", "38", "13", "10"}, {"13", "40", "15", "12"},
                {"15", "42", "17", "14"}};
        suitSizes = new String[][]{{"4", "34", "6", "3"}, {"6", "36", "8", "5"},
                {"8", "38", "10", "7"}, {"10", "40", "12", "9"},
                {"12", "42", "14", "11"}, {"14", "44", "16", "13"},
                {"16", "46", "18", "15"}, {"18", "48", "20", "17"}};
        jacketSizes = new String[][]{{"32", "42", "34", "31"}, {"34", "44", "36", "33"},
                {"36", "46", "38", "35"}, {"38", "48", "40", "37"},
                {"40", "50", "42", "39"}, {"42", "52", "44", "41"},
                {"44", "54", "46", "43"}, {"46", "56", "48", "45"}};
        bustSizes = new String[][]{{"32", "38"}, {"34", "40"}, {"36", "42"},
                {"38", "44"}, {"40", "46"}, {"42", "48"},
                {"44", "50"}, {"46", "52"}};
        collarSizes = new String[][]{{"14", "36"}, {"14-1/2", "37"}, {"15", "38"},
                {"15-1/2", "39"}, {"16", "41"}, {"16-1/2", "42"},
                {"17", "43"}, {"17-1/2", "44"}};
        shirtSizes = new String[][]{{"34", "44", "34", "S"}, {"36", "46", "36", ""}, {"38", "48", "38", "M"},
                {"40", "50", "40", ""}, {"42", "52", "42", "L"}, {"44", "54", "44", ""}, {"46", "56", "46", "LL"}, {"48", "58", "48", ""}};
        pantSizes = new String[][]{{"6", "38", "5.5", "25"}, {"7", "39", "6.5", "26"},
                {"8", "40", "7.5", "27"}, {"9", "41", "8.5", "28"},
                {"10", "42", "9.5", "29"}, {"11", "43", "10.5", "30"},
                {"12", "44", "11.5", "31"}, {"13", "45", "12.5", "32"}};
        ringSizes = new String[][]{{"6", "54"}, {"7", "56"}, {"7-1/4", "58"}, {"7-1/2", "60"}, {"7-3/4", "62"}};
        hatSizes = new String[][]{{"34", "5"}, {"36", "6"}, {"38", "7"},
                {"40", "8"}, {"42", "9"}, {"44", "10"},
                {"46", "11"}, {"48", "12"}};

        menuEntries = new DataSlice[]{
                new DataSlice(195, 19), new DataSlice(196, 20), new DataSlice(197, 21),
                new DataSlice(198, 22), new DataSlice(199, 23), new DataSlice(200, 24),
                new DataSlice(201, 25), new DataSlice(202, 26), new DataSlice(7, 2)
        };
        Decimal sample = new Decimal("0.6213712");
        System.out.println(sample.toString());
        sample = new Decimal("0.01E2");
        System.out.println(sample.toString());
        sample = new Decimal("110.62E2");
        System.out.println(sample.toString());
        sample = new Decimal(1000L, 3L).divide(new Decimal("0.6213712"));
        System.out.println(sample.toString());
    }

    // ================================================================
    // 리소스 해제 / 리스트 재생성
    // ================================================================

    /** 현재 리스트 비우기 */
    public final void release() {
        // list is null after the first call, so a second call does nothing.
        if (list != null) {
            list.clearItems();
            list = null;
        }
    }

    /**
     * 현재 tableIndex에 맞는 리스트 생성
     *   0–5 : 단위환산 입력 필드
     *   6, 7: 치수 표
     */
    public final void buildList() {
        // Dropping the reference before collecting lets the previous list be reclaimed before the
        // new one is allocated.
        list = null;
        TextRenderer.collectGarbage();
        list = new ItemListView(224, 267);

        // True only for tableIndex 0–5. An index outside 0–7 matches no branch and leaves the list
        // empty.
        if (((tableIndex == 0 ? 1 : 0) | (tableIndex == 1 ? 1 : 0) | (tableIndex == 2 ? 1 : 0) | (tableIndex == 3 ? 1 : 0) | (tableIndex == 4 ? 1 : 0) | (tableIndex == 5 ? 1 : 0)) != 0) {
            // ---- 0–5: 단위환산 입력 필드 ----
            int rowCount = unitValues[tableIndex].length;
            // Label index of field 0. Field i uses strings[cumulative + i].
            int cumulative = offsets[tableIndex];
            int i = 0;
            while (i < rowCount) {
                // Rows alternate grey and white, starting with grey at row 0. Header bars use
                // 0xFCCE04 instead.
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                TextInputField edit = new TextInputField(
                        strings[cumulative + i], 0, -1, 4,
                        10, 224, 120, lang, bgColor);
                list.addItem(edit);
                i++;
            }
            // 첫 번째 필드에 기본값 1 삽입
            TextInputField edit;
            // Field 0 is seeded with 1. The recalculate call at the end fills the other fields
            // from whichever field is selected.
            edit = (TextInputField) list.getItem(0);
            edit.setText("1");
        } else if (tableIndex == 6) {
            // ---- 6: 치수 표 ----
            list.addItem(new ChoiceItem(strings[281], 0, -1, 4, false, 224, 0));
            // Each section is a title, a header bar and its striped rows. These rows have four
            // columns, so they take the four-entry headerIds.
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount1 = shoeSizes.length;
            int i = 0;
            while (i < rowCount1) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(shoeSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[282], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount2 = dressSizes.length;
            i = 0;
            while (i < rowCount2) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(dressSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[283], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount3 = suitSizes.length;
            i = 0;
            while (i < rowCount3) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(suitSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[284], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount4 = jacketSizes.length;
            i = 0;
            while (i < rowCount4) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(jacketSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[285], 0, -1, 4, false, 224, 0));
            // Bust rows have two columns, so this section takes the two-entry header.
            list.addItem(new BarItem(subHeaderIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount5 = bustSizes.length;
            i = 0;
            while (i < rowCount5) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(bustSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
        } else if (tableIndex == 7) {
            // ---- 7: 치수 표 ----
            list.addItem(new ChoiceItem(strings[286], 0, -1, 4, false, 224, 0));
            // Collar rows have two columns. This section uses collarHeaderIds, while ring and hat use
            // subHeaderIds.
            list.addItem(new BarItem(collarHeaderIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount1 = collarSizes.length;
            int i = 0;
            while (i < rowCount1) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(collarSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[287], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount2 = shirtSizes.length;
            i = 0;
            while (i < rowCount2) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(shirtSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[288], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(headerIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount3 = pantSizes.length;
            i = 0;
            while (i < rowCount3) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(pantSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[289], 0, -1, 4, false, 224, 0));
            // Ring and hat rows have two columns.
            list.addItem(new BarItem(subHeaderIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount4 = ringSizes.length;
            i = 0;
            while (i < rowCount4) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(ringSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
            list.addItem(new ChoiceItem(strings[290], 0, -1, 4, false, 224, 0));
            list.addItem(new BarItem(subHeaderIds, 0, -1, 224, 4, 0xFCCE04));
            int rowCount5 = hatSizes.length;
            i = 0;
            while (i < rowCount5) {
                int bgColor = (i % 2 == 0) ? 0xE8E8E8 : 0xFFFFFF;
                list.addItem(new BarItem(hatSizes[i], 0, -1, 224, 4, bgColor));
                i++;
            }
        }

        // recalculate takes the selected field as its source, so layout and selection must be done
        // first. For tables 6 and 7 it does nothing.
        list.layoutItems(2);
        list.selectFirstOnScreen();
        recalculate();
        list.scrollbarVisible = false;
        // typed characters reach the list through the canvas's activeMenu
        context.activeMenu = list;
        context.saveCursor(2, 7, 1);
    }

    // ================================================================
    // 입력 처리
    // ================================================================

    public final void keyPressed(int keyCode, int action) {
        // Both values pass on unchanged. handleInput compares the first with the digit codes and
        // switches on the second.
        handleInput(keyCode, action);
    }

    /** 키 입력 공통 처리 */
    private void handleInput(int keyCode, int action) {
        // While the selected item is active, digit codes go to the canvas and other input goes to
        // the item.
        if (list.activateSelected()) {
            if (keyCode >= context.digitZeroCode && keyCode <= context.digitNineCode) {
                context.onDigitKeyAlt(keyCode);
                return;
            }
            list.notifySelected(action);
            // If forwarding the input ended the active state, typing stops and the other fields
            // are recomputed from the edited one.
            if (!list.activateSelected()) {
                context.stopTyping();
                recalculate();
            }
            return;
        }
        // An item that reports it handles input gets it before the navigation keys below.
        if (list.selectedItemHandled()) {
            list.notifySelected(action);
            return;
        }
        switch (action) {
            case 7:
                list.notifySelected(action);
                // Typing starts only if key 7 left the item active.
                if (list.activateSelected()) {
                    context.startTyping(1);
                }
                break;
            case 1:
                list.moveSelectionUp();
                break;
            case 3:
                list.moveSelectionDown();
                break;
            case 5:
                // No menu opens while tableIndex is 10.
                if (tableIndex != 10) {
                    context.openMenu(menuEntries);
                    context.menuOpen = true;
                }
                break;
            case 6:
                context.nextState = 1;
                break;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // The list is drawn through a full 240×320 clip, whatever clip a previous paint left.
        g.setClip(0, 0, 240, 320);
        if (list != null) {
            list.paint();
            g.drawImage(list.buffer, x, y, 0);
        }
    }

    // ================================================================
    // 환산 재계산
    // ================================================================

    /**
     * 선택된 입력 필드의 값을 기준으로 나머지 필드를 다시 계산한다.
     * 단위환산 테이블(0–5)에서만 동작한다.
     */
    private void recalculate() {
        if (((tableIndex == 0 ? 1 : 0) | (tableIndex == 1 ? 1 : 0) | (tableIndex == 2 ? 1 : 0) | (tableIndex == 3 ? 1 : 0) | (tableIndex == 4 ? 1 : 0) | (tableIndex == 5 ? 1 : 0)) != 0) {
            int rowCount = unitValues[tableIndex].length;
            // The selected index also picks the factor, so list items must map one-to-one to the
            // entries of unitValues[tableIndex].
            int activeIdx = list.indexOfSelectedVisible();

            TextInputField edit = (TextInputField) list.getItem(activeIdx);
            String text = edit.getText();
            String inputStr = text.trim();

            // Empty input counts as 0, so every other field shows 0 in its unit.
            if (inputStr.length() == 0) inputStr = "0";
            // A leading point gets a zero: ".5" becomes "0.5".
            if (inputStr.charAt(0) == '.') inputStr = "0" + inputStr;

            // ① 입력값을 Decimal 객체로 파싱
            Decimal basicNumber = new Decimal(inputStr).add(zeroPoint(activeIdx, "-"));

            // ② 현재 선택된 항목의 환산 계수
            Decimal divisorConstant = new Decimal(unitValues[tableIndex][activeIdx]).add(zeroPoint(activeIdx, "-"));

            // ③ 나머지 항목 = 입력값 × 항목 계수 ÷ 선택 항목 계수
            for (int i = 0; i < rowCount; i++) {
                // The source field is skipped so the text being typed is not overwritten.
                if (i == activeIdx) continue;
                Decimal product = basicNumber.multiply(new Decimal(unitValues[tableIndex][i]).add(zeroPoint(i, "-")));
                // result = input × factor[i] ÷ factor[source]. Example: source factor 1, input 3,
                // factor[i] 1000 gives 3000. 37 °C gives (37 - 0) × (212 - 32) ÷ (100 - 0) + 32 = 98.6 °F.
                Decimal result = product.divide(divisorConstant).add(zeroPoint(i, ""));
                ((TextInputField) list.getItem(i)).setText(result.toEngString());
            }
        }
    }

    /** Zero point of field i, after `sign` ("-" or ""): the freezing point in table 4, else 0 */
    private Decimal zeroPoint(int i, String sign) {
        return new Decimal(tableIndex == 4 ? sign + zeroPoints[i] : "0");
    }

    // ================================================================
    // 테이블 선택
    // ================================================================

    /**
     * 환산 테이블을 변경하고 리스트를 재생성한다.
     */
    public final void setTableIndex(int index) {
        // Every field is rebuilt, so field 0 returns to 1 and earlier input is lost.
        tableIndex = index;
        buildList();
    }

    // ================================================================
    // 응답 콜백
    // ================================================================

    public final void onStatus(int s) {
    }

    public final void onResponse(int cmd, String responseStr, byte[] responseBytes) {
    }
}
