/*
 * Drives the monthly graph screen under Robolectric through helpers inherited from GraphHost, such
 * as open, draw, act, pick, touch, panel and title. Each step checks two things: the request
 * strings the screen sent, built here by req, and what the readout panels show, computed from the
 * device's hourly figures by dayWh. The steps must run in order, because the month picked first
 * decides where the February button and the previous-month toggle lead.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MonthlyActivityTest extends GraphHost {

    /**
     * Builds the expected G_PWDAC request for a whole month. DATE is the month's first day as
     * yyyyMMdd, unquoted, and CNT is the month's length. For example, any day in February 2024
     * gives DATE 20240201 and CNT 29.
     */
    static String req(LocalDate month) {
        LocalDate first = month.withDayOfMonth(1);
        return "{\"G_PWDAC\":\"0001\",\"DATE\":" + first.toString().replace("-", "") + ",\"CNT\":" + first.lengthOfMonth() + "}";
    }

    /** A past day's total as the device sums it. */
    static int dayWh(LocalDate d, boolean gen) {
        // Adds the day's 24 hourly Wh values, taken from genWh when gen is set and from useWh
        // otherwise.
        int wh = 0;
        for (int h = 0; h < 24; h++) wh += gen ? device.genWh(d, h) : device.useWh(d, h);
        return wh;
    }

    /** The compare button names the mode the screen opens in, comparison. */
    @Test
    public void compareButtonNamesComparisonMode() {
        MonthlyActivity a = open(MonthlyActivity.class);
        assertEquals(a.getString(R.string.graph_36), text(a.getWindow().getDecorView(), R.id.daily_button_compare));
    }

    @Test
    public void daysOfChosenMonthAgainstComparisonWithTouchReadout() {
        // Stored with commit before the screen opens, so the screen finds it on start-up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Setting.KEY_CHECK_GEN, true).commit();
        LocalDate today = LocalDate.now();
        MonthlyActivity a = open(MonthlyActivity.class);
        // On start the screen asks for status, then the current month, then the same month one
        // year back as the comparison.
        assertEquals(List.of("{\"G_STAT\":\"0001\"}", req(today), req(today.minusYears(1))), sent());
        draw(a);

        // 31 March two years ago is picked, then the February button: February, not March again
        LocalDate march = LocalDate.of(today.getYear() - 2, 3, 31), feb = march.withMonth(2).withDayOfMonth(5);
        assertEquals(List.of(req(march), req(march.minusYears(1))),
                act(a, () -> { a.findViewById(R.id.daily_button_calendar).performClick(); pick(a, march); }));
        assertEquals(List.of(req(feb), req(feb.minusYears(1))), act(a, () -> dateButton(a, 1).performClick()));
        // Slot index 4 of February's slots is the 5th, which the selected-date label below shows
        // as the day number followed by graph_19.
        touch(a, 4, feb.lengthOfMonth());
        assertEquals("5" + a.getString(R.string.graph_19), text(a.getWindow().getDecorView(), R.id.daily_text_selected_date));
        assertEquals(kwhYen(dayWh(feb, false)), panel(a, R.id.daily_inc_total));
        // In comparison mode the min panel holds the same day one year back, under the title
        // graph_44.
        assertEquals(kwhYen(dayWh(feb.minusYears(1), false)), panel(a, R.id.daily_inc_min));
        assertEquals(a.getString(R.string.graph_44), title(a, R.id.daily_inc_min));

        // previous month (31 days against February's 28 or 29), then use and generation both
        LocalDate jan = feb.minusMonths(1).plusDays(25);
        // jan is January 30, that is February 5 minus one month (January 5) plus 25 days. The
        // toggle sends a single request, with no comparison month.
        assertEquals(List.of(req(jan)), act(a, () -> a.findViewById(R.id.daily_toggle_center).performClick()));
        a.findViewById(R.id.daily_button_use).performClick();
        // Picks the third item of the use dialog; the panels below then show both use and
        // generation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The condition never holds, so this waits out the full 50 ms to let the queued work run.
        waitFor(() -> false, 50);
        draw(a);
        // Slot 29 of January's 31 is the 30th.
        touch(a, 29, 31);
        assertEquals("30" + a.getString(R.string.graph_19), text(a.getWindow().getDecorView(), R.id.daily_text_selected_date));
        // The total panel reads zero here, while January 30's use goes to the min panel and its
        // generation to the max_gen panel.
        assertEquals("0.0 0", panel(a, R.id.daily_inc_total));
        assertEquals(kwhYen(dayWh(jan, false)), panel(a, R.id.daily_inc_min));
        assertEquals(kwh(dayWh(jan, true)), panel(a, R.id.daily_inc_max_gen).split(" ")[0]);
        assertEquals(a.getResources().getStringArray(R.array.graph_array)[0] + a.getString(R.string.graph_25), title(a, R.id.daily_inc_min));
    }
}
