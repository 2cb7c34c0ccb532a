/*
 * Turns one JSON reply string from a device into typed fields, one reply per setData call. setData
 * first resets part of the state and parses the text with org.json. It then finds the reply kind
 * by searching the raw text for a reply tag, records that kind in mMode and runs the matching
 * private setX method. Each setX method passes the tag's result text to checkResultCode and reads
 * that kind's own keys through the getXJsonValue helpers, filling fields that callers read through
 * the getters after checking isCorrectData with the mode they expect. Array values and the DTIME
 * timestamp are turned into plain decimal text by convDoubleToString rather than left in E
 * notation.
 */
package jp.co.mirira.WattnowLite;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is reused across replies, and each setData call overwrites what the previous reply
 * stored; fields that initData does not reset keep an earlier reply's values when the current kind
 * does not set them.
 */
public class ReceiveCommand {
	
	/**
	 * Result numbers that checkResultCode writes to mResultNum, one for each recognized result
	 * text; RESULT_ELSE covers any other text.
	 */
	public static int RESULT_OK  = 0;
	public static int RESULT_E1  = 1;
	public static int RESULT_E2  = 2;
	public static int RESULT_E3  = 3;
	public static int RESULT_E4  = 4;
	public static int RESULT_E10 = 5;
	public static int RESULT_E70 = 6;
	public static int RESULT_E71 = 7;
	public static int RESULT_E99 = 8;
	public static int RESULT_ELSE= 9;
	
	/**
	 * Reply kinds that setData stores in mMode and isCorrectData compares; each one matches one of
	 * the RE_ tags below.
	 */
	public static final int MODE_S_STAT = 0;
	public static final int MODE_G_STAT = 1;
	public static final int MODE_S_COM  = 2;
	public static final int MODE_G_COM  = 3;
	public static final int MODE_S_SM   = 4;
	public static final int MODE_G_CUR  = 5;
	public static final int MODE_G_PWD  = 6;
	public static final int MODE_G_PWDAC= 7;
	public static final int MODE_S_FW   = 8;
	public static final int MODE_G_PWDPR= 9;
	public static final int MODE_G_P3D  = 10;
	public static final int MODE_G_PWDSD= 11;
	public static final int MODE_G_WATT = 12;
	public static final int MODE_S_CTRL = 13;
	public static final int MODE_G_CTRL = 14;
	public static final int MODE_G_P3R  = 15;
	public static final int MODE_G_ETC  = 16;
	public static final int MODE_G_INFO = 17;
	
	/**
	 * Value of mMode after initData, and also after setData when no reply tag is found in the
	 * message.
	 */
	public static final int MODE_NON    = 20;
	
	private static final String TAG="ReceiveCommand";
	
	private int mMode;
	
	//RG_STAT
	private Calendar mPeriodStart;
	/**
	 * Both stay null until an RG_STAT reply with a PERIOD key is read.
	 */
	private Calendar mPeriodEnd;
	
	//RG_STAT
	private String mBSV;
	private String mFWversion;
	
	//RG_STAT
	private String mIP;
	
	//RG_CUR and array responses
	private String mTime;
	/**
	 * Filled element by element by setArrayData or setArrayDataP3R; for RG_ETC they hold the EMAX
	 * and EMIN arrays instead of USE and GEN.
	 */
	private ArrayList<String> mArrayUse;
	private ArrayList<String> mArrayGen;
	private float mUse;
	private float mGen;
	private float mUseAC;
	private float mGenAC; 
	private float mTemp;
	private float mHum;
	
	//RS_FW
	public String mResultCode;
	
	//RG_COM
	private String mMac;
	private String mAdr;
	private String mStat;
	private String mEtc;
	private String mType;
	
	//RS_SM
	private String mTabID;
	
	//RG_CUR
	private String mDate;
	/**
	 * Last digit of the integer part of DTIME, parsed as an int.
	 */
	private int mWeek;
	
	//RG_PWD
	private int mExp;

	//RG_WATT
	private float mUseMax;
	private float mUseMin;
	
	//RG_CTRL
	private int mArbtnX;
	private int mArbtnY;
	private int mUcnt;
	
	//RG_PWDSD
	private float mSig;
	
	//RG_INFO
	private String mMessage;
	private String mInfo;
	
	/**
	 * Parsed form of the reply being read; every setX method and getXJsonValue helper reads from
	 * it, so setData must assign it before dispatching.
	 */
	private JSONObject mJson;

