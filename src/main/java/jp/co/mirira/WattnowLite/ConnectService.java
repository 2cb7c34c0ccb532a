/*
 * A background service that carries text commands between bound clients and a device over UDP.
 * Clients send Messages to its Messenger: what 0 sends a command and what 1 broadcasts one. While
 * no device IP is known, the command is held in mCommand and a G_STAT query is broadcast first. A
 * receiver thread on port 5100 takes the IP from the sender of every datagram, stops the 3-second
 * timeout and passes the text to reply. reply either finishes the G_STAT step, saving versions and
 * sending the held command, or forwards the text or timeout to the client's replyTo Messenger.
 */
package jp.co.mirira.WattnowLite;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.mirira.WattnowLite.Database.DBCommandDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

public class ConnectService extends Service {
	
    private static String TAG = "ConncetService";
    
    // ポート
    private static final int PORT_RECEIVE = 5100;	// 受信ポート
    private static final int PORT_SEND    = 6000;	// 送信ポート
    
    // 定数
    public static int RECEIVE_SUCCESS = 0;
    public static int RECEIVE_TIMEOUT = 1;
    public static int RECEIVE_ERROR   = 2;
	
	// ローカル変数
	private boolean mSendingG_STAT = false;
	
    private Messenger mMessenger;
    /**
     * Static and overwritten by the replyTo of each incoming Message, so replies go to the sender
     * of the latest request, or nowhere if it had no replyTo.
     */
    private static Messenger mReplyMessager = null;
    
    /**
     * Holds the command back while a G_STAT query runs; reply sends it to mWattnowIP once G_STAT
     * is answered.
     */
    private String mCommand = "";
    /**
     * One-shot delay in milliseconds after each send; if no datagram arrives in time, timeOut
     * reports RECEIVE_TIMEOUT.
     */
    private int mTimeOut = 3000;		// タイムアウト3秒
    private Timer mTimer;
    
	// スレッド
	private UDPReceiverThread mReceiver = null;
	// ADPのIP一時保存
	private String mWattnowIP = "";
	
	@Override
	public void onCreate() {
		// A service's onCreate runs on the main thread, so client requests are handled there and
		// network work has to move elsewhere.
		mMessenger = new Messenger(new MessageHandler(this));
		
		// 受信スレッド生成
		mReceiver = new UDPReceiverThread(PORT_RECEIVE);
		// Listening starts when the service is created, before any client binds, so no reply to
		// the first send is missed.
		mReceiver.start();
		
	}

