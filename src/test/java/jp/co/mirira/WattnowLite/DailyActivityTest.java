/*
 * Drives the daily graph screen through the GraphHost helpers, comparing the G_PWD requests each
 * action sends with ones built by req, and comparing the panels read after a touch on an hour bar
 * with values worked out from the device's hourly use and generation. The first test is a chain:
 * calendar pick, day button, last-year toggle, added comparison day, use dialog and compare
 * dialog. Each step relies on the dates and mode the step before left. The other tests cover today
 * mode, a date picker kept across recreation, and a day before the device's first day.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest extends GraphHost {

    /**
     * DATE is the ISO date with its dashes removed, written unquoted as a number, so each expected
     * request matches the device's log text exactly.
     */
    static String req(LocalDate d) {
        return "{\"G_PWD\":\"0001\",\"DATE\":" + d.toString().replace("-", "") + "}";
    }

    @Test
    public void hoursOfChosenDayAgainstComparisonWithTouchReadout() {
        // Stored before the screen is created so it is already set when the screen starts; the
        // generation panels are read further down with it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Setting.KEY_CHECK_GEN, true).commit();
        LocalDate today = LocalDate.now();
        DailyActivity a = open(DailyActivity.class);
        // Opening sends G_STAT, then today and the day before; sent() drops repeats, so a reply
        // that was lost and asked for again does not change the list.
        assertEquals(List.of("{\"G_STAT\":\"0001\"}", req(today), req(today.minusDays(1))), sent());
        draw(a);

        // a picked day against the day before, read at 7:00
        LocalDate d = today.minusMonths(2).withDayOfMonth(15);
        // Picking a day loads that day and then the day before as its default comparison; the 15th
        // is a day that exists in every month.
        assertEquals(List.of(req(d), req(d.minusDays(1))),
                act(a, () -> { a.findViewById(R.id.daily_button_calendar).performClick(); pick(a, d); }));
        touch(a, 7, 24);
        assertEquals("7" + a.getString(R.string.graph_18), text(a.getWindow().getDecorView(), R.id.daily_text_selected_date));
        // kwhYen turns Wh into kWh and whole yen at 30 yen/kWh; for example 1234 Wh gives "1.234"
        // and 1.234 × 30 = 37.02, so "1.234 37".
        assertEquals(kwhYen(device.useWh(d, 7)), panel(a, R.id.daily_inc_total));
        assertEquals(kwhYen(device.useWh(d.minusDays(1), 7)), panel(a, R.id.daily_inc_min));
        assertEquals(a.getString(R.string.graph_20), title(a, R.id.daily_inc_min));

        // the day button of the 1st, last year's same day, then a picked comparison day (not the day itself)
        LocalDate first = d.withDayOfMonth(1), other = first.minusYears(2).plusDays(3);
        assertEquals(List.of(req(first), req(first.minusDays(1))), act(a, () -> dateButton(a, 0).performClick()));
        // The right toggle asks for the same day a year earlier only, not for its day before.
        assertEquals(List.of(req(first.minusYears(1))), act(a, () -> a.findViewById(R.id.daily_toggle_right).performClick()));
        // Choosing the shown day itself as the comparison sends nothing and only toasts graph_41.
        assertEquals(List.of(), act(a, () -> { a.findViewById(R.id.daily_toggle_added).performClick(); pick(a, first); }));
        assertEquals(a.getString(R.string.graph_41), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(req(other)), act(a, () -> { a.findViewById(R.id.daily_toggle_added).performClick(); pick(a, other); }));
        assertEquals(other.toString().replace('-', '/'), title(a, R.id.daily_inc_min));

        // use and generation both
        a.findViewById(R.id.daily_button_use).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The condition is never true, so this only runs the looper for 50 ms to let the dialog
        // choice take effect.
        waitFor(() -> false, 50);
        draw(a);
        touch(a, 11, 24);
        assertEquals(kwhYen(device.useWh(other, 11)), panel(a, R.id.daily_inc_min));
        // Only the part before the first space, the kWh value, is compared for the generation
        // panels.
        assertEquals(kwh(device.genWh(first, 11)), panel(a, R.id.daily_inc_max_use).split(" ")[0]);
        assertEquals(kwh(device.genWh(other, 11)), panel(a, R.id.daily_inc_max_gen).split(" ")[0]);

        // compare dialog: today with its forecast against the picked day (stored), toggles hidden
        assertEquals(List.of(req(today)), act(a, () -> {
            a.findViewById(R.id.daily_button_compare).performClick();
            // Item 0 requests only today; the picked comparison day is kept, so it is not
            // requested again.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.daily_toggle_right).getVisibility());
        assertEquals(a.getString(R.string.graph_35), text(a.getWindow().getDecorView(), R.id.daily_button_compare));
        draw(a);
    }

    /** 今日＋予測: the one day button is today's, and tapping it loads today. */
    @Test
    public void todayModeDayButtonLoadsToday() {
        LocalDate today = LocalDate.now();
        DailyActivity a = open(DailyActivity.class);
        act(a, () -> {
            a.findViewById(R.id.daily_button_compare).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        });
        // In this mode the single day button asks for today alone, with no day before.
        assertEquals(List.of(req(today)), act(a, () -> dateButton(a, 0).performClick()));
        assertEquals(today.toString().replace('-', '/'), text(a.getWindow().getDecorView(), R.id.daily_button_calendar));
    }

    /** The date picker, open while the screen is made anew (as on rotation), comes back and still picks. */
    @Test
    public void datePickerComesBackAfterRecreationAndPicks() {
        // Built by hand instead of with open() so that the controller is kept and can recreate the
        // screen.
        ActivityController<DailyActivity> screen = Robolectric.buildActivity(DailyActivity.class).setup();
        act(screen.get(), () -> screen.get().findViewById(R.id.daily_button_calendar).performClick());
        // Recreation rebuilds the activity while the date dialog fragment, tagged "1", is restored
        // by the fragment manager, and that is where pick looks for it.
        DailyActivity a = screen.recreate().get();
        // Waits for the rebuilt screen's own loading to finish, so the next act counts only the
        // requests the pick sends.
        act(a, () -> { });
        LocalDate d = LocalDate.now().minusDays(40);
        assertEquals(List.of(req(d), req(d.minusDays(1))), act(a, () -> pick(a, d)));
    }

    @Test
    public void dayWithoutDataShowsE4AndIgnoresTouch() {
        LocalDate today = LocalDate.now();
        // With the history starting ten days back, a day twenty days back has no data.
        device.setFirstDay(today.minusDays(10));
        DailyActivity a = open(DailyActivity.class);
        LocalDate d = today.minusDays(20);
        // Only d itself is requested; its day before is not asked for.
        assertEquals(List.of(req(d)), act(a, () -> { a.findViewById(R.id.daily_button_calendar).performClick(); pick(a, d); }));
        assertEquals(a.getString(R.string.graph_32), ShadowToast.getTextOfLatestToast());
        draw(a);
        // A touch on such a day changes nothing: the hour text stays "-" and both panels keep
        // showing E4.
        touch(a, 5, 24);
        assertEquals("-", text(a.getWindow().getDecorView(), R.id.daily_text_selected_date));
        assertEquals("E4", panel(a, R.id.daily_inc_total));
        assertEquals("E4", panel(a, R.id.daily_inc_min));
    }
}