	/**
	 * Stays -1 until the first checkResultCode call; initData does not reset it.
	 */
	private int mResultNum = -1;
	
	/**
	 * Each tag is both the text searched for in the raw reply and the JSON key that holds that
	 * reply's result text.
	 */
	private final String RE_S_STAT = "RS_STAT";	//接続機器リスト　アドレス
	private final String RE_G_STAT = "RG_STAT";	//接続機器リスト　アドレス
	private final String RE_S_COM  = "RS_COM";	//機器通信開始
	private final String RE_G_COM  = "RG_COM";	//機器通信状態取得
	private final String RE_S_SM   = "RS_SM";	//サンプリング開始
	private final String RE_G_CUR  = "RG_CUR";	//データ取得
	private final String RE_G_PWD  = "RG_PWD";	//日間時間帯別積算電力量1取得
	private final String RE_G_PWDAC= "RG_PWDAC";	//日間時間帯別積算電力量2取得
	private final String RE_S_FW   = "RS_FW";	//FWアップ正常終了検知
	private final String RE_G_PWDPR= "RG_PWDPR";	//プリペ積算時間帯別積算電力量1
	private final String RE_G_P3D  = "RG_P3D";	//プリペ積算稼動状況
	private final String RE_G_PWDSD= "RG_PWDSD";	//瞬時電力取得
	private final String RE_G_WATT = "RG_WATT";	//電力定格値
	private final String RE_S_CTRL = "RS_CTRL";     //AR制御設定
	private final String RE_G_CTRL = "RG_CTRL";     //AR制御状態取得
	private final String RE_G_P3R  = "RG_P3R";      //プリペ電力稼動状況
	private final String RE_G_ETC  = "RG_ETC";      //エアコン冷暖房定格消費電力取得
	private final String RE_G_INFO = "RG_INFO";      //エラー要因ログ情報取得
	
	public ReceiveCommand(){
		initData();
	}
	
	/**
	 * Resets the times, the lists, the measured values, mExp and mResultCode only; mIP, mType,
	 * mDate, mWeek, mSig, mInfo and mResultNum are among the fields left as they were. The lists
	 * are replaced with new ones, so a list a caller fetched earlier keeps its old contents.
	 */
	private void initData(){
		mMode = MODE_NON;
		mPeriodStart = null;
		mPeriodEnd = null;
		mFWversion = "";
		mTime = "";
		mArrayUse = new ArrayList<String>();
		mArrayGen = new ArrayList<String>();
		setUse(0.0f);
		setGen(0.0f);
		mUseAC = 0.0f;
		mGenAC = 0.0f;
		setTemp(0.0f);
		setHum(0.0f);
		setExp(-1);
		mResultCode = "";
		setUcnt(0);
		mExp = -1;
	}
	
