package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mirira.WattnowLite.Database.DBCommandDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

/** Day and month replies kept in SQLite (DBCommandDao) answer the same request again. */
@RunWith(RobolectricTestRunner.class)
public class CommandCacheTest extends GraphHost {

    @Test
    public void pastDayFromCacheTodayWithExpAskedAgainOnlyWhileConnected() {
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
        DailyActivity a = open(DailyActivity.class);
        assertEquals(List.of(DailyActivityTest.req(today)), act(a, () -> dateButton(a, today.getDayOfMonth() - 1).performClick()));
        touch(a, 3, 24);
        assertEquals(kwhYen(device.useWh(yesterday, 3)), panel(a, R.id.daily_inc_min));

        // off the device's Wi-Fi, today's forecast record is shown rather than nothing
        setWifi(SSID, false);
        assertEquals(List.of(), act(a, () -> dateButton(a, today.getDayOfMonth() - 1).performClick()));
        touch(a, 4, 24);
        assertEquals(kwhYen(device.useWh(yesterday, 4)), panel(a, R.id.daily_inc_min));
        assertNotEquals("-", panel(a, R.id.daily_inc_total));
    }

    @Test
    public void pastMonthFromCacheCurrentMonthAskedAgain() {
        LocalDate today = LocalDate.now();
        MonthlyActivity a = open(MonthlyActivity.class);
        assertEquals(List.of(MonthlyActivityTest.req(today)), act(a, () -> dateButton(a, today.getMonthValue() - 1).performClick()));
        touch(a, 0, 31);
        // the stored month is answered to 0.1 kWh
        LocalDate first = today.minusYears(1).withDayOfMonth(1);
        double cached = Double.parseDouble(panel(a, R.id.daily_inc_min).split(" ")[0]);
        assertEquals(MonthlyActivityTest.dayWh(first, false) / 1000.0, cached, 0.05);
    }

    /** A stored reading keeps its date and time, the current month answers every day asked, an upgrade keeps the rows. */
    @Test
    public void storedReadingAndCurrentMonthAnswerInFullAndSurviveAnUpgrade() throws Exception {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        DBCommandDao dao = new DBCommandDao(app, db);
        dao.insertCUR("{\"RG_CUR\":\"OK\",\"DTIME\":201501132.143059,\"USE\":300}", "0001");
        ReceiveCommand rc = new ReceiveCommand();
        assertTrue(rc.setData(dao.getCur("0001", "20150113143059")));
        assertEquals("20150113143059 300.0", rc.getDate() + " " + rc.getUse());

        // stored up to yesterday; today and the days after are 0
        LocalDate today = LocalDate.now();
        for (LocalDate d = today.withDayOfMonth(1); d.isBefore(today); d = d.plusDays(1)) {
            dao.insertPWDAC("0001", d.toString(), 1.0, 0.0);
        }
        String month = dao.getRecordedCommand(MonthlyActivityTest.req(today));
        assertEquals(today.lengthOfMonth(), new JSONObject(month).getJSONArray("USE").length());

        new DBHelper(app).onUpgrade(db, 1, 2);
        assertEquals(month, dao.getRecordedCommand(MonthlyActivityTest.req(today)));
        db.close();
    }
}
