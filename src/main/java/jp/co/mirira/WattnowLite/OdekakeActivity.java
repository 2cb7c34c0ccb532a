/*
 * Runs an outing check: a button press requests the current usage, then usage over the past 30
 * days, and compares the current use with a threshold taken from the 30-day data. mMode records
 * which reply is expected, so receiveMessage sends each OK reply to the step that made the
 * request, and that step sends the next request or ends the check. isClickable and mMode together
 * keep a second check from starting while one is running. Failures go through occurError, which
 * resends the current request until the base class's error limit is reached, then returns to idle
 * and shows dashes.
 */
package jp.co.mirira.WattnowLite;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

public class OdekakeActivity extends BaseConnectActivity{

	private TextView mTextResult;
	private TextView mTextNow;
	private TextView mTextMin;
	private TextView mTextDate;

	private LinearLayout mLayoutNow;
	private LinearLayout mLayoutMin;
	private ProgressBar mProgress;

	private ReceiveCommand mReceiveCommand;
	/**
	 * Which reply is awaited: MODE_CUR after the current-usage request, MODE_MIN30 after the
	 * 30-day request, MODE_NON when idle. receiveMessage and occurError both branch on it.
	 */
	private int mMode;

	private float mCurUse;
	/**
	 * Threshold shown beside the current use: the 30-day minimum times mPerRange, rounded to one
	 * decimal place.
	 */
	private float mJudgeUse;

	private static final int MODE_CUR = 0;
	private static final int MODE_MIN30 = 1;
	private static final int MODE_NON = 2;

	//判定の係数
	private float mPerRange = 1.0f;
	//1倍の時にこの値を乗じる
	private final float RANGE_LOW = 1.0f;
	//1.2倍の時にこの値を乗じる
	private final float RANGE_MID = 1.2f;
	//1.5倍の時にこの値を乗じる
	private final float RANGE_HIGH = 1.5f;

	private String mTabletID;

	/**
	 * Cleared when a check starts and set again only when the check finishes or gives up, so taps
	 * are ignored in between.
	 */
	private boolean isClickable = true;