	/**
	 * For example, after a parsed RG_CUR reply whose result is "OK", isCorrectData(MODE_G_CUR) is
	 * true and isCorrectData(MODE_G_PWD) is false.
	 */
	public boolean isCorrectData(int mode){
		if(mode == mMode && mResultNum == RESULT_OK){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns false only when the text is not a JSON object. An unrecognized reply still returns
	 * true with mMode left at MODE_NON, and the boolean from the chosen setX method is discarded.
	 */
	public boolean setData(String message){
		initData();
		try {
			mJson = new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("ReceiveMessage","JSON化失敗");
			return false;
		}
		
		// Kept so that setG_INFO can cut its result entry out of the raw text. The tag search
		// below runs over the whole text, keys and values alike, and the first branch that matches
		// wins.
		mMessage = message;
		
		// The per-command results are not returned; they are checked through isCorrectData()
		if(message.indexOf(RE_S_STAT) != -1){
			mMode = MODE_S_STAT;
			//接続機器リスト　コントローラアドレス
			setS_STAT();
		}else if(message.indexOf(RE_G_STAT) != -1){
			mMode = MODE_G_STAT;
			//接続機器リスト　コントローラアドレス
			setG_STAT();
		}else if(message.indexOf(RE_S_COM) != -1){
			mMode = MODE_S_COM;
			//機器通信開始
			setS_COM();
		}else if(message.indexOf(RE_G_COM) != -1){
			mMode = MODE_G_COM;
			//機器通信状態取得
			setG_COM();
		}else if(message.indexOf(RE_S_SM) != -1){
			mMode = MODE_S_SM;
			//サンプリング開始
			setS_SM();
		}else if(message.indexOf(RE_G_CUR) != -1){
			mMode = MODE_G_CUR;
			//データ取得
			setG_CUR();
		}else if(message.indexOf(RE_G_PWDAC) != -1){
			// RG_PWDAC, RG_PWDPR and RG_PWDSD each contain RG_PWD as a substring, so they are
			// tested before the RG_PWD branch; moving RG_PWD above them would send those replies
			// to setG_PWD.
			mMode = MODE_G_PWDAC;
			//日間時間帯別積算電力量2取得
			setG_PWDAC();
		}else if(message.indexOf(RE_G_PWDPR) != -1){
			mMode = MODE_G_PWDPR;
			//プリペ積算時間帯別積算電力量1取得
			setG_PWDPR();
		}else if(message.indexOf(RE_G_PWDSD) != -1){
			mMode = MODE_G_PWDSD;
			//瞬時電力取得
			setG_PWDSD();
		}else if(message.indexOf(RE_G_PWD) != -1){
			mMode = MODE_G_PWD;
			//日間時間帯別積算電力量1取得
			setG_PWD();
		}else if(message.indexOf(RE_S_FW) != -1){
			mMode = MODE_S_FW;
			//FWアップ正常終了検知
			setS_FW();
		}else if(message.indexOf(RE_G_P3D) != -1){
			mMode = MODE_G_P3D;
			//プリペ積算稼動状況取得
			setG_P3D();
		}else if(message.indexOf(RE_G_P3R) != -1){
			mMode = MODE_G_P3R;
			//プリペ電力積算状況取得
			setG_P3R();
		}else if(message.indexOf(RE_G_WATT) != -1){
			mMode = MODE_G_WATT;
			//電力定格値
			setG_WATT();
		}else if(message.indexOf(RE_S_CTRL) != -1){
			mMode = MODE_S_CTRL;
			//AR制御設定
			setS_CTRL();
		}else if(message.indexOf(RE_G_CTRL) != -1){
			mMode = MODE_G_CTRL;
			//AR制御状態取得
			setG_CTRL();
		}else if(message.indexOf(RE_G_ETC) != -1){
			mMode = MODE_G_ETC;
			//エアコン冷暖房定格消費電力取得
			setG_ETC();
		}else if(message.indexOf(RE_G_INFO) != -1){
			mMode = MODE_G_INFO;
			//エラー要因ログ情報
			setG_INFO();
		}
		return true;
	}
	
	/**
	 * The match is exact and case-sensitive. For example, "ERR=E70" gives RESULT_E70, while "ok"
	 * or "ERR=E5" gives RESULT_ELSE. It returns true only for "OK", and logs every other text.
	 */
	private boolean checkResultCode(String result){
		if(result.equals("OK")){
			mResultNum = RESULT_OK;
		}else if(result.equals("ERR=E1")){
			mResultNum = RESULT_E1;
		}else if(result.equals("ERR=E2")){
			mResultNum = RESULT_E2;
		}else if(result.equals("ERR=E3")){
			mResultNum = RESULT_E3;
		}else if(result.equals("ERR=E4")){
			mResultNum = RESULT_E4;
		}else if(result.equals("ERR=E10")){
			mResultNum = RESULT_E10;
		}else if(result.equals("ERR=E70")){
			mResultNum = RESULT_E70;
		}else if(result.equals("ERR=E71")){
			mResultNum = RESULT_E71;
		}else if(result.equals("ERR=E99")){
			mResultNum = RESULT_E99;
		}else{
			mResultNum = RESULT_ELSE;
		}
		
		if(mResultNum != RESULT_OK){
			Log.v(TAG,"ErrorCode: "+result);
			return false;
		}
		return true;
	}
	
	/**
	 * When the tag key is absent, checkResultCode is not called, so mResultNum keeps its previous
	 * value; the same pattern holds in every setX method.
	 */
	private boolean setS_STAT(){
		boolean r = mJson.has(RE_S_STAT);
		if(r){
			String result = getJsonValue(RE_S_STAT);
			r = checkResultCode(result);
		}
		return r;
	}
	
	private boolean setG_STAT(){
		boolean r = mJson.has(RE_G_STAT);
		if(r){
			String result = getJsonValue(RE_G_STAT);
			r = checkResultCode(result);
		}
		// PERIOD holds two yyyyMMdd dates joined by '+'; for example, "20150401+20160331" gives
		// the start and end calendars.
		if(mJson.has("PERIOD")){
			String[] periodStr = getJsonValue("PERIOD").split("\\+", 0);
			mPeriodStart = Calendar.getInstance();
			mPeriodEnd = Calendar.getInstance();
			setCalendarData(mPeriodStart,periodStr[0]);
			setCalendarData(mPeriodEnd,periodStr[1]);
		}

		boolean r2 = mJson.has("FWV");
		if(r2){
			mFWversion = getJsonValue("FWV");
		}
		
		boolean r3 = mJson.has("IP");
		if(r3){
			setIP(getJsonValue("IP"));
		}
		
		boolean r4 = mJson.has("BSV");
		if(r4){
			setBSV(getJsonValue("BSV"));
		}
		
		// False if any of FWV, IP or BSV is missing, even when the result text is OK.
		return (r&&r2&&r3&&r4);
	}
	
	private boolean setS_COM(){
		boolean r = mJson.has(RE_S_COM);
		if(r){
			String result = getJsonValue(RE_S_COM);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("TYPE");
		if(r2){
			setType(getJsonValue("TYPE"));
		}
		return (r&&r2);
	}
	
	private boolean setG_COM(){
		boolean r = mJson.has(RE_G_COM);
		if(r){
			String result = getJsonValue(RE_G_COM);
			r = checkResultCode(result);
		}
		if(mJson.has("TYPE")){
			setType(getJsonValue("TYPE"));
		}
		if(mJson.has("MAC")){
			setMac(getJsonValue("MAC"));
		}
		if(mJson.has("ADR")){
			setAdr(getJsonValue("ADR"));
		}
		if(mJson.has("STAT")){
			setStat(getJsonValue("STAT"));
		}
		if(mJson.has("ETC")){
			setEtc(getJsonValue("ETC"));
		}
		return r;
	}
	
	private boolean setS_SM(){
		boolean r = mJson.has(RE_S_SM);
		if(r){
			String result = getJsonValue(RE_S_SM);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("TBID");
		if(r2){
			setTabID(getJsonValue("TBID"));
		}
		return (r && r2);
	}
	
	private boolean setG_CUR(){
		boolean r = mJson.has(RE_G_CUR);
		if(r){
			String result = getJsonValue(RE_G_CUR);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("DTIME");
		if(r2){
			double d = this.getDoubleJsonValue("DTIME");
			// DTIME arrives as a number, so the fraction has lost its trailing zeros, and values
			// of 1e7 or more would print in E notation; the conversion gives plain digits to split
			// on '.'. At 00:00:00 nothing is left after the '.', so the fraction is empty.
			String[] str = convDoubleToString(d).split("\\.",0);
			if(str.length == 1){
				str = new String[]{str[0], ""};
			}

			// pad the fractional part to six digits
			if(str[1].length() < 6){
				int sabun = 6-str[1].length();
				for(int i=0;i<sabun;i++){
					str[1] += "0";
				}
			}
			// Worked example: DTIME 201504013.0930 arrives as 201504013.093, and after padding str
			// is {"201504013", "093000"}. The date text then becomes "20150401093000", the week 3
			// and mTime "093000".
			if(str.length == 2){
				// When the integer part has fewer than six digits, a fixed date and weekday are
				// stored instead, and only the time is taken from the value.
				if(str[0].length() < 6){
					setDate("2015012");
					setWeek(2);
					mTime = str[1];
				}else{
					// the last digit of the integer part is the day of week
					setDate(str[0].substring(0,str[0].length()-1) + str[1]);
					
					String w = str[0].substring(str[0].length()-1, str[0].length());
					setWeek(Integer.parseInt(w));
					mTime = str[1];
				}
			}else{
				r2 = false;
			}
		}
		// Only USE is needed for a true result; GEN, ETC1 and ETC2 are read when present, with
		// ETC1 going to mTemp and ETC2 to mHum.
		boolean r3 = mJson.has("USE");
		if(r3){
			mUse = (float)this.getDoubleJsonValue("USE");
		}
		if(mJson.has("GEN")){
			mGen = (float)this.getDoubleJsonValue("GEN");
		}
		if(mJson.has("ETC1")){
			setTemp((float)this.getDoubleJsonValue("ETC1"));
		}
		if(mJson.has("ETC2")){
			setHum((float)this.getDoubleJsonValue("ETC2"));
		}
		return (r && r2 && r3);
	}

	private boolean setG_PWD(){
		boolean r = mJson.has(RE_G_PWD);
		if(r){
			String result = getJsonValue(RE_G_PWD);
			r = checkResultCode(result);
		}
		// Here EXP is read as a JSON int: an absent EXP gives -1, and a non-numeric EXP is logged
		// and gives 0.
		if(mJson.has("EXP")){
			setExp(getIntJsonValue("EXP"));
		}else{
			setExp(-1);
		}
		boolean r2 = mJson.has("USE");
		if(r2){
			setArrayData(mArrayUse, getArrayJsonValue("USE"));
		}
		boolean r3 = mJson.has("GEN");
		if(r3){
			setArrayData(mArrayGen, getArrayJsonValue("GEN"));
		}
		return (r && r2 && r3);
	}

	private boolean setG_PWDAC(){
		boolean r = mJson.has(RE_G_PWDAC);
		if(r){
			String result = getJsonValue(RE_G_PWDAC);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("USE");
		if(r2){
			setArrayData(mArrayUse, getArrayJsonValue("USE"));
		}
		boolean r3 = mJson.has("GEN");
		if(r3){
			setArrayData(mArrayGen, getArrayJsonValue("GEN"));
		}
		return (r && r2 && r3);
	}
	
	private boolean setS_FW(){
		boolean r = mJson.has(RE_S_FW);
		if(r){
			this.mResultCode = getJsonValue(RE_S_FW);
			r = checkResultCode(mResultCode);
		}
		return r;
	}
	
	private boolean setG_PWDPR(){
		boolean r = mJson.has(RE_G_PWDPR);
		if(r){
			String result = getJsonValue(RE_G_PWDPR);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("EXP");
		if(r2){
			// Unlike setG_PWD, EXP is read as text and passed to Integer.parseInt, so a value such
			// as "3.5" throws NumberFormatException, which setData does not catch. An absent EXP
			// leaves the -1 set by initData.
			setExp(Integer.parseInt(getJsonValue("EXP")));
		}
		boolean r3 = mJson.has("USE");
		if(r3){
			setArrayData(mArrayUse, getArrayJsonValue("USE"));
		}
		return (r && r2 && r3);
	}
	
	private boolean setG_P3D(){
		boolean r = mJson.has(RE_G_P3D);
		if(r){
			String result = getJsonValue(RE_G_P3D);
			r = checkResultCode(result);
		}			
		boolean r2 = mJson.has("USE");
		if(r2){
			setArrayData(mArrayUse, getArrayJsonValue("USE"));
		}			
		// GEN is optional; only the result and USE decide the return value.
		if(mJson.has("GEN")){
			setArrayData(mArrayGen, getArrayJsonValue("GEN"));
		}
		return (r && r2);
	}
	
	private boolean setG_P3R(){
		boolean r = mJson.has(RE_G_P3R);
		if(r){
			String result = getJsonValue(RE_G_P3R);
			r = checkResultCode(result);
		}			
		boolean r2 = mJson.has("USE");
		if(r2){
			// Uses setArrayDataP3R, so negative USE and GEN values keep their sign here, whereas
			// the other array replies store them as "0.0".
			setArrayDataP3R(mArrayUse, getArrayJsonValue("USE"));
		}			
		if(mJson.has("GEN")){
			setArrayDataP3R(mArrayGen, getArrayJsonValue("GEN"));
		}
		return (r && r2);
	}

	private boolean setG_PWDSD(){
		boolean r = mJson.has(RE_G_PWDSD);
		if(r){
			String result = getJsonValue(RE_G_PWDSD);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("SIG");
		if(r2){
			// Float.parseFloat throws NumberFormatException on non-numeric text, and setData does
			// not catch it.
			setSig(Float.parseFloat(getJsonValue("SIG")));
		}
		return (r && r2);
	}
	
	private boolean setG_WATT(){
		boolean r = mJson.has(RE_G_WATT);
		if(r){
			String result = getJsonValue(RE_G_WATT);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("USEMAX");
		if(r2){
			// USEMAX and USEMIN go through Float.parseFloat, so the same NumberFormatException
			// case applies to both.
			setUseMax(Float.parseFloat(getJsonValue("USEMAX")));
		}
		boolean r3 = mJson.has("USEMIN");
		if(r3){
			setUseMin(Float.parseFloat(getJsonValue("USEMIN")));
		}
		return (r && r2 && r3);
	}

	private boolean setS_CTRL(){
		boolean r = mJson.has(RE_S_CTRL);
		if(r){
			String result = getJsonValue(RE_S_CTRL);
			r = checkResultCode(result);
		}
		return r;
	}
	
	private boolean setG_CTRL(){
		boolean r = mJson.has(RE_G_CTRL);
		if(r){
			String result = getJsonValue(RE_G_CTRL);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("ARBTN");
		if(r2){
			// Splits at the '.', so "2.1" gives X 2 and Y 1. Text with no '.' or with more than
			// one leaves both values unchanged. A JSON number loses trailing zeros, so 2.10 reads
			// as Y 1.
			String[] str = getJsonValue("ARBTN").split("\\.",0);
			if(str.length == 2){
				setArbtnX(Integer.parseInt(str[0]));
				setArbtnY(Integer.parseInt(str[1]));
			}else{
				r2 = false;
			}
		}
		if(!r || !r2){
			return false;
		}else{
			return true;
		}
	}
	
	private boolean setG_ETC(){
		boolean r = mJson.has(RE_G_ETC);
		if(r){
			String result = getJsonValue(RE_G_ETC);
			r = checkResultCode(result);
		}
		boolean r2 = mJson.has("EMAX");
		if(r2){
			// EMAX and EMIN reuse the USE and GEN lists, so callers read them through getArrayUse
			// and getArrayGen.
			setArrayData(mArrayUse, getArrayJsonValue("EMAX"));
		}
		boolean r3 = mJson.has("EMIN");
		if(r3){
			setArrayData(mArrayGen, getArrayJsonValue("EMIN"));
		}
		return (r && r2 && r3);
	}
	
	private boolean setG_INFO(){
		boolean r = mJson.has(RE_G_INFO);
		if(r){
			String result = getJsonValue(RE_G_INFO);
			r = checkResultCode(result);
		}
		
		String DQ = "\"";
		
		if(r){
			// Stores the raw reply with the exact text "RG_INFO":"OK", removed; for example,
			// {"RG_INFO":"OK","A":1} becomes {"A":1}. If there are spaces around the colon, or the
			// entry is last with no trailing comma, nothing is removed.
			setInfo(mMessage.replace(DQ+RE_G_INFO+DQ+":"+DQ+"OK"+DQ+",", ""));
		}
		return r;
	}
	
	/**
	 * Like getDoubleJsonValue and getIntJsonValue, this helper returns a default ("", 0.0 or 0)
	 * and logs the key when the value is missing or of the wrong type, so callers test has() first
	 * to tell an absent key from a real default.
	 */
	private String getJsonValue(String title){
		String result = "";
		try {
			result = mJson.getString(title);
		} catch (JSONException e) {
			e.printStackTrace();
			errorParse(title);
		}
		return result;
	}
	
	private double getDoubleJsonValue(String title){
		double result = 0.0;
		try {
			result = mJson.getDouble(title);
		} catch (JSONException e) {
			e.printStackTrace();
			errorParse(title);
		}
		return result;
	}
	
	private int getIntJsonValue(String title){
		int result = 0;
		try {
			result = mJson.getInt(title);
		} catch (JSONException e) {
			e.printStackTrace();
			errorParse(title);
		}
		return result;
	}
	
	private JSONArray getArrayJsonValue(String title){
		// Unlike the other helpers, this one does not call errorParse; a missing or non-array
		// value yields an empty array, so no elements are added.
		JSONArray jarray = new JSONArray();
		try {
			jarray = mJson.getJSONArray(title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jarray;
	}
	
	// negative values are stored as "0.0"
	private void setArrayData(ArrayList<String> array,JSONArray jarray){
		for(int i= 0;i< jarray.length();i++){
			try {
				String value = "0.0";
				// An element that is not a number is skipped with a stack trace, so the list can
				// end up shorter than the JSON array, with later values shifted to lower indexes.
				Double data = jarray.getDouble(i);
				if(data < 0){
					value = "0.0";
				}else{
					// For example, 12.5 becomes "12.5" and 1.0E7 becomes "10000000", while 12.0
					// keeps its ".0" because Double.toString writes it without E notation.
					value = convDoubleToString(data);
				}
				array.add(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setArrayDataP3R(ArrayList<String> array,JSONArray jarray){
		for(int i= 0;i< jarray.length();i++){
			try {
				String value = this.convDoubleToString(jarray.getDouble(i));

				array.add(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses d as yyyyMMdd, for example "20150401", and sets the calendar to midnight of that day
	 * in the default time zone.
	 */
	private void setCalendarData(Calendar calendar, String d){
		 final String DATE_PATTERN = "yyyyMMdd";
		 SimpleDateFormat dateformat = new SimpleDateFormat(DATE_PATTERN,Locale.JAPAN);
		 Date date=null;
			try {
				date = new Date(dateformat.parse(d).getTime());
			} catch (ParseException e) {
				Log.d("時間のパースエラー",e.toString());
			}
			calendar.setTime(date);
	}
		        
	/**
	 * Only logs the key; none of its callers use the false it returns.
	 */
	private boolean errorParse(String key){
		//JSONパーサーエラー
		Log.v("error","no "+key);
		return false;
	}
	
	
	/*-------- --------------------------- --------*/
	/*-------- setter,getter Method        --------*/
	/*-------- --------------------------- --------*/
	public int getMode() {
		return mMode;
	}

	public void setMode(int mMode) {
		this.mMode = mMode;
	}

	public Calendar getPeriodStart() {
		return mPeriodStart;
	}

	public void setPeriodStart(Calendar mPeriodStart) {
		this.mPeriodStart = mPeriodStart;
	}

	public Calendar getPeriodEnd() {
		return mPeriodEnd;
	}

	public void setPeriodEnd(Calendar mPeriodEnd) {
		this.mPeriodEnd = mPeriodEnd;
	}

	public String getFWversion() {
		return mFWversion;
	}

	public void setFWversion(String mFWversion) {
		this.mFWversion = mFWversion;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String mTime) {
		this.mTime = mTime;
	}

	/**
	 * Returns the live list, which setData replaces rather than clears.
	 */
	public ArrayList<String> getArrayUse() {
		return mArrayUse;
	}

	public void setArrayUse(ArrayList<String> mArrayUse) {
		this.mArrayUse = mArrayUse;
	}

	public ArrayList<String> getArrayGen() {
		return mArrayGen;
	}

	public void setArrayGen(ArrayList<String> mArrayGen) {
		this.mArrayGen = mArrayGen;
	}
	
	public float getUseAC() {
		return mUseAC;
	}

	public void setUseAC(float mUseAC) {
		this.mUseAC = mUseAC;
	}

	public float getGenAC() {
		return mGenAC;
	}

	public void setGenAC(float mGenAC) {
		this.mGenAC = mGenAC;
	}
	
	public String getResultCode() {
		return mResultCode;
	}

	public void setResultCode(String mResultCode) {
		this.mResultCode = mResultCode;
	}

	public float getUse() {
		return mUse;
	}

	public void setUse(float mUse) {
		this.mUse = mUse;
	}

	public float getGen() {
		return mGen;
	}

	public void setGen(float mGen) {
		this.mGen = mGen;
	}

	public float getTemp() {
		return mTemp;
	}

	public void setTemp(float mTemp) {
		this.mTemp = mTemp;
	}

	public float getHum() {
		return mHum;
	}

	public void setHum(float mHum) {
		this.mHum = mHum;
	}



	public String getIP() {
		return mIP;
	}

	public void setIP(String mIP) {
		this.mIP = mIP;
	}

	public String getMac() {
		return mMac;
	}

	public void setMac(String mMac) {
		this.mMac = mMac;
	}

	public String getAdr() {
		return mAdr;
	}

	public void setAdr(String mAdr) {
		this.mAdr = mAdr;
	}

	public String getStat() {
		return mStat;
	}

	public void setStat(String mStat) {
		this.mStat = mStat;
	}

	public String getEtc() {
		return mEtc;
	}

	public void setEtc(String mEtc) {
		this.mEtc = mEtc;
	}

	public String getType(){
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public String getTabID() {
		return mTabID;
	}

	public void setTabID(String mTabID) {
		this.mTabID = mTabID;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String mDate) {
		this.mDate = mDate;
	}

	public int getWeek() {
		return mWeek;
	}

	public void setWeek(int mWeek) {
		this.mWeek = mWeek;
	}

	public int getExp() {
		return mExp;
	}

	public void setExp(int mExp) {
		this.mExp = mExp;
	}

	public float getUseMax() {
		return mUseMax;
	}

	public void setUseMax(float mUseMax) {
		this.mUseMax = mUseMax;
	}

	public float getUseMin() {
		return mUseMin;
	}

	public void setUseMin(float mUseMin) {
		this.mUseMin = mUseMin;
	}

	public int getArbtnX() {
		return mArbtnX;
	}

	public void setArbtnX(int mArbtnX) {
		this.mArbtnX = mArbtnX;
	}

	public int getArbtnY() {
		return mArbtnY;
	}

	public void setArbtnY(int mArbtnY) {
		this.mArbtnY = mArbtnY;
	}

	public int getUcnt() {
		return mUcnt;
	}

	public void setUcnt(int mUcnt) {
		this.mUcnt = mUcnt;
	}

	public float getSig() {
		return mSig;
	}

	public void setSig(float mSig) {
		this.mSig = mSig;
	}

	public int getResultNum() {
		return mResultNum;
	}

	public void setResultNum(int mResultNum) {
		this.mResultNum = mResultNum;
	}
	
	/**
	 * Text from Double.toString without an 'E' is returned as it is. Otherwise the mantissa is
	 * split at '.' into n and m, digits are moved across the point by the exponent, and leading
	 * zeros of n and trailing zeros of m are dropped. For example, "1.3E-5" gives "0.000013" and
	 * "2.01504013093E8" gives "201504013.093".
	 */
	private String convDoubleToString(double d){
		int n_pos,m_pos;
		String n,m;
		String str = Double.toString(d); // "1.3E-5"
		int e_pos = str.indexOf('E'); // 指数部は大文字の E
		if (e_pos == -1) {
			n = str;
		}
		else {
			int e = Integer.parseInt(str.substring(e_pos+1));
			str = str.substring(0,e_pos);
			// 符号は外して最後に前へ戻す (-1.3E-5 は -0.000013)
			String sign = str.startsWith("-") ? "-" : "";
			str = str.substring(sign.length());
			// str は指数部を除いたもの  (ex. "1.3")
			int p_pos = str.indexOf('.');
			if (p_pos == -1) {
				n = str; m = "";
			}
			else {
				n = str.substring(0,p_pos);
				m = str.substring(p_pos+1);
			}
			// Positive exponent: e digits move from the front of m to the end of n, padded with
			// zeros when m is too short; for example, n "1", m "0", e 7 gives n "10000000" and m
			// "".
			if (e > 0) {
				StringBuffer n0 = new StringBuffer(n);
				if (m.length() < e) {
					 n0.append(m);
					 for (int i=0; i<e-m.length(); i++) n0.append('0');
					  m = "";
				}
				else {
					n0.append(m.substring(0,e));
					m = m.substring(e);
				}
				n = n0.toString();
			}
			else {
				// Negative exponent: -e digits move from the end of n to the front of m, padded
				// with leading zeros when n is too short; for example, n "1", m "3", e -5 gives n
				// "" and m "000013".
				StringBuffer m0 = new StringBuffer(m);
				if (n.length() < -e) {
					 m0.insert(0,n);
					 for (int i=0; i<-e-n.length(); i++) m0.insert(0,'0');
					 n = "";
				}
				else {
					m0.insert(0,n.substring(n.length()+e));
					n = n.substring(0,n.length()+e);
				}
				m = m0.toString();
			}
			// ここまでに、仮数部は n と m に分けられ、10^e 倍されている
			// ここから不要な 0 を除く(あるいは . を加える)
			for (n_pos=0; n_pos<n.length() && n.charAt(n_pos)=='0'; ++n_pos);
			n = n.substring(n_pos);
			for (m_pos=m.length()-1; m_pos>=0 && m.charAt(m_pos)=='0'; --m_pos);
			m = m.substring(0,m_pos+1);
			// An empty integer part becomes "0", and the point is added only if a fraction
			// remains, so whole numbers given in E form come back without ".0".
			if (n.length() == 0) n = "0";
			if (m.length() != 0) n += "." + m;
			n = sign + n;
		}
		
		return n;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String mInfo) {
		this.mInfo = mInfo;
	}

	public String getBSV() {
		return mBSV;
	}

	public void setBSV(String mBSV) {
		this.mBSV = mBSV;
	}
}
