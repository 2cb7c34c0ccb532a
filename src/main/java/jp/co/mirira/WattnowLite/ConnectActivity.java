/*
 * Shows the state of two links as icons: tablet to adapter (TB-ADP) and adapter to meter (ADP-SM).
 * Each link has a connect or disconnect icon and an antenna-level icon. Between onResume and
 * onPause, Wi-Fi scan broadcasts rate the RSSI of any SSID containing "wattnow" and update the
 * TB-ADP icons. Once the base class reports a wattnow connection, a 3-second timer on the main
 * thread keeps sending G_COM commands, and receiveMessage turns the replies into ADP-SM icons.
 * Timeouts, send errors or a lost connection switch both links to disconnect icons, and mLevel
 * carries the last TB-ADP antenna level between these paths.
 */
package jp.co.mirira.WattnowLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends BaseConnectActivity {

	// ローカル変数
	private ImageView mImageConnectADP2SM;
	private ImageView mImageConnectTB2ADP;
	private ImageView mImageAnntenaADP2SM;
	private ImageView mImageAnntenaTB2ADP;
	
	private ReceiveCommand mReceiveCommand;
	private WifiManager mWifiManager;
	private WifiReceiver mWifiReceiver;
	
	private Timer mTimer;				// タイマーインスタンス
	private Handler mHandler;			// タイマーハンドラー
	
	/**
	 * Last TB-ADP antenna level, from 0 to 4. The scan receiver, connectTB2ADP and receiveMessage
	 * write it, and setDisconnectView reuses it when redrawing.
	 */
	private int mLevel = 0;
	/**
	 * Read from preferences in onCreate and placed in every G_COM command; it stays empty if the
	 * preference is unset.
	 */
	private String mTabletID = "";
	
	// タイマー設定
	private int TIMER_INTERVAL = 3000;
	
	// 定数
	private static final int R_ID_IMAGE_CONNECT     = R.drawable.icon017;
	private static final int R_ID_IMAGE_ANNTENA_L_1 = R.drawable.icon012;
	private static final int R_ID_IMAGE_ANNTENA_L_2 = R.drawable.icon013;
	private static final int R_ID_IMAGE_ANNTENA_L_3 = R.drawable.icon014;
	private static final int R_ID_IMAGE_ANNTENA_L_4 = R.drawable.icon015;
	private static final int R_ID_IMAGE_ANNTENA_L_0 = R.drawable.icon009;
	
	private static final int R_ID_IMAGE_DISCONNECT  = R.drawable.icon016;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_connect);
		
		// タブレットIDを取得する
		mTabletID = Setting.getStringPref(this, Setting.KEY_TABLETID, "");
		
		setTitle(R.string.top_menu_01);
	    
		// 子システム(ADP-SM)イメージの状態を保持する
	    mImageConnectADP2SM = (ImageView)findViewById(R.id.connect_image_adp_sm);
	    
	    // 親システム(TB-ADP)イメージの状態を保持する
	    mImageConnectTB2ADP = (ImageView)findViewById(R.id.connect_image_tb_adp);
	    
	    // 子システム(ADP-SM)のアンテナイメージの状態を保持する
	    mImageAnntenaADP2SM = (ImageView)findViewById(R.id.connect_image_anntena_adp_sm);
	    
	    // 親システム(TB-ADP)のアンテナイメージの状態を保持する
	    mImageAnntenaTB2ADP = (ImageView)findViewById(R.id.connect_image_anntena_tb_adp);
	    
	    // 受信コマンド解析用
	    mReceiveCommand = new ReceiveCommand();
	    
	    // WiFi情報を取得
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		mWifiReceiver = new WifiReceiver();
		// Results come back through the SCAN_RESULTS_AVAILABLE_ACTION broadcast, which
		// WifiReceiver sees only while it is registered between onResume and onPause.
		mWifiManager.startScan();
		
		// タイマー設定
		mHandler = new Handler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 接続先ネットワークの取得
		registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// タイマーストップ
		stopTimerTask();
		
		// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mWifiReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	///////////////////////////////
	// タイマー処理
	//////////////////////////////
	/**
	 * タイマーセット
	 */
	private void setTimerTask() {
		
		// Cancels any earlier Timer, so only one periodic check is active at a time.
		stopTimerTask();
		
		// タイマーセット
		mTimer = new Timer();
		// Timer threads must not touch views, so each tick is handed to mHandler; a delay of 0
		// runs the first check at once, then one every TIMER_INTERVAL ms.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						checkConnect();
					}
				});
			}
		}, 0, TIMER_INTERVAL);
	}
	
	/**
	 * タイマーキャンセル
	 */
	private void stopTimerTask() {
		
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * WiFi接続チェック
	 */
	private void checkConnect() {
		
		// ネットワーク接続状態の取得
		if ( mWifiConnect.isConnectingWattnow() ) {
			
			// G_COMコマンド送信
			sendG_COM();
			return;
		}
		else {
			
			// Connection lost: both links show disconnected and polling stops. connectTB2ADP
			// starts the timer again once a later scan sees the wattnow connection.
			setDisconnectView();
			
			// タイマーキャンセル
			stopTimerTask();
			
			// ネットワーク切断
			setDisconnectView();
			return;
		}
	}
	
	
	/**
	 * 子システム接続状態設定
	 * @param boolean 接続状態
	 * @param int     アンテナレベル
	 */
	private void connectADP2SM(final boolean isConnected, final int level) {
		
		// Called from the scan receiver, the message callback and setDisconnectView, so view
		// changes are forced onto the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if ( isConnected ) {
					
					mImageConnectADP2SM.setImageResource(R_ID_IMAGE_CONNECT);
				}
				else {
					
					mImageConnectADP2SM.setImageResource(R_ID_IMAGE_DISCONNECT);
				}
				
				mImageAnntenaADP2SM.setImageResource(getAnntenaIcon(level));
			}
		});
	}
	
	/**
	 * 親システム接続状態設定
	 * @param boolean 接続状態
	 * @param int     アンテナレベル
	 */
	private void connectTB2ADP(final boolean isConnected, final int level) {

		// Stored before posting, because the Runnable reads the field when it runs.
		// setDisconnectView passes mLevel back in, so only the link icon changes.
		mLevel = level;
		
		runOnUiThread(new Runnable() {
			public void run() {
				if ( isConnected ) {
					mImageConnectTB2ADP.setImageResource(R_ID_IMAGE_CONNECT);
				}
				else {
					mImageConnectTB2ADP.setImageResource(R_ID_IMAGE_DISCONNECT);
				}
				
				mImageAnntenaTB2ADP.setImageResource(getAnntenaIcon(mLevel));
			}
		});
		
		// タイマーセット
		if ( mWifiConnect.isConnectingWattnow() ) {
			// Polling starts only if no timer is running, so repeated scan results don't reset its
			// schedule.
			if ( mTimer == null ) {
				setTimerTask();
			}
		}
		
	}

	/**
	 * G_COMコマンド送信
	 */
	private void sendG_COM() {
		// The reply comes back through receiveMessage, which reads its status as the ADP-SM level.
		String command = SendCommand.getG_COM(mTabletID, "920");
		send(command);
	}
	
	/**
	 * アンテナアイコン取得
	 * @param  int level
	 * @return int resource id
	 */
	private int getAnntenaIcon(int level) {
		
		// Levels 1 to 4 get their own icons; 0 and any other value, whether negative or above 4,
		// get the level-0 icon.
		int resourceId = R_ID_IMAGE_ANNTENA_L_0;
		switch ( level ) {
		case 4:
			resourceId = R_ID_IMAGE_ANNTENA_L_4;
			break;
		case 3:
			resourceId = R_ID_IMAGE_ANNTENA_L_3;
			break;
		case 2:
			resourceId = R_ID_IMAGE_ANNTENA_L_2;
			break;
		case 1:
			resourceId = R_ID_IMAGE_ANNTENA_L_1;
			break;
		}
		return resourceId;
	}
	
	/**
	 * 切断アイコンに変更
	 */
	private void setDisconnectView() {
		// The ADP-SM link drops to level 0, while the TB-ADP link keeps its last antenna level and
		// only its link icon switches to disconnected.
		runOnUiThread(new Runnable() {
			public void run() {
				connectTB2ADP(false, mLevel);
				connectADP2SM(false, 0);
			}
		});
	}
	

	/**
	 * スキャン結果
	 *
	 */
	private class WifiReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every result is checked, and each SSID containing "wattnow" updates the TB-ADP icons
			// in turn, so with several matches the last one in the list decides.
			List<ScanResult> array = mWifiManager.getScanResults();
			
			for ( int i = 0; i < array.size(); i ++ ) {
				String word = "wattnow";
				if ( array.get(i).SSID.contains(word) ) {
					// 接続先表示とアンテナ線設定
					ScanResult sr = array.get(i);
				    int level = sr.level;
				    
				    // RSSIからアンテナレベルを決定
				    int antenaLevel;
				    // A higher RSSI in dBm gives more bars. For example, -60 passes -78 and gives
				    // 4; -80 fails -78 but passes -89 and gives 3; -110 gives 1; -121 or lower
				    // gives 0.
				    if ( -50 < level ) {
				    	antenaLevel = 4;
				    }
				    else if ( -78 < level ) {
				    	antenaLevel = 4;
				    }
				    else if ( -89 < level ) {
				    	antenaLevel = 3;
				    }
				    else if ( -99 < level ) {
				    	antenaLevel = 2;
				    }
				    else if ( -121 < level ) {
				    	antenaLevel = 1;
				    }
				    else {
				    	antenaLevel = 0;
				    }
				    
				    mLevel = antenaLevel;
				    
				    // 接続先チェック
					boolean isConnecting = mWifiConnect.isConnectingWattnow();
					
					// An RSSI of exactly 0 is treated as no signal and shown at level 0, although
					// the chain above rated it 4.
					if ( level == 0 ) {	// WiFi切断
						connectTB2ADP(isConnecting, 0);
					}
					else {				// Wi-Fi接続
						
						connectTB2ADP(isConnecting, antenaLevel);
					}
				}
			}
		}
	}

	/**
	 * Starts polling when the base class reports its service started; setTimerTask first cancels
	 * any timer already running.
	 */
	@Override
	protected void startedService() {
		
		// タイマーセット
		setTimerTask();
	}

	@Override
	void startConnect() {
		
	}

	@Override
	void stopConnect() {
		
	}

	@Override
	void receiveError(String command) {
	}

	@Override
	public void timeOut() {
		// 切断イメージに変更
		setDisconnectView();
	}
	
	@Override
	void sendErrorDisConnect() {
		
		// 切断イメージに変更
		setDisconnectView();
	}
	
	@Override
	public void receiveMessage(String command) {

		// 受信コマンドの解析
    	if ( mReceiveCommand.setData(command) ) {
			
    		if ( mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_COM) ) {
    			
    			int level;
    			try {
    				// The status is the ADP-SM antenna level: 0 means the meter is not connected,
    				// and "3" shows it connected with three bars.
    				level = Integer.parseInt(mReceiveCommand.getStat());
    			} catch (NumberFormatException e) {
    				return;
    			}
    			if ( level == 0 ) {
    				
    				// 子システム未接続
    				connectADP2SM(false, 0);
    			}
    			else {
    				
    				mImageConnectTB2ADP.setImageResource(R_ID_IMAGE_CONNECT);
    				
    				// 子システム接続
					connectADP2SM(true, level);
    			}
				
				// If no scan has given a TB-ADP level yet, a G_COM reply still proves that link
				// works, so level 2 is assumed and the link is shown connected.
				if ( mLevel == 0 ) {
					mLevel = 2;
					
					// 親システム接続
					connectTB2ADP(true, mLevel);
				}
    		}
    	}
	}

}
