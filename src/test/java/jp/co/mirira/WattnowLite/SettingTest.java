/*
 * Drives the settings screen and checks five things: the summaries and device information, the
 * price normaliser, the company picker, downloading a tariff CSV from a local TariffServer, and
 * importing it into the company table. The server is started once for the class on PORT. setUp
 * points KEY_DOWNLOAD_URL at the server and resets Setting's static Wi-Fi fields so no value
 * carries over between tests. The dialog helpers click a button or row, run queued work, and check
 * the newest dialog by its title. row reads the add dialog's first row from its progress bar and
 * check mark, and company reads a row back through DBCompanyDao.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.mirira.WattnowLite.Database.CompanyBean;
import jp.co.mirira.WattnowLite.Database.DBCompanyDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

import stub.TariffServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppHost {

    /**
     * The unreachable-server test uses PORT + 1 as a port with no server.
     */
    static final int PORT = 18080;
    static TariffServer tariff;

    /**
     * One server is shared by every test and stopped after the last one.
     */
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
        // Downloads go to the local server.
        Setting.setStringKeyPref(app, Setting.KEY_DOWNLOAD_URL, "http://127.0.0.1:" + PORT + "/");
        // Setting's static fields survive between tests, so each test starts with a blank SSID and
        // "-" for the other fields.
        Setting.mStrWifiSSID = "";
        Setting.mStrWifiMac = Setting.mStrWifiIP = Setting.mStrWiSunID = "-";
    }

    private Setting open() {
        // Cleared before TopActivity is built. The settings screen is then reached through
        // TopActivity's menu, and the started intent must name Setting.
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
        // Keeps a missing summary as null rather than the text "null".
        return cs == null ? null : cs.toString();
    }

    private String stored(String key) {
        return Setting.getStringPref(app, key, null);
    }

    /** Taps the company row of the settings list; returns the dialog it opens. */
    private static Dialog tapCompany(Setting s) {
        ListView list = (ListView) prefs(s).getView().findViewById(android.R.id.list);
        Preference company = prefs(s).findPreference(Setting.KEY_COMPANY);
        // Finds the company preference's position by identity and clicks it there, as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == company) list.performItemClick(null, i, i);
        }
        return shown(s, R.string.setting_98);
    }

    private static Dialog shown(Setting s, int title) {
        // A zero wait only runs queued work, so the dialog is already shown when it is read.
        waitFor(() -> true, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(s.getString(title), shadowOf(d).getTitle().toString());
        return d;
    }

    private static Dialog click(Setting s, Dialog d, int button, int nextTitle) {
        d.findViewById(button).performClick();
        return shown(s, nextTitle);
    }

    private static void clickRow(Dialog d, int list, int pos) {
        ((ListView) d.findViewById(list)).performItemClick(null, pos, pos);
        waitFor(() -> true, 0);
    }

    /** The add dialog's row: 0 not done, 1 downloading, 2 done (as its progress bar and check mark show). */
    private static int row(Dialog add) {
        ListView list = (ListView) add.findViewById(R.id.dialog_setting_add_list);
        View v = list.getAdapter().getView(0, null, list);
        // A visible check mark wins, so a row showing both the mark and the progress bar counts as
        // done.
        if (v.findViewById(R.id.money_list_checkimage).getVisibility() == View.VISIBLE) return 2;
        return v.findViewById(R.id.money_list_progress).getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private CompanyBean company(int id) {
        // Opens its own database and closes it in finally, even when the lookup throws.
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        try {
            return new DBCompanyDao(app, db).getCompanyAllData(id);
        } finally {
            db.close();
        }
    }

    @Test
    public void screenShowsEverySummaryDeviceInfoAndReadsChangedChoices() {
        Setting s = open();
        // Waits up to 4 s for the Wi-Fi IP and Wi-Sun ID summaries to move away from the values
        // setUp left.
        assertTrue(waitFor(() -> "127.0.0.1".equals(summary(s, Setting.KEY_WIFI_IP))
                && !"-".equals(summary(s, Setting.KEY_WI_SUN_ID)), 4000));
        assertTrue(device.requests().contains("{\"G_COM\":\"0001\",\"TYPE\":\"WIFI\"}"));
        assertTrue(device.requests().contains("{\"G_COM\":\"0001\",\"TYPE\":\"920\"}"));
        // The Wi-Sun ID summary shows the KEY_SM_ID stored in setUp, and the version summary shows
        // the device's firmware version.
        assertEquals(SSID, summary(s, Setting.KEY_WIFI_SSID));
        assertEquals("02:00:5E:10:00:01", summary(s, Setting.KEY_WIFI_MAC));
        assertEquals("0123456789ABCDEF0123456789ABCDEF", summary(s, Setting.KEY_WI_SUN_ID));
        assertEquals("v112", summary(s, Setting.KEY_VERSION));
        // Each of these 13 keys must have a non-empty summary.
        for (String key : new String[]{"current_time", "graph_comp", "graph_disp", "graph_month_comp",
                "graph_month_disp", "pref_sekisan", "wifi_check_gen", "pref_company", "money_per_kwh",
                "money_per_kwh_gen", "odekake_hantei", "tablet_1", "tablet_2"}) {
            String sum = summary(s, key);
            assertTrue(key + ": " + sum, sum != null && !sum.isEmpty());
        }

        ((ListPreference) prefs(s).findPreference(Setting.KEY_DAY_GRAPH_COMP)).setValue("month");
        assertEquals("前月", summary(s, Setting.KEY_DAY_GRAPH_COMP));
        assertEquals(Setting.SETTING_COMP_MONTH, Setting.getCompModeDay(s));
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
                {".", "29.95", bad},
        };
        // 123.456 is truncated to 123.45, not rounded, and 0.0001 gives 0.0. Empty input falls
        // back to 29.95 without a toast, while 123456789, 1234.5, 10000000 and "." fall back with
        // toast setting_80.
        for (String[] c : cases) {
            // Starting each case from 1.5 with no toast recorded means the stored value and the
            // toast come from this input alone.
            gen.setText("1.5");
            ShadowToast.reset();
            gen.setText(c[0]);
            assertEquals(c[0], c[1], stored(Setting.KEY_MONEY_GEN_KWH));
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            // The summary is the stored value followed by setting_76, and getUserGenYen returns
            // the same number as a float.
            assertEquals(c[1] + s.getString(R.string.setting_76), summary(s, Setting.KEY_MONEY_GEN_KWH));
            assertEquals(Float.parseFloat(c[1]), Setting.getUserGenYen(s), 0f);
        }
    }

    @Test
    public void companyPickerStoresPickedCompanyOrOwnInputAndCancelKeepsIt() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Inserted before the screen opens, so the picker lists it at row 0 with this id.
        int id = (int) new DBCompanyDao(app, db).insertCompany("四国電力株式会社", "四国電力");
        db.close();
        Setting s = open();

        Dialog d = tapCompany(s);
        // Picking row 0 closes the dialog and stores that row's id.
        clickRow(d, R.id.dialog_setting_list, 0);
        assertFalse(d.isShowing());
        assertEquals(id, Setting.getCompany(s));

        // Cancel leaves the stored id unchanged.
        tapCompany(s).findViewById(R.id.dialog_setting_button_cancel).performClick();
        waitFor(() -> true, 0);
        assertEquals(id, Setting.getCompany(s));

        d = tapCompany(s);
        // The self button closes the dialog and stores COMPANY_NON.
        d.findViewById(R.id.dialog_setting_button_self).performClick();
        waitFor(() -> true, 0);
        assertFalse(d.isShowing());
        assertEquals(Setting.COMPANY_NON, Setting.getCompany(s));
    }

    @Test
    public void addingCompanyDownloadsStoresAndListsIt() {
        setWifi("home_ap", true);
        Setting s = open();
        // The add button leads to the dialog titled setting_103, whose first row starts not done.
        Dialog add = click(s, tapCompany(s), R.id.dialog_setting_button_add, R.string.setting_103);
        assertEquals(0, row(add));
        clickRow(add, R.id.dialog_setting_add_list, 0);
        // Tapping the row downloads the file; the test waits up to 5 s for the row to show done.
        assertTrue(waitFor(() -> row(add) == 2, 5000));

        // The CSV is kept under csv/ in the files directory, and its prices land in company id 1,
        // for example use prices 17.26 and 29.76 at hours 6 and 7.
        assertTrue(new File(s.getFilesDir(), "csv/wt_9507_001.csv").exists());
        CompanyBean cb = company(1);
        assertEquals("四国電力株式会社", cb.getCOMPANY_NAME());
        assertEquals("四国電力", cb.getABB_NAME());
        assertEquals(17.26, cb.getUSE_YEN()[6], 0);
        assertEquals(29.76, cb.getUSE_YEN()[7], 0);
        assertEquals(16.0, cb.getGEN_YEN()[23], 0);

        // Closing the add dialog returns to the picker, which now lists one company.
        Dialog list = click(s, add, R.id.dialog_setting_button_add_close, R.string.setting_98);
        ListView companies = (ListView) list.findViewById(R.id.dialog_setting_list);
        assertEquals(1, companies.getAdapter().getCount());
        assertEquals("四国電力株式会社", text(companies.getAdapter().getView(0, null, companies), R.id.company_list_text));
    }

    @Test
    public void unreachableServerLeavesRowNotDoneAndTheUserCanRetry() {
        setWifi("home_ap", true);
        Setting.setStringKeyPref(app, Setting.KEY_DOWNLOAD_URL, "http://127.0.0.1:" + (PORT + 1) + "/");
        Setting s = open();
        Dialog add = click(s, tapCompany(s), R.id.dialog_setting_button_add, R.string.setting_103);
        clickRow(add, R.id.dialog_setting_add_list, 0);
        // The row shows downloading right after the tap, then falls back to not done within 3 s.
        assertEquals(1, row(add));
        assertTrue(waitFor(() -> row(add) == 0, 3000));
        // A further 100 ms ensures no late write reaches the table.
        waitFor(() -> false, 100);
        assertNull(company(1));

        // With the URL back on the live server, the same row finishes on a second tap.
        Setting.setStringKeyPref(app, Setting.KEY_DOWNLOAD_URL, "http://127.0.0.1:" + PORT + "/");
        clickRow(add, R.id.dialog_setting_add_list, 0);
        assertTrue(waitFor(() -> row(add) == 2, 5000));
    }

    /** A file that doesn't import, a transfer cut past the read timeout, a dialog paused mid-transfer. */
    @Test
    public void failedCutOrPausedDownloadStoresNothingAndTheRowCanBeTappedAgain() {
        setWifi("home_ap", true);
        // Built directly rather than through open, keeping the controller for pause and resume.
        ActivityController<Setting> screen = Robolectric.buildActivity(Setting.class).setup();
        Dialog add = click(screen.get(), tapCompany(screen.get()), R.id.dialog_setting_button_add, R.string.setting_103);

        // The next download does not import, so the failure toast appears and the row returns to
        // not done.
        tariff.breakNext();
        clickRow(add, R.id.dialog_setting_add_list, 0);
        assertTrue(waitFor(() -> "データの取得に失敗しました".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, row(add));

        tariff.stallNext(6000);     // past the 5 s read timeout
        clickRow(add, R.id.dialog_setting_add_list, 0);
        // The row stays downloading during the stall, returns to not done within 8 s, and nothing
        // is stored.
        assertEquals(1, row(add));
        assertTrue(waitFor(() -> row(add) == 0, 8000));
        assertNull(company(1));

        // The screen is paused 300 ms into a 1.5 s stall and resumed 2 s later, after the
        // transfer's end. The row must then read not done with nothing stored, and a further tap
        // must succeed.
        tariff.stallNext(1500);
        clickRow(add, R.id.dialog_setting_add_list, 0);
        waitFor(() -> false, 300);
        screen.pause();
        waitFor(() -> false, 2000);
        screen.resume();
        assertEquals(0, row(add));
        assertNull(company(1));
        clickRow(add, R.id.dialog_setting_add_list, 0);
        assertTrue(waitFor(() -> row(add) == 2, 5000));
    }

    @Test
    public void csvImportTakesPricesByHourNumberAndWritesNothingForABadLine() throws Exception {
        // onClickAdd opens the add dialog, whose private saveDB is then called by reflection on a
        // file written here.
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        s.onClickAdd();
        waitFor(() -> true, 0);
        DialogFragment add = (DialogFragment) s.getFragmentManager().findFragmentByTag("");
        File csv = new File(s.getFilesDir(), "csv/wt_9507_001.csv");
        csv.getParentFile().mkdirs();

        // Uses CRLF lines encoded with TariffServer.SJIS: the name, the short name, a use section
        // with hours listed from 23 down to 0, then a generation section.
        StringBuilder sb = new StringBuilder("会社名,四国電力株式会社\r\n略称,四国電力\r\n買電\r\n時,単価\r\n");
        // Hour h costs h + 0.5 and the rows are listed in reverse, so the import must place each
        // price by its hour number: index 0 gets 0.5 and index 23 gets 23.5.
        for (int h = 23; h >= 0; h--) sb.append(h).append(',').append(h + 0.5).append("\r\n");
        sb.append("売電,円/kWh\r\n");
        // Generation costs 8 for every hour.
        for (int h = 0; h < 24; h++) sb.append(h).append(",8\r\n");
        Files.write(csv.toPath(), sb.toString().getBytes(TariffServer.SJIS));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(add, "saveDB"));
        CompanyBean cb = company(1);
        assertEquals("四国電力", cb.getABB_NAME());
        assertEquals(0.5, cb.getUSE_YEN()[0], 0);
        assertEquals(23.5, cb.getUSE_YEN()[23], 0);
        assertEquals(8.0, cb.getGEN_YEN()[5], 0);

        // Each bad line replaces hour 7's row "7,7.5" with hour 24, hour -1, or a price that is
        // not a number. saveDB must then return false and write no second company.
        for (String bad : new String[]{"24,1.0", "-1,1.0", "7,abc"}) {
            Files.write(csv.toPath(), sb.toString().replace("7,7.5", bad).getBytes(TariffServer.SJIS));
            assertFalse(bad, ReflectionHelpers.<Boolean>callInstanceMethod(add, "saveDB"));
            assertNull(bad, company(2));
        }
    }
}
