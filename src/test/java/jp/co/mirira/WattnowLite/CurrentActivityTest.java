package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import co.briroto.lbgraphlibrary.CircleGraph;
import co.briroto.lbgraphlibrary.GraphPoint;
import co.briroto.lbgraphlibrary.GridLine;
import co.briroto.lbgraphlibrary.LineAnimeGraph;
import co.briroto.lbgraphlibrary.LineBar;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurrentActivityTest extends AppHost {

    private ActivityController<CurrentActivity> screen;

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();        // no polling left for the next test's service
        device.solar = true;
    }

    private CurrentActivity start() {
        screen = Robolectric.buildActivity(CurrentActivity.class).setup();
        return screen.get();
    }

    /** Job 1: G_CUR every 3 s; the power on the circle and the line graph, temperature and humidity. */
    @Test
    public void pollsPowerOntoCircleAndLineGraph() {
        configureDevice();
        device.solar = false;                   // USE is then consumption alone, > 0
        LocalDateTime t0 = LocalDateTime.now();
        CurrentActivity a = start();
        View root = a.getWindow().getDecorView();
        assertTrue(waitFor(() -> !text(root, R.id.current_text_temp).equals("-"), 5000));

        CircleGraph circle = a.findViewById(R.id.current_circlegraph);
        float w = circle.getData();
        assertTrue(w + " W", isReading(w, t0) || isReading(w, LocalDateTime.now()));
        assertEquals("使用中", ReflectionHelpers.getField(circle, "mTitle"));
        assertTrue(text(root, R.id.current_text_temp).matches("-?\\d+\\.\\d"));
        assertTrue(text(root, R.id.current_text_humi).matches("\\d+\\.\\d"));
        assertEquals(List.of(w), points(a, 0));

        // the next request 3 s later adds a point; the circle turns to the new value (3000 W a lap)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(waitFor(() -> points(a, 0).size() == 2, 3000));
        assertEquals(List.of("{\"G_STAT\":\"0001\"}", "{\"G_CUR\":\"0001\"}", "{\"G_CUR\":\"0001\"}"), device.requests());
        assertEquals(circle.getData(), points(a, 0).get(1), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(circle.getData() * 360 / 3000, circle.getAngle(), 1f);
        draw(circle);
        draw(a.findViewById(R.id.current_linegraph));
    }

    /** A lost reply between good ones is no longer counted: two spread-out losses at a limit of 2 leave it polling. */
    @Test
    public void goodReplyResetsTheErrorCount() {
        configureDevice();
        Setting.setStringKeyPref(app, Setting.KEY_RENZOKU_ERROR, "2");
        CurrentActivity a = start();
        assertTrue(waitFor(() -> points(a, 0).size() == 1, 5000));
        for (int lost = 1; lost <= 2; lost++) {
            int n = device.requests().size();
            device.setSilent(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(waitFor(() -> device.requests().size() > n, 3000));
            device.setSilent(false);
            int points = lost + 1;                      // the request is sent again after the 3 s timeout
            assertTrue(waitFor(() -> points(a, 0).size() == points, 6000));
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** The 1/5/10-minute menu sets the time axis; the display dialog picks the lines. */
    @Test
    public void timeMenuAndDisplayDialogChangeTheGraph() {
        configureDevice();
        CurrentActivity a = start();
        assertTrue(waitFor(() -> points(a, 0).size() == 1, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(waitFor(() -> points(a, 0).size() == 2, 3000));
        LineAnimeGraph line = a.findViewById(R.id.current_linegraph);

        String[][] axes = {{"0", "20", "40", "60", "(秒)"}, {"0", "1", "2", "3", "4", "5", "(分)"},
                {"0", "2", "4", "6", "8", "10", "(分)"}};
        int[] items = {R.id.action_current1, R.id.action_current2, R.id.action_current3};
        for (int m : new int[] {2, 0, 1}) {
            shadowOf(a).clickMenuItem(items[m]);
            GridLine x = ReflectionHelpers.getField(line, "mXGrid");
            List<String> axis = new ArrayList<>(x.getGridNameAll());
            axis.add(x.getUnit());
            assertEquals(List.of(axes[m]), axis);
            assertEquals(m, (int) ReflectionHelpers.getField(line, "mMode"));
            draw(line);
        }

        // temperature / humidity: two lines on the right axis, the values shown in the texts
        a.findViewById(R.id.current_button_time).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> true, 0);
        assertEquals(a.getString(R.string.current_34), ((Button) a.findViewById(R.id.current_button_time)).getText());
        List<LineBar> bars = ReflectionHelpers.getField(line, "mGraphData");
        assertEquals(2, bars.size());
        assertEquals(1, bars.get(0).getUseYGrid());
        View root = a.getWindow().getDecorView();
        assertEquals(text(root, R.id.current_text_temp), String.format("%.1f", points(a, 0).get(1)));
        assertEquals(text(root, R.id.current_text_humi), String.format("%.1f", points(a, 1).get(1)));
        draw(line);

        a.findViewById(R.id.current_button_time).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> true, 0);
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(line, "mGraphData")).size());
        draw(line);
    }

    /** The sign and laps of the power: generation turns the circle backwards in its own colours. */
    @Test
    public void circleShowsUseAndGenerationInTheirColoursOverLaps() {
        configureDevice();
        setWifi("home", true);                  // no requests: the readings are handed in below
        CurrentActivity a = start();
        CircleGraph circle = a.findViewById(R.id.current_circlegraph);

        a.receiveMessage("{\"RG_CUR\":\"OK\",\"USE\":-4500,\"GEN\":4900,\"ETC1\":21.5,\"ETC2\":40}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-540f, circle.getAngle(), 0.5f);           // one and a half laps anticlockwise
        ShadowCanvas c = draw(circle);
        assertLap(c, -180, a.getColor(R.color.circlegraph_gen_2));
        assertEquals("発電中", c.getDrawnTextEvent(0).text);
        assertEquals("4500", c.getDrawnTextEvent(2).text);

        a.receiveMessage("{\"RG_CUR\":\"OK\",\"USE\":7000,\"GEN\":0,\"ETC1\":21.5,\"ETC2\":40}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(840f, circle.getAngle(), 0.5f);
        c = draw(circle);
        assertLap(c, 120, a.getColor(R.color.circlegraph_use_3));
        assertEquals("使用中", c.getDrawnTextEvent(0).text);
        assertEquals(List.of(-4500f, 7000f), points(a, 0));
    }

    /** One clock chain however often the screen comes back, none once it is left. */
    @Test
    public void clockRunsOnceWhileShownAndStopsWhenLeft() {
        configureDevice();
        setWifi("home", true);
        CurrentActivity a = start();
        screen.pause().resume().pause().resume();
        assertEquals(1, clocks(a));
        screen.pause().stop();
        assertEquals(0, clocks(a));
        screen.restart().resume();
        assertEquals(1, clocks(a));
    }

    /** Clock ticks (HANDLER_TIMER) waiting in the main queue for the screen's handler. */
    private static int clocks(CurrentActivity a) {
        Object handler = ReflectionHelpers.getField(a, "mHandler");
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == handler && m.what == 2) n++;
        }
        return n;
    }

    /** The stand-in's G_CUR: its hourly use at that time, varied by at most 8 %. */
    private static boolean isReading(float w, LocalDateTime t) {
        int wh = device.useWh(t.toLocalDate(), t.getHour());
        return w >= wh * 0.92 - 1 && w <= wh * 1.08 + 1;
    }

    /** Y values of the line graph's series i. */
    private static List<Float> points(CurrentActivity a, int i) {
        List<LineBar> bars = ReflectionHelpers.getField(a.findViewById(R.id.current_linegraph), "mGraphData");
        List<Float> ys = new ArrayList<>();
        for (GraphPoint p : bars.get(i).getPoint()) ys.add(p.getY());
        return ys;
    }

    /** A full disc in the last lap's colour, then this lap's arc from 12 o'clock in the next colour. */
    private static void assertLap(ShadowCanvas c, float sweep, int color) {
        assertEquals(360f, c.getDrawnArc(0).sweepAngle, 0f);
        assertEquals(-90f, c.getDrawnArc(1).startAngle, 0f);
        assertEquals(sweep, c.getDrawnArc(1).sweepAngle, 0.5f);
        assertEquals(color, c.getDrawnArc(1).paint.getColor());
    }

    static ShadowCanvas draw(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }
}
