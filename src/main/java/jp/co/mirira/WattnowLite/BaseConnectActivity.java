/*
 * Base activity for screens that talk to ConnectService through Messengers and react to Wi-Fi
 * changes. onResume creates WifiConnect, registers a connectivity receiver when mShowUnderView is
 * set, and binds the service; onPause hides the banner, unbinds, clears both messengers and
 * unregisters. send first looks for a stored reply in the database and answers from it. Otherwise
 * it checks the Wattnow link and posts the command to the service. Service replies arrive on
 * ReplyHandler, are stored together with the last sent command, and are passed to the subclass's
 * receiveMessage. A bottom banner slides in to show the connected or disconnected state.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.co.mirira.WattnowLite.Database.DBCommandDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

/**
 * The activity is its own ServiceConnection, so the same this is passed to bindService and
 * unbindService.
 */
public abstract class BaseConnectActivity extends Activity implements
		ServiceConnection {

	// UNDER VIEW text
	protected TextView mTextUnder;
	// UNDER VIEW　layout
	protected LinearLayout mLayoutUnderConnect;

	// Messenger
	private Messenger mMessenger;
	/**
	 * mMessenger targets the service; mReplyMessenger is set as replyTo on each outgoing message.
	 * Both are null while unbound, which is what the send paths check.
	 */
	private Messenger mReplyMessenger;

	// Context
	protected Context mContext;

	// WifiConnect
	protected WifiConnect mWifiConnect;
	// DialogFinish
	protected boolean mDidFinish;

	// エラータ
	protected int mErrorCount = 0;
	/**
	 * When true, reaching the error limit in isMaxErrorCount also calls disConnectWattnow.
	 */
	protected boolean mIsTimeout = false;
	// アンダービュー表示
	protected boolean mShowUnderView = true;

	// 初回画面フラグ
	protected boolean mIsHajimeActivity = false;
	// TOP ACTIVITYフラグ
	protected boolean mIsTopActivity = false;

	// 送信wコマンド
	private String mSendCommand = "";

	/**
	 * Handler.
	 */
	private static class ReplyHandler extends Handler {

		/**
		 * A weak reference lets a finished activity be collected while replies are still queued;
		 * such replies are then dropped.
		 */
		private final WeakReference<BaseConnectActivity> activity;

		public ReplyHandler(BaseConnectActivity activity) {
			this.activity = new WeakReference<BaseConnectActivity>(activity);
		}

		@Override
		public void handleMessage(Message pMsg) {
			BaseConnectActivity _activity = activity.get();
			if (_activity != null) {
				// メソッド呼び出しなど
				switch (pMsg.what) {
				case 0:
					_activity.receive(pMsg.obj.toString());
					break;
				case 1:
					_activity.timeOut();
					break;
				default:
					_activity.receiveError("");
					break;
				}
			}
		}
	}

	/**
	 * network broadcast receiver.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Screens without the banner layout ignore connectivity changes.
			if (mLayoutUnderConnect == null)
				return;

			// ネットワーク切断時はDisconnectUnder表示
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				// When connected to Wattnow and the banner is showing, it is hidden, a connect is
				// started if the service is bound, and the connect banner returns only on the top
				// activity. Every other case stops the connection and may show the disconnect
				// banner.
				if (info.isConnected()) {
					// WattnowとつながってもWattnowとつなげたわけではない可能性あり

					// Wattnowとつながってればコネクトし始める
					if (mWifiConnect.isConnectingWattnow()) {

						// Wattnowと繋がったら接続アンダービュー表示
						if (mLayoutUnderConnect.getVisibility() == View.VISIBLE) {
							mLayoutUnderConnect.setVisibility(View.INVISIBLE);

							startConnectCheck();
							// TOP ACTIVITYの時は表示
							if(mIsTopActivity){
								showUnderConnect();
							}
						}

					} else {
						// ない場合
						stopConnect();
						// The disconnect banner is shown when none is visible, or always on the
						// top activity.
						if (mLayoutUnderConnect.getVisibility() != View.VISIBLE || mIsTopActivity) {
							showUnderDisconnect();
						}

					}
				} else {
					stopConnect();
					if (mLayoutUnderConnect.getVisibility() != View.VISIBLE || mIsTopActivity) {
						showUnderDisconnect();
					}
				}
			}
		}
	};

	@Override
	public void onUserLeaveHint() {
	}

	/**
	 * Disconnect Under.
	 */
	private void showUnderDisconnect() {
		// Nullじゃない場合のみ
		if (mLayoutUnderConnect == null)
			return;
		// Wattnow設定アリの場合のみ表示
		if (mWifiConnect.isConfiguredWattnow()) {

			// Setting INVISIBLE first makes setUnderAnimation switch it to VISIBLE, so the slide
			// plays each time.
			mLayoutUnderConnect.setVisibility(View.INVISIBLE);
			mTextUnder.setText(R.string.under_disconnect);
			setUnderAnimation();
		}
	}

	/**
	 * Connect Under.
	 */
	private void showUnderConnect() {
		// Nullじゃない場合のみ
		if (mLayoutUnderConnect == null)
			return;

		// Wattnow設定アリの場合のみ表示
		if (mWifiConnect.isConfiguredWattnow()) {
			mLayoutUnderConnect.setVisibility(View.INVISIBLE);
			mTextUnder.setText(R.string.under_connect);
			setUnderAnimation();
		}
	}

	private void setUnderAnimation() {
		// The banner slides up from 120 px below its place, after a 500 ms delay, over 300 ms.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f,
				120f, 0.0f);
		translate.setStartOffset(500); // デレイ
		translate.setDuration(300); // 移動時間
		mLayoutUnderConnect.setAnimation(translate);

		if (mLayoutUnderConnect.getVisibility() != View.VISIBLE) {
			mLayoutUnderConnect.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Disconnect Under UI.
	 */
	protected void setUnderUI() {
		// Nullじゃない場合のみ
		if (mLayoutUnderConnect != null) {
			// テキストとボタンのUI設定
			mTextUnder = (TextView) mLayoutUnderConnect
					.findViewById(R.id.layout_under_text);
			Button _button = (Button) mLayoutUnderConnect
					.findViewById(R.id.layout_under_button);
			// The banner button opens the system Wi-Fi settings screen.
			_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent _intent = new Intent();
					_intent.setAction(Settings.ACTION_WIFI_SETTINGS);
					startActivity(_intent);
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Created before the receiver is registered, because the receiver and the banner methods
		// read mWifiConnect.
		mWifiConnect = new WifiConnect(this);
		if (mShowUnderView) {
			// ネットワーク切断検知登録
			IntentFilter _intentFilter = new IntentFilter();
			_intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mBroadcastReceiver, _intentFilter);

			// Wattnowにつなげてるかチェックしてアンダービュー設定
			if (!mWifiConnect.isConnectingWattnow()) {
				// Disconnectアンダービュー表示
				showUnderDisconnect();
			} else {
				if (mIsTopActivity) {
					// つなげてる場合は接続アンダービュー（TOP ACVTIVITY実行時）
					showUnderConnect();
				}
			}
		}
		// Binding is asynchronous; the messengers exist only once onServiceConnected runs.
		startConnectService();

	}

	abstract void stopConnect();

	abstract void sendErrorDisConnect();

	abstract void timeOut();

	abstract void startConnect();

	protected void disConnectWattnow() {
		// 切断処理

	}

	/**
	 * 連続エラータ数で切断処理.
	 */
	protected boolean isMaxErrorCount() {
		// コネクトエラータ連続エラー回数
		int _errorRenzokuCount = Integer.parseInt(Setting.getStringPref(this,
				Setting.KEY_RENZOKU_ERROR, "5"));

		if (mErrorCount >= _errorRenzokuCount) {
			if (mIsTimeout) {
				disConnectWattnow();
			}
			return true;
		}
		return false;
	}

	/**
	 * トースト表示.
	 */
	protected void showToast(String text) {
		Toast _toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		_toast.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mShowUnderView) {
			if (mLayoutUnderConnect != null) {
				mLayoutUnderConnect.setVisibility(View.INVISIBLE);
			}
		}

		// onResume bound the service, so it is unbound even when the bind has not connected yet
		// (mMessenger still null): no late onServiceConnected then reaches a paused screen.
		finishConnectService();
		mMessenger = null;
		mReplyMessenger = null;
		// 登録したのはアンダービュー表示時のみ
		if (mShowUnderView) {
			// The same condition as registration is required, because unregistering a receiver
			// that was never registered throws IllegalArgumentException.
			unregisterReceiver(mBroadcastReceiver);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			// Releasing the back key clears mDidFinish.
			mDidFinish = false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ServiceのConnectionクラス開始.
	 */
	private void startConnectCheck() {
		// wattnowつながってたら
		if (mWifiConnect.isConnectingWattnow() && mMessenger != null) {
			startConnect();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v("BaseConnectActivity", "サービスに接続");
		// Each connection builds a new reply handler bound to this activity.
		mMessenger = new Messenger(service);
		mReplyMessenger = new Messenger(new ReplyHandler(this));
		// つながってたら
		startConnectCheck();
		startedService();
	}

	/**
	 * サービス開始したあとにやる処理.
	 */
	protected void startedService() {
		// アクティビティ固有処理書く
		return;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v("BaseConnectActivity", "サービスと遮断");
		mMessenger = null;
		mReplyMessenger = null;

	}

	/**
	 * 受信後ののデータ処理中継.
	 */
	private void receive(String pReturn) {
		// DBにコマンド登録
		DBHelper _dbHelper = new DBHelper(this);
		// The reply is stored with mSendCommand, the last command sent, and the tablet ID before
		// the subclass sees it.
		SQLiteDatabase _db = _dbHelper.getWritableDatabase();
		DBCommandDao _dcd = new DBCommandDao(this, _db);
		_dcd.insertCommand(pReturn, mSendCommand, Setting.getTabletID(this));
		_db.close();
		// アクティビティ固有処理呼び出し
		receiveMessage(pReturn);
	}

	/**
	 * 送信.
	 */
	protected void send(String pMessage) {
		send(pMessage, 0);
	}

	/**
	 * 送信.
	 */
	protected void sendBroadCast(String pMessage) {
		// Unlike send, this records the command but skips the stored-reply lookup and the Wattnow
		// check, and always uses what = 1.
		mSendCommand = pMessage;
		if (mMessenger == null) {
			Log.v("BaseConnectActivity", "送信している途中に画面が閉じた?");
			return;
		} else {
			try {
				Message msg = Message.obtain(null, 1, pMessage);
				msg.replyTo = mReplyMessenger;

				mMessenger.send(msg);
			} catch (RemoteException e) {
				receiveError("送信エラー");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 送信.
	 */
	protected void send(String pMessage, int pWhat) {

		mSendCommand = pMessage;
		String recorded = getRecordedCommand(pMessage);

		// A stored reply is answered at once through receiveMessage; no service message is sent
		// and receive is bypassed, so nothing is stored again.
		if (!recorded.equals("")) {
			Log.v("BaseConnectActivity", "データベースから取得" + recorded);
			receiveMessage(recorded);

		} else {
			// ワットナウに接続しているかチェック。接続してないならエラー
			if (!isConnectedWattnow()) {
				Log.v("ConnectService", "wattnowと接続されていない");
				// エラーメッセージだけ中継
				sendErrorDisConnect();
				return;
			}

			if (mMessenger == null) {
				Log.v("BaseConnectActivity", "送信している途中に画面が閉じた?");
				return;
			} else {
				try {
					Log.v("BaseConnectActivity", "コマンドを送信してデータを取得へ");

					// pWhat is passed through to the service unchanged; the one-argument send uses
					// 0.
					Message msg = Message.obtain(null, pWhat, pMessage);
					msg.replyTo = mReplyMessenger;

					mMessenger.send(msg);
				} catch (RemoteException e) {
					receiveError("送信エラー");
					e.printStackTrace();
				}
			}
		}
	}

	// DBからコマンドを取得
	private String getRecordedCommand(String pMessage) {
		// DBにコマンドチェック
		DBHelper _dbHelper = new DBHelper(this);
		SQLiteDatabase _db = _dbHelper.getWritableDatabase();
		DBCommandDao _dcd = new DBCommandDao(this, _db);
		String _recorded = _dcd.getRecordedCommand(pMessage);
		_db.close();

		// mHasExp is read after the lookup. An expired record is dropped only while connected;
		// when offline it is still returned.
		if (_dcd.mHasExp && mWifiConnect.isConnectingWattnow()) {
			// 期限切れかつ接続中なら記録を使わない
			_recorded = "";
		}
		return _recorded;
	}

	private boolean isConnectedWattnow() {
		WifiConnect _wifiConnect = new WifiConnect(this);
		// The first screen checks the link with the isConnectingWattnowHajime variant on a fresh
		// WifiConnect.
		if (mIsHajimeActivity) {
			return _wifiConnect.isConnectingWattnowHajime();
		} else {
			return _wifiConnect.isConnectingWattnow();
		}
	}

	/**
	 * コネクトサービス開始.
	 */
	protected void startConnectService() {
		Intent _intent = new Intent(this, ConnectService.class);
		bindService(_intent, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * コネクトサービス終了.
	 */
	protected void finishConnectService() {
		// Pairs with the bind in startConnectService through the same ServiceConnection.
		unbindService(this);
	}

	/**
	 * 以下はサブクラスのアクティビティで定義する.
	 */
	/*************************************************************************/
	/**
	 * 受信後ののデータ処理（本命）.
	 */
	abstract void receiveMessage(String pReturn);

	/**
	 * エラー受信後ののデータ処理（本命）.
	 */
	abstract void receiveError(String pReturn);

}
