/*
 * Walks HajimeActivity's first-run wizard by clicking its next and back buttons and idling the
 * main looper after each click. The tests then check the page shown, toasts, the requests the
 * device received, and the settings and machine_tbl row that were stored. toWifiPage opens the
 * wizard and passes the two start pages. enterSmartMeterAndConnect moves on, splits SM_ID and
 * SM_PASS into four-character boxes and presses next to start connecting. Separate tests check
 * that S_SM escapes its JSON strings, that WifiConnect replaces a saved password, and how the
 * wizard handles the wrong Wi-Fi and a device that never answers.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.mirira.WattnowLite.Database.DBHelper;

/** First-run setup: start pages, the device's Wi-Fi, smart-meter ID and password, connecting, done. */
@RunWith(RobolectricTestRunner.class)
public class HajimeActivityTest extends AppHost {

    /**
     * 32 characters, split into the eight ID boxes of four characters each.
     */
    static final String SM_ID = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * 12 characters, split into the three password boxes of four.
     */
    static final String SM_PASS = "PASS5678WXYZ";
    static final int[] ID_BOXES = {R.id.frag_start_smart_edit_id1, R.id.frag_start_smart_edit_id2,
            R.id.frag_start_smart_edit_id3, R.id.frag_start_smart_edit_id4, R.id.frag_start_smart_edit_id5,
            R.id.frag_start_smart_edit_id6, R.id.frag_start_smart_edit_id7, R.id.frag_start_smart_edit_id8};
    static final int[] PASS_BOXES = {R.id.frag_start_smart_edit_pass1, R.id.frag_start_smart_edit_pass2,
            R.id.frag_start_smart_edit_pass3};

    private HajimeActivity hajime;

    private void click(int id) {
        hajime.findViewById(id).performClick();
        // Idling runs the work the click posted, such as the fragment change, so the next page is
        // in place before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button button(int id) {
        return (Button) hajime.findViewById(id);
    }

    /** Opens the wizard and goes through the two start pages to the Wi-Fi page. */
    private void toWifiPage() {
        hajime = Robolectric.buildActivity(HajimeActivity.class).setup().get();
        click(R.id.hajime_button_next);
        click(R.id.hajime_button_next);
    }

    /** From the Wi-Fi page: on to the smart-meter page, fill in ID and password, start connecting. */
    private void enterSmartMeterAndConnect() {
        click(R.id.hajime_button_next);
        // Box i gets characters i*4 to i*4+3; for example the third box (i = 2) gets "89AB".
        for (int i = 0; i < 8; i++) ((EditText) hajime.findViewById(ID_BOXES[i])).setText(SM_ID.substring(i * 4, i * 4 + 4));
        for (int i = 0; i < 3; i++) ((EditText) hajime.findViewById(PASS_BOXES[i])).setText(SM_PASS.substring(i * 4, i * 4 + 4));
        click(R.id.hajime_button_next);
    }

    @Test
    public void setupOnDeviceWifiConnectsThroughTheDeviceAndStoresIt() {
        toWifiPage();
        // The Wi-Fi page shows the SSID of the network the phone is on, here the device's.
        assertEquals(SSID, text(hajime.findViewById(android.R.id.content), R.id.frag_start_wifi_connect_ssid));
        enterSmartMeterAndConnect();

        // The finish layout exists only once the progress page is attached, so the null check
        // comes first.
        assertTrue(waitFor(() -> hajime.findViewById(R.id.frag_start_progress_layout_finish) != null
                && hajime.findViewById(R.id.frag_start_progress_layout_finish).getVisibility() == View.VISIBLE, 5000));
        assertEquals(hajime.getString(R.string.start_string_17),
                text(hajime.findViewById(android.R.id.content), R.id.frag_start_progress_text_finish));
        // broadcast straight away, without the service's G_STAT handshake
        assertEquals("[{\"S_SM\":\"0001\",\"ID\":\"" + SM_ID + "\",\"PSWD\":\"" + SM_PASS + "\"}, {\"G_STAT\":\"0001\"}, "
                + "{\"G_COM\":\"0001\",\"TYPE\":\"WIFI\"}]", device.requests().toString());

        // The next button reads 次へ on the result page and 完了 on the last page, and the second
        // click finishes the activity.
        assertEquals("次へ", button(R.id.hajime_button_next).getText().toString());
        click(R.id.hajime_button_next);
        assertEquals("完了", button(R.id.hajime_button_next).getText().toString());
        click(R.id.hajime_button_next);
        assertTrue(hajime.isFinishing());

        // The saved name is the device's SSID, the password and tablet ID are "0001", and the
        // version comes from the device.
        assertEquals(SSID, Setting.getWattnowName(app));
        assertEquals("0001", Setting.getWattnowPass(app));
        assertEquals("0001", Setting.getTabletID(app));
        assertEquals(SM_ID, Setting.getStringPref(app, Setting.KEY_SM_ID, ""));
        assertEquals(SM_PASS, Setting.getStringPref(app, Setting.KEY_SM_PASS, ""));
        assertEquals("v112", Setting.getStringPref(app, Setting.KEY_VERSION, ""));
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAC_ADRS, IP_ADRS, FW_VER, SM_ID, SM_PASSWD FROM machine_tbl", null);
        // Exactly one machine row, whose five columns are checked together as one joined string.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("0001|127.0.0.1|v112|" + SM_ID + "|" + SM_PASS, c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        c.close();
        db.close();
    }

