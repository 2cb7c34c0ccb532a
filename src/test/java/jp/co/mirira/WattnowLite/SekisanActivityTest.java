/*
 * Tests the totals screen, which shows used and generated energy in kWh and yen for a day, a month
 * or a year, drawn as two bars. Each test builds SekisanActivity and waits with isLoaded until the
 * loading view is INVISIBLE. It then changes the period or date through toggle or pick and checks
 * the device's recorded requests, the panel texts and the bars. Expected kWh come from summing the
 * device's hourly useWh or genWh in the kwh helpers. Bars are checked by drawing the RichBarGraph
 * onto a bitmap and reading the rectangles its shadow canvas recorded. The private fields mCanvas,
 * mLeftGrid and the padding fields are read by reflection, so renaming them breaks these helpers.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import co.briroto.lbgraphlibrary.GridLine;
import co.briroto.lbgraphlibrary.RichBarGraph;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SekisanActivityTest extends AppHost {

    /**
     * Prints yyyyMMdd, the form of the DATE field.
     */
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * KWH is the same id inside both panels, so text(a, panel, KWH) looks it up within the given
     * panel.
     */
    private static final int USE = R.id.sekisan_inc_use, GEN = R.id.sekisan_inc_gen, KWH = R.id.layout_data_text_data;

    /** Job 3: today, this month and this year from G_PWD / G_PWDAC, use and generation, kWh and yen. */
    @Test
    public void dayMonthYearTogglesTotalThisPeriod() {
        configureDevice();
        // Turns on generation display and sets prices of 30 per used kWh and 8.5 per generated
        // kWh, the prices assertTotals multiplies by.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Setting.KEY_CHECK_GEN, true).commit();
        Setting.setStringKeyPref(app, Setting.KEY_MONEY_USE_KWH, "30");
        Setting.setStringKeyPref(app, Setting.KEY_MONEY_GEN_KWH, "8.5");
        // Taken before start, so the expected totals can be cut at the device's hour at that
        // moment.
        LocalDateTime t0 = LocalDateTime.now();
        LocalDate today = t0.toLocalDate();
        SekisanActivity a = Robolectric.buildActivity(SekisanActivity.class).setup().get();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
        // The day view comes first: a status request, then G_PWD for today.
        assertEquals(List.of("{\"G_STAT\":\"0001\"}", "{\"G_PWD\":\"0001\",\"DATE\":" + today.format(YMD) + "}"),
                device.requests());
        assertTotals(a, today, t0);

        // Cleared before each switch, so only that switch's requests are compared.
        device.requests().clear();
        toggle(a, R.id.sekisan_toggle_02);
        // The month view sends one G_PWDAC from the 1st, counting the days up to today. On the
        // 17th, for example, DATE is the 1st and CNT is 17.
        assertEquals(List.of(pwdac(today.withDayOfMonth(1), today.getDayOfMonth())), device.requests());
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy/MM")), text(a, R.id.sekisan_button_calendar));
        assertTotals(a, today.withDayOfMonth(1), t0);

        device.requests().clear();
        toggle(a, R.id.sekisan_toggle_03);
        List<String> months = new ArrayList<>();
        // The year view sends one G_PWDAC per month from January on. Past months get their full
        // length, and the current month is cut at today; in May that makes five requests.
        for (LocalDate m = today.withDayOfYear(1); !m.isAfter(today); m = m.plusMonths(1)) {
            months.add(pwdac(m, m.getMonthValue() == today.getMonthValue() ? today.getDayOfMonth() : m.lengthOfMonth()));
        }
        assertEquals(months, device.requests());
        assertEquals(String.valueOf(today.getYear()), text(a, R.id.sekisan_button_calendar));
        assertTotals(a, today.withDayOfYear(1), t0);

        // a year before the device's first day: every month E4
        pick(a, today.minusYears(3));
        // Toast sekisan_08 appears, and both kWh panels show "-".
        assertEquals(app.getString(R.string.sekisan_08), ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(a, USE, KWH));
        assertEquals("-", text(a, GEN, KWH));
    }

    /** A past year counts each month once: from the device, and again from the cache on coming back. */
    @Test
    public void pastYearTotalStaysOnComingBack() {
        configureDevice();
        LocalDate jan = LocalDate.now().minusYears(1).withDayOfYear(1);
        // The device's first day becomes last year's January 1st, the start of the year picked
        // below.
        device.setFirstDay(jan);
        ActivityController<SekisanActivity> screen = Robolectric.buildActivity(SekisanActivity.class).setup();
        SekisanActivity a = screen.get();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
        toggle(a, R.id.sekisan_toggle_03);
        pick(a, jan);
        // Covers every hour of every day from January 1st through December 31st.
        double year = kwh(jan, jan.plusYears(1).minusDays(1), 24, false);
        // 0.051 covers display rounding, and 2e-5 of the value covers float summing; 3000 kWh, for
        // example, allows 0.111.
        assertEquals(year, Double.parseDouble(text(a, USE, KWH)), 0.051 + year * 2e-5);

        device.requests().clear();
        // The empty request list after pause and resume shows the figures were not fetched from
        // the device again.
        screen.pause().resume();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
        assertEquals(List.of(), device.requests());
        // the cache answers with each day rounded to 0.1 kWh; a month counted twice is some 300 kWh more
        assertEquals(year, Double.parseDouble(text(a, USE, KWH)), 0.05 * jan.lengthOfYear() + 0.2);
    }

    /** A reply that doesn't parse counts one error and asks again once. */
    @Test
    public void unparsableReplyCountsOneErrorAndAsksOnce() {
        configureDevice();
        SekisanActivity a = Robolectric.buildActivity(SekisanActivity.class).setup().get();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
        device.requests().clear();
        // A truncated reply handed in directly raises the error count to 1 at once.
        a.receiveMessage("{\"RG_PWD\":");
        assertEquals(1, a.mErrorCount);
        // Once the repeated request is answered, the count is back to 0.
        assertTrue(waitFor(() -> isLoaded(a) && a.mErrorCount == 0, 5000));
        // Waits out 300 ms so that any second retry would show in the list below.
        waitFor(() -> false, 300);
        assertEquals(List.of("{\"G_PWD\":\"0001\",\"DATE\":" + LocalDate.now().format(YMD) + "}"), device.requests());
    }

    /** A picked day: its 24 hours; the scale button; a future day refused; no data (E4) gives "-". */
    @Test
    public void pickedDayScaleFutureAndNoData() {
        configureDevice();
        SekisanActivity a = Robolectric.buildActivity(SekisanActivity.class).setup().get();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
        LocalDate today = LocalDate.now();
        // the scale was set for today's whole day (with the forecast): take a day that needs another
        float top = top(kwh(today));
        LocalDate day = today.minusDays(1);
        while (top(kwh(day)) == top) day = day.minusDays(1);

        device.requests().clear();
        pick(a, day);
        assertEquals(List.of("{\"G_PWD\":\"0001\",\"DATE\":" + day.format(YMD) + "}"), device.requests());
        assertEquals(day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), text(a, R.id.sekisan_button_calendar));
        assertEquals(kwh(day), Double.parseDouble(text(a, USE, KWH)), 0.051);
        View scale = a.findViewById(R.id.sekisan_autolayout);
        assertEquals(View.VISIBLE, scale.getVisibility());
        // The button image shows the direction: button_scale_big when the picked day needs a
        // higher top, button_scale_small otherwise.
        assertEquals(top(kwh(day)) > top ? R.drawable.button_scale_big : R.drawable.button_scale_small,
                shadowOf(scale.getBackground()).getCreatedFromResId());
        // The grid keeps today's top until the button is pressed; after the press it fits the
        // picked day and the button hides.
        assertEquals(top, grid(a).getMax(), 0f);
        scale.performClick();
        assertEquals(View.INVISIBLE, scale.getVisibility());
        assertEquals(top(kwh(day)), grid(a).getMax(), 0f);
        // The bar is checked against the shown, rounded value.
        assertBar(a, 0, Float.parseFloat(text(a, USE, KWH)));

        device.requests().clear();
        // A future day gives toast graph_31, sends no request, and leaves the calendar button on
        // the previous date.
        pick(a, today.plusDays(1));
        assertEquals(app.getString(R.string.graph_31), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), device.requests());
        assertEquals(day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), text(a, R.id.sekisan_button_calendar));

        // A day with no data gives toast graph_32 and "-", and hides the unit text and the scale
        // button.
        pick(a, today.minusDays(500));
        assertEquals(List.of("{\"G_PWD\":\"0001\",\"DATE\":" + today.minusDays(500).format(YMD) + "}"),
                device.requests());
        assertEquals(app.getString(R.string.graph_32), ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(a, USE, KWH));
        assertEquals(View.INVISIBLE, a.findViewById(USE).findViewById(R.id.layout_data_text_tan).getVisibility());
        assertEquals(View.INVISIBLE, scale.getVisibility());
        // Drawing after the data is cleared must complete without throwing.
        draw(a);
    }

    /** Job 6: the menu's help shows its title and the text of help_sekisan.txt. */
    @Test
    public void helpShowsTitleAndAssetText() throws Exception {
        configureDevice();
        SekisanActivity a = Robolectric.buildActivity(SekisanActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.daily_01);
        waitFor(() -> true, 0);
        // The help fragment is registered under the empty tag.
        DialogFragment help = (DialogFragment) a.getFragmentManager().findFragmentByTag("");
        View v = help.getDialog().getWindow().getDecorView();
        assertEquals(a.getString(R.string.help_title_03), text(v, R.id.dialog_help_title));
        // The expected text is the asset file from the source tree, with whitespace trimmed at
        // both ends.
        assertEquals(Files.readString(Path.of("src/main/assets/help_sekisan.txt"), StandardCharsets.UTF_8).strip(),
                text(v, R.id.dialog_help_text));
        v.findViewById(R.id.dialog_help_button_close).performClick();
        waitFor(() -> true, 0);
        // After close, the fragment is either being removed or no longer added.
        assertTrue(help.isRemoving() || !help.isAdded());
    }

    /** Use and generation shown, with yen at the two prices, and drawn as two bars. */
    private static void assertTotals(SekisanActivity a, LocalDate from, LocalDateTime t0) {
        float u = Float.parseFloat(text(a, USE, KWH)), g = Float.parseFloat(text(a, GEN, KWH));
        double tol = 0.051 + u * 2e-5;          // shown to 0.1, summed in float
        LocalDateTime t = t0;                   // the device's hour then, or now if it has turned since
        // Retries once at the current time; if neither hour fits, the assertions below fail.
        if (Math.abs(u - kwh(from, t, false)) >= tol) t = LocalDateTime.now();
        assertEquals(kwh(from, t, false), u, tol);
        assertEquals(kwh(from, t, true), g, tol);
        // Yen is kWh times price. The tolerance scales tol by the price and adds 1 for the integer
        // display, so 10 kWh allows about 2.5 yen.
        assertEquals(u * 30, yen(a, USE), 30 * tol + 1);
        assertEquals(g * 8.5, yen(a, GEN), 8.5 * tol + 1);
        assertBar(a, 0, u);
        assertBar(a, 1, g);
    }

    /** Bar i drawn from the bottom to value / the scale's top of the plot's height. */
    private static void assertBar(SekisanActivity a, int i, float value) {
        ShadowCanvas c = draw(a);
        RichBarGraph graph = a.findViewById(R.id.sekisan_graph);
        // The plot's bottom edge in view pixels is the height less the View's private bottom
        // padding.
        float bottom = graph.getHeight() - (int) ReflectionHelpers.getField(graph, "mPaddingBottom");
        float height = bottom - (int) ReflectionHelpers.getField(graph, "mPaddingTop");
        assertTrue(grid(a).getMax() >= value);
        // Bar i must be the i-th rectangle drawn, so use is drawn before generation.
        assertEquals(bottom, c.getDrawnRect(i).bottom, 0f);
        // Bar height over plot height must match value over grid top within 0.01. For example, 2.5
        // on a top of 5 fills half the plot.
        assertEquals(value / grid(a).getMax(), (bottom - c.getDrawnRect(i).top) / height, 0.01);
    }

    private static ShadowCanvas draw(SekisanActivity a) {
        RichBarGraph graph = a.findViewById(R.id.sekisan_graph);
        // Returns the shadow of the canvas held in the graph's mCanvas field, whose recorded
        // rectangles assertBar reads.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        return shadowOf((Canvas) ReflectionHelpers.getField(graph, "mCanvas"));
    }

    /** The stand-in's use (or generation) in kWh from `from` to `to`, `to` up to hour h. */
    private static double kwh(LocalDate from, LocalDate to, int h, boolean gen) {
        double wh = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            // Days before `to` count all 24 hours, while `to` counts hours 0 to h - 1. At 14:xx,
            // for example, the last day sums hours 0 to 13, and h = 0 adds nothing for that day.
            for (int i = 0; i < (d.equals(to) ? h : 24); i++) wh += gen ? device.genWh(d, i) : device.useWh(d, i);
        }
        // Converts Wh to kWh.
        return wh / 1000;
    }

    /** The measured kWh from `from` to the time t (the device's measured hours). */
    private static double kwh(LocalDate from, LocalDateTime t, boolean gen) {
        return kwh(from, t.toLocalDate(), t.getHour(), gen);
    }

    /** A whole day's use in kWh. */
    private static double kwh(LocalDate day) {
        return kwh(day, day, 24, false);
    }

    private static float top(double kwh) {
        // The last label of Common.getGlidNum for the value is taken as the scale top.
        String[] g = Common.getGlidNum((float) kwh);
        return Float.parseFloat(g[g.length - 1]);
    }

    private static GridLine grid(SekisanActivity a) {
        // getMax of this grid is the top of the graph's current scale.
        return ReflectionHelpers.getField(a.findViewById(R.id.sekisan_graph), "mLeftGrid");
    }

    private static String pwdac(LocalDate from, int cnt) {
        return "{\"G_PWDAC\":\"0001\",\"DATE\":" + from.format(YMD) + ",\"CNT\":" + cnt + "}";
    }

    /** A text of the use or generation panel. */
    private static String text(SekisanActivity a, int panel, int id) {
        return text(a.findViewById(panel), id);
    }

    private static int yen(SekisanActivity a, int panel) {
        // Thousands commas are removed before parsing, so 1,234 becomes 1234.
        return Integer.parseInt(text(a, panel, R.id.layout_data_text_data2).replace(",", ""));
    }

    private static String text(SekisanActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static boolean isLoaded(SekisanActivity a) {
        return a.findViewById(R.id.sekisan_loading).getVisibility() == View.INVISIBLE;
    }

    private static void toggle(SekisanActivity a, int id) {
        a.findViewById(id).performClick();
        // Waits up to 5 s for the loading view to hide.
        assertTrue(waitFor(() -> isLoaded(a), 5000));
    }

    /** The date picker set to d and confirmed. */
    private static void pick(SekisanActivity a, LocalDate d) {
        a.findViewById(R.id.sekisan_button_calendar).performClick();
        // Runs queued work so the picker fragment, tagged "1", exists before it is looked up.
        waitFor(() -> true, 0);
        DatePickerDialog dp = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("1")).getDialog();
        // DatePicker months count from 0, hence getMonthValue() - 1; March is 2.
        dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> isLoaded(a), 5000));
    }
}
