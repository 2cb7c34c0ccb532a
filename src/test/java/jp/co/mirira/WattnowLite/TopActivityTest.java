/*
 * Robolectric tests drive TopActivity through its first-run agreement, its buttons and menu before
 * and after a device is configured, the Wi-Fi connection bar, and the drawing of a bare
 * CustomMenuButton. Shared preferences and the static TopActivity.ignoreStartup flag decide which
 * startup path runs, so each test sets them before building the activity. Dialogs are checked
 * through ShadowAlertDialog's latest dialog and started screens through the activity shadow's
 * queue of started intents.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest extends AppHost {

    @Test
    public void firstRunAgreementStartsSetupAndBackAsksBeforeClosing() {
        // The flag is static and outlives a test, so it is set here rather than left to whatever
        // an earlier test stored.
        TopActivity.ignoreStartup = false;
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        waitFor(() -> top.getFragmentManager().findFragmentByTag("agree") != null, 1000);

        DialogFragment agree = (DialogFragment) top.getFragmentManager().findFragmentByTag("agree");
        assertNotNull(agree);
        // Nothing may be started while the agreement is still open; setup starts only after the
        // box is ticked and OK is pressed.
        assertNull(shadowOf(top).getNextStartedActivity());
        ((CheckBox) agree.getDialog().findViewById(R.id.agree_check)).setChecked(true);
        agree.getDialog().findViewById(R.id.agree_button_ok).performClick();
        // The condition never holds, so this only pauses for the given time so the click's
        // follow-up work can run before the asserts.
        waitFor(() -> false, 100);

        // Acceptance is stored as "1"; the "0" default is what a missing preference would read as.
        assertEquals("1", Setting.getStringPref(top, Setting.KEY_AGREEMENT, "0"));
        assertEquals(HajimeActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        // Back is sent as a key-up event and must raise a confirmation dialog instead of closing
        // at once; only its positive button finishes the activity.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.top_menu_16), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(top::isFinishing, 1000));
    }

    /**
     * Each call takes the next intent off the shadow's queue, so two asserts in a row never see
     * the same start. The short class name keeps its leading dot, e.g. ".HajimeActivity", or is
     * null when nothing was started.
     */
    private static String started(TopActivity top) {
        Intent i = shadowOf(top).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    @Test
    public void buttonsAndMenuReachTheirScreensAndAskForSetupWhileNoDevice() {
        // Both preferences are "1" before the activity is built, so this test starts past the
        // first-run agreement.
        Setting.setStringKeyPref(app, Setting.KEY_AGREEMENT, "1");
        Setting.setStringKeyPref(app, Setting.KEY_HAJIMENI_FIRST, "1");
        TopActivity.ignoreStartup = false;
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();

        // no device yet: each button and the settings menu ask to start the setup
        top.findViewById(R.id.top_button_01).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.top_menu_37), shadowOf(ask).getTitle().toString());
        // The button only asks; setup starts once the positive button is pressed.
        assertNull(started(top));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 50);
        assertEquals(".HajimeActivity", started(top));
        shadowOf(top).clickMenuItem(R.id.action_top_setting);
        assertNull(started(top));
        assertEquals(top.getString(R.string.top_menu_37),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        configureDevice();
        // Buttons and screens are parallel arrays: the button at index i must start the screen at
        // index i.
        int[] buttons = {R.id.top_button_01, R.id.top_button_02, R.id.top_button_04, R.id.top_button_05,
                R.id.top_button_07};
        String[] screens = {".CurrentActivity", ".SekisanActivity", ".DailyActivity", ".MonthlyActivity",
                ".OdekakeActivity"};
        for (int i = 0; i < buttons.length; i++) {
            top.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], started(top));
        }
        shadowOf(top).clickMenuItem(R.id.action_top_setting);
        assertEquals(".Setting", started(top));
        shadowOf(top).clickMenuItem(R.id.action_top_connect);
        assertEquals(".ConnectActivity", started(top));
        shadowOf(top).clickMenuItem(R.id.action_top_first);
        assertEquals(".HajimeActivity", started(top));
        // This menu item shows a fragment tagged "a" rather than starting a screen, so the test
        // pauses before looking it up.
        shadowOf(top).clickMenuItem(R.id.action_top_use);
        waitFor(() -> false, 50);
        assertNotNull(top.getFragmentManager().findFragmentByTag("a"));
        shadowOf(top).clickMenuItem(R.id.action_top_help);
        assertEquals(top.getString(R.string.top_menu_31),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A menu button made in code, or declared without title and icon, draws "no title" on the blank icon. */
    @Test
    public void menuButtonWithoutTitleOrIconDraws() {
        for (CustomMenuButton b : new CustomMenuButton[] {new CustomMenuButton(app),
                new CustomMenuButton(app, Robolectric.buildAttributeSet().build())}) {
            // Layout gives the view a 200 by 300 size before drawing, and the private fields are
            // then read through reflection.
            b.layout(0, 0, 200, 300);
            b.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
            assertEquals("no title", ReflectionHelpers.getField(b, "mCenterText"));
            assertNotNull(ReflectionHelpers.getField(b, "mBitmap"));
        }
    }

    @Test
    public void connectionBarFollowsTheWifiState() {
        // The device is configured before the activity is built, so the bar starts in the
        // connected state.
        configureDevice();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        View bar = top.findViewById(R.id.layout_under_text);
        // The bar's parent stays visible while connected and while disconnected; only the text
        // changes.
        assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
        assertEquals(top.getString(R.string.under_connect), text(top.getWindow().getDecorView(), R.id.layout_under_text));

        // Wi-Fi state alone is not enough: the broadcast below is what makes the activity refresh
        // the bar.
        setWifi(SSID, false);
        app.sendBroadcast(connectivityChanged());
        waitFor(() -> false, 50);
        assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
        assertEquals(top.getString(R.string.under_disconnect), text(top.getWindow().getDecorView(), R.id.layout_under_text));

        setWifi(SSID, true);
        app.sendBroadcast(connectivityChanged());
        waitFor(() -> false, 50);
        assertEquals(top.getString(R.string.under_connect), text(top.getWindow().getDecorView(), R.id.layout_under_text));
    }

    /**
     * The network info is read when the intent is built, so this must be called after setWifi for
     * the extra to carry the new state.
     */
    private Intent connectivityChanged() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }
}