	private WifiConnect mWifiConnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odekake);
		mContext = this;
		mWifiConnect = new WifiConnect(this);
		setTitle(R.string.top_menu_08);

		mReceiveCommand = new ReceiveCommand();
		
		mTextResult = (TextView)findViewById(R.id.odekake_text_result);
		mTextNow = (TextView)findViewById(R.id.odekake_text_now);
		mTextMin = (TextView)findViewById(R.id.odekake_text_past);
		mTextDate = (TextView)findViewById(R.id.odekake_text_date);

		setDate();

		mLayoutNow = (LinearLayout)findViewById(R.id.odekake_layout_now);
		mLayoutMin = (LinearLayout)findViewById(R.id.odekake_layout_min);
		mProgress = (ProgressBar)findViewById(R.id.odekake_loading);

		//係数を決める
		String hantei = Setting.getStringPref(this, Setting.KEY_ODEKAKE_HANTEI, "mid");
		// The default "mid" gives 1.2 and "low" gives 1.0. Any other stored value gives 1.5.
		if(hantei.equals("mid")){
			mPerRange = RANGE_MID;
		}else if(hantei.equals("low")){
			mPerRange = RANGE_LOW;
		}else{
			mPerRange = RANGE_HIGH;
		}

		mTabletID = Setting.getTabletID(this);
		mMode = MODE_NON;
		
		FrameLayout frame = (FrameLayout)findViewById(R.id.odekake_frame_top);
		mLayoutUnderConnect = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_under, frame, false);
	    setUnderUI();
		frame.addView(mLayoutUnderConnect);
	}

	@Override
	protected void onResume(){
		super.onResume();
		setTitle(R.string.top_menu_08);
	}

	@Override
	void receiveError(String code) {
		mIsTimeout = false;
		occurError();
	}

	@Override
	void startConnect() {
	}

	@Override
	void stopConnect() {	
	}

	@Override
	public void receiveMessage(String message) {
		mIsTimeout = false;
		// A reply that fails to parse, or that carries a non-OK result, counts as a failure. Only
		// a good reply resets the consecutive error count.
		if(!mReceiveCommand.setData(message)){
			occurError();
			return;
		}
		
		if(mReceiveCommand.getResultNum() != ReceiveCommand.RESULT_OK){
			occurError();
			return;
		}
		mErrorCount = 0;

		// A reply that arrives in MODE_NON is dropped.
		if(mMode == MODE_CUR){
			checkMessageG_CUR(message);
		}else if(mMode == MODE_MIN30){
			checkMessageG_WATT(message);
		}
	}
	
	@Override
	void sendErrorDisConnect() {
	}
	
	@Override
	public void timeOut() {
		// Marks the failure as a timeout before counting it, while receiveError clears the flag.
		mIsTimeout = true;
		occurError();
	}


	private void sendG_CUR(){
		mMode = MODE_CUR;
		String code = SendCommand.getG_CUR(mTabletID);
		send(code);
	}

	private void sendG_WATT(){
		mMode = MODE_MIN30;
		Calendar calendar = Calendar.getInstance();
		//30日前
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		// Asks for data with CNT 30, starting from the date 30 days before now.
		String code = SendCommand.getG_WATT(mTabletID, calendar, 30);
		send(code);
	}

	private void setDate(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String date = DateFormat.format("yyyy/MM/dd kk:mm", Calendar.getInstance()).toString();
				mTextDate.setText(date);
			}
		});
	}

	private void showLoading(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(ProgressBar.VISIBLE);
			}
		});
	}

	private void dismissLoading(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(ProgressBar.INVISIBLE);
			}
		});
	}

	public void onClickCheck(View view){
		// Does nothing unless the device link is up and no check is running. The old result is
		// hidden and the spinner shown before the first request goes out.
		if(mWifiConnect.isConnectingWattnow()){
			if(isClickable){
				isClickable = false;
				if(mMode == MODE_CUR || mMode == MODE_MIN30){
					//取得処理中は何もしない
				}else{
					hiddenLayout();
					showLoading();
					sendG_CUR();
				}
			}
		}
	}

	//表示を消す
	private void hiddenLayout(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLayoutNow.setVisibility(ProgressBar.INVISIBLE);
				mLayoutMin.setVisibility(ProgressBar.INVISIBLE);
				mTextResult.setText("");
			}
		});
	}

	private void setLayout(boolean isSuccess){
		mLayoutNow.setVisibility(ProgressBar.VISIBLE);
		mLayoutMin.setVisibility(ProgressBar.VISIBLE);

		// Only a current use strictly above the threshold stops the outing; equal values count as
		// OK. For example, 3.0 against 2.9 shows the orange stop message.
		if(mCurUse > mJudgeUse){
			//お出掛け中止
			mTextNow.setTextColor(mContext.getResources().getColor(R.color.dark_orange));
			mTextResult.setText(mContext.getString(R.string.odekake_05));
			mTextResult.setTextColor(mContext.getResources().getColor(R.color.dark_orange));
			mTextNow.setTextColor(mContext.getResources().getColor(R.color.dark_orange));
		}else{
			//お出掛けOK
			mTextNow.setTextColor(Color.BLACK);
			mTextResult.setText(mContext.getString(R.string.odekake_04));
			mTextResult.setTextColor(mContext.getResources().getColor(R.color.dark_green));
			mTextNow.setTextColor(mContext.getResources().getColor(R.color.dark_green));
		}

		mTextNow.setText(String.valueOf(mCurUse));
		mTextMin.setText(String.valueOf(mJudgeUse));
	}

	//失敗の時に画面の表示を変える
	private void setLayoutFail(){
		mLayoutNow.setVisibility(ProgressBar.INVISIBLE);
		mLayoutMin.setVisibility(ProgressBar.INVISIBLE);
		mTextResult.setText("");
		mTextResult.setTextColor(Color.BLACK);
		mTextNow.setText("-");
		mTextNow.setTextColor(Color.BLACK);
		mTextMin.setText("-");
	}

	private void updateData(final boolean isSuccess){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isSuccess){
					setLayout(isSuccess);
				}else{
					setLayoutFail();
				}
			}
		});
	}

	private void occurError(){
		// Below the base class's limit, the request of the current step is sent again. At the
		// limit, the counter, the mode and the click flag are reset so a new check can start, and
		// the failure layout is shown.
		mErrorCount++;
		Log.v("Odekake","連続エラー:"+mErrorCount);
		if(isMaxErrorCount()){
			Log.v("Odekake", "連続上限!");
			Toast.makeText(this, getString(R.string.error_01), Toast.LENGTH_SHORT).show();
			
			mErrorCount = 0;
			dismissLoading();
			isClickable = true;
			//次のチェックを受け付けるため待機状態へ戻す
			mMode = MODE_NON;
			updateData(false);
			Toast.makeText(this, "データの取得に失敗しました", Toast.LENGTH_SHORT).show();
			Log.v("button", "有効へ・・・");
		}else{
			if(mMode == MODE_CUR){
				sendG_CUR();
			}else{
				sendG_WATT();
			}
		}
	}

	private void checkMessageG_CUR(String message){
		// Stores the current use and moves straight on to the 30-day request.
		mCurUse = mReceiveCommand.getUse();
		mMode = MODE_MIN30;
		sendG_WATT();
	}

	private void checkMessageG_WATT(String message){
		mJudgeUse = mReceiveCommand.getUseMin() * mPerRange;

		// The BigDecimal is built from the float's decimal string. So with RANGE_LOW, a minimum of
		// 1.25 stays 1.25, and HALF_UP turns it into 1.3.
		BigDecimal bigDecimal = new BigDecimal(String.valueOf(mJudgeUse));
		//小数点第2位で四捨五入
		mJudgeUse = bigDecimal.setScale(1, RoundingMode.HALF_UP).floatValue();

		// Re-enabling clicks and returning to MODE_NON ends the check, so the next tap starts a
		// fresh one.
		isClickable = true;
		updateData(true);
		dismissLoading();
		mMode = MODE_NON;
	}
}
