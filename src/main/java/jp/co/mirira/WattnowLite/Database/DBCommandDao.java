package jp.co.mirira.WattnowLite.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.mirira.WattnowLite.Common;
import jp.co.mirira.WattnowLite.ReceiveCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for four tables: machine_tbl holds devices keyed by MAC address, cur_tbl holds
 * current values, pwd_tbl holds hourly values (two rows per device and day) and pwdac_tbl holds
 * daily totals. Dates are stored as zero-padded text ("yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" in
 * cur_tbl), so string comparison, between and ordering on them follow calendar order.
 */
public class DBCommandDao {

    private static final int ROUND_DECIMAL = 1; // decimal places kept by roundDouble
    private static final String TAG = "DBCommandDao",
            WAT_TIME = "WT_", // prefix of the hourly columns WT_01..WT_24

    WATT_NAME = "WATT_NAME", SERIALNO = "SERIALNO", MAC_ADRS = "MAC_ADRS",
            IP_ADRS = "IP_ADRS", CON_MODE = "CON_MODE", SMASK = "SMASK",
            FW_VER = "FW_VER", BASE_VER = "BASE_VER", GATEWAY = "GATEWAY",
            SM_ID = "SM_ID", SM_PASSWD = "SM_PASSWD", USE_MONEY_ID = "USE_MONEY_ID",
            GEN_MONEY_ID = "GEN_MONEY_ID",


    CUR_DTIME = "CUR_DTIME", NOWVALUE = "NOWVALUE", TEMP = "TEMP", HUMIDITY = "HUMIDITY",


    WATT_ID = "WATT_ID", PWD_DATE = "PWD_DATE", UG_TYPE = "UG_TYPE",
            EXP = "EXP",

    USE_VALUE = "USE_VALUE", GEN_VALUE = "GEN_VALUE",

    TABLE_NAME_WATTNOW = "machine_tbl", TABLE_NAME_CUR = "cur_tbl", TABLE_NAME_PWD = "pwd_tbl",
            TABLE_NAME_PWDAC = "pwdac_tbl";
    public String mCommand;
    /**
     * Set to true when an answer served from storage holds predicted or zero-padded values.
     * Nothing in this class sets it back to false; only a new instance starts false.
     */
    public boolean mHasExp;
    private Context mContext;
    private SQLiteDatabase mDB;

    {
        mHasExp = false;
    }

    public DBCommandDao(Context c, SQLiteDatabase d) {
        mContext = c;
        mDB = d;
    }

    public DBCommandDao(Context c, String command, SQLiteDatabase d) {
        mContext = c;
        mCommand = command;
        mDB = d;
    }


    /**
     * Sets the command that was sent.
     *
     * @param command the sent command
     */
    public void setCommand(String command) {
        mCommand = command;
    }

    /**
     * Looks up stored data that answers the given command.
     *
     * @param command the sent command
     * @return the stored answer as JSON, or an empty string if there is none
     */
    public String getRecordedCommand(String command) {
        String result = "";
        // G_CUR is never answered from storage. G_PWDAC must be tested before G_PWD because
        // "G_PWDAC" contains "G_PWD"; swapping the tests would send G_PWDAC commands to getPWD.
        if (!command.contains("G_CUR")) {
            if (command.contains("G_PWDAC")) {
                result = getPWDAC(command);
            } else if (command.contains("G_PWD")) {
                result = getPWD(command);
            }
        }
        return result;
    }


    /**
     * Stores the received data if it answers a command that is recorded.
     *
     * @param receiveCommand received data
     * @param sendCommand    sent command
     * @param mac            MAC address of the device
     */
    public void insertCommand(String receiveCommand, String sendCommand, String mac) {
        ReceiveCommand rc = new ReceiveCommand();
        if (rc.setData(receiveCommand)) {
            // The same order applies here: the G_PWDAC branch has to come before the G_PWD branch.
            if (rc.isCorrectData(ReceiveCommand.MODE_G_CUR) && sendCommand.contains("G_CUR")) {
                // current values are not recorded
            } else if (rc.isCorrectData(ReceiveCommand.MODE_G_PWDAC) && sendCommand.contains("G_PWDAC")) {
                insertPWDAC(rc, sendCommand, mac);
            } else if (rc.isCorrectData(ReceiveCommand.MODE_G_PWD) && sendCommand.contains("G_PWD")) {
                insertPWD(rc, sendCommand, mac);
            }
            // Runs whenever setData succeeds, whichever branch ran, including when nothing was
            // stored.
            DebugUtil.debugDataCopy(mContext);
        }
    }


