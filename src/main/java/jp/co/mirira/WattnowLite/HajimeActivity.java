/*
 * Runs a first-time setup wizard as a sequence of fragments in one container, with mPage recording
 * the current step. onClickNext and onClickPrev branch on mPage, check input where needed, swap in
 * the next fragment through nextPage or prevPage, and then setButton relabels the two buttons for
 * the new step. Fragments report the chosen network through setWifiSelectResult1 and write mID and
 * mPass directly. save stores everything to preferences and the database at the end. Connection
 * callbacks from the base class are forwarded to the progress fragment tagged "CONNECTING".
 */
package jp.co.mirira.WattnowLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jp.co.mirira.WattnowLite.Database.DBCommandDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;
import jp.co.mirira.WattnowLite.Database.WattnowBean;

public class HajimeActivity extends BaseConnectActivity {

	private static final int LAYOUT_FRAGMENT = R.id.hajime_layout_fragment;
	private String mTabletID;
	private String mTextAdapter1 = "";
	private String mTextPass1 = "";
	/**
	 * Static and never recreated in this class, so fields set on it elsewhere survive until save
	 * fills in the rest and inserts it.
	 */
	public static WattnowBean mWattnowBean = new WattnowBean();

	/**
	 * Step ids kept in mPage; setButton and both click handlers switch on them, and
	 * PAGE_TEST_FINISH is reached only through setNextButton.
	 */
	public static final int PAGE_START_1 = 0;
	public static final int PAGE_START_2 = 1;
	public static final int PAGE_WATTNOW_CONNECT = 2;
	public static final int PAGE_SMART_CONNECT = 4;
	public static final int PAGE_SMART_CONNECTING = 5;
	public static final int PAGE_AP_SUCCESS = 6;
	public static final int PAGE_CLIENT_CONNECT = 7;
	public static final int PAGE_CLIENT_CONNECTING = 8;
	public static final int PAGE_CLIENT_SUCCESS = 9;
	public static final int PAGE_TEST_FINISH = 100;

	private int mPage;

	private Button mButtonPrev;
	private Button mButtonNext;

