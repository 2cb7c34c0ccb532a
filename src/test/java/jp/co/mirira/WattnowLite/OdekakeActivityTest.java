/*
 * Tests the screen that compares the power now with a threshold derived from past use. One test
 * lets the device answer G_CUR and G_WATT. Another keeps the device silent and feeds replies
 * straight into receiveMessage, one setting at a time. A third gets no reply at all. start builds
 * the activity and runs queued work so the service is bound before any click. isReading accepts
 * the live reading for either the starting hour or the final hour, so a change of hour during the
 * run does not fail the test.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OdekakeActivityTest extends AppHost {

    /** Job 2: G_CUR then G_WATT; the power now against the 30-day minimum x 1.2 ("mid"). */
    @Test
    public void checkComparesPowerNowWithThreshold() {
        configureDevice();
        // Taken before the screen starts, so the reading can be matched to this hour or to the
        // hour reached by the end of the test.
        LocalDateTime t0 = LocalDateTime.now();
        OdekakeActivity a = start();
        View root = a.getWindow().getDecorView();
        a.findViewById(R.id.odekake_button).performClick();
        // The result text is filled only after both replies are handled, so this waits up to 5 s
        // for it.
        assertTrue(waitFor(() -> !text(root, R.id.odekake_text_result).isEmpty(), 5000));

        // The G_WATT request covers 30 days starting 30 days before today, so DATE is today minus
        // 30 and CNT is 30.
        LocalDate from = LocalDate.now().minusDays(30);
        assertEquals(List.of("{\"G_STAT\":\"0001\"}", "{\"G_CUR\":\"0001\"}", "{\"G_WATT\":\"0001\",\"DATE\":"
                + from.format(DateTimeFormatter.BASIC_ISO_DATE) + ",\"CNT\":30}"), device.requests());
        int min = Integer.MAX_VALUE;                 // the stand-in's USEMIN: the lowest hour of the 30 days
        // Scans 30 x 24 = 720 hours.
        for (int d = 0; d < 30; d++) {
            for (int h = 0; h < 24; h++) min = Math.min(min, device.useWh(from.plusDays(d), h));
        }
        float judge = Float.parseFloat(text(root, R.id.odekake_text_past));
        // The threshold is min x 1.2 to one decimal, computed as min * 12 rounded and then divided
        // by 10. For example, min 251 gives 3012 / 10 = 301.2.
        assertEquals(Math.round(min * 12) / 10.0, judge, 0.001);
        float now = Float.parseFloat(text(root, R.id.odekake_text_now));
        assertTrue(now + " W", isReading(now, t0) || isReading(now, LocalDateTime.now()));
        // A reading strictly above the threshold gives odekake_05; a reading equal to or below it
        // gives odekake_04.
        assertEquals(a.getString(now > judge ? R.string.odekake_05 : R.string.odekake_04),
                text(root, R.id.odekake_text_result));
        assertEquals(View.VISIBLE, a.findViewById(R.id.odekake_layout_now).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.odekake_layout_min).getVisibility());
    }

    /** The factor by odekake_hantei (low 1.0, mid 1.2, else 1.5), rounded to 0.1; power equal to it is OK. */
    @Test
    public void thresholdFollowsSettingAndEqualPowerIsOk() {
        configureDevice();
        device.setSilent(true);                      // the replies are handed in below
        // With low the factor is 1.0, so 250 x 1.0 = 250.0; the power of 250 equals that and
        // passes.
        assertCheck("low", "250", "250", "250.0", R.string.odekake_04);
        // With mid, 250 x 1.2 = 300.0; the power of 301 is above it.
        assertCheck("mid", "250", "301", "300.0", R.string.odekake_05);
        assertCheck("high", "1.25", "1.9", "1.9", R.string.odekake_04);     // 1.875 rounds up to 1.9
    }

    /**
     * Opens a fresh screen with the given setting and clicks check. It then hands in the G_CUR
     * reply before the G_WATT reply, the order the first test's device answers in. hantei labels
     * each failure message.
     */
    private void assertCheck(String hantei, String useMin, String use, String judge, int result) {
        Setting.setStringKeyPref(app, Setting.KEY_ODEKAKE_HANTEI, hantei);
        OdekakeActivity a = start();
        a.findViewById(R.id.odekake_button).performClick();
        a.receiveMessage("{\"RG_CUR\":\"OK\",\"USE\":" + use + ",\"GEN\":0,\"ETC1\":20,\"ETC2\":50}");
        a.receiveMessage("{\"RG_WATT\":\"OK\",\"USEMAX\":3000,\"USEMIN\":" + useMin + "}");
        View root = a.getWindow().getDecorView();
        assertEquals(hantei, judge, text(root, R.id.odekake_text_past));
        // The now field is the USE value as Float.toString prints it. For example, 250 shows as
        // 250.0 and 1.9 as 1.9.
        assertEquals(hantei, Float.valueOf(use).toString(), text(root, R.id.odekake_text_now));
        assertEquals(hantei, a.getString(result), text(root, R.id.odekake_text_result));
    }

    /** No reply: at the error limit "-" and the failure toast, and the button checks again. */
    @Test
    public void noReplyShowsFailureThenCheckAgainWorks() {
        configureDevice();
        // An error limit of 1 makes the first missing reply end the check, with no further
        // attempts.
        Setting.setStringKeyPref(app, Setting.KEY_RENZOKU_ERROR, "1");
        device.setSilent(true);
        OdekakeActivity a = start();
        View root = a.getWindow().getDecorView();
        a.findViewById(R.id.odekake_button).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("データの取得に失敗しました", ShadowToast.getTextOfLatestToast());
        // The loading view is hidden again, and both values fall back to "-".
        assertEquals(View.INVISIBLE, a.findViewById(R.id.odekake_loading).getVisibility());
        assertEquals("-", text(root, R.id.odekake_text_now));
        assertEquals("-", text(root, R.id.odekake_text_past));

        // Once the device answers again, the same button on the same screen runs a new check, and
        // the threshold shows as digits with one decimal.
        device.setSilent(false);
        a.findViewById(R.id.odekake_button).performClick();
        assertTrue(waitFor(() -> !text(root, R.id.odekake_text_result).isEmpty(), 5000));
        assertTrue(text(root, R.id.odekake_text_past).matches("\\d+\\.\\d"));
    }

    private OdekakeActivity start() {
        OdekakeActivity a = Robolectric.buildActivity(OdekakeActivity.class).setup().get();
        waitFor(() -> true, 0);                      // the service is bound
        return a;
    }

    /** The stand-in's G_CUR USE: use less generation of that hour, each varied by at most 8 / 4 %. */
    private static boolean isReading(float w, LocalDateTime t) {
        // The range scales use by 0.92 to 1.08, subtracts gen scaled by 1.04 to 0.96, and adds 1 W
        // of slack at each end. For example, use 500 and gen 100 allow 460 - 104 - 1 = 355 up to
        // 540 - 96 + 1 = 445.
        int use = device.useWh(t.toLocalDate(), t.getHour()), gen = device.genWh(t.toLocalDate(), t.getHour());
        return w >= use * 0.92 - gen * 1.04 - 1 && w <= use * 1.08 - gen * 0.96 + 1;
    }
}
