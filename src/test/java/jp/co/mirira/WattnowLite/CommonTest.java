/*
 * Tests the axis labels for their spacing, range and length, the day and month comparisons across
 * years and a leap day, and date text with weekday names.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CommonTest {

    @Test
    public void gridLabelsRiseEvenlyFromZeroToARoundTopAtOrAboveMax() {
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), Arrays.asList(Common.getGlidNum(3.7f)));
        assertEquals(Arrays.asList("0", "5", "10", "15"), Arrays.asList(Common.getGlidNum(12.3f)));
        // hourly kWh, daily totals, one hour of a big house, no data
        for (float max : new float[] {0f, 0.004f, 0.3f, 0.96f, 1f, 18.041f, 250f, 1234.5f}) {
            // Every set must have at least three labels and begin with "0".
            String[] g = Common.getGlidNum(max);
            assertTrue(max + ": " + Arrays.toString(g), g.length >= 3 && g[0].equals("0"));
            // The first step after "0" is the spacing that every later step must match.
            BigDecimal step = new BigDecimal(g[1]);
            for (int i = 1; i < g.length; i++) {
                // compareTo ignores scale, so "1" and "1.0" count as equal steps, where equals
                // would not.
                assertEquals(0, new BigDecimal(g[i]).subtract(new BigDecimal(g[i - 1])).compareTo(step));
                // Six characters at most, so a label stays short enough to draw.
                assertTrue(g[i], g[i].length() <= 6);
            }
            float top = Float.parseFloat(g[g.length - 1]);
            // The top must reach max without passing 2.5 times it; for no data (0) it only has to
            // be positive.
            assertTrue(max + ": " + top, top >= max && top > 0 && (max == 0 || top < max * 2.5f + 0.01f));
        }
    }

    @Test
    public void sameDayAndMonthCompareTheCalendarDateOnly() {
        // 23:59 on a leap day still matches midnight of that day.
        Calendar night = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 23, 59);
        assertTrue(Common.isSameDay(night, new GregorianCalendar(2024, Calendar.FEBRUARY, 29)));
        assertFalse(Common.isSameDay(night, new GregorianCalendar(2025, Calendar.FEBRUARY, 28)));
        assertTrue(Common.isSameMonth(night, new GregorianCalendar(2024, Calendar.FEBRUARY, 1)));
        // The same month in another year is not the same month.
        assertFalse(Common.isSameMonth(new GregorianCalendar(2024, Calendar.DECEMBER, 31), new GregorianCalendar(2025, Calendar.DECEMBER, 1)));
        assertFalse(Common.isSameMonth(new GregorianCalendar(2024, Calendar.DECEMBER, 31), new GregorianCalendar(2025, Calendar.JANUARY, 1)));
    }

    @Test
    public void datesInThePatternsTheScreensUse() {
        Calendar c = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 7, 5, 9);
        assertEquals("2024/02", Common.getDateString(c, "yyyy/MM"));
        assertEquals("2024-02-29 07:05:09", Common.getDateString(c, "yyyy-MM-dd HH:mm:ss"));
        // 29 February 2024 is a Thursday.
        assertEquals("02/29(木)", Common.getDateWeekString(c, "MM/dd"));
        // A Sunday gives WEEK's first entry.
        assertEquals("01/01(日)", Common.getDateWeekString(new GregorianCalendar(2023, Calendar.JANUARY, 1), "MM/dd"));
    }
}
