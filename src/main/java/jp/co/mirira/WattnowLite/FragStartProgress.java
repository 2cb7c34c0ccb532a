/*
 * Shows a progress screen during device setup and then a success or failure screen. In smart-meter
 * mode it sends a chain of three commands through the host activity's broadcast, S_SM then G_STAT
 * then G_COM; each step advances only after receiveMessageFrag validates the reply to the command
 * last sent. A bad reply raises mErrorCount and resends the same command until the count passes
 * the preference limit. A Handler created on the UI thread carries the work: what 1 and 4 run the
 * attached Runnable, 2 shows success and 3 shows failure. Wi-Fi polling goes through MyTimerTask
 * and checkConnect, counting mLimit down.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FragStartProgress extends Fragment {
    
    private final String TAG = "FragStartProgress";
    
    /**
     * Chosen by the "MODE" argument; only the smart-meter mode starts the command chain here.
     */
    private final int MODE_WATTNOW = 0;
    private final int MODE_SMART_METER = 1;
    private int mMode = MODE_WATTNOW;
    
    private String mSSID;
    private String mPass;
    private String mTabletID;
    
    private TextView mText;
    private TextView mTextUnder;
    private TextView mTextView;
    private LinearLayout mLayoutLoading;
    private LinearLayout mLayoutFinish;
    
    private Timer mTimer;
    private WifiConnect mWifiConnect;
    /**
     * Remaining Wi-Fi polls. Starting at 40 with Wi-Fi never up, the 41st poll takes it to -1 and
     * reports failure.
     */
    private int mLimit;
    private int mErrorCount;

    private Handler mHandler;
      
    private ReceiveCommand mReceiveCommand;
    /**
     * The last command sent; replies are validated against it and errors resend it.
     */
    private int mSendMode;
    private int SEND_S_SM = 0;
    private int SEND_G_STAT = 1;
    private int SEND_G_COM = 2;
    
    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.frag_start_progress, null);
        
        mText = (TextView) view.findViewById(R.id.frag_start_progress_text_finish);
        mTextUnder = (TextView) view.findViewById(R.id.frag_start_progress_text_finish_under);
        mTextView = (TextView) view.findViewById(R.id.frag_start_progress_text_loading);
        
        mLayoutLoading = (LinearLayout) view.findViewById(R.id.frag_start_progress_layout_loading);
        mLayoutFinish = (LinearLayout) view.findViewById(R.id.frag_start_progress_layout_finish);
        
        mTabletID = Setting.getTabletID(getActivity());
        
        setLayout(true);
        
        Bundle bundle = getArguments();
        
        mWifiConnect = new WifiConnect(getActivity());
        mErrorCount = 0;
        
        // Created on the UI thread in onCreateView, so the success and failure messages posted
        // from the receive callbacks update views on that thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    ((Runnable)msg.obj).run();
                    break;
                case 2:
                    successConnect();
                    break;
                case 3:
                    failedConnect();
                    break;
                case 4:
                    ((Runnable)msg.obj).run();
                }
            }
        };
        // Keeps the screen on during setup; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        
        // Arguments are required, because getArguments() is used without a null check.
        mSSID = bundle.getString("SSID", "");
        mPass = bundle.getString("PASS", "");
        mMode = bundle.getInt("MODE", MODE_WATTNOW);
        mLimit = 40;
        
        switch (mMode) {
        case MODE_WATTNOW:
            break;
        case MODE_SMART_METER:
            mTextView.setText(getActivity().getString(R.string.start_string_23));
            // Smart-meter mode replaces the argument credentials with the ID and password held by
            // HajimeActivity and copies them into the shared bean.
            mSSID = HajimeActivity.mID;
            mPass = HajimeActivity.mPass;
            HajimeActivity.mWattnowBean.setSM_ID(mSSID);
            HajimeActivity.mWattnowBean.setSM_PASSWD(mPass);
            mReceiveCommand = new ReceiveCommand();
            mErrorCount = 0;
            sendSM();
            break;
        }
        
        return view;
    }
    
    @Override 
    public void onPause() {
        super.onPause();
        
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        // Drops pending what-4 messages only; queued what-1 sends are kept.
        if(mHandler != null) mHandler.removeMessages(4);
    }
 
    /*-----------------------------------------*/
    /* 送信 */
    /*-----------------------------------------*/
    private void sendBroadcast(String command) {
        // The host must be a HajimeActivity, which does the actual broadcast.
        HajimeActivity activtity = (HajimeActivity) getActivity();
        activtity.sendBroadCast(command);
    }
    
    private void sendSM() {
        // mSendMode is set before the send is queued, so a reply is always checked against this
        // command.
        mSendMode = SEND_S_SM;
        Message m = Message.obtain(); 
        m.what = 1;
        m.obj = new Runnable() {
          public void run() { 
              String command = SendCommand.getS_SM(mTabletID, mSSID, mPass);
              sendBroadcast(command);
          } 
        }; 
        mHandler.sendMessage(m); 
    }
    
    private void sendG_STAT() {
        mSendMode = SEND_G_STAT;
        Message m = Message.obtain(); 
        m.what = 1;
        m.obj = new Runnable() {
          public void run() { 
              String command = SendCommand.getG_STAT(mTabletID);
              sendBroadcast(command);
          } 
        }; 
        mHandler.sendMessage(m); 
    }
    
    private void sendG_COM() {
        mSendMode = SEND_G_COM;
        Message m = Message.obtain(); 
        m.what = 1;
        m.obj = new Runnable() {
          public void run() { 
              String command = SendCommand.getG_COM(mTabletID, "WIFI");
              sendBroadcast(command);
          } 
        }; 
        mHandler.sendMessage(m); 
    }
    
    /**
     * In Wattnow mode, Wi-Fi that is up but not on the device network triggers a WPA2-PSK join and
     * uses up one poll; a join that cannot be started fails at once. Any other mode succeeds as
     * soon as Wi-Fi is connected.
     */
    private void checkConnect() {
        if (isConnectedWifi() == true) {
            // success
            if (mMode == MODE_WATTNOW) {
              if (mWifiConnect.isConnectingWattnowHajime()) {
                  mTimer.cancel();
                  successConnect();
              } else {
                  boolean success = mWifiConnect.connectWPA2PSK(mSSID, mPass);
                  if (success == false) {
                      failedConnect();
                  } else {
                      mLimit--;
                  }
              }
            } else {
              mTimer.cancel();
              successConnect();
            }
        } else {
            mLimit--;
            // fail
            if (mLimit < 0) {
                mTimer.cancel();
                failedConnect();
            }
        }
    }
    
    private boolean isConnectedWifi() {
        ConnectivityManager connManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi NetworkInfo counts as not connected.
        return (mWifi != null && mWifi.isConnected());
    }
    
    private void setLayout(boolean flag) {
        // true shows the loading layout and false shows the finish layout; the two are never
        // visible together.
        if (flag == true) {
            mLayoutLoading.setVisibility(View.VISIBLE);
            mLayoutFinish.setVisibility(View.INVISIBLE);
        } else {
            mLayoutLoading.setVisibility(View.INVISIBLE);
            mLayoutFinish.setVisibility(View.VISIBLE);
        }
    }

    private void successConnect() {
        // Stores the tab ID from the last parsed reply, then shows the finish text and enables the
        // host's next button.
        Setting.setStringKeyPref(getActivity(), "pre_tabid", mReceiveCommand.getTabID());
        String text = getActivity().getString(R.string.start_string_17);
        mText.setText(text);
        mTextUnder.setText(getActivity().getString(R.string.start_string_13));
        setLayout(false);
        
        HajimeActivity activtity = (HajimeActivity) getActivity();
        activtity.setAPNextButton();
        
    }
    
    private void failedConnect() {
        // 失敗した時の処理
        mText.setText(getActivity().getString(R.string.start_string_20));
        // Shows the failure text and lets the host offer its back button.
        mTextUnder.setText(getActivity().getString(R.string.start_string_19));
        setLayout(false);
        HajimeActivity activtity = (HajimeActivity) getActivity();
        activtity.setBackButton();
    }
    
    /*-----------------------------------------*/
    /* リスナー */
    /*-----------------------------------------*/
    public class MyTimerTask extends TimerTask {

      /**
       * Created on the thread that builds the task, so checkConnect runs on that thread's looper
       * instead of the timer thread.
       */
      private Handler handler = new Handler();

      public MyTimerTask(Context context) { }

      @Override
      public void run() {
          handler.post(new Runnable() {
            public void run() {
                checkConnect();
            }
          });
      }
    }
    
    /*-----------------------------------------*/
    /* 受信 */
    /*-----------------------------------------*/
    public boolean checkErrorCount() {
        // The limit comes from a string preference that defaults to "5", so failure follows the
        // sixth consecutive error; a non-numeric value throws NumberFormatException.
        final int max = Integer.parseInt(Setting.getStringPref(getActivity(), Setting.KEY_RENZOKU_ERROR, "5"));
        return mErrorCount > max;
    }
    
    private void errorCheckCommand() {
        Log.v(TAG, "errorCheckCommand");
        // error & resend command
        if (checkErrorCount()) {
            // おしらせ
            Message m = Message.obtain();
            // Failure is reported through the Handler rather than called directly, so the views
            // change on the UI thread.
            m.what = 3;
            mHandler.sendMessage(m);
        } else {
            // Resends the same command that failed, chosen by mSendMode.
            if (mSendMode == SEND_S_SM) {
                sendSM();
            } else if (mSendMode == SEND_G_STAT) {
                sendG_STAT();
            } else {
                sendG_COM();
            }
        }
    }
    
    public void receiveMessageFrag(String message) {
        // A reply that does not parse counts as an error, just like a parsed reply that does not
        // match the mode of the command last sent.
        boolean success = mReceiveCommand.setData(message);
        if (success == false) {
            // 構文エラー
            Log.v("Hajime", "構文エラー");
            mErrorCount++;
            errorCheckCommand();
        } else {
            if (mSendMode == SEND_S_SM) {
                // 受信エラー
                if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_S_SM) == true) {
                    // The count is reset after a good S_SM or G_COM reply but not after G_STAT, so
                    // errors on G_STAT and G_COM add up together.
                    mErrorCount = 0;
                    sendG_STAT();
                } else {
                    mErrorCount++;
                    errorCheckCommand();
                }
            } else if (mSendMode == SEND_G_STAT) {
                // 受信エラー
                if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_STAT) == true) {
                    // save param
                    String fwv = mReceiveCommand.getFWversion();
                    // The firmware version is stored both in preferences and in the shared bean.
                    Setting.setStringKeyPref(getActivity(), Setting.KEY_VERSION, fwv);
                    HajimeActivity.mWattnowBean.setIP_ADRS(mReceiveCommand.getIP());
                    HajimeActivity.mWattnowBean.setFW_VER(mReceiveCommand.getFWversion());
                    HajimeActivity.mWattnowBean.setBASE_VER(mReceiveCommand.getBSV());
                    
                    sendG_COM();
                } else {
                    mErrorCount++;
                    errorCheckCommand();
                }
            } else {
                // 受信エラー
                if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_COM) == true) {
                    HajimeActivity.mWattnowBean.setGATEWAY(mReceiveCommand.getAdr());
                    HajimeActivity.mWattnowBean.setSMASK(mReceiveCommand.getAdr());
                    
                    mErrorCount = 0;
                    Message m = Message.obtain(); 
                    // A good G_COM reply ends the chain with the success message.
                    m.what = 2;
                    mHandler.sendMessage(m); 
                } else {
                    mErrorCount++;
                    errorCheckCommand();
                }
            }
        }
    }
    
    /**
     * A timeout, a received error code and a disconnect all report failure at once, without the
     * resend path that errors in replies take.
     */
    public void timeOutFrag() {
        // おしらせ
        checkError();
    }
    
    public void receiveErrorFrag(String code) {
        // おしらせ
        checkError();
    }
    
    public void sendErrorDisConnectFrag() {
        // おしらせ
        checkError();
    }

    private void checkError() {
        Message m = Message.obtain(); 
        m.what = 3;
        mHandler.sendMessage(m); 
    }

}
