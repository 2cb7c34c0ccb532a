package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.mirira.WattnowLite.Database.DBHelper;

/** Link status: G_COM 920 polled through the service; the G_STAT handshake before the first request. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest extends AppHost {

    /**
     * Kept in a field so that leave() can pause the screen after either test.
     */
    private ActivityController<ConnectActivity> screen;

    @After
    public void leave() {
        screen.pause(); // stops its poll timer, which would go on into the next test
    }

    private static int icon(ConnectActivity a, int id) {
        // The resource id the icon's drawable was built from, read through its Robolectric shadow.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsLinkIconsForTheDeviceStatAndDisconnectedOnTimeout() throws Exception {
        configureDevice();
        device.setLinkLevel(4);
        screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity a = screen.get();
        // Waits up to 3 s for the first poll's reply to set the antenna icon.
        assertTrue(waitFor(() -> icon(a, R.id.connect_image_anntena_adp_sm) == R.drawable.icon015, 3000));
        assertEquals(R.drawable.icon017, icon(a, R.id.connect_image_adp_sm));
        assertEquals(R.drawable.icon017, icon(a, R.id.connect_image_tb_adp));

        device.setSilent(true);
        // Waits for a request sent after the device went silent, so the service's timer is running
        // for a request that gets no reply.
        int n = device.requests().size();
        assertTrue(waitFor(() -> device.requests().size() > n, 4000));
        // the next poll must not restart the service's 3 s timer before it fires: let it fire unattended
        Thread.sleep(3400);
        // Runs what the timeout posted to the main looper, so the icons are updated before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon016, icon(a, R.id.connect_image_adp_sm));
        assertEquals(R.drawable.icon016, icon(a, R.id.connect_image_tb_adp));
        assertEquals(R.drawable.icon009, icon(a, R.id.connect_image_anntena_adp_sm));
    }

    @Test
    public void firstRequestWaitsForGStatWhichUpdatesTheDeviceRow() {
        configureDevice();
        // A row for MAC 0001 with firmware v100 exists before the handshake, so the test can see
        // how G_STAT changes it.
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("MAC_ADRS", "0001");
        v.put("FW_VER", "v100");
        db.insert("machine_tbl", null, v);
        db.close();

        screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        // Three requests: the handshake and two polls.
        assertTrue(waitFor(() -> device.requests().size() >= 3, 8000));
        assertEquals("{\"G_STAT\":\"0001\"}", device.requests().get(0));
        assertEquals("{\"G_COM\":\"0001\",\"TYPE\":\"920\"}", device.requests().get(1));
        // one handshake per service instance
        assertEquals(device.requests().get(1), device.requests().get(2));

        assertEquals("v112", Setting.getStringPref(app, Setting.KEY_VERSION, ""));
        db = new DBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT IP_ADRS, FW_VER, BASE_VER FROM machine_tbl WHERE MAC_ADRS = ?",
                new String[] {"0001"});
        c.moveToFirst();
        assertEquals("127.0.0.1 v112 v100", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        db.close();
    }
}
