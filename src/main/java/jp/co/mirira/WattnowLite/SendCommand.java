/*
 * Builds the JSON request strings sent to the device. Each command name has one or more static
 * builders, and each puts the serial under the command name as the key, plus fields such as DATE,
 * CNT, NO or HOUR. Most builders return a string put together by hand rather than the JSONObject
 * text, so numeric fields and the dotted DTIM and ARBTN values go out unquoted. Calendar overloads
 * first turn the date into a yyyyMMdd string or a count of days back, then delegate to the String
 * or int overload. createJSON and createColumn assemble a flat object from key-value pairs, and
 * getBytes measures an encoded string.
 */
package jp.co.mirira.WattnowLite;

import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCommand{

    /**
     * Each constant is the top-level key of its request, and the device serial is its value.
     */
    public static final String S_STAT = "S_STAT";		//ANDROID端末状態通知
    public static final String G_STAT = "G_STAT";		//ANDROID端末設定情報取得要求
    public static final String S_COM = "S_COM";			//通信モード設定要求
    public static final String G_COM = "G_COM";			//通信モード取得要求
    public static final String S_SM = "S_SM";			//管理者情報登録要求
    public static final String G_CUR = "G_CUR";			//使用量取得要求
    public static final String G_PWD = "G_PWD";			//積算電力量取得要求
    public static final String G_PWDAC = "G_PWDAC";		//積算電力量取得要求（連続取得）
    public static final String S_FW = "S_FW";			//ファームウェアアップデート要求
    public static final String G_PWDPR = "G_PWDPR";		//積算電力量取得要求（年別指定）
    public static final String G_PWDSD = "G_PWDSD";		//積算電力量取得要求（年別連続指定）
    public static final String G_P3D = "G_P3D";			//料金情報取得要求（日別設定）
    public static final String G_WATT = "G_WATT";		//使用量情報取得要求
    public static final String S_CTRL = "S_CTRL";		//WATTNON端末制御状態更新要求
    public static final String G_CTRL = "G_CTRL";		//電源状態取得要求
    public static final String G_P3R = "G_P3R";			//料金情報取得要求（日別取得）
    public static final String G_ETC = "G_ETC";			//端末情報取得要求
    public static final String G_INFO = "G_INFO";		//スマートリーダー設定情報取得

    /**
     * Used by createColumn to wrap both keys and values.
     */
    public static final String DQ = "\"";	//ダブルクォーテーション


    //スマートリーダーのステータスを通知
    public static String getS_STAT(String serial,Calendar cal){
        //日時
        String date = DateFormat.format("yyyyMMdd", cal).toString();
        String time = DateFormat.format("HHmmss", cal).toString();
        // DAY_OF_WEEK counts from Sunday as 1, so the middle digit is 0 for Sunday through 6 for
        // Saturday. A Wednesday at 09:05:07 yields yyyyMMdd3.090507, with that day's date digits
        // in front.
        String dtime = date + (cal.get(Calendar.DAY_OF_WEEK) - 1) + "." + time;

        //{S_STAT,DTIM}
        JSONObject json = new JSONObject();
        try{
            json.put(S_STAT, serial);
            json.put("DTIM", dtime);
            String str = json.toString();

            // indexOf finds the DTIM value inside the JSON text. The characters just before and
            // just after it are its quotes, which front and back leave out.
            int startPoint = str.indexOf(dtime);

            //DTIMの値を囲む"を除く
            String front = str.substring(0,startPoint-1);
            String back = str.substring(startPoint+dtime.length()+1,str.length());
            str = front+dtime+back;
        }catch(JSONException e){
            e.printStackTrace();
        }
        // DTIM is written without quotes, so it reaches the device as a bare number such as
        // yyyyMMdd3.090507, while the serial is quoted.
        return "{\"S_STAT\":\""+serial+"\",\"DTIM\":"+dtime+"}";
    }

    //ANDROID端末設定情報取得要求
    public static String getG_STAT(String serial){
        //{G_STAT}
        JSONObject json = new JSONObject();
        // Stays empty only if put throws.
        String str = "";
        try{
            json.put(G_STAT, serial);
            str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return str;
    }


    /***********************************************************
     * S_COM
     * "{\"S_COM\":\""+serial+"\",\"TYPE\":\""+device+"\",\"MODE\":\""+mode+"\"}"
     ***********************************************************/
    //通信モード設定要求		速報・未速報の設定
    public static String getS_COM(String serial,String device,String mode){
        //{S_COM,TYPE,MODE}
        //{"S_COM":"yts000001","TYPE":"SRD1","MODE":"0"}
        JSONObject json = new JSONObject();
        try{
            json.put(S_COM, serial);
            json.put("TYPE", device);
            json.put("MODE", mode);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"S_COM\":\""+serial+"\",\"TYPE\":\""+device+"\",\"MODE\":\""+mode+"\"}";

    }

    //通信モード取得要求		速報・未速報の設定を取得
    public static String getG_COM(String serial,String device){
        //{G_COM,TYPE}
        JSONObject json = new JSONObject();
        try{
            json.put(G_COM, serial);
            json.put("TYPE", device);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_COM\":\""+serial+"\",\"TYPE\":\""+device+"\"}";

    }

    //管理者情報登録	管理者のIDとパスワードを登録する
    public static String getS_SM(String serial,String id,String pass){
        //{S_SM,ID,PSWD}
        JSONObject json = new JSONObject();
        try{
            json.put(S_SM, serial);
            json.put("ID", id);
            json.put("PSWD", pass);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        // ID and PSWD are typed by the user: quote() escapes " and \ in them
        return "{\"S_SM\":\""+serial+"\",\"ID\":"+JSONObject.quote(id)+",\"PSWD\":"+JSONObject.quote(pass)+"}";

    }

    //使用量取得要求		現状の使用量を取得
    public static String getG_CUR(String serial){
        //{G_CUR}
        JSONObject json = new JSONObject();
        String str = "";
        try{
            json.put(G_CUR, serial);
            str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return str;
    }

    //積算電力量取得要求	1日分の積算電力量を取得
    public static String getG_PWD(String serial,Calendar cal){
        //日付
        String date = DateFormat.format("yyyyMMdd", cal).toString();
        return getG_PWD(serial, date);
    }
    /**
     * date must be eight yyyyMMdd digits. Text that parseInt rejects throws NumberFormatException
     * to the caller, and the parsed value is sent unquoted as an integer.
     */
    public static String getG_PWD(String serial,String date){
        //date = yyyyMMdd

        int idate = Integer.parseInt(date);
        //{"G_PWD":"yts000100","DATE":20141119}
        JSONObject json = new JSONObject();
        try{
            json.put(G_PWD, serial);
            json.put("DATE", idate);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_PWD\":\""+serial+"\",\"DATE\":"+idate+"}";

    }

    //積算電力量取得要求（連取）	積算電力量データを複数日分連続で取得
    public static String getG_PWDAC(String serial,Calendar cal,int cnt){
        //日付
        String date = DateFormat.format("yyyyMMdd", cal).toString();
        return getG_PWDAC(serial,date,cnt);
    }
    /**
     * Same DATE handling as getG_PWD, with CNT appended as an unquoted integer.
     */
    public static String getG_PWDAC(String serial,String date,int cnt){

        //date = yyyyMMdd
        int idate = Integer.parseInt(date);

        //{G_PWDAC,DATE,CNT}
        JSONObject json = new JSONObject();
        try{
            json.put(G_PWDAC, serial);
            json.put("DATE", idate);
            json.put("CNT", cnt);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_PWDAC\":\""+serial+"\",\"DATE\":"+idate+",\"CNT\":"+cnt+"}";
    }

    //ファームウェアのチェック要求
    public static String getS_FWCheck(String serial){

        JSONObject json = new JSONObject();
        String str = "";

        try{
            json.put(S_FW, serial);
            str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return str;

    }

    //ファームアップデート要求
    public static String getS_FW(String serial){

        // Produces the same {"S_FW":serial} text as getS_FWCheck.
        JSONObject json = new JSONObject();
        String str = "";

        try{
            json.put(S_FW, serial);
            str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return str;
    }
    //ファームアップデート要求（データ付き）
    public static String getS_FW_DT(String serial,String data){
        //{S_FW,DT}

        JSONObject json = new JSONObject();
        try{
            json.put(S_FW, serial);
            json.put("DT", data);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        // DT is sent as a JSON string, unlike the numeric fields of the other builders.
        return "{\"S_FW\":\""+serial+"\",\"DT\":\""+data+"\"}";
    }


    //積算電力量取得要求（年別指定）
    public static String getG_PWDPR(String serial,String year,String mount){
        // Both strings are parsed before delegating, so malformed text throws
        // NumberFormatException here.
        int iyear = Integer.parseInt(year);
        float imount = Float.parseFloat(mount);
        return getG_PWDPR(serial,iyear,imount);
    }
    public static String getG_PWDPR(String serial,int year,float mount){
        //{G_PWDPR,HOUR,USE}

        JSONObject json = new JSONObject();
        try{
            json.put(G_PWDPR, serial);
            json.put("HOUR", year);
            json.put("USE", mount);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        // Java's float formatting writes USE, so 2.5f prints as 2.5 and 100f as 100.0.
        return "{\"G_PWDPR\":\""+serial+"\",\"HOUR\":"+year+",\"USE\":"+mount+"}";

    }

    //料金情報取得要求		料金表の情報を取得する
    public static String getG_P3D(String serial,Calendar calendar){
        long now = Calendar.getInstance().getTimeInMillis();		//現在の時間
        long getTime = calendar.getTimeInMillis();					//受けとった時間

        //現在時間から何日前かの計算
        long one_date_time = 1000 * 60 * 60 * 24;	//一日の時間(ミリ秒)
        // 時刻でなく日付の差: 地方時の日の番号どうしを引く (昨日の今より遅い時刻も1日前)
        long diffTime = (now + TimeZone.getDefault().getOffset(now)) / one_date_time
                - (getTime + TimeZone.getDefault().getOffset(getTime)) / one_date_time;

        // 0 means the calendar falls on today and 1 means yesterday; a date in the future gives a
        // negative NO. getOffset includes daylight saving at each of the two instants.
        int date = (int) diffTime;								//現在の日付と、取得したい日付の差
        return getG_P3D(serial,date);
    }
    /**
     * NO is the number of days back, sent unquoted.
     */
    public static String getG_P3D(String serial,int date){
        //date	number
        //{G_P3D,NO}

        JSONObject json = new JSONObject();
        try{
            json.put(G_P3D, serial);
            json.put("NO", date);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }

        return "{\"G_P3D\":\""+serial+"\",\"NO\":"+date+"}";
    }


    //積算電力量取得要求(年別抜き)
    public static String getG_PWDSD(String serial,String hour,String cnt){
        // Both strings must parse as integers, or NumberFormatException reaches the caller.
        return getG_PWDSD(serial,Integer.parseInt(hour),Integer.parseInt(cnt));
    }
    public static String getG_PWDSD(String serial,int hour,int cnt){

        // For example, hour 5 gives 7 and hour 1 gives -1. The converted value, not hour, goes
        // into the returned text.
        int ihour = ((hour * 2) - 3);	//hourを送信用の値に変換

        //{G_PWDSD,HOUR,CNT}

        JSONObject json = new JSONObject();
        try{
            json.put(G_PWDSD, serial);
            json.put("HOUR", ihour);
            json.put("CNT", cnt);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_PWDSD\":\""+serial+"\",\"HOUR\":"+ihour+",\"CNT\":"+cnt+"}";
    }

    //使用量情報取得要求
    public static String getG_WATT(String serial,Calendar cal,int cnt){
        //日付
        String date = DateFormat.format("yyyyMMdd", cal).toString();
        // OdekakeActivity passes a calendar set 30 days back with cnt 30, so DATE becomes that
        // day's yyyyMMdd integer.
        return getG_WATT(serial,date,cnt);
    }
    public static String getG_WATT(String serial,String date,int cnt){

        //date = yyyyMMdd

        int idate = Integer.parseInt(date);

        //{G_WATT,DATE,CNT}
        JSONObject json = new JSONObject();
        try{
            json.put(G_WATT, serial);
            json.put("DATE", idate);
            json.put("CNT", cnt);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_WATT\":\""+serial+"\",\"DATE\":"+idate+",\"CNT\":"+cnt+"}";
    }


    //リモコンの制御
    public static String getS_CTRL(String serial,String header,String value){
        //{S_CTRL,ARBTN}
        //ARBTN = header.value
        String arbtn = header+"."+value;

        JSONObject json = new JSONObject();
        try{
            json.put(S_CTRL, serial);
            json.put("ARBTN", arbtn);
            String str = json.toString();

            int startPoint = str.indexOf(arbtn);

            //ARBTNの値を囲む"を除く
            String front = str.substring(0,startPoint-1);
            // As in getS_STAT, front and back drop the quotes on either side of the ARBTN value
            // found by indexOf.
            String back = str.substring(startPoint+arbtn.length()+1,str.length());
            str = front+arbtn+back;
        }catch(JSONException e){
            e.printStackTrace();
        }
        // ARBTN is written unquoted, so header 1 and value 2 give "ARBTN":1.2 as a bare token.
        return "{\"S_CTRL\":\""+serial+"\",\"ARBTN\":"+arbtn+"}";

    }

    //電源状態取得要求処理
    public static String getG_CTRL(String serial){
        //{G_CTRL}

        JSONObject json = new JSONObject();
        String str = "";
        try{
            json.put(G_CTRL, serial);
            str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return str;
    }

    //料金情報取得要求（日別取得）
    public static String getG_P3R(String serial,Calendar calendar){
        long now = Calendar.getInstance().getTimeInMillis();		//現在の時間
        long getTime = calendar.getTimeInMillis();					//受けとった時間

        //現在時間から何日前かの計算
        long one_date_time = 1000 * 60 * 60 * 24;	//一日の時間(ミリ秒)
        // 時刻でなく日付の差: 地方時の日の番号どうしを引く (昨日の今より遅い時刻も1日前)
        long diffTime = (now + TimeZone.getDefault().getOffset(now)) / one_date_time
                - (getTime + TimeZone.getDefault().getOffset(getTime)) / one_date_time;

        int date = (int) diffTime;								//現在の日付と、取得したい日付の差
        // Uses the same local-day difference as getG_P3D, so 0 is today.
        return getG_P3R(serial,date);
    }
    public static String getG_P3R(String serial,int date){
        //date	number
        //{G_P3R,NO}

        JSONObject json = new JSONObject();
        try{
            json.put(G_P3R, serial);
            json.put("NO", date);
            String str = json.toString();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "{\"G_P3R\":\""+serial+"\",\"NO\":"+date+"}";
    }

    //端末情報取得要求
    //{"G_ETC":"ETD0","NO":0}
    public static String getG_ETC(String serial,int no){
        // Built by concatenation alone; NO is an unquoted integer.
        return "{\"G_ETC\":\""+serial+"\",\"NO\":"+no+"}";
    }


    //スマートリーダーの設定情報
    //{"G_INFO":"yts000000"}
    public static String getG_INFO(String serial){
        return "{\"G_INFO\":\""+serial+"\"}";
    }

    //------------------------------------------------------------------------------
    // JSONファイルを生成します.
    // array:抽出元データ
    //------------------------------------------------------------------------------
    public static String createJSON(ArrayList<KeyValue> array){
        String json = "";

        // An empty list returns the empty string rather than {}. Otherwise the first column goes
        // in without a leading comma and each later one with a comma, so two pairs a=1 and b=2
        // give {"a":"1","b":"2"}.
        if(!(array.size() == 0)){
            //開始文字追加
            json = "{";

            json += createColumn(array.get(0));

            for(int i = 1 ; i < array.size() ; i++){
                json += (",") + createColumn(array.get(i));
            }
            //終了文字追加
            json += "}";
        }

        return json;
    }

    //------------------------------------------------------------------------------
    // JSONカラムを生成します.
    // kv:key,valueを含むクラス
    //------------------------------------------------------------------------------
    public static String createColumn(KeyValue kv){
        // Key and value are both quoted, so every value becomes a JSON string. A null key or value
        // appears as the text null inside the quotes, by Java string concatenation.
        return DQ + kv.key + DQ + ":" + DQ +kv.value + DQ;
    }

    //------------------------------------------------------------------------------
    // バイト数を取得します.
    // str:文字列
    // enc:エンコーディング タイプ
    //------------------------------------------------------------------------------
    public static int getBytes(String str, String enc){
        int len = 0;
        // Returns 0 for null or empty input, and also when enc names an unsupported charset,
        // because the catch leaves len at 0.
        if( str != null && str.length() != 0 ){
            try {
                len = str.getBytes(enc).length;
            } catch (UnsupportedEncodingException e) {

            }
        }
        return len;
    }

    /**
     * Holds one key and one value for createJSON. As a non-static inner class, it can only be
     * created through an enclosing SendCommand instance.
     */
    private class KeyValue{
        String key = null;
        String value = null;

        KeyValue(){};
    }

}
