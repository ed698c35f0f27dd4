/*
 * Draws a one-month calendar grid with a month-and-year title, and moves a date cursor in response
 * to key ids. setDate stores year, month and day, sets February's length for leap years and copies
 * the date into a java.util.Calendar. paint reads that Calendar to find the weekday on which the
 * month starts. onKey switches between a month mode, where ids 2 and 4 change the month, and a day
 * mode, where they move one day and ids 1 and 3 move a week. navigatingMonths also decides which
 * part of the drawing paint frames, and dateText reports the cursor as day/month/year with a
 * one-based month.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class CalendarView implements LangCodes {
    
    /**
     * Index 1 is rewritten by setDate, so February's length matches the last year passed there.
     */
    public int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    
    public int month = 0;
    public int year = 2007;
    public int day = 2;
    
    public Calendar calendar;
    
    public boolean navigatingMonths;
    
    public int selectedColor = 0xC8C8C8;
    
    public int backgroundColor = 0xFFFFFF;
    
    public int borderColor = 0xDBEDD8;
    
    public int headerColor = 0xBCDDB7;
    
    public CalendarView() {
        navigatingMonths = true;
        calendar = Calendar.getInstance();
    }
    
    /**
     * m is zero-based like Calendar.MONTH. The Gregorian leap rule gives 29 days for 2008 and 2000
     * and 28 for 1900 and 2007. Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
     */
    public final void setDate(int y, int m, int d) {
        month = m;
        year = y;
        day = d;
        daysInMonth[1] = y % 4 == 0 && (y % 100 != 0 || y % 400 == 0) ? 29 : 28;
        calendar.set(1, y);
        calendar.set(2, m);
        calendar.set(5, d);
    }
    
    public final void paint(Graphics g, int X, int Y) {
        // Moves the Calendar to the 1st of the shown month so DAY_OF_WEEK gives the weekday of the
        // first cell; the Calendar is left on the 1st.
        this.calendar.set(5, 1);
        int wd;
        int offset = 0;
        // Turns Calendar's Sunday=1..Saturday=7 into a Monday-first column. Monday gives 2+6=8,
        // minus 7 is 1, minus 1 is column 0; Sunday gives 1+6=7, which stays, minus 1 is column 6.
        if ((wd = this.calendar.get(7) + 6) > 7)
            wd -= 7;
        wd--;
        g.setClip(0, 0, 240, 320);
        g.setColor(this.borderColor);
        g.fillRect(X, Y, CalendarView.getWidth(), CalendarView.getHeight());
        
        // The grid sits 10 px in and 24 px down inside the 160x170 frame. Its top 20 px row holds
        // weekday names and six 20 px rows below it hold the weeks.
        int bX = X + 10, bY = Y + 20 + 4;
        g.setColor(this.backgroundColor);
        g.fillRect(bX, bY, 140, 140);
        g.setColor(this.headerColor);
        g.fillRect(bX, bY, 140, 20);
        int gridW = 20, gridH = 20;
        g.setColor(0);
        
        /*
         * Render calendar table.
         * 
         */
        int gridSizeX = bX + 0x8C;
        int gridSizeY = bY + 0x8C;
        // Eight lines each way at 20 px steps cut the 140 px square into 7 columns and 7 rows.
        for (int i = 0; i < 8; i++)
            g.drawLine(bX, bY + gridH * i, gridSizeX, bY + gridH * i);
        for (int i = 0; i < 8; i++)
            g.drawLine(bX + gridW * i, bY, bX + gridW * i, gridSizeY);
        
        // Weekday names come from strings 52 to 58; month names below come from 59 onward, one per
        // zero-based month.
        for (int i = 0; i < 7; i++)
            TextRenderer.drawText(g, bX + gridW * i + 5, bY + 5, MainCanvas.getInstance().strings[52 + i], 0, 1, 4, 2, false, 20, -1, null, 0, 0, 0xff000000);
        
        byte[] yearStr = TextRenderer.encodeNumber(year);
        int yearW = TextRenderer.measureWrappedBytes(yearStr, 0, -1, 4, 2, 0);
        byte[] monthStr;
        int monthW = TextRenderer.measureWrappedBytes(monthStr = MainCanvas.getInstance().strings[59 + month], 0, -1, 4, 2, -1);
        
        // Centres the month name, a 10 px gap and the year. Example: monthW 50 and yearW 30 make a
        // 90 px title, so txtX is X + 35 and the year starts at X + 95.
        int txtX = X + (CalendarView.getWidth() - (yearW + monthW + 2 + 8)) / 2;
        TextRenderer.drawText(g, txtX, Y + 5, MainCanvas.getInstance().strings[59 + month], 0, -1, 4, 2, false, yearW + monthW + 2 + 8, -1, null, 0, 0, 0xff000000);
        TextRenderer.drawText(g, txtX + monthW + 2 + 8, Y + 5, yearStr, 0, -1, 4, 2, false, yearW + monthW + 2 + 8, 0, null, 0, 0, 0xff000000);
        
        /*
         * Navigation arrows.
         * 
         */
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int tmpY = Y;
        // The left arrow is centred in the first header column and points left; the one below is
        // centred in the last column and points right.
        int i = bX + gridW / 2;
        g.drawLine(i, tmpY + 5, i, tmpY + gridH - 5);
        g.drawLine(i, tmpY + 5, i - 5, tmpY + 10);
        g.drawLine(i, tmpY + gridH - 5, i - 5, tmpY + 10);
        
        int sizeX = gridSizeX - gridW / 2;
        g.drawLine(sizeX, tmpY + 5, sizeX, tmpY + gridH - 5);
        g.drawLine(sizeX, tmpY + 5, sizeX + 5, tmpY + 10);
        g.drawLine(sizeX, tmpY + gridH - 5, sizeX + 5, tmpY + 10);
        
        /*
         * Render day entries.
         * 
         */
        for (int dayNum = 1; dayNum <= daysInMonth[month]; dayNum++) {
            // The selected day's cell is filled inset by one pixel so the grid lines around it
            // stay visible.
            if (dayNum == day) {
                g.setColor(this.selectedColor);
                g.setClip(0, 0, 240, 320);
                int highlightX = bX + wd * gridW + 1;
                int highlightY = bY + offset * gridH + gridH + 1;
                int highlightW = gridW - 1;
                int highlightH = gridH - 1;
                g.fillRect(highlightX, highlightY, highlightW, highlightH);
            }
            
            TextRenderer.drawNumber(g, bX + wd * gridW + 5, bY + offset * gridH + gridH + 5, dayNum, 4);
            
            wd++;
            
            // After column 6 the next day wraps to column 0 of the next row. A 31-day month
            // starting on Sunday ends in row 5, the last of the six.
            if (wd >= 7) {
                wd = 0;
                offset++;
            }
        }
        
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        
        /*
         * Focus frame: around the month header or around the day grid.
         * 
         */
        int rectH;
        // The frame marks the active mode: the 20 px title strip in month mode, or the whole 140
        // px grid with a 2 px margin in day mode.
        if (navigatingMonths) {
            tmpY = Y + 2;
            rectH = 20;
        } else {
            tmpY = bY - 2;
            rectH = 144;
        }
        g.drawRect(bX - 2, tmpY, 144, rectH);
    }
    
    public final void onKey(int id) {
        switch (id) {
        case 2: // '\002'
            // In month mode the month wraps into the next year, and the day is clamped to the new
            // month's length before setDate, so 31 January becomes 28 or 29 February.
            if (navigatingMonths) {
                month++;
                if (month >= 12) {
                    month = 0;
                    year++;
                }
                if (day > daysInMonth[month])
                    day = daysInMonth[month];
                setDate(year, month, day);
            } else
            if (day < daysInMonth[month])
                day++;
            break;

        case 4: // '\004'
            if (navigatingMonths) {
                month--;
                if (month < 0) {
                    month = 11;
                    year--;
                }
                if (day > daysInMonth[month])
                    day = daysInMonth[month];
                setDate(year, month, day);
            } else
            if (day > 1)
                day--;
            break;

        case 5: // '\005'
            navigatingMonths = !navigatingMonths;
            break;

        // Id 3 first leaves month mode; only in day mode does it add a week, clamped to the
        // month's last day, so the 28th of a 30-day month becomes the 30th.
        case 3: // '\003'
            if (navigatingMonths) {
                navigatingMonths = false;
                break;
            }
            day += 7;
            if (day > daysInMonth[month])
                day = daysInMonth[month];
            break;

        case 1: // '\001'
            // Subtracts a week in either mode. Going below 1 clamps to the 1st and returns to
            // month mode, so from day 5 the cursor lands on 1 with the title framed.
            day -= 7;
            if (day < 1) {
                day = 1;
                navigatingMonths = true;
            }
            break;

        case 6: // '\006'
        case 7: // '\007'
        default:
            break;
        }
    }
    
    public static int getWidth() {
        return 160;
    }
    
    public static int getHeight() {
        return 170;
    }
    
    /**
     * Fields are joined without padding and the month is made one-based: day 5, month 0, year 2008
     * gives "5/1/2008".
     */
    public final String dateText() {
        StringBuffer sb = new StringBuffer().append("");
        sb.append(String.valueOf(day));
        sb.append('/');
        sb.append(String.valueOf(month + 1));
        sb.append('/');
        sb.append(String.valueOf(year));
        return sb.toString();
    }
    
}