	@Override
	public void onDestroy() {
		
		// 受信スレッドキャンセル
		if ( mReceiver != null ) {
			mReceiver.onCancel();
		}
		
		// タイマー停止
		stopTimer();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "bindされた");
		return mMessenger.getBinder();
	}
	
	
	/**
     * 送信コマンド処理
     * @param String command
     */
    private void sendCommand(String command) {
    	
    	// 送信コマンドを保存しておく
    	mCommand = command;
    	
    	// G_STATコマンド送信
    	if ( mWattnowIP.equals("") ) {
    		// コマンドの送信を保留し、G_STATのみ送信
        	mSendingG_STAT = true;
        	sendCommand(SendCommand.getG_STAT(Setting.getTabletID(getApplicationContext())), 
        			    Setting.getStringPref(this, Setting.KEY_BROADCAST_IP, "255.255.255.255"));
    	}
    	else {
    		// 送信コマンド送信
    		sendCommand(command, mWattnowIP); 
    	}    	
    }
    
    /**
     * コマンド送信処理
     * @param String command, String ipAddress
     */
    private void sendCommand(String command, final String ip) {
    	
    	// タイマーセット
    	startTimer();
    	
    	final String message = command;
    	// Each command gets a new thread, because socket I/O is not allowed on the main thread
    	// where the Handler runs.
    	new Thread(new Runnable() {
			public void run() {
				send(message, ip);
			}
		}).start();
    }

    /**
     * コマンド送信
     * @param String command
     * @param String ip
     */
    private void send(String command, String ipAddress) {
        // try-with-resources: the socket is closed also when bind, lookup or send throws
        try (DatagramSocket clientSocket = new DatagramSocket(null)) {
			// Address reuse is needed because the receiver thread already holds PORT_RECEIVE.
			// Binding here makes the datagram leave from port 5100 on its way to the device's port
			// 6000.
			clientSocket.setReuseAddress(true);
			clientSocket.setBroadcast(true);
			clientSocket.bind(new InetSocketAddress(PORT_RECEIVE));
			
			InetAddress address = InetAddress.getByName(ipAddress);
			
			// Encoded with the platform default charset.
			byte[] sendData = command.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, PORT_SEND);
			
			clientSocket.send(sendPacket);
			clientSocket.close();
			
			Log.v(TAG, "送信成功:" + ipAddress + " message:" + command);
	    	
		} catch (Exception e) {
			Log.v(TAG, "送信エラー");
			e.printStackTrace();
		}
    }
	
    /**
     * ワットノウDB情報更新
     * @param String ip
     */
	private void updateWattnowDB(String ip, String fwversion, String baseversion) {
		
		// データベースを読み書きモードで開く
		DBHelper helper = new DBHelper(this);
		// Opened per update and closed after it, so no database handle outlives the call.
		SQLiteDatabase db = helper.getWritableDatabase();

		DBCommandDao dao = new DBCommandDao(this, db);
		
		dao.updateWattnowG_STAT(
				Setting.getTabletID(this),
				ip,
				fwversion,
				baseversion);

		db.close();
	}
	
	/**
     * 受信したメッセージを送信
     */
    private void reply(String strMessage, int mode) {
    	
    	// Only a successful reply during the G_STAT step is handled here; timeouts and ordinary
    	// replies go to the client.
    	if ( mode == RECEIVE_SUCCESS && mSendingG_STAT ) {
    		
    		// 受信コマンド解析
    		ReceiveCommand rc = new ReceiveCommand();
    		rc.setData(strMessage);

    		// データ取得
    		if ( rc.isCorrectData(ReceiveCommand.MODE_G_STAT) ) {
    			
    			String fwv = rc.getFWversion();
    			// An empty firmware version leaves the stored preference as it was, but the
    			// database still gets whatever the reply held.
    			if ( !fwv.equals("") ) {
    				
    				// FWバージョン保存
    				Setting.setStringKeyPref(this, Setting.KEY_VERSION, fwv);
    			}
    			
    			// DB更新 (正しい応答の時だけ)
    			updateWattnowDB(rc.getIP(), rc.getFWversion(), rc.getBSV());
    		}
    		
    		// 送信コマンド送信
    		mSendingG_STAT = false;
			// The receiver thread has just set mWattnowIP from this reply's sender, so the held
			// command now goes straight to that address.
			sendCommand(mCommand, mWattnowIP);
    	}
    	else {
    		if ( mReplyMessager != null ) {
        		try {
					Message message = Message.obtain(null, mode, strMessage);
					mReplyMessager.send(message);
				} catch (RemoteException e) {
					Log.v(TAG, "受信コマンド返信エラー");
				}
        	}
    	}
    	
    	
    }
    
    /**
     * タイムアウト返信
     */
    private void timeOut() {
    	reply("タイムアウト", RECEIVE_TIMEOUT);
    }
    
    ///////////////////////////////////////////////////////////
    // タイマー処理
    ///////////////////////////////////////////////////////////
    /**
     * タイマーセット
     */
    private synchronized void startTimer() {
    	// Each send restarts the 3-second window.
    	stopTimer();
    	mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeOut();
			}
		}, mTimeOut);
    }
    
    /**
     * タイマーストップ
     */
    public synchronized void stopTimer() {
    	if ( mTimer != null ) {
    		mTimer.cancel();
    	}
    }
	
	/**
	 * 
	 * ハンドラーメッセージクラス
	 *
	 */
	private static class MessageHandler extends Handler {
        
        /**
         * A weak reference, so a queued message can't keep a destroyed service alive; once the
         * service is collected, requests are dropped.
         */
        private final WeakReference<ConnectService> service; 
 
        public MessageHandler(ConnectService service) { 
            this.service = new WeakReference<ConnectService>(service); 
        } 
 
        @Override
        public void handleMessage(Message msg) {
        	ConnectService target = service.get();
            // Set before the switch, so even a message with an unknown what value replaces the
            // reply target.
            ConnectService.mReplyMessager = msg.replyTo;
            
            switch (msg.what) {
            case 0:
            	// 送信
            	if ( target != null ) {
            		
            		// msg.obj must not be null; its toString() is the command text.
            		target.sendCommand(msg.obj.toString());
            	}
                break;
                
            case 1:
            	// ブロードキャスト送信
            	if ( target != null ) {
            		Log.v(TAG, "ブロードキャスト送信");
            		target.sendCommand(msg.obj.toString(),
            				           Setting.getStringPref(target, Setting.KEY_BROADCAST_IP, "255.255.255.255"));
            	}
            	break;
                
            default:
            	Log.v(TAG, "メッセージを受信");
            	super.handleMessage(msg);
		}
        }
    }
	
	/**
	 * UDP受信スレッドクラス
	 *
	 */
	public class UDPReceiverThread extends Thread {
		private static final String TAG = "ConncetService";

		DatagramSocket mDatagramRecvSocket = null;
		/**
		 * Loop flag; clearing it ends the loop only after the blocked receive returns or throws.
		 */
		boolean mIsArive = false;

		public UDPReceiverThread(int port) {
			Log.v("ConncetServicea", "create new Thread!");
			try {
				// If opening fails, the socket stays null, so the first receive in run throws and
				// the thread ends at once.
				mDatagramRecvSocket = new DatagramSocket(null);
				mDatagramRecvSocket.setReuseAddress(true);
				mDatagramRecvSocket.setBroadcast(true);
				mDatagramRecvSocket.bind(new InetSocketAddress(port));
				
				Log.w(TAG, "ソケットopen");
				
			} catch (Exception e) {
				Log.w(TAG, "ソケット生成失敗"+ e);
			}
		}

		public void start() {
			mIsArive = true;
			super.start();
		}

		/**
		 * スレッド停止
		 */
		public void onStop() {
			Log.w(TAG, "receiver onStop!!!");
			mIsArive = false;
		}

		/**
		 * クローズ処理
		 */
		public void onCancel() {
			if (!(mDatagramRecvSocket == null)) {
				if (!mDatagramRecvSocket.isClosed()) {
					Log.w(TAG, "ソケットclose");
					// Closing the socket makes a blocked receive throw, which is how onDestroy
					// ends the thread.
					mDatagramRecvSocket.close();
				}
				
				mDatagramRecvSocket = null;
			}
		}

		public void run() {
			byte[] receiveBuffer = new byte[1024];
			DatagramPacket receive = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			Log.v("ConncetServicea", "thread start!");
			
			try {
				while (mIsArive) {
					// A new buffer each time, so a short datagram can't keep leftover bytes from a
					// longer one; datagrams over 1024 bytes are cut off.
					receiveBuffer = new byte[1024];
					receive = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					
					// 受信
					mDatagramRecvSocket.receive(receive);
					
					// Decodes the whole 1024-byte buffer; trim then removes the trailing zero
					// bytes, so a 10-byte reply becomes just its 10 characters.
					String str = new String(receive.getData());
					Log.v("ConncetServicea", "thread receive:" + str.trim());
					
					InetAddress address = receive.getAddress();
					String ip = address.getHostAddress();
					
					// Whichever host sent this datagram becomes the address for later commands.
					mWattnowIP = ip;
					
					// タイマーストップ
					stopTimer();
					reply(str.trim(), RECEIVE_SUCCESS);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				if (mDatagramRecvSocket == null) {
					Log.v(TAG, "socket null");
				} else {
					Log.v(TAG, "socket error");
				}
			}
			Log.v("ConncetServicea", "thread finish!");
			
			// ソケットクローズ
			if (!(mDatagramRecvSocket == null)) {
				Log.w(TAG, "ソケットclose2");
				mDatagramRecvSocket.close();
				mDatagramRecvSocket = null;
			}
		}
	}
	
}