    /**
     * Gets the WATT_ID of a device from its MAC address.
     *
     * @param mac
     * @return WATT_ID, or -1 if the device is not registered
     */
    private int getWattnowID(String mac) {
        String[] cols = {WATT_ID};
        String select = MAC_ADRS + " = ?";
        String[] selectArgs = {mac};
        // Limit "1" means the loop reads at most one row. An unknown MAC leaves -1, and callers
        // that don't test for it go on to query or write with WATT_ID -1.
        Cursor c = mDB.query(true, TABLE_NAME_WATTNOW, cols, select,
                selectArgs, null, null, null, "1");

        int wid = -1;
        while (c.moveToNext()) {
            wid = c.getInt(0);
        }
        c.close();
        return wid;
    }


    /**
     * Registers a device.
     *
     * @param wb
     * @return the row ID of the new row, or -1 if already registered or on failure
     */
    public long insertWattnow(WattnowBean wb) {
        long l;
        // Registration is unique by MAC address only; a second device bean with the same MAC is
        // not stored.
        if (isRecorededWattnow(wb.getMAC_ADRS())) {
            Log.v(TAG, "Wattnow MAC:" + wb.getMAC_ADRS() + " \u65e2\u306b\u767b\u9332\u3055\u308c\u305f\u6a5f\u5668");
            l = -1;
        } else {
            ContentValues values = new ContentValues();
            values.put(WATT_NAME, wb.getWATT_NAME());
            values.put(SERIALNO, wb.getSERIALNO());
            values.put(MAC_ADRS, wb.getMAC_ADRS());
            values.put(IP_ADRS, wb.getIP_ADRS());
            values.put(CON_MODE, wb.getCON_MODE());
            values.put(SMASK, wb.getSMASK());
            values.put(GATEWAY, wb.getGATEWAY());

            values.put(FW_VER, wb.getFW_VER());
            values.put(BASE_VER, wb.getBASE_VER());

            values.put(SM_ID, wb.getSM_ID());
            values.put(SM_PASSWD, wb.getSM_PASSWD());

            values.put(USE_MONEY_ID, wb.getUSE_MONEY_ID());
            values.put(GEN_MONEY_ID, wb.getGEN_MONEY_ID());
            Log.v(TAG, "Wattnow MAC:" + wb.getMAC_ADRS() + " \u65b0\u898f\u767b\u9332");
            l = mDB.insert(TABLE_NAME_WATTNOW, null, values);
        }
        return l;
    }

    /**
     * Updates IP_ADRS, FW_VER and BASE_VER from a G_STAT answer.
     *
     * @param mac
     * @param ip
     * @param fwversion   firmware version
     * @param baseversion base version
     * @return number of updated rows, or -1 if the device is not registered
     */
    public long updateWattnowG_STAT(String mac, String ip, String fwversion, String baseversion) {
        long l;
        int wattnowID = getWattnowID(mac);

        if (wattnowID == -1) {
            l = -1;
        } else {
            String where = WATT_ID + " = ? ";
            String[] whereArgsUse = {String.valueOf(wattnowID)};
            ContentValues valuesUse = new ContentValues();
            valuesUse.put(IP_ADRS, ip);
            valuesUse.put(FW_VER, fwversion);
            valuesUse.put(BASE_VER, baseversion);

            Log.v(TAG, "G_STAT\u53d6\u5f97\u306b\u3088\u308b\u6a5f\u5668\u60c5\u5831\u66f4\u65b0");
            l = mDB.update(TABLE_NAME_WATTNOW, valuesUse, where, whereArgsUse);
        }
        return l;
    }

