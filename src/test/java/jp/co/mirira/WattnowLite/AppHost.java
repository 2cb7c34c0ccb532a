package jp.co.mirira.WattnowLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.DeviceStub;

/**
 * The host's part for the app under Robolectric: the device stand-in on 127.0.0.1, the broadcast
 * setting pointed at it, the phone's Wi-Fi state, and ConnectService really bound.
 */
public abstract class AppHost {

    public static final String SSID = "wattnow_0001";

    protected static DeviceStub device;
    protected Application app;
    protected ServiceController<ConnectService> service;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStub(DeviceStub.DEFAULT_PORT);
        device.start();
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void setUpHost() throws InterruptedException {
        // a reply to the last test's last request must not reach this test's service, whose
        // first reply would stand in for the G_STAT answer
        Thread.sleep(200);
        app = RuntimeEnvironment.getApplication();
        device.setSilent(false);
        device.setFirstDay(LocalDate.now().minusDays(400));
        device.requests().clear();
        Setting.setStringKeyPref(app, Setting.KEY_BROADCAST_IP, "127.0.0.1");
        setWifi(SSID, true);
        service = Robolectric.buildService(ConnectService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDownHost() {
        service.destroy();
    }

    /** The phone's Wi-Fi: joined to ssid and connected, or not. */
    public static void setWifi(String ssid, boolean connected) {
        Context c = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // the code calls equals on getTypeName(), which the shadow leaves null
        ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
    }

    /** The prefs the first-run setup leaves for the device of SSID. */
    public static void configureDevice() {
        Context c = RuntimeEnvironment.getApplication();
        Setting.setStringKeyPref(c, Setting.KEY_AGREEMENT, "1");
        Setting.setStringKeyPref(c, Setting.KEY_HAJIMENI_FIRST, "1");
        Setting.setStringKeyPref(c, Setting.KEY_WATTNOW_NAME, SSID);
        Setting.setStringKeyPref(c, Setting.KEY_WATTNOW_PASS, "0001");
        Setting.setStringKeyPref(c, Setting.KEY_TABLETID, "0001");
    }

    /** Runs the main looper until cond holds, in real time (replies come on real threads). */
    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text the view tree shows, one per line (for the start and for messages). */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof CustomMenuButton) {
            sb.append('[').append((String) ReflectionHelpers.getField(v, "mCenterText")).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
