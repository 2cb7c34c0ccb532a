/*
 * Settings screen and shared preference helpers in one class: the activity shows a
 * PreferenceFragment backed by the default SharedPreferences, and static getters turn the stored
 * string codes into the int constants defined here. On create it reads the tablet's Wi-Fi details.
 * After connecting, it runs a two-step command exchange whose replies fill static strings that the
 * fragment shows as summaries. The fragment listens for preference changes: it validates price
 * entries, forces the graph display back to "use" when generation display is off, then refreshes
 * every summary. The company-selection dialogs report back here and write the chosen company id.
 */
package jp.co.mirira.WattnowLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.HashMap;

import jp.co.mirira.WattnowLite.Database.CompanyBean;

/**
 * Listens to both company dialogs, which chain into each other: the select dialog can open the add
 * dialog, and closing the add dialog reopens the select dialog.
 */
public class Setting extends BaseConnectActivity implements DialogFragSetting.OnFragSettingListener,
		DialogFragSettingAdd.OnFragSettingAddListener {

	/**
	 * One parser is reused for every reply; setData replaces its contents each time receiveMessage
	 * runs.
	 */
	private ReceiveCommand mReceiveCommand;
	private PrefsFragment mPrefFragment;

	/**
	 * Codes returned by getDispMode: "use" gives 0, "gen" gives 1, and any other stored string
	 * gives 2.
	 */
	public static final int SETTING_DISP_USE  = 0;
	public static final int SETTING_DISP_GEN  = 1;
	public static final int SETTING_DISP_BOTH = 2;

	/**
	 * Codes returned by getCompMode: "day", "week" and "year" map directly, and any other string,
	 * "month" included, gives SETTING_COMP_MONTH.
	 */
	public static final int SETTING_COMP_DAY   = 0;
	public static final int SETTING_COMP_WEEK  = 1;
	public static final int SETTING_COMP_MONTH = 2;
	public static final int SETTING_COMP_YEAR  = 3;

	/**
	 * Reply counter for receiveMessage. The shown code only ever sets it to 1, so every reply
	 * after the first takes the second branch for the life of this instance.
	 */
	public int mTestCount = 0;

	/**
	 * These statics are written by the activity and read by PrefsFragment.setTabWifiInfo. Being
	 * static, values from an earlier visit stay on screen until a new reply overwrites them; "-"
	 * is what shows before any reply.
	 */
	public static String mStrWifiSSID  = "";
	public static String mStrWifiMac   = "-";
	public static String mStrWifiIP    = "-";
	public static String mStrWiSunID   = "-";
	public static String mStrWiSunMac  = "-";
	public static String mStrWiSunGroup = "-";
	public static String mTabMac = "-";
	public static String mTabIP = "-";
	public static String mFWVer = "-";

	public static String mCompanyName = "";

	/**
	 * SharedPreferences keys. Many must match keys in R.xml.preferences, because findPreference
	 * looks them up by these strings. The strings are what is saved on disk, so renaming one
	 * orphans its stored value.
	 */
	public static final String KEY_ALERT_ON_OFF = "alert_offf";

	public static final String KEY_WIFI_SSID = "wifi_1";
	public static final String KEY_WIFI_MAC = "wifi_2";
	public static final String KEY_WIFI_IP = "wifi_3";
	public static final String KEY_WI_SUN_ID = "wi_sun_1";
	public static final String KEY_TABLET_MAC = "tablet_1";
	public static final String KEY_TABLET_IP = "tablet_2";
	public static final String KEY_VERSION = "fw_ver";

	// 使用量単価・売電量単価
	public static final String KEY_MONEY_USE_KWH = "money_per_kwh";
	/**
	 * Prices are stored as strings, with "29.95" as the default everywhere. The getters parse them
	 * with Float.parseFloat, and checkMoneyPerKwh normalizes them after each edit.
	 */
	public static final String KEY_MONEY_GEN_KWH = "money_per_kwh_gen";

	// 現在時刻の刻み
	public static final String KEY_CURRENT_TIME = "current_time";

	// グラフ設定日単位
	public static final String KEY_DAY_GRAPH_COMP = "graph_comp";
	public static final String KEY_DAY_GRAPH_DISP = "graph_disp";
	// グラフ設定月単位
	public static final String KEY_MONTH_GRAPH_COMP = "graph_month_comp";
	public static final String KEY_MONTH_GRAPH_DISP = "graph_month_disp";

	// グラフ設定 積算値表示
	public static final String KEY_SEKISAN = "pref_sekisan";
	// 電力会社
	public static final String KEY_COMPANY = "pref_company";
	// 発電表示/非表示
	public static final String KEY_CHECK_GEN = "wifi_check_gen";
	// アカウント
	public static final String KEY_USERDATA_EXISTS = "key_userdata_exists";
	public static final String KEY_WATTNOW_NAME = "wattnow_name";
	public static final String KEY_WATTNOW_PASS = "wattnow_pass";
	public static final String KEY_SM_ID = "key_sm_id";
	public static final String KEY_SM_PASS = "key_sm_pass";
	public static final String KEY_RENZOKU_ERROR = "wifi_renzoku_error";
	public static final String KEY_DIALOG2USERDATA = "key_dialog2userdata";

	public static final String KEY_ODEKAKE_HANTEI = "odekake_hantei";

	public static final String KEY_MIMAMORI_TIMEOUT = "key_mimamori_timeout";

	public static final String KEY_MIMAMORI_MAIL_TIME = "key_mimamori_mail_time";

	public static final String KEY_HAJIMENI_FIRST = "key_hajimeni_first";

	public static final String KEY_AGREEMENT = "agreeee";

	public static final String KEY_TABLETID = "tablet_id";
	public static final String KEY_SMART_ACCESS = "smart_access";
	public static final String KEY_LAST_VERSION = "key_last_version";
	// 接続先の設定 (ブロードキャスト先、料金表のダウンロード先)
	public static final String KEY_BROADCAST_IP = "broadcast_ip";
	public static final String KEY_DOWNLOAD_URL = "download_url";

	/**
	 * When this is false, checkDispGen resets both graph display modes to "use".
	 */
	public static final boolean DEFAULT_CHECK_GEN = false;
	
	/**
	 * Int ids stored under KEY_COMPANY. COMPANY_NON is the default and is what onClickInput writes
	 * when the user chooses to enter prices by hand.
	 */
	public static final int COMPANY_NON      = 0;
	public static final int COMPANY_HOKKAIDO = 1;
	public static final int COMPANY_TOUHOKU  = 2;
	public static final int COMPANY_TOKYO    = 3;
	public static final int COMPANY_HOKURIKU = 4;
	public static final int COMPANY_TYUBU    = 5;
	public static final int COMPANY_KANSAI   = 6;
	public static final int COMPANY_TYUGOKU  = 7;
	public static final int COMPANY_SHIKOKU  = 8;
	public static final int COMPANY_KYUSYU   = 9;
	public static final int COMPANY_OKINAWA  = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setTabWifiInfo is later called on this reference from receiveMessage, so it must exist
		// before any reply comes in.
		mPrefFragment = new PrefsFragment();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, mPrefFragment)
				.commit();

		mReceiveCommand = new ReceiveCommand();

		// Assigns the inherited mWifiConnect field, which the check below needs.
		mWifiConnect = new WifiConnect(this);

		WifiManager wM = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wM.getConnectionInfo();
		// The tablet MAC is read on every create, whether or not the connection check below
		// passes.
		mTabMac = wifiInfo.getMacAddress();
		// An empty string is shown as the version if none was ever saved.
		mFWVer = Setting.getStringPref(this, KEY_VERSION, "");

		// SSID and tablet IP are refreshed only while configured and connected; otherwise the
		// static values from earlier stay.
		if (mWifiConnect.isConfiguredWattnow() == true && mWifiConnect.isConnectingWattnow() == true) {
			mStrWifiSSID = getWattnowName(this);

			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			int address = info.getIpAddress();
			// getIpAddress packs the first octet in the lowest byte, so shifting by 0, 8, 16 and
			// 24 prints the octets in order. For example, 0x0501A8C0 gives 192.168.1.5.
			mTabIP = (address >> 0 & 0xFF) + "." + (address >> 8 & 0xFF) + "." + (address >> 16 & 0xFF) + "."
					+ (address >> 24 & 0xFF);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	void startConnect() {
		// First request of the exchange; its reply goes to the first branch of receiveMessage.
		String send_str = SendCommand.getG_COM(Setting.getTabletID(this), "WIFI");
		send(send_str);
	}

	@Override
	void stopConnect() {
	}

	// 1回目の応答でWiFi情報を取得して "920" を送信し、2回目の応答で表示を更新する
	@Override
	public void receiveMessage(String data) {
		// A reply is used only if it parses, validates as a G command and reports that mode;
		// anything else is dropped with no error.
		if (	mReceiveCommand.setData(data) &&
				mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_COM) &&
				mReceiveCommand.getMode() == ReceiveCommand.MODE_G_COM) {

			if ( mTestCount == 0 ) {
				mTestCount = 1;

				// First reply: store the device MAC and address, then send the second request with
				// "920".
				Setting.mStrWifiMac = mReceiveCommand.getMac();
				Setting.mStrWifiIP = mReceiveCommand.getAdr();

				String send_str = SendCommand.getG_COM(Setting.getTabletID(this), "920");
				send(send_str);
			} else {
				// Second reply: none of the reply's fields are read. The Wi-SUN id comes from the
				// saved KEY_SM_ID preference, then the fragment summaries are redrawn.
				Setting.mStrWiSunID = getStringPref(this, KEY_SM_ID, "");

				mPrefFragment.setTabWifiInfo();
			}
		}
	}

	@Override
	public void receiveError(String mess) {
	}

	@Override
	public void timeOut() {
	}

	@Override
	void sendErrorDisConnect() {
	}

	// 電力会社選択ダイアログ: 自分で入力 (単価は設定画面で入力)
	@Override
	public void onClickInput() {
		// commit writes synchronously, and the fragment's change listener, if registered, then
		// refreshes the summaries.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_COMPANY, COMPANY_NON).commit();
	}

	// 電力会社の追加ダイアログへ
	@Override
	public void onClickAdd() {
		DialogFragSettingAdd dialog = new DialogFragSettingAdd();
		dialog.show(getFragmentManager(), "");
	}

	@Override
	public void onClickCancel() {
	}

	@Override
	public void onSelectCompany(CompanyBean company) {
		// Stores only the id from the bean; mCompanyName is not set here.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_COMPANY, company.getCOMPANY_ID()).commit();
	}

	// 追加ダイアログを閉じたら電力会社選択ダイアログに戻る
	@Override
	public void onClickAddClose() {
		DialogFragSetting dialog = new DialogFragSetting();
		dialog.show(getFragmentManager(), "");
	}

	/**
	 * Every static helper reads the same default SharedPreferences file that the fragment edits.
	 */
	public static String getStringPref(Context con, String pref_key, String default_data) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		return spf.getString(pref_key, default_data);
	}
	
	public static boolean setStringKeyPref(Context con, String pref_key, String new_value) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		// Returns commit's result, true when the write reached storage.
		return spf.edit().putString(pref_key, new_value).commit();
	}
	
	public static String getTabletID(Context c) {
		return getStringPref(c, KEY_TABLETID, "");
	}

	public static String getWattnowName(Context c) {
		return getStringPref(c, KEY_WATTNOW_NAME, "");
	}

	public static String getWattnowPass(Context c) {
		return getStringPref(c, KEY_WATTNOW_PASS, "");
	}

	public static int getFWVersionNum(Context c) {
		// Strips every "v" and parses the rest, so "v105" gives 105 and the default "v100" gives
		// 100. A stored value with any other non-digit throws NumberFormatException.
		return Integer.parseInt(getStringPref(c, KEY_VERSION, "v100").replace("v", ""));
	}

	// グラフの 発電表示、発電非表示
	public static boolean isCheckedGen(Context con) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		return spf.getBoolean(KEY_CHECK_GEN, DEFAULT_CHECK_GEN);
	}

	// グラフ設定 日単位 使用量、発電量、両方
	public static int getDispModeDay(Context con) {
		return getDispMode(con, KEY_DAY_GRAPH_DISP);
	}

	// グラフ設定 月単位 使用量、発電量、両方
	public static int getDispModeMonth(Context con) {
		return getDispMode(con, KEY_MONTH_GRAPH_DISP);
	}

	// 現在時刻の刻み
	public static int getCurrentTime(Context con) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		// "a" gives 0, "b" gives 1, and any other value gives 2.
		String data = spf.getString(KEY_CURRENT_TIME, "a");

		int out = 0;
		if (data.equals("a")) {
			out = 0;
		} else if (data.equals("b")) {
			out = 1;
		} else {
			out = 2;
		}

		return out;
	}

	// グラフ設定 積算値
	public static int getCompModeSekisan(Context con) {
		return getCompMode(con, KEY_SEKISAN);
	}

	public static int getDispMode(Context con, String key) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		String data = spf.getString(key, "use");

		int out = 0;
		if (data.equals("use")) {
			out = SETTING_DISP_USE;
		} else if (data.equals("gen")) {
			out = SETTING_DISP_GEN;
		} else {
			out = SETTING_DISP_BOTH;
		}

		return out;
	}

	// グラフ設定 日単位の刻み
	public static int getCompModeDay(Context con) {
		return getCompMode(con, KEY_DAY_GRAPH_COMP);
	}

	// グラフ設定 月単位の刻み
	public static int getCompModeMonth(Context con) {
		return getCompMode(con, KEY_MONTH_GRAPH_COMP);
	}

	public static int getCompMode(Context con, String key) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		// The default here is "day", while the fragment's month summary uses "month" as its
		// default.
		String data = spf.getString(key, "day");

		int out = 0;
		if (data.equals("day")) {
			out = SETTING_COMP_DAY;
		} else if (data.equals("week")) {
			out = SETTING_COMP_WEEK;
		} else if (data.equals("year")) {
			out = SETTING_COMP_YEAR;
		} else {
			out = SETTING_COMP_MONTH;
		}

		return out;
	}

	public static int getCompany(Context con) {
		return PreferenceManager.getDefaultSharedPreferences(con).getInt(KEY_COMPANY, COMPANY_NON);
	}

	public static float getUserUseYen(Context con) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		// Parses the stored string. Values edited on this screen pass through checkMoneyPerKwh
		// first.
		return Float.parseFloat(spf.getString(KEY_MONEY_USE_KWH, "29.95"));
	}

	public static float getUserGenYen(Context con) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		return Float.parseFloat(spf.getString(KEY_MONEY_GEN_KWH, "29.95"));
	}

	public static boolean isUserData(Context con) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		return spf.getBoolean(KEY_USERDATA_EXISTS, false);
	}

	public static void setUserData(Context con, boolean flag) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		spf.edit().putBoolean(KEY_USERDATA_EXISTS, flag).commit();
	}

	/**
	 * Maps each id in the array_id_id array to the label at the same index, then returns the label
	 * for the stored id. The label array must be at least as long as the id array or indexing
	 * throws. An id not in the array returns null.
	 */
	public static String getDispData(Context con, int array_id, int array_id_id, String pref_key, String default_data) {
		String[] array = con.getResources().getStringArray(array_id);
		String[] array_id2 = con.getResources().getStringArray(array_id_id);
		HashMap<String, String> array_hm = new HashMap<String, String>();
		for (int i = 0; i < array_id2.length; i++) {
			array_hm.put(array_id2[i], array[i]);
		}
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(con);
		String key = spf.getString(pref_key, default_data);
		return array_hm.get(key);
	}

	public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

		private Preference mPrefSekisan;
		private Preference mPrefMoneyUsePerKwh;
		private Preference mPrefMoneyGenPerKwh;
		private Preference mPrefCurrentTime;
		private Preference mPrefComp, mPrefDisp;
		private Preference mPrefMonthComp, mPrefMonthDisp;
		private Preference mPrefOdekake;
		private Preference mPrefWifiSSID, mPrefWifiMac, mPrefWifiIP, mPrefWiSunID, mPrefTabMac, mPrefTabIP, mPrefVer;

		/**
		 * Kept in a field because SharedPreferences holds listeners weakly; an anonymous listener
		 * with no other reference could be collected. On each change, price keys are validated
		 * first, then display modes, then all summaries are redrawn.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ( key.equals(KEY_MONEY_USE_KWH) || key.equals(KEY_MONEY_GEN_KWH) ) {
					checkMoneyPerKwh(key);
				}
				checkDispGen();
				init();
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Registered here and again in onResume. Registering the same listener twice has no
			// extra effect, and onPause removes it.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);

			mPrefSekisan = findPreference(KEY_SEKISAN);
			mPrefMoneyUsePerKwh = findPreference(KEY_MONEY_USE_KWH);
			mPrefMoneyGenPerKwh = findPreference(KEY_MONEY_GEN_KWH);
			mPrefCurrentTime = findPreference(KEY_CURRENT_TIME);
			mPrefComp = findPreference(KEY_DAY_GRAPH_COMP);
			mPrefDisp = findPreference(KEY_DAY_GRAPH_DISP);
			mPrefMonthComp = findPreference(KEY_MONTH_GRAPH_COMP);
			mPrefMonthDisp = findPreference(KEY_MONTH_GRAPH_DISP);
			mPrefOdekake = findPreference(KEY_ODEKAKE_HANTEI);
			mPrefWifiSSID = findPreference(KEY_WIFI_SSID);
			mPrefWifiMac = findPreference(KEY_WIFI_MAC);
			mPrefWifiIP = findPreference(KEY_WIFI_IP);
			mPrefWiSunID = findPreference(KEY_WI_SUN_ID);
			mPrefTabMac = findPreference(KEY_TABLET_MAC);
			mPrefTabIP = findPreference(KEY_TABLET_IP);
			mPrefVer = findPreference(KEY_VERSION);
			// Only the company entry gets a click handler, and it opens the selection dialog.
			findPreference(KEY_COMPANY).setOnPreferenceClickListener(this);

			init();
		}

		/**
		 * Redraws every summary from current preference values and the static connection strings.
		 */
		final void init() {
			setSekisan();
			setDayGraph();
			setCurrentTime();
			setDatGraphDisp();
			setMonthGraph();
			setMonthGraphDisp();
			setOdekakeCheck();
			setMoneyUsePerKwh();
			setMoneyGenPerKwh();

			setTabWifiInfo();
		}

		/**
		 * Also called by the activity after the second reply, so the connection rows update
		 * without a full init.
		 */
		public void setTabWifiInfo() {
			mPrefWifiSSID.setSummary(Setting.mStrWifiSSID);
			mPrefWifiMac.setSummary(Setting.mStrWifiMac);
			mPrefWifiIP.setSummary(Setting.mStrWifiIP);
			mPrefWiSunID.setSummary(Setting.mStrWiSunID);
			mPrefTabMac.setSummary(Setting.mTabMac);
			mPrefTabIP.setSummary(Setting.mTabIP);
			mPrefVer.setSummary(Setting.mFWVer);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			DialogFragSetting dialog = new DialogFragSetting();
			dialog.show(getFragmentManager(), "");
			// Returning false leaves the preference's default click handling in place.
			return false;
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
		}

		/**
		 * Same id-to-label lookup as getDispData. If the stored id has no label, setSummary gets
		 * null and the summary is cleared.
		 */
		private void setListPrefData(int array_id, int array_id_id, String pref_key, Preference pref, String default_data) {
			String[] array = getResources().getStringArray(array_id);
			String[] array_id2 = getResources().getStringArray(array_id_id);
			HashMap<String, String> array_hm = new HashMap<String, String>();
			for (int i = 0; i < array_id2.length; i++) {
				array_hm.put(array_id2[i], array[i]);
			}
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String key = spf.getString(pref_key, default_data);
			pref.setSummary(array_hm.get(key));
		}

		private void setCurrentTime() {
			setListPrefData(R.array.array_now_time, R.array.array_now_time_id, KEY_CURRENT_TIME, mPrefCurrentTime, "a");
		}

		private void setSekisan() {
			setListPrefData(R.array.array_pref_sekisan, R.array.array_pref_sekisan_id, KEY_SEKISAN, mPrefSekisan, "day");
		}

		private void setDayGraph() {
			setListPrefData(R.array.array_comp, R.array.array_comp_id, KEY_DAY_GRAPH_COMP, mPrefComp, "day");
		}

		private void setDatGraphDisp() {
			setListPrefData(R.array.array_pref_graph_disp, R.array.array_pref_graph_disp_id, KEY_DAY_GRAPH_DISP, mPrefDisp, "use");
		}

		private void setMonthGraph() {
			// The default "month" differs from getCompMode's "day" fallback.
			setListPrefData(R.array.pref_array_disp_month, R.array.pref_array_disp_month_id, KEY_MONTH_GRAPH_COMP, mPrefMonthComp, "month");
		}

		private void setMonthGraphDisp() {
			setListPrefData(R.array.array_pref_graph_disp, R.array.array_pref_graph_disp_id, KEY_MONTH_GRAPH_DISP, mPrefMonthDisp, "use");
		}

		private void setOdekakeCheck() {
			setListPrefData(R.array.array_use_sensi, R.array.array_use_sensi_id, KEY_ODEKAKE_HANTEI, mPrefOdekake, "mid");
		}

		private void setMoneyUsePerKwh() {
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String f = spf.getString(KEY_MONEY_USE_KWH, "29.95");
			// Shows the raw stored string plus a unit string, so the summary shows exactly what
			// checkMoneyPerKwh last saved.
			mPrefMoneyUsePerKwh.setSummary(f + getString(R.string.setting_76));
		}

		private void setMoneyGenPerKwh() {
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String f = spf.getString(KEY_MONEY_GEN_KWH, "29.95");
			mPrefMoneyGenPerKwh.setSummary(f + getString(R.string.setting_76));
		}

		/**
		 * Rules for a price string: empty is reset to the default without a toast; more than 8
		 * characters, no number, or more than 3 integer digits, is reset to the default with a
		 * toast; more than 2 decimals is cut, not rounded. For example, "12.345" is stored as
		 * "12.34", and "1234.5" is reset to "29.95".
		 */
		final void checkMoneyPerKwh(String keyy) {
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String num = spf.getString(keyy, "29.95");

			if ( num.equals("") ) {
				spf.edit().putString(keyy, "29.95").commit();
				return ;
			}

			// Length is checked before parsing, so "10000000" (8 characters) passes here and
			// "123456789" is rejected at once.
			if ( num.length() > 8 ) {
				spf.edit().putString(keyy, "29.95").commit();
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.setting_80), Toast.LENGTH_SHORT).show();
				return ;
			}

			float fnum;
			try {
				// Float.valueOf also accepts exponent forms, so "1e2" becomes 100.0 and then
				// "100.0".
				fnum = Float.valueOf(num);
			} catch (NumberFormatException e) {
				// "." や "1.2.3" は数でない: 規定値に戻す
				spf.edit().putString(keyy, "29.95").commit();
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.setting_80), Toast.LENGTH_SHORT).show();
				return ;
			}
			// Going through float gives a canonical form, and for ordinary values it adds a
			// decimal part. For example, "30" becomes "30.0", so the "." branch below is the usual
			// path.
			// toPlainString: 0.0001 や 10000000 を指数表記 (1.0E-4, 1.0E7) にしない
			num = new BigDecimal(String.valueOf(fnum)).toPlainString();
			// The normalized form is saved before the range checks; a rejection below overwrites
			// it with the default.
			spf.edit().putString(keyy, num).commit();

			if ( num.contains(".") ) {

				String strNumSplit[] = num.split("\\.", 0);
				String moneyInt  = strNumSplit[0];
				String moneyDec = strNumSplit[1];

				// The sign counts as a digit: "-12.5" keeps "-12" and passes, while "-999.0" is
				// reset.
				if ( moneyInt.length() > 3 ) {
					spf.edit().putString(keyy, "29.95").commit();
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.setting_80), Toast.LENGTH_SHORT).show();
					return ;
				}

				// Small values can end up as zero. "0.0001" becomes 1.0E-4, then plain "0.00010",
				// and is cut to "0.00".
				if ( moneyDec.length() > 2 ) {
					moneyDec = moneyDec.substring(0, 2);
					num = moneyInt + "." + moneyDec;
					spf.edit().putString(keyy, num).commit();
				}

			} else {
				// Reached when the plain form has no point, as with "10000000", whose float prints
				// as 1.0E7 and plain as "10000000". At 8 digits that is reset.
				if ( num.length() > 3 ) {
					spf.edit().putString(keyy, "29.95").commit();
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.setting_80), Toast.LENGTH_SHORT).show();
					return ;
				}
			}
		}

		/**
		 * When generation display is off, any day or month display other than "use" is forced back
		 * to "use" and its summary redrawn. When it is on, nothing changes.
		 */
		final void checkDispGen() {
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean checkGen = spf.getBoolean(KEY_CHECK_GEN, DEFAULT_CHECK_GEN);

			if ( checkGen == false ) {

				String disp_day = spf.getString(KEY_DAY_GRAPH_DISP, "use");
				if ( disp_day.equals("use") == false ) {
					spf.edit().putString(KEY_DAY_GRAPH_DISP, "use").commit();
					setDatGraphDisp();
				}
				String disp_month = spf.getString(KEY_MONTH_GRAPH_DISP, "use");
				if ( disp_month.equals("use") == false ) {
					spf.edit().putString(KEY_MONTH_GRAPH_DISP, "use").commit();
					setMonthGraphDisp();
				}
			}

		}

	}

}
