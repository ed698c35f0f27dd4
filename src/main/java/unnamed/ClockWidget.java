/*
 * Draws an 84-pixel analogue clock with hour, minute and second hands, and beside it the time as
 * text above the weekday name. Each paint first calls refreshTime, which reads the system clock,
 * shifts it by the zone's UTC offset in hours and adds an hour inside one of the zone's daylight
 * periods. refreshTime stores the hands' values, the formatted text and the weekday in fields that
 * the rest of paint reads. zone must be assigned before the first paint, since refreshTime reads
 * it unchecked.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClockWidget extends BaseItem implements LangCodes {

    public int fontIndex = 9;

	public String timeText = "11:11:11";
	public String timeBytes = "11:11:11";
	
	public int hour = 0;
	public int minute = 0;
	public int second = 0;
	public int weekday = 0;

	public ChannelState zone;

	public Image dialImage;
	public Image digitImage;
	public Image bezelImage;
	
	/**
	 * The back and glow images are not kept. When dial is non-null, digits and bezel must be too,
	 * because their sizes are read.
	 */
	public ClockWidget(Image back, Image glow, Image dial, Image digits, Image bezel) {
		this.dialImage = dial;
		this.digitImage = digits;
		this.bezelImage = bezel;

		if (this.dialImage != null) {
			int width = this.dialImage.getWidth();
			int height = this.dialImage.getHeight();

			width = this.digitImage.getWidth();
			height = this.digitImage.getHeight();

			width = this.bezelImage.getWidth();
			height = this.bezelImage.getHeight();
		}
	}

	public final void paint(Graphics graphics, int offsetY) {

		final int CLOCK_SIZE = 84;
		final int OFFSET = 5;
		final int CENTER_X = this.x + (CLOCK_SIZE / 2);
		// The face's centre is 42 pixels right of x and, with the 5-pixel offset, offsetY + 46
		// down.
		final int CENTER_Y = offsetY + (CLOCK_SIZE / 2) - 1 + OFFSET;

		// draw clock dial background
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFCCE04);
		graphics.fillArc(this.x, offsetY + OFFSET, CLOCK_SIZE, CLOCK_SIZE, 0, 360);

		// draw clock border and markers
		graphics.setColor(0x000000);
		// Four small bars mark the top, bottom, left and right; the loop below adds dots at the
		// other eight five-minute positions.
		graphics.fillRect(CENTER_X - 1, offsetY + 1 + OFFSET, 2, 3);
		graphics.fillRect(CENTER_X - 1, offsetY + CLOCK_SIZE - 4 + OFFSET, 2, 3);
		graphics.fillRect(this.x + 1, CENTER_Y, 3, 2);
		graphics.fillRect(this.x + CLOCK_SIZE - 4, CENTER_Y, 3, 2);

		// draw tick marks
		for (int i = 5; i < 60; i += 5) {

			if (i != 15 & i != 30 & i != 45) {

				// The / 1000 treats the sine and cosine results as thousandths; y is negated
				// because screen y grows downward.
				final int hourX = CENTER_X + (41 * TextRenderer.cosine(i * 6) / 1000);
				final int hourY = CENTER_Y + (40 * TextRenderer.sine(i * 6) / 1000) * -1;

				graphics.drawLine(hourX, hourY, hourX, hourY);
			}
		}

		refreshTime();

		// The hour hand moves only in whole-hour steps of 30 degrees; a daylight-shifted hour of
		// 12 gives 360, which wraps to 0.
		int hourAngle = this.hour * 30;
		if (hourAngle >= 360) {
			hourAngle = 0;
		}

		int minuteAngle = this.minute * 6;
		if (minuteAngle >= 360) {
			minuteAngle = 0;
		}

		int secondAngle = this.second * 6;
		if (secondAngle >= 360) {
			secondAngle = 0;
		}

		// draw clock hands
		graphics.setColor(49, 44, 143);

		// Hands take sine for x and negated cosine for y, so with standard sine and cosine angle 0
		// points up and angles grow clockwise; the hour hand is 27 pixels, the others 37.
		graphics.drawLine(CENTER_X, CENTER_Y, CENTER_X + (27 * TextRenderer.sine(hourAngle) / 1000), CENTER_Y + (27 * TextRenderer.cosine(hourAngle) / 1000) * -1);
		graphics.drawLine(CENTER_X, CENTER_Y, CENTER_X + (37 * TextRenderer.sine(minuteAngle) / 1000), CENTER_Y + (37 * TextRenderer.cosine(minuteAngle) / 1000) * -1);
		graphics.drawLine(CENTER_X, CENTER_Y, CENTER_X + (37 * TextRenderer.sine(secondAngle) / 1000), CENTER_Y + (37 * TextRenderer.cosine(secondAngle) / 1000) * -1);

		int timeX = this.x + CLOCK_SIZE + 3;
		int timeY = offsetY + LangCodes.fontMetrics[this.fontIndex][1] + 3;
		TextRenderer.drawText(graphics, timeX, timeY, this.timeBytes.getBytes(),
			0, -1, this.fontIndex, 2,
			false, 240, 0, null, 0, 0, 0xFF000000);

		// weekday is DAY_OF_WEEK - 1, so Sunday gives 0 and string 58, while Monday to Saturday
		// give 1 to 6 and strings 52 to 57.
		if (this.weekday == 0) {
			timeX = this.x + CLOCK_SIZE + 3;
			timeY = offsetY + (LangCodes.fontMetrics[this.fontIndex][1] * 2) + 3;

			TextRenderer.drawText(graphics, timeX, timeY, MainCanvas.getInstance().strings[58], 0, -1,
				this.fontIndex, 2,
				false, 240, -1, null, 0, 0, 0xFF000000);

		} else {
			timeX = this.x + CLOCK_SIZE + 3;
			timeY = offsetY + (LangCodes.fontMetrics[this.fontIndex][1] * 2) + 3;

			TextRenderer.drawText(graphics, timeX, timeY, MainCanvas.getInstance().strings[52 + this.weekday - 1], 0, -1,
				this.fontIndex, 2,
				false, 240, -1, null, 0, 0, 0xFF000000);
		}
	}

	public final void updateLayout() {
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getPadding(byte c) {
		return 0;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final boolean isExpanded() {
		return false;
	}

	public final void onFocusLost() {
	}

	public final void onKey(int keyCode) {
	}

	/**
	 * Shifts epoch milliseconds by the zone's utcOffset and reads the result in GMT. For example, 10:00 GMT
	 * with offset 2 reads as HOUR 0 with PM.
	 */
	private void refreshTime() {
		long offsetMillis;
		boolean am;
		Date date;
		Calendar calendar;
		long timeMillis = 0;
		int year = 0;
		int month = 0;
		int day = 0;

		date = new Date(); 
		timeMillis = date.getTime();

		offsetMillis = this.zone.utcOffset * 60 * 60 * 1000;

		calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.get(Calendar.HOUR);
		// The shifted instant is read in GMT, so the fields give the zone's wall-clock time.
		date.setTime(timeMillis + offsetMillis);
		calendar.setTime(date);

		this.hour = calendar.get(Calendar.HOUR);
		this.minute = calendar.get(Calendar.MINUTE);
		am = calendar.get(Calendar.AM_PM) == Calendar.AM;
		year = calendar.get(Calendar.YEAR);

		// add an hour inside the zone's daylight saving period
		for (int i = 0; i < this.zone.years.length; i++) {

			// Only the first entry for the current year whose month range holds the (1-based)
			// month decides. With start 3/25 and end 10/28, 20 March and 29 October stop
			// unshifted, while 5 April adds an hour. An entry for the year whose months do not
			// match lets the scan go on.
			if (year == this.zone.years[i]) {
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);

				if ((month >= this.zone.startMonths[i]) & (month <= this.zone.endMonths[i])) {
					
					if ((month == this.zone.startMonths[i]) & (day < this.zone.startDays[i])) {
						break;
					}

					if ((month == this.zone.endMonths[i]) & (day > this.zone.endDays[i])) {
						break;
					}

					// This can turn hour 11 into 12; the AM/PM flag keeps its value from before
					// the shift.
					this.hour++;
					break;
				}
			}
		}

		// Fields are zero-padded to two digits, with the suffix right after the seconds, e.g.
		// "09:05:07AM".
		if (this.hour < 10) {
			this.timeText = "0" + this.hour;
		} else {
			this.timeText = "" + this.hour;
		}

		if (this.minute < 10) {
			this.timeText = this.timeText + ":0" + this.minute;
		} else {
			this.timeText = this.timeText + ":" + this.minute;
		}

		this.second = calendar.get(Calendar.SECOND);

		if (this.second < 10) {
			this.timeText = this.timeText + ":0" + this.second;
		} else {
			this.timeText = this.timeText + ":" + this.second;
		}

		if (am) {
			this.timeText = this.timeText + "AM";
		} else {
			this.timeText = this.timeText + "PM";
		}

		// paint draws timeBytes, so changing timeText alone does not change the display.
		this.timeBytes = TextRenderer.encodeString(this.timeText);
		this.weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void release() {
	}
}