    /**
     * Deletes a device by its MAC address.
     *
     * @param mac MAC address
     * @return number of deleted rows
     */
    public long deleteWattnow(String mac) {
        Log.v(TAG, "MAC:" + mac + "\u306e\u6a5f\u5668\u60c5\u5831\u524a\u9664");
        // An unregistered MAC gives -1, so only rows whose WATT_ID is -1, if any, are deleted.
        int id = getWattnowID(mac);
        return deleteWattnow(id);
    }


    /**
     * Deletes a device by its WATT_ID.
     *
     * @param wattnowID
     * @return number of deleted rows
     */
    public long deleteWattnow(int wattnowID) {
        String where = WATT_ID + " = ? ";
        String[] whereArgs = {String.valueOf(wattnowID)};
        return mDB.delete(TABLE_NAME_WATTNOW, where, whereArgs);
    }

    /**
     * Checks whether a device with the MAC address is registered.
     *
     * @param mac
     * @return boolean
     */
    private boolean isRecorededWattnow(String mac) {
        String select = MAC_ADRS + " = ?";
        String[] selectArgs = {mac};
        Cursor c = mDB.query(true, TABLE_NAME_WATTNOW, null, select,
                selectArgs, null, null, null, "1");
        boolean result = true;
        if (c.getCount() == 0) {
            result = false;
        }
        c.close();
        return result;
    }


    /**
     * Gets the stored current values for the given time.
     *
     * @param mac MAC address in the command
     * @param d   DATE in the command (yyyyMMddHHmmss)
     * @return JSON string, or an empty string if there is no data
     */
    public String getCur(String mac, String d) {
        String result = "";
        int wattnowID = getWattnowID(mac);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        Date date = new Date();
        try {
            // On a parse failure the method returns at once, so the placeholder new Date() above
            // is never used.
            date = sdf.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so week is 0 to 6.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0 = Sunday

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        // The lookup is exact text equality, so this must match the format insertCUR writes into
        // CUR_DTIME.
        String dtime = sdf1.format(date); // format stored in the table

        String[] cols = {NOWVALUE, TEMP, HUMIDITY};
        String select = WATT_ID + " = ? and " + CUR_DTIME + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID), dtime};
        Cursor c = mDB.query(true, TABLE_NAME_CUR, cols, select,
                selectArgs, null, null, null, "1");