	/**
	 * Static so they can be written without a reference to the activity; onCreate clears them so
	 * values from an earlier run are not saved.
	 */
	public static String mID;
	public static String mPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hajime);

		Setting.setStringKeyPref(this, Setting.KEY_HAJIMENI_FIRST, "1");

		// Wi-Fiが無効なら有効にする
		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
		if(wm.isWifiEnabled() == false) {
			wm.setWifiEnabled(true);
		}

		setTitle(R.string.top_menu_10);
		mButtonPrev = (Button)findViewById(R.id.hajime_button_prev);
		mButtonNext = (Button)findViewById(R.id.hajime_button_next);

		mID = "";
		mPass = "";

		init();

		mIsHajimeActivity = true;
	}

	private void init() {
		// The first page is added rather than replaced and is not put on the back stack.
		mPage = PAGE_START_1;
		setButton();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// hajime_first defaults to true, so only the very first run shows start_string_01; it is
		// set to false right after, so every later launch shows start_string_01_2.
		boolean first = sp.getBoolean("hajime_first", true);
		String text;
		if(first == true) {
			text = getString(R.string.start_string_01);
		} else {
			text = getString(R.string.start_string_01_2);
		}
		FragStartString fragment = new FragStartString();
		Bundle bundle = new Bundle();
		bundle.putString("STRING1", text);
		bundle.putString("STRING2", getString(R.string.start_string_13));
		fragment.setArguments(bundle);
		getFragmentManager().beginTransaction().add(LAYOUT_FRAGMENT, fragment).commit();
		sp.edit().putBoolean("hajime_first", false).commit();

	}

	private void setButton() {
		// PAGE_TEST_FINISH is not listed and falls to default, showing both buttons. On
		// PAGE_AP_SUCCESS the next button is hidden, so the only way on is the prev button
		// labelled 完了, which onClickPrev turns into save and finish.
		switch(mPage) {
		case PAGE_START_1:
		case PAGE_START_2:
		case PAGE_WATTNOW_CONNECT:
		case PAGE_SMART_CONNECT:
		case PAGE_CLIENT_CONNECT:
		case PAGE_CLIENT_CONNECTING:
			setButtons(View.VISIBLE, View.GONE, "次へ", "");
			break;
		case PAGE_CLIENT_SUCCESS:
			setButtons(View.VISIBLE, View.GONE, "完了", "");
			break;
		case PAGE_AP_SUCCESS:
			setButtons(View.GONE, View.VISIBLE, "次へ", "完了");
			break;
		case PAGE_SMART_CONNECTING:
			setButtons(View.INVISIBLE, View.INVISIBLE, "", "");
			break;
		default:
			setButtons(View.VISIBLE, View.VISIBLE, "次へ", "前へ");
			break;
		}
	}

	/**
	 * Unlike setButton, setNextButton and setAPNextButton also move mPage, so the next onClickNext
	 * takes the matching branch: after setNextButton it finishes without saving, after
	 * setAPNextButton it goes to the completion page.
	 */
	public void setBackButton() {
		setButtons(View.GONE, View.VISIBLE, "", "戻る");
	}

	public void setNextButton() {
		setButtons(View.VISIBLE, View.GONE, "完了", "");
		mPage = PAGE_TEST_FINISH;
	}

	public void setAPNextButton() {
		setButtons(View.VISIBLE, View.GONE, "次へ", "");
		mPage = PAGE_CLIENT_CONNECTING;
	}

	/**
	 * The next button comes first in the arguments (rVis, rTitle) and the prev button second, the
	 * reverse of the field order.
	 */
	private void setButtons(int rVis, int lVis, String rTitle, String lTitle) {
		mButtonPrev.setVisibility(lVis);
		mButtonNext.setVisibility(rVis);
		mButtonPrev.setText(lTitle);
		mButtonNext.setText(rTitle);
	}

	public void onClickNext(View view) {
		// Every branch updates mPage before building its fragment, and the final setButton reads
		// the new value; when checkWattnowConnect or checkSMConnect reject the input they leave
		// mPage alone, so the buttons are redrawn unchanged.
		switch(mPage) {
		case PAGE_START_1:
			mPage = PAGE_START_2;
			FragStartString fragment = new FragStartString();
			Bundle bundle = new Bundle();
			bundle.putString("STRING1", getResources().getString(R.string.start_string_02));
			bundle.putString("STRING2", getString(R.string.start_string_13));
			fragment.setArguments(bundle);
			nextPage(fragment);
			break;
		case PAGE_START_2:
			// wattnow_Wi-Fi接続
			mPage = PAGE_WATTNOW_CONNECT;
			FragStartWifiConnect wifiFrag = new FragStartWifiConnect();
			nextPage(wifiFrag);
			break;
		case PAGE_WATTNOW_CONNECT:
			checkWattnowConnect();
			break;
		case PAGE_SMART_CONNECT:
			// 接続要求
			checkSMConnect();
			break;
		case PAGE_SMART_CONNECTING:
			// スマートメータ接続成功
			mPage = PAGE_AP_SUCCESS;
			FragStartString fragSMsuccess = new FragStartString();
			Bundle bundleSMsuccess = new Bundle();
			// MODE carries the page id PAGE_AP_SUCCESS to the fragment.
			bundleSMsuccess.putInt("MODE", mPage);
			bundleSMsuccess.putString("STRING1", getResources().getString(R.string.start_string_05_1));
			bundleSMsuccess.putString("STRING2", getString(R.string.start_string_18));
			fragSMsuccess.setArguments(bundleSMsuccess);
			nextPage(fragSMsuccess);
			break;
		case PAGE_AP_SUCCESS:
			mPage = PAGE_CLIENT_CONNECT;
			FragStartWifiSelect fragWifiSelect = new FragStartWifiSelect();
			Bundle bundle1 = new Bundle();
			bundle1.putString("STRING1", getResources().getString(R.string.start_string_06));
			bundle1.putString("STRING2", getString(R.string.start_string_18));
			fragWifiSelect.setArguments(bundle1);
			nextPage(fragWifiSelect);
			break;
		case PAGE_CLIENT_CONNECT:
			// 接続中
			mPage = PAGE_CLIENT_CONNECTING;
			FragStartProgress fragSend = new FragStartProgress();
			nextPage(fragSend);
			break;
		case PAGE_CLIENT_CONNECTING:
			// 起動設定完了
			mPage = PAGE_CLIENT_SUCCESS;
			FragStartString fragEnd = new FragStartString();
			Bundle bundle2 = new Bundle();
			bundle2.putString("STRING1", getResources().getString(R.string.start_string_07));
			bundle2.putString("STRING2", getString(R.string.start_string_13));
			fragEnd.setArguments(bundle2);
			nextPage(fragEnd);
			break;
		case PAGE_CLIENT_SUCCESS:
			// No break: after saving, control falls into PAGE_TEST_FINISH and the activity
			// finishes.
			save();
		case PAGE_TEST_FINISH:
			finish();
			break;
		}
		setButton();
	}

	public void onClickPrev(View view) {
		// Only the smart meter progress page and the AP success page react; on every other page
		// this only redraws the buttons.
		switch(mPage) {
		case PAGE_SMART_CONNECTING:
			// 戻るボタン
			mPage = PAGE_SMART_CONNECT;
			FragStartSmartMeter fragSMCon = new FragStartSmartMeter();
			prevPage(fragSMCon);
			break;
		case PAGE_AP_SUCCESS:
			// 完了ボタン: 保存して終了
			save();
			finish();
			break;
		}
		setButton();
	}

	private void save() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// re_ssid and re_pass come from checkWattnowConnect. An empty password falls back to the
		// SSID without its prefix, so wattnow_ABC123 gives ABC123. That same value is the default
		// tablet ID when pre_tabid is absent.
		String ssid = sp.getString("re_ssid", "");
		String pass = sp.getString("re_pass", "");
		Setting.setStringKeyPref(this, Setting.KEY_WATTNOW_NAME, ssid);
		if(pass.equals("")) {
			pass = ssid.replaceAll("wattnow_", "");
		}
		Setting.setStringKeyPref(this, Setting.KEY_WATTNOW_PASS, pass);
		Setting.setStringKeyPref(this, Setting.KEY_TABLETID, sp.getString("pre_tabid", pass));
		Setting.setStringKeyPref(this, Setting.KEY_SM_ID, mID);
		Setting.setStringKeyPref(this, Setting.KEY_SM_PASS, mPass);
		mWattnowBean.setWATT_NAME("自宅");
		mWattnowBean.setSERIALNO("");
		// The password value derived above is stored as the MAC address.
		mWattnowBean.setMAC_ADRS(pass);
		mWattnowBean.setCON_MODE("AP");
		mWattnowBean.setUSE_MONEY_ID(-1);
		mWattnowBean.setGEN_MONEY_ID(-1);

		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		DBCommandDao dao = new DBCommandDao(this, db);

		dao.insertWattnow(mWattnowBean);

		// The database is closed right after the single insert; the helper is not kept.
		db.close();

	}

	private void nextPage(Fragment fragment) {
		nextPage(fragment, "");
	}

	/**
	 * Each page goes onto the back stack with a left-to-right animation; the tag is empty except
	 * for the smart meter progress page.
	 */
	private void nextPage(Fragment fragment, String tag) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
		// 前ページのonStop(mID/mPass保存)を次ページのonCreateViewより先に (targetSdk 26以降は既定で並べ替えられる)
		transaction.setReorderingAllowed(false);
		transaction.replace(R.id.hajime_layout_fragment, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commit();
	}


	private void prevPage(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);
		transaction.replace(LAYOUT_FRAGMENT, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void checkWattnowConnect() {
		// mTextAdapter1 holds whatever setWifiSelectResult1 last received; empty or "-" means no
		// network, and an SSID without wattnow_ is rejected. A rejection only shows a toast and
		// leaves mPage on PAGE_WATTNOW_CONNECT.
		if(mTextAdapter1.equals("") || mTextAdapter1.equals("-")) {
			Toast.makeText(this, "Wi-Fiが接続されていません", Toast.LENGTH_SHORT).show();
		} else if(!mTextAdapter1.contains("wattnow_")) {
			Toast.makeText(this, "watt nowに接続されていません", Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			sp.edit().putString("re_ssid", mTextAdapter1).commit();
			// replaceAll reads wattnow_ as a regex, but it has no special characters, so the
			// prefix is removed literally wherever it occurs.
			sp.edit().putString("re_pass", mTextAdapter1.replaceAll("wattnow_", "")).commit();
			Setting.setStringKeyPref(this, Setting.KEY_TABLETID, mTextAdapter1.replaceAll("wattnow_", ""));
			mPage = PAGE_SMART_CONNECT;
			FragStartSmartMeter fragSMCon = new FragStartSmartMeter();
			nextPage(fragSMCon);
		}
	}

	private void checkSMConnect() {
		// The same mTextAdapter1 field is reused here, now holding the adapter name for the smart
		// meter; only emptiness is checked.
		if(mTextAdapter1.equals("")) {
			Toast.makeText(this, "アダプター名を入力して下さい", Toast.LENGTH_SHORT).show();
		} else {
			mPage = PAGE_SMART_CONNECTING;
			Bundle bundle = new Bundle();
			bundle.putString("SSID", mTextAdapter1);
			bundle.putString("PASS", mTextPass1);
			bundle.putInt("MODE", 1);
			FragStartProgress fragSMProg = new FragStartProgress();
			fragSMProg.setArguments(bundle);
			// The "CONNECTING" tag is how getProgressFragment finds this fragment to forward
			// connection callbacks.
			nextPage(fragSMProg, "CONNECTING");
		}
	}

	/**
	 * Values are only stored here; they are read when the user next presses a button.
	 */
	public void setWifiSelectResult1(String ssid, String pass) {
		mTextAdapter1 = ssid;
		mTextPass1 = pass;
	}

	private void showFinishDialog() {
		new AlertDialog.Builder(this)
		.setTitle("確認")
		.setMessage("設定を中断しますか？")
		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TopActivity.ignoreStartup = true;
				finish();
			}
		})
		.setNegativeButton("いいえ", null)
		.show();
	}

	public void saveTabletID() {
		Setting.setStringKeyPref(this, Setting.KEY_TABLETID, mTabletID);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of Back is caught. Returning false without calling super keeps the
		// default back handling from closing the activity, so leaving takes the dialog's はい, which
		// also sets TopActivity.ignoreStartup.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP) {
			showFinishDialog();
		    return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	void startConnect() {
	}

	@Override
	void stopConnect() {
	}

	/**
	 * Returns null when no fragment with that tag is found; the four callbacks below then drop the
	 * event, and receiveMessage still logs it.
	 */
	private FragStartProgress getProgressFragment() {
        return (FragStartProgress)getFragmentManager().findFragmentByTag("CONNECTING");
	}

	@Override
	void receiveMessage(String message) {
		Log.v("Receive", message);
        FragStartProgress fragment = getProgressFragment();
        if(fragment != null) {
        	fragment.receiveMessageFrag(message);
        }
	}

	@Override
	void timeOut() {
        FragStartProgress fragment = getProgressFragment();
        if(fragment != null) {
        	fragment.timeOutFrag();
        }
	}

	@Override
	void receiveError(String message) {
        FragStartProgress fragment = getProgressFragment();
        if(fragment != null) {
        	fragment.receiveErrorFrag(message);
        }
	}

	@Override
	void sendErrorDisConnect() {
        FragStartProgress fragment = getProgressFragment();
        if(fragment != null) {
        	fragment.sendErrorDisConnectFrag();
        }
	}

}
