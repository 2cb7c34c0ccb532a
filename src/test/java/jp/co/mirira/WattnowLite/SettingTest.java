package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.TariffServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppHost {

    static final int PORT = 18080;
    static TariffServer tariff;

    @BeforeClass
    public static void startTariff() throws Exception {
        tariff = new TariffServer(PORT);
        tariff.start();
    }

    @AfterClass
    public static void stopTariff() {
        tariff.stop();
    }

    @Before
    public void setUp() {
        configureDevice();
        // what the first-run setup also leaves: the smart meter ID and the device's firmware version
        Setting.setStringKeyPref(app, Setting.KEY_SM_ID, "0123456789ABCDEF0123456789ABCDEF");
        Setting.setStringKeyPref(app, Setting.KEY_VERSION, device.firmwareVersion());
        Setting.setStringKeyPref(app, Setting.KEY_DOWNLOAD_URL, "http://127.0.0.1:" + PORT + "/");
        Setting.mStrWifiSSID = "";
        Setting.mStrWifiMac = Setting.mStrWifiIP = Setting.mStrWiSunID = "-";
    }

    private Setting open() {
        TopActivity.ignoreStartup = false;
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        shadowOf(top).clickMenuItem(R.id.action_top_setting);
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Setting.class, intent).setup().get();
    }

    private static PreferenceFragment prefs(Setting s) {
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String summary(Setting s, String key) {
        CharSequence cs = prefs(s).findPreference(key).getSummary();
        return cs == null ? null : cs.toString();
    }

    private static String stored(String key) {
        return Setting.getStringPref(app(), key, null);
    }

    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void screenShowsEverySummaryDeviceInfoAndReadsChangedChoices() {
        Setting s = open();
        assertTrue(waitFor(() -> "127.0.0.1".equals(summary(s, Setting.KEY_WIFI_IP))
                && !"-".equals(summary(s, Setting.KEY_WI_SUN_ID)), 4000));
        assertTrue(device.requests().contains("{\"G_COM\":\"0001\",\"TYPE\":\"WIFI\"}"));
        assertTrue(device.requests().contains("{\"G_COM\":\"0001\",\"TYPE\":\"920\"}"));
        assertEquals(SSID, summary(s, Setting.KEY_WIFI_SSID));
        assertEquals("02:00:5E:10:00:01", summary(s, Setting.KEY_WIFI_MAC));
        assertEquals("0123456789ABCDEF0123456789ABCDEF", summary(s, Setting.KEY_WI_SUN_ID));
        assertEquals("v112", summary(s, Setting.KEY_VERSION));
        for (String key : new String[]{"current_time", "graph_comp", "graph_disp", "graph_month_comp",
                "graph_month_disp", "pref_sekisan", "wifi_check_gen", "pref_company", "money_per_kwh",
                "money_per_kwh_gen", "odekake_hantei", "tablet_1", "tablet_2"}) {
            String sum = summary(s, key);
            assertTrue(key + ": " + sum, sum != null && !sum.isEmpty());
        }

        ((ListPreference) prefs(s).findPreference(Setting.KEY_DAY_GRAPH_COMP)).setValue("month");
        assertEquals("前月", summary(s, Setting.KEY_DAY_GRAPH_COMP));
        assertEquals(Setting.SETTING_COMP_MONTH, Setting.getCompModeDay(s));

        EditTextPreference use = (EditTextPreference) prefs(s).findPreference(Setting.KEY_MONEY_USE_KWH);
        use.setText("24.567");
        assertEquals("24.56円/kWh", summary(s, Setting.KEY_MONEY_USE_KWH));
        assertEquals(24.56f, Setting.getUserUseYen(s), 0f);
        use.setText("");
        assertEquals("29.95円/kWh", summary(s, Setting.KEY_MONEY_USE_KWH));
    }

    @Test
    public void priceNormaliserBranches() {
        Setting s = open();
        EditTextPreference gen = (EditTextPreference) prefs(s).findPreference(Setting.KEY_MONEY_GEN_KWH);
        String bad = s.getString(R.string.setting_80);
        // input, stored, toast
        String[][] cases = {
                {"", "29.95", null},
                {"30", "30.0", null},
                {"123.456", "123.45", null},
                {"0.0001", "0.0", null},
                {"123456789", "29.95", bad},
                {"1234.5", "29.95", bad},
                {"10000000", "29.95", bad},
        };
        for (String[] c : cases) {
            gen.setText("1.5");
            ShadowToast.reset();
            gen.setText(c[0]);
            assertEquals(c[0], c[1], stored(Setting.KEY_MONEY_GEN_KWH));
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(c[1] + s.getString(R.string.setting_76), summary(s, Setting.KEY_MONEY_GEN_KWH));
        }
    }
}