        if (c.getCount() != 0) {
            float nowvalue = 0, temp = 0, humi = 0;
            while (c.moveToNext()) {
                nowvalue = c.getFloat(0);
                temp = c.getFloat(1);
                humi = c.getFloat(2);
            }
            JSONObject json = new JSONObject();
            try {
                json.put("RG_CUR", "OK");
                json.put("DTIME", String.format("%s%d.%s", d.substring(0, 8), week, d.substring(8, 14)));
                // One decimal place, e.g. 12.345 becomes "12.3".
                json.put("USE", String.format("%.1f", nowvalue));
                json.put("ETC1", String.format("%.1f", temp));
                json.put("ETC2", String.format("%.1f", humi));
                result = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v(TAG, "JSON\u5316\u5931\u6557");
            }
            c.close();
            Log.v(TAG, String.format("G_CUR MAC:%s DATE:%s \u30c7\u30fc\u30bf\u3042\u308a", mac, dtime));

        } else {
            Log.v(TAG, String.format("G_CUR MAC:%s DATE:%s \u30c7\u30fc\u30bf\u306a\u3057", mac, dtime));
            c.close();
        }
        return result;
    }

    /**
     * Stores current values.
     *
     * @param command received data
     * @param mac     MAC address of the device
     * @return the row ID of the new row, or -1 on failure
     */
    public long insertCUR(String command, String mac) {
        ReceiveCommand rc = new ReceiveCommand();
        rc.setData(command);
        // The result of setData is not checked. A date that cannot be parsed is stored as an empty
        // string, and an unregistered MAC is stored as WATT_ID -1.
        String dtime = convertDateTime(rc.getDate(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
        int wattnowID = getWattnowID(mac);

        ContentValues values = new ContentValues();
        values.put(WATT_ID, wattnowID);
        values.put(CUR_DTIME, dtime);
        values.put(NOWVALUE, rc.getUse());
        values.put(TEMP, rc.getTemp());
        values.put(HUMIDITY, rc.getHum());

        return mDB.insert(TABLE_NAME_CUR, null, values);
    }


    /**
     * Reads a G_PWD command in JSON form.
     *
     * @return JSON string, or an empty string if there is no data
     */
    private String getPWD(String com) {
        String mac,date;
        try {
            JSONObject json = new JSONObject(com);
            mac = json.getString("G_PWD");
            date = json.getString("DATE");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return getPWD(mac, date);
    }
/**
 * Gets the hourly values of one day.
 *
 * @param mac MAC address in the command
 * @param d   DATE in the command (yyyyMMdd)
 */
    private String getPWD(String mac, String d) {
        String dtime = convertDateTime(d, "yyyyMMdd", "yyyy-MM-dd");
        int wattnowID = getWattnowID(mac);
        String select = WATT_ID + " = ? and " + PWD_DATE + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID), dtime};
        // Limit "2" because each device and date has one usage row (UG_TYPE 0) and one generation
        // row (UG_TYPE 1).
        Cursor c = mDB.query(true, TABLE_NAME_PWD, null, select,
                selectArgs, null, null, null, "2");

        if (c.getCount() != 0) {
            JSONArray jsonUse = new JSONArray(),
                    jsonGen = new JSONArray();
            // exp keeps the value from the last row read. insertPWD writes the same EXP to both
            // rows.
            int type, exp = 0;
            while (c.moveToNext()) {
                type = c.getInt(c.getColumnIndex(UG_TYPE));
                exp = c.getInt(c.getColumnIndex(EXP));
                for (int i = 1; i <= 24; i++) {
                    String columnname = WAT_TIME + String.format("%02d", i);
                    Double num = c.getDouble(c.getColumnIndex(columnname));
                    // Any UG_TYPE other than 0 is treated as generation. Each row adds 24 values,
                    // so each array holds 24 values per matching row.
                    if (type == 0) {
                        jsonUse.put(num);
                    } else {
                        jsonGen.put(num);
                    }
                }
            }

            String s = "";
            JSONObject json = new JSONObject();
            try {
                json.put("RG_PWD", "OK");
                json.put("EXP", exp);
                json.put("USE", jsonUse);   // usage
                json.put("GEN", jsonGen);   // generation
                s = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v(TAG, "JSON\u5316\u5931\u6557");
            }
            c.close();
            // An EXP of 0 or more marks predicted values. Negative values are actual data.
            if (exp >= 0) {
                // the data contains predicted values
                mHasExp = true;
                Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u4e88\u6e2c\u5024\u3092\u542b\u3080\u30c7\u30fc\u30bf\u3042\u308a %s", mac, dtime, json.toString()));
            } else {
                Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u30c7\u30fc\u30bf\u3042\u308a", mac, dtime));
            }
            return s;
        } else {
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u30c7\u30fc\u30bf\u306a\u3057", mac, dtime));
            c.close();
            return "";
        }
    }

    /**
     * Gets the EXP value stored for the date.
     *
     * @return EXP, or -2 if there is no row
     */
    private int getPWD_EXP(String mac, String d) {
        // -2 means no row. -1 is only a placeholder that the loop overwrites with the stored EXP.
        // d must already be in "yyyy-MM-dd" form.
        int result =-2, wattnowID = getWattnowID(mac);
        String select = WATT_ID + " = ? and " + PWD_DATE + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID), d};
        Cursor c = mDB.query(true, TABLE_NAME_PWD, null, select,
                selectArgs, null, null, null, "1");
        if (c.getCount() != 0) {
            result =-1;
            while (c.moveToNext()) {
                result = c.getInt(c.getColumnIndex(EXP));
            }
            c.close();
        } else {
            c.close();
        }
        return result;
    }


    /**
     * Stores the hourly values of one day from a G_PWD answer.
     *
     * @param rc
     * @param sendCommand
     * @param mac
     * @return the result of the generation row on success, -1 if one or the command failed, -2 if both failed
     */
    private long insertPWD(ReceiveCommand rc, String sendCommand, String mac) {
        String saveDate,date;
        try {
            JSONObject json = new JSONObject(sendCommand);
            date = json.getString("DATE");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        saveDate = convertDateTime(date, "yyyyMMdd", "yyyy-MM-dd");
        // usage row
        int wattnowID = getWattnowID(mac);
        ContentValues valuesUse = new ContentValues();
        valuesUse.put(WATT_ID, wattnowID);
        valuesUse.put(PWD_DATE, saveDate);
        valuesUse.put(UG_TYPE, 0);                // usage (0)
        valuesUse.put(EXP, rc.getExp());
        for (int i = 1; i <= 24; i++) {
            String key = WAT_TIME + String.format("%02d", i);
            // The usage list must hold at least 24 numeric strings. Fewer entries throw
            // IndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
            valuesUse.put(key, Double.valueOf(rc.getArrayUse().get(i - 1)));
        }

        // generation row
        if (rc.getArrayGen().size() == 0) {
            // fill with zeros when no generation values were received
            for (int i = 0; i < 24; i++) {
                // Zeros are added only to an empty list. A list with 1 to 23 entries still fails
                // in the loop below.
                rc.getArrayGen().add("0");
            }
        }
        ContentValues valuesGen = new ContentValues();
        valuesGen.put(WATT_ID, wattnowID);
        valuesGen.put(PWD_DATE, saveDate);
        valuesGen.put(UG_TYPE, 1);                // generation (1)
        valuesGen.put(EXP, rc.getExp());
        for (int i = 1; i <= 24; i++) {
            String key = WAT_TIME + String.format("%02d", i);
            valuesGen.put(key, Double.valueOf(rc.getArrayGen().get(i - 1)));
        }
        long useid = 0, genid = 0;
        // EXP is read before anything is written. No row (-2) leads to an insert, predicted data
        // (0 or more) to an overwrite, and actual data (negative) leaves storage as it is.
        int exp = getPWD_EXP(mac,saveDate);
        if (exp==-2) {
            // not stored yet
            useid = mDB.insert(TABLE_NAME_PWD, null, valuesUse);
            genid = mDB.insert(TABLE_NAME_PWD, null, valuesGen);
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u65b0\u898f\u767b\u9332", mac, saveDate));
        } else if(exp >= 0){
            // stored data contains predicted values, so overwrite it
            String where = WATT_ID + " = ? and " + PWD_DATE + " = ? and " + UG_TYPE + " = ?";
            String[] whereArgsUse = {String.valueOf(wattnowID), saveDate, String.valueOf(0)};
            // update returns a count of affected rows, never -1, so the failure checks below only
            // react to insert results. On this path the method returns the number of generation
            // rows updated. On the actual-data path it returns 0.
            useid = mDB.update(TABLE_NAME_PWD, valuesUse, where, whereArgsUse);
            String[] whereArgsGen = {String.valueOf(wattnowID), saveDate, String.valueOf(1)};
            genid = mDB.update(TABLE_NAME_PWD, valuesGen, where, whereArgsGen);
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u4e0a\u66f8\u304d", mac, saveDate));
        } else {
            // actual data is already stored
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u5b9f\u30c7\u30fc\u30bf\u767b\u9332\u6e08\u307f", mac, saveDate));
        }
        if (genid == -1 && useid == -1) {
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u4f7f\u7528\u91cf\u30fb\u767a\u96fb\u91cf\u767b\u9332\u5931\u6557", mac, saveDate));
            genid = -2;
        } else if (genid == -1 || useid == -1) {
            Log.v(TAG, String.format("G_PWD MAC:%s DATE:%s \u4f7f\u7528\u91cf\u30fb\u767a\u96fb\u91cf\u3069\u3063\u3061\u304b\u767b\u9332\u5931\u6557", mac, saveDate));
            genid = -1;
        }
        return genid;
    }


    /**
     * Reads a G_PWDAC command in JSON form and gets the daily usage and
     * generation for CNT days from DATE.
     *
     * @return JSON string, or an empty string if data is missing
     */
    private String getPWDAC(String com) {
        String mac,d;
        int cnt;
        try {
            JSONObject json = new JSONObject(com);
            mac = json.getString("G_PWDAC");
            d = json.getString("DATE");
            cnt = json.getInt("CNT");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        Date date;
        try {
            // The DATE string from the command is parsed as "yyyyMMdd".
            date = new Date(dateformat.parse(d).getTime());
        } catch (ParseException e) {
            Log.d("\u6642\u9593\u306e\u30d1\u30fc\u30b9\u30a8\u30e9\u30fc", e.toString());
            return "";
        }
        /*-------- start date ---------*/
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(date);
        String startDate = convertDateTime(targetCal);

        /*-------- end date ---------*/
        targetCal.add(Calendar.DATE, cnt - 1);
        String endDate = convertDateTime(targetCal);
        int wattnowID = getWattnowID(mac);
        String select = WATT_ID + " = ? and " + PWD_DATE + " between ? and ?";
        String[] selectArgs = {String.valueOf(wattnowID), startDate, endDate};
        String order = PWD_DATE + " asc";
        Cursor c = mDB.query(true, TABLE_NAME_PWDAC, null, select,
                selectArgs, null, null, order, String.valueOf(cnt));
        int days = 0; // number of days padded with 0
        // A short result is accepted only when the end date lies in the current month. Otherwise
        // the whole answer is empty.
        if (c.getCount() != cnt) {
            Calendar current = Calendar.getInstance();
            // missing days are only allowed for the current month
            if (!Common.isSameMonth(targetCal, current)) {
                Log.v(TAG, String.format("G_PWDAC MAC:%s DATE:%s~%s \u30c7\u30fc\u30bf\u306a\u3057", mac, startDate, endDate));
                c.close();
                return "";
            } else {
                // today (not stored) and the later days asked for are padded with 0
                days = cnt - c.getCount();
                mHasExp = true;
                Log.v(TAG, String.format("G_PWDAC \u4eca\u6708\u6b8b\u308a%d\u65e5\u306f0\u57cb\u3081", days));
            }
        }
        // The loop below compares rows day by day starting from the start date.
        targetCal.add(Calendar.DATE, -(cnt - 1)); // back to the start date
        JSONArray jsonUse = new JSONArray(),
                jsonGen = new JSONArray();
        // Rows must run without gaps from the start date. Any gap empties the whole answer, so
        // missing days can only be made up at the end by the zero padding.
        while (c.moveToNext()) {
            {
                // rows must be consecutive days from the start date
                String cal = c.getString(c.getColumnIndex(PWD_DATE));
                String compCal = String.format(Locale.JAPAN, "%04d-%02d-%02d", targetCal.get(Calendar.YEAR), targetCal.get(Calendar.MONTH) + 1, targetCal.get(Calendar.DAY_OF_MONTH));
                if (!cal.equals(compCal)) {
                    c.close();
                    return "";
                }
            }
            try {
                // Values are rounded to one decimal place here, while the single-day getPWDAC
                // returns the stored values unrounded.
                jsonUse.put(roundDouble(c.getDouble(c.getColumnIndex(USE_VALUE))));
                jsonGen.put(roundDouble(c.getDouble(c.getColumnIndex(GEN_VALUE))));
            } catch (JSONException e) {
                e.printStackTrace();
                c.close();
                return "";
            }
            targetCal.add(Calendar.DATE, 1);
        }
        if(days != 0){
            try {
                for (int i = 0; i < days; i++) {
                    jsonUse.put(0.0);
                    jsonGen.put(0.0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                c.close();
                return "";
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("RG_PWDAC", "OK");
            json.put("USE", jsonUse);   // usage
            json.put("GEN", jsonGen);   // generation
        } catch (JSONException e) {
            e.printStackTrace();
            c.close();
            return "";
        }
        c.close();
        Log.v(TAG, String.format("G_PWDAC MAC:%s DATE:%s~%s \u30c7\u30fc\u30bf\u3042\u308a", mac, startDate, endDate));
        return json.toString();
    }

    /**
     * Gets the daily usage and generation of one day.
     *
     * @param mac MAC address in the command
     * @param d   DATE in the command (yyyyMMdd)
     */
    public String getPWDAC(String mac, String d) {
        String dtime = convertDateTime(d, "yyyyMMdd", "yyyy-MM-dd");

        int wattnowID = getWattnowID(mac);
        String select = WATT_ID + " = ? and " + PWD_DATE + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID), dtime};
        Cursor c = mDB.query(true, TABLE_NAME_PWDAC, null, select,
                selectArgs, null, null, null, "1");

        if (c.getCount() != 0) {
            JSONArray jsonUse = new JSONArray(),
                    jsonGen = new JSONArray();
            while (c.moveToNext()) {
                try {
                    jsonUse.put(c.getDouble(c.getColumnIndex(USE_VALUE)));
                    jsonGen.put(c.getDouble(c.getColumnIndex(GEN_VALUE)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String s = "";
            JSONObject json = new JSONObject();
            try {
                json.put("RG_PWDAC", "OK");
                json.put("USE", jsonUse);   // usage
                json.put("GEN", jsonGen);   // generation
                s = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v(TAG, "JSON\u5316\u5931\u6557");
            }
            c.close();
            return s;
        } else {
            c.close();
            return "";
        }
    }

    /**
     * Checks whether daily data is stored for the date.
     *
     * @param mac   MAC address of the device
     * @param d     date (yyyy-MM-dd)
     * @return boolean
     */
    private boolean isRecordedPWDAC(String mac, String d) {
        int wattnowID = getWattnowID(mac);
        String select = WATT_ID + " = ? and " + PWD_DATE + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID), d};
        Cursor c = mDB.query(true, TABLE_NAME_PWDAC, null, select,
                selectArgs, null, null, null, "1");
        boolean result = true;
        if (c.getCount() == 0) {
            result = false;
        }
        c.close();
        return result;
    }

    /**
     * Stores the daily values from a G_PWDAC answer; days already stored are skipped.
     *
     * @param rc
     * @param sendCommand the sent command with DATE (yyyyMMdd) and CNT
     * @param mac         MAC address of the device
     * @return 0, or -1 if the command could not be read
     */
    private long insertPWDAC(ReceiveCommand rc, String sendCommand, String mac) {
        long result = 0;
        int d,cnt;
        try {
            JSONObject json = new JSONObject(sendCommand);
            // getInt also accepts DATE sent as a numeric string. An eight-digit yyyyMMdd fits in
            // an int and has no leading zero to lose when converted back with String.valueOf.
            d = json.getInt("DATE");
            cnt = json.getInt("CNT");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        Date date;
        try {
            date = new Date(dateformat.parse(String.valueOf(d)).getTime());
        } catch (ParseException e) {
            Log.d("\u6642\u9593\u306e\u30d1\u30fc\u30b9\u30a8\u30e9\u30fc", e.toString());
            return -1;
        }
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(date);
        Calendar today = Calendar.getInstance();
        // In the current month, the day count becomes yesterday's day of the month, e.g. 14 days
        // when today is the 15th. It is counted from DATE, whatever CNT was sent.
        if (Common.isSameMonth(targetCal, today)) {
            // in the current month, today is not stored
            cnt = today.get(Calendar.DAY_OF_MONTH) - 1;
        }
        int wattnowID = getWattnowID(mac);
        double use, gen;
        String td;
        for (int i = 0; i < cnt; i++) {
            if (i != 0) { // the first iteration uses the start date itself
                targetCal.add(Calendar.DATE, 1);
            }
            td = convertDateTime(targetCal);
            if (isRecordedPWDAC(mac, td)) {
                Log.v(TAG, String.format("PWDAC MAC:%s DATE:%s \u767b\u9332\u6e08\u307f", mac, td));
            } else {
                // Index i is the day offset from DATE, so a skipped day still uses up its entry.
                // The received lists need at least cnt entries of numeric text.
                use = Double.parseDouble(rc.getArrayUse().get(i));
                gen = Double.parseDouble(rc.getArrayGen().get(i));
                insertPWDAC(wattnowID, td, use, gen);
                Log.v(TAG, String.format("PWDAC MAC:%s DATE:%s \u65b0\u898f\u767b\u9332", mac, td));
            }
        }
        // Always 0 once the command is read; the results of the individual inserts are not
        // checked.
        return result;
    }

    public long insertPWDAC(String mac, String date, double totalUse, double totalGen) {
        int wattnowID = getWattnowID(mac);
        return insertPWDAC(wattnowID, date, totalUse, totalGen);
    }

    /**
     * No duplicate check here. insertPWDAC(rc, ...) checks with isRecordedPWDAC first, but the
     * public overload does not.
     */
    private long insertPWDAC(int wattnowID, String date, double totalUse, double totalGen) {

        ContentValues values = new ContentValues();
        values.put(WATT_ID, wattnowID);
        values.put(PWD_DATE, date);
        values.put(USE_VALUE, totalUse);
        values.put(GEN_VALUE, totalGen);
        return mDB.insert(TABLE_NAME_PWDAC, null, values);
    }

    public String getLatestDatePWDAC(int wattnowID) {
        String select = WATT_ID + " = ?";
        String[] selectArgs = {String.valueOf(wattnowID)};
        // Text order on "yyyy-MM-dd" is date order, so the first row is the latest date. Returns
        // an empty string when the device has no rows.
        String order = PWD_DATE + " desc";
        Cursor c = mDB.query(true, TABLE_NAME_PWDAC, null, select,
                selectArgs, null, null, order, "1");
        String result = "";
        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                result = c.getString(c.getColumnIndex(PWD_DATE));
            }
        }
        c.close();
        return result;
    }


    /**
     * Deletes all current values.
     *
     * @return always true
     */
    public boolean deleteCUR() {

        // Removes current values for every device, not just one.
        mDB.delete(TABLE_NAME_CUR, null, null);
        return true;
    }

    /**
     * Deletes hourly and daily data older than three years.
     *
     * @param year
     * @return always true
     */
    public boolean deleteYearsAgoData(int year) {
        Calendar c = Calendar.getInstance();
        // The cutoff is always three years before now, whatever year is passed in. The comparison
        // below is on text and depends on the zero-padded format.
        c.add(Calendar.YEAR, -3);
        String date = convertDateTime(c);

        String wherePWD = PWD_DATE + " < ?";
        String[] whereArgsPWD = {date};
        mDB.delete(TABLE_NAME_PWD, wherePWD, whereArgsPWD);
        mDB.delete(TABLE_NAME_PWDAC, wherePWD, whereArgsPWD);
        return true;
    }

    /**
     * Converts a Calendar to the date format stored in the tables (yyyy-MM-dd).
     *
     * @param c
     * @return
     */
    public String convertDateTime(Calendar c) {
        return String.format(Locale.JAPAN, "%04d-%02d-%02d",
                c.get(Calendar.YEAR),
                // months start at 0
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE));
    }

    /**
     * Converts a date string from one format to another.
     *
     * @param date          date string
     * @param format        format of the date string
     * @param convertFormat format of the result
     * @return the converted string, or an empty string if it could not be parsed
     */
    private String convertDateTime(String date, String format, String convertFormat) {
        // SimpleDateFormat is lenient by default, so an out-of-range value such as month 13 rolls
        // over into the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        Date d = new Date();
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat(convertFormat, Locale.JAPAN);
        return sdf1.format(d);
    }


    /**
     * Rounds half up to ROUND_DECIMAL decimal places.
     *
     * @param d
     * @return
     */
    private double roundDouble(double d) {
        // new BigDecimal(double) takes the exact binary value, so 0.25 becomes 0.3 but 0.15,
        // stored as slightly less than 0.15, becomes 0.1.
        BigDecimal bd2 = new BigDecimal(d).setScale(ROUND_DECIMAL, BigDecimal.ROUND_HALF_UP);
        return bd2.doubleValue();
    }

    /**
     * Deletes the hourly and daily data of a device.
     *
     * @param mac MAC address of the device
     */
    public void deleteTableByWattnow(String mac) {
        // Must run before deleteWattnow(mac). After the device row is gone the lookup gives -1,
        // and this device's data would be left in place.
        int wattnowid = getWattnowID(mac);
        String wherePWD = WATT_ID + " = ?";
        String[] whereArgsPWD = {String.valueOf(wattnowid)};
        mDB.delete(TABLE_NAME_PWD, wherePWD, whereArgsPWD);
        mDB.delete(TABLE_NAME_PWDAC, wherePWD, whereArgsPWD);
        Log.v(TAG, String.format("MAC:%s \u30c7\u30fc\u30bf\u524a\u9664", mac));
    }

}
