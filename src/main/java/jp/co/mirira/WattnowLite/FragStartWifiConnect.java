/*
 * Shows the SSID of the connected Wi-Fi network and keeps it current while the fragment is
 * resumed, and a button opens the system Wi-Fi settings screen. Every shown text is also passed to
 * the hosting HajimeActivity through setWifiSelectResult1 with an empty second argument. A
 * receiver registered in onResume and unregistered in onPause reacts to network state broadcasts.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

//フラグメントクラスを継承したFragStartWifiConnectを定義
public class FragStartWifiConnect extends Fragment {
	//各View
	private TextView mTextView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	//フラグメントに表示するViewを作る
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//フラグメントに表示するViewを生成
		View view = View.inflate(getActivity(),
				R.layout.frag_start_wifi_connect, null);

		mTextView = (TextView) view.findViewById(R.id.frag_start_wifi_connect_ssid);
		Button button = (Button)view.findViewById(R.id.frag_start_wifi_connect_button);
		
		//ボタンを押したらwifi設定画面を開く
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the current state first, since the receiver only reports later changes.
		setCurrentSSIDName();
		//ブロードキャストレシーバーを登録
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

		
	}
	@Override
	public void onPause() {
		super.onPause();
        // Paired with the registration in onResume, so there is one registration per resume and
        // pause cycle.
        getActivity().unregisterReceiver(mBroadcastReceiver);
		
	}
	
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
    	
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
  
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Compares the type name to the literal "WIFI"; states not listed in the switch
                // leave the text unchanged.
                if (netInfo.getTypeName().equals("WIFI")) { //接続が変化したのがWifiの接続である事を確認
                    NetworkInfo.State state = netInfo.getState(); //接続状態を取得
                    switch (state) {
                        case CONNECTED: //wifiが繋がった場合
                    			setCurrentSSIDName();
                            break;
                        case CONNECTING: //wifi接続中
                        	setSSIDName("接続中...");
                            break;
                        case DISCONNECTED: //wifiが切れた場合　
                        	setSSIDName("未接続");
                            break;
                        case DISCONNECTING: //wifi切断中
                    		setSSIDName("未接続");
                            break;
                    }
                }
            }
        }
    };
	
	private void setCurrentSSIDName(){
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi.isConnected()){
	    	// ---Wi-Fi関連のインスタンス取得---
	        WifiManager wifiMgr = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	        // ---接続されているWi-FiのSSIDを取得  ---
	        if(wifiInfo != null){
	        	String s = wifiInfo.getSSID();
	        	// getSSID wraps a readable network name in double quotes, so they are stripped
	        	// before display.
	        	s = s.replaceAll("\"", "");
	        	setSSIDName(s);
	        } else {
		    	setSSIDName("-");
		    }
		} else {
	    	// A dash is shown whenever Wi-Fi is not connected.
	    	setSSIDName("-");
	    }
	}
	
	/**
	 * Must run after onCreateView has set mTextView and while attached to a HajimeActivity, since
	 * it updates both.
	 */
	private void setSSIDName(String s){
		mTextView.setText(s);
		((HajimeActivity) getActivity()).setWifiSelectResult1(s, "");
	}


}
