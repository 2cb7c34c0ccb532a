package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

import co.briroto.lbgraphlibrary.LineBarGraph;

/** The graph screens' host: the device with a long history, and the screen's controls as a user works them. */
public abstract class GraphHost extends AppHost {

    @Before
    public void setUpGraph() {
        configureDevice();
        device.setFirstDay(LocalDate.now().minusYears(5));
        Setting.setStringKeyPref(app, Setting.KEY_MONEY_USE_KWH, "30");
    }

    /** Opens the screen and waits until it has drawn its first answer (see sent()). */
    static <T extends GraphActivity> T open(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        act(a, () -> { });
        return a;
    }

    /** Runs action, waits until the screen has drawn its answer, and returns the new requests (each once). */
    static List<String> act(GraphActivity a, Runnable action) {
        int n = device.requests().size();
        action.run();
        View loading = a.findViewById(R.id.daily_loading);
        // waitFor idles first, which runs the click or the binding; loading shows until the last reply is drawn
        assertTrue(waitFor(() -> loading.getVisibility() != View.VISIBLE, 15000));
        return new ArrayList<>(new LinkedHashSet<>(device.requests().subList(n, device.requests().size())));
    }

    /** Every request so far, each once (a lost reply is asked again). */
    static List<String> sent() {
        return new ArrayList<>(new LinkedHashSet<>(device.requests()));
    }

    /** Picks d in the date dialog the calendar button or the added toggle opened. */
    static void pick(GraphActivity a, LocalDate d) {
        waitFor(() -> a.getFragmentManager().findFragmentByTag("1") != null, 1000);
        DatePickerDialog dp = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("1")).getDialog();
        dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** The date button with this tag (day or month index). */
    static View dateButton(GraphActivity a, int tag) {
        LinearLayout group = a.findViewById(R.id.daily_viewgroup);
        return ((LinearLayout) group.getChildAt(tag)).getChildAt(0);
    }

    /** Draws the graph as laid out into a bitmap (throws what onDraw throws). */
    static void draw(GraphActivity a) {
        View g = a.findViewById(R.id.daily_graph);
        assertTrue(g.getWidth() > 0 && g.getHeight() > 0);
        g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the middle of bar slot of count slots, as a finger does. */
    static void touch(GraphActivity a, int slot, int count) {
        LineBarGraph g = a.findViewById(R.id.daily_graph);
        float right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, g.getResources().getDisplayMetrics());
        float x = g.getX0() + (slot + 1) * (g.getWidth() - g.getX0() - right) / (count + 1);
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, g.getHeight() / 2f, 0));
    }

    /** Value and yen of a panel (daily_inc_total, _min, _max_use, _max_gen), or "E4" when it shows no data. */
    static String panel(GraphActivity a, int id) {
        View p = a.findViewById(id);
        if (p.findViewById(R.id.layout_data_text_data_e4).getVisibility() == View.VISIBLE) return "E4";
        return text(p, R.id.layout_data_text_data) + " " + text(p, R.id.layout_data_text_data_yen);
    }

    static String title(GraphActivity a, int id) {
        return text(a.findViewById(id), R.id.layout_data_text_title);
    }

    static String kwh(int wh) {
        return Double.toString(wh / 1000.0);
    }

    /** The kWh and yen (at 30 yen/kWh, cut to whole yen) a panel shows for wh. */
    static String kwhYen(int wh) {
        return kwh(wh) + " " + String.format("%,d", (int) (Float.parseFloat(kwh(wh)) * 30f));
    }
}
