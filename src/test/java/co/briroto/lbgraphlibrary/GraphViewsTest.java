/*
 * Robolectric tests that build the graph views on the application context and draw them into real
 * bitmaps. One draws the circle graph after its animation for two values; another checks where the
 * right axis unit is drawn; others check the reverse graph's date and word labels and which hour a
 * touch on a twelve-slot day selects. Tests without assertions pass only if building or drawing
 * does not throw.
 */
package co.briroto.lbgraphlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The graph views built on the application's context, as a themed or preview context gives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Lays the view out at w by h and draws it into an ARGB bitmap, so pixels can be read back.
     */
    private static Bitmap draw(View v, int w, int h) {
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void circleShowsASecondLapAndANegativeValueWithItsDefaultColours() {
        CircleGraph g = new CircleGraph(ctx);
        // 150 and -50 are drawn one after the other on the same view.
        for (float d : new float[] {150, -50}) {
            g.setData(d);
            g.startAnimation();
            // Setting the start time to 0 and asking for the frame at 2000 ms makes the graph take
            // that frame's angle before it is drawn.
            g.getAnimation().setStartTime(0);
            g.getAnimation().getTransformation(2000, new Transformation());
            draw(g, 300, 300);
        }
    }

    @Test
    public void viewsBuildOnAContextThatIsNoActivity() {
        // Each constructor only has to run without an Activity.
        new CircleGraph(ctx);
        new LineBarGraph(ctx);
        new LineBarGraphReverse(ctx);
        new LineAnimeGraph(ctx);
    }

    @Test
    public void rightUnitTooWideForItsPaddingIsDrawnAtTheFittedSize() {
        // Padding is given in pixels, so the right padding is exactly 60 of the 400 px width.
        LineBarGraph g = new LineBarGraph(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.paddingLeft, "60px").addAttribute(R.attr.paddingRight, "60px")
                .addAttribute(R.attr.paddingTop, "60px").addAttribute(R.attr.paddingBottom, "40px").build());
        GridLine left = new GridLine(), right = new GridLine();
        left.addGridName(new String[] {"0", "5", "10"});
        right.addGridName(new String[] {"0", "1", "2"});
        right.setUnit("(Wh)");
        g.setGridLeft(left);
        g.setGridRight(right);
        g.setUseRightGrid(true, false);
        LineBar bar = new LineBar(LineBarGraph.GRAPH_BAR, 0);
        for (int i = 0; i < 24; i++) bar.addPoint(new GraphPoint(i, 1));
        g.addGraphData(bar);
        g.setMode(LineBarGraph.GRID_X_MODE_DAY_24);
        Bitmap b = draw(g, 400, 300);
        // the unit sits above the plot, fitted to the right padding less 5 px on each side
        int inkRight = 0;
        // Scans the top 48 rows from column 345, where the fitted unit may start; inkRight ends as
        // the rightmost column that is not white.
        for (int x = 345; x < 400; x++)
            for (int y = 0; y < 48; y++)
                if (b.getPixel(x, y) != 0xffffffff) inkRight = x;
        // The right padding spans 340 to 400; less 5 px on each side leaves 345 to 395.
        assertTrue("" + inkRight, inkRight > 345 && inkRight <= 395);
    }

    @Test
    public void reverseXLabelsShowTheWeeksMonthAndTakeWordsForTotals() {
        LineBarGraphReverse g = new LineBarGraphReverse(ctx);
        // Starting on 30 January, the week's labels cross into February.
        g.setMode(LineBarGraphReverse.GRID_X_MODE_WEEK, new GregorianCalendar(2024, 0, 30));
        assertEquals(Arrays.asList("1月30日", "1月31日", "2月1日"), g.mXGrid.getGridNameAll().subList(0, 3));
        List<String> names = Arrays.asList("使用電力量", "発電電力量");
        // In this mode the given words become the x labels as they are.
        g.setMode(LineBarGraphReverse.GRID_X_MODE_SEKISAN, new ArrayList<>(names));
        assertEquals(names, g.mXGrid.getGridNameAll());
    }

    /** A touch a fifth into slot 3 of the twelve-slot day lies between hours 5 and 6; one in slot 0 has no hour before. */
    @Test
    public void twelveSlotTouchInASlotsFirstThirdPicksTheHourBefore() {
        LineBarGraph g = new LineBarGraph(ctx);
        LineBarGraphReverse r = new LineBarGraphReverse(ctx);
        g.setMode(LineBarGraph.GRID_X_MODE_DAY_12);
        r.setMode(LineBarGraphReverse.GRID_X_MODE_DAY_12);
        // Layout gives the views a size, so getX0 and getBarRegion have values before the touch
        // positions are worked out.
        g.layout(0, 0, 400, 300);
        r.layout(0, 0, 400, 300);
        for (float slot : new float[] {3.2f, 0.2f}) {
            // For slot 3.2 the touch falls 3.7 bar widths right of x0 and must select hour 5; slot
            // 0.2 must select 0.
            touch(g, g.getX0() + (slot + 0.5f) * g.getBarRegion());
            touch(r, r.getX0() + (slot + 0.5f) * r.getBarRegion());
            assertEquals(slot < 1 ? 0 : 5, g.getSelectedBarNum());
            assertEquals(slot < 1 ? 0 : 5, r.mSelectedBarNum);
        }
    }

    private static void touch(View v, float x) {
        // ACTION_DOWN at half the 300 px height.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 150, 0));
    }
}