    /** ID and password go to the device as typed, a quote or backslash included. */
    @Test
    public void quoteOrBackslashInIdOrPasswordStaysInsideItsJsonString() throws Exception {
        // Parsing the built request with JSONObject shows the quote and backslash were escaped,
        // because they come back unchanged.
        JSONObject sm = new JSONObject(SendCommand.getS_SM("0001", "0123\"A\\", "PA\"SS"));
        assertEquals("0001|0123\"A\\|PA\"SS", sm.getString("S_SM") + "|" + sm.getString("ID") + "|" + sm.getString("PSWD"));
    }

    /** Joining the device's Wi-Fi again with a new password updates its saved profile. */
    @Test
    public void savedDeviceProfileTakesTheNewPassword() {
        WifiConnect wifi = new WifiConnect(app);
        assertTrue(wifi.connectWPA2PSK(SSID, "old-pass"));
        // Connecting twice to the same SSID must leave one saved profile, not two.
        assertTrue(wifi.connectWPA2PSK(SSID, "new-pass"));
        List<WifiConfiguration> saved = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(1, saved.size());
        // WifiConfiguration keeps an ASCII passphrase wrapped in double quotes.
        assertEquals("\"new-pass\"", saved.get(0).preSharedKey);
    }

    @Test
    public void otherWifiStopsAtItsToast() {
        setWifi("homewifi", true);
        toWifiPage();
        // On another network, next on the Wi-Fi page only toasts and the page stays as it is.
        click(R.id.hajime_button_next);
        assertEquals("watt nowに接続されていません", ShadowToast.getTextOfLatestToast());
        assertTrue(hajime.getFragmentManager().findFragmentById(R.id.hajime_layout_fragment) instanceof FragStartWifiConnect);
    }

    @Test
    public void silentDeviceEndsOnFailurePageAndBackReturnsToSmartMeter() {
        // The device never answers, so connecting ends on the failure page within the 6 s wait.
        device.setSilent(true);
        toWifiPage();
        enterSmartMeterAndConnect();

        assertTrue(waitFor(() -> hajime.findViewById(R.id.frag_start_progress_layout_finish) != null
                && hajime.findViewById(R.id.frag_start_progress_layout_finish).getVisibility() == View.VISIBLE, 6000));
        assertEquals(hajime.getString(R.string.start_string_20),
                text(hajime.findViewById(android.R.id.content), R.id.frag_start_progress_text_finish));
        // On failure the next button is gone and the back button reads 戻る.
        assertEquals(View.GONE, button(R.id.hajime_button_next).getVisibility());
        assertEquals("戻る", button(R.id.hajime_button_prev).getText().toString());

        click(R.id.hajime_button_prev);
        assertTrue(hajime.getFragmentManager().findFragmentById(R.id.hajime_layout_fragment) instanceof FragStartSmartMeter);
        // Going back keeps what was typed: the first ID box still holds the ID's first four
        // characters.
        assertEquals(SM_ID.substring(0, 4), ((EditText) hajime.findViewById(ID_BOXES[0])).getText().toString());
    }
}
