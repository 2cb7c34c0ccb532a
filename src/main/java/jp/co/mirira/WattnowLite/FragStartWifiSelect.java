/*
 * Lets the user pick a Wi-Fi network name from a scan list or type it, enter its password, and
 * passes both to the hosting HajimeActivity whenever either changes. onCreateView registers a
 * receiver for scan results, starts a scan, builds the views and turns Wi-Fi on if it is off. Each
 * scan broadcast refills mArrayResult, the list the adapter shows. Text changes in the two fields
 * flow through afterTextChanged into mStringName and mStringPass and then sendData. Fragment
 * arguments supply the heading text and a mode value, where mode 2 changes one label.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FragStartWifiSelect extends Fragment implements TextWatcher{
	private WifiManager mWifiManager;
	private WifiReceiver mWifiReceiver;
	/**
	 * The same list instance backs mAdapter, so the receiver edits it in place and notifies the
	 * adapter rather than replacing it.
	 */
	private ArrayList<ScanResult> mArrayResult = new ArrayList<ScanResult>();
	
	private ListView mListView;
	private WifiListAdapter mAdapter;
	
	private EditText mEditName;
	private EditText mEditPass;
	
	private TextView mTextAdapter;

	/**
	 * From the MODE argument, 0 when absent; only the value 2 is checked.
	 */
	private int mMode = 0;

	/**
	 * Last name and password texts sent to the activity, kept in step with the two fields.
	 */
	private String mStringName;
	private String mStringPass;
	
	private int mDefaultType;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	//フラグメントに表示するViewを作る
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//wifimanager生成
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		//ブロードキャストレシーバー生成
		mWifiReceiver = new WifiReceiver();
		//ブロードキャストレシーバーを登録
		getActivity().registerReceiver(mWifiReceiver, 
		        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		//スキャンを開始する。スキャンが完了するとブロードキャストが届く。
		// The receiver is registered above before the scan starts, so the results broadcast is not
		// missed. It is unregistered in onDestroyView.
		mWifiManager.startScan();

		
		//フラグメントに表示するViewを生成
		View view = View.inflate(getActivity(),R.layout.frag_start_wifi_select, null);

		//Textを変更。wifiボタンかタブレットボタンか
		String s = getArguments().getString("STRING1", "error");
		mMode = getArguments().getInt("MODE", 0);
		TextView textview = (TextView) view.findViewById(R.id.frag_start_wifi_string);
		textview.setText(s);

		//ボタン等セット
		mEditName = (EditText) view.findViewById(R.id.frag_start_wifi_edit_name);
		mEditPass = (EditText) view.findViewById(R.id.frag_start_wifi_edit_pass);
		// Watchers are attached before the prefill below, so setting stored values also runs
		// afterTextChanged and sendData.
		mEditName.addTextChangedListener(this);
		mEditPass.addTextChangedListener(this);
		
		mTextAdapter = (TextView)view.findViewById(R.id.frag_start_wifi_text_adapter);
		if(mMode == 2){
			mTextAdapter.setText(getActivity().getString(R.string.start_string_14));
		}

		//記録してたデータがあればセット
		if(!Setting.getTabletID(getActivity()).equals("")){
			mEditName.setText(Setting.getWattnowName(getActivity()));
			mEditPass.setText(Setting.getWattnowPass(getActivity()));
		}
		mStringPass = mEditPass.getText().toString();
		mStringName = mEditName.getText().toString();
		// Sends once explicitly so the activity gets the current values, empty strings included,
		// even when nothing was prefilled.
		sendData();
		
		//リストをセット
		mListView = (ListView) view.findViewById(R.id.frag_start_wifi_list);
		// Scan broadcasts are delivered on the main thread, so onReceive cannot run before this
		// method returns and mAdapter is set.
		mAdapter = new WifiListAdapter(getActivity(), 0, mArrayResult);
		mListView.setAdapter(mAdapter);
		
		//リストを選んだときの動作セット
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Quotes are removed before filling the name field; that setText reaches
				// afterTextChanged, which sends the new name.
				String ssid = mArrayResult.get(position).SSID;
				ssid = ssid.replace("\"", "");
				mEditName.setText(ssid);
	    	}
	    });
		
		//WiFiの状態を取得
		WifiManager wm = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		// Turns Wi-Fi on if it is disabled.
		if(!wm.isWifiEnabled()) {
			//無効なのでWiFiを有効化する。
		   wm.setWifiEnabled(true);
		}
		
		mDefaultType = mEditPass.getInputType();
		
		CheckBox cb = (CheckBox)view.findViewById(R.id.frag_start_wifi_check);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			//チェックボックスが押された時の処理は下に記述してます。
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				    // Only this one password field is switched; the variation is ORed onto the
				    // input type captured from the layout.
				    mEditPass.setInputType(
				    		mDefaultType
				            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				            )
				    ;
				} else {
				    mEditPass.setInputType(
				    	 mDefaultType
				         | InputType.TYPE_TEXT_VARIATION_PASSWORD
				         )
				    	 ;
				}
			}
		});
		
		
		return view;
	}

	// onCreateViewで登録したので、Viewと一緒に解除する (戻るで作り直されても1つだけ)
	@Override
	public void onDestroyView() {
        getActivity().unregisterReceiver(mWifiReceiver);  
		super.onDestroyView();
	}
	private class WifiListAdapter extends ArrayAdapter<ScanResult>{
		private LayoutInflater mInfrater;
		public WifiListAdapter(Context context, int textViewResourceId,
			List<ScanResult> objects) {
			super(context, textViewResourceId, objects);
			mInfrater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its holder stored as the tag only when
			// no old view is offered, otherwise the stored holder is reused.
			if (convertView == null) {
				convertView = mInfrater.inflate(R.layout.list_wifi, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ScanResult sr = getItem(position);
			
			// level is the signal strength in dBm, a negative number where values nearer zero are
			// stronger.
			int level = sr.level;
			// The first match wins, strongest first. For example, -30 and -45 match the first
			// branch, -55 the second, -65 the third, and anything at or below -70 uses the last
			// icon.
			if(-50 < level){
				holder.mImage.setImageResource(R.drawable.icon015);
			} else if(-60 < level){
				holder.mImage.setImageResource(R.drawable.icon014);
			} else if(-70 < level){
				holder.mImage.setImageResource(R.drawable.icon013);
			} else if(-90 < level){
				holder.mImage.setImageResource(R.drawable.icon012);
			} else {
				holder.mImage.setImageResource(R.drawable.icon012);
			}
			
			holder.mText.setText(sr.SSID);
			return convertView;
		}
		private class ViewHolder{
			public TextView mText;
			public ImageView mImage;
			public ViewHolder(View v){
				mText = (TextView)v.findViewById(R.id.list_wifi_text);
				mImage = (ImageView)v.findViewById(R.id.list_wifi_image);
			}
		}
	}

	
	//ブロードキャストレシーバの定義。
	
	private class WifiReceiver extends BroadcastReceiver {  
	 
	    // BroadcastReceiverが受信したときの処理  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	 
	    	// Each broadcast rebuilds the whole list from the latest scan, so entries from earlier
	    	// scans do not linger.
	    	if(mArrayResult.size() > 0){
	    		mArrayResult.clear();
	    	}

	    	List<ScanResult> array = mWifiManager.getScanResults();
	        for(int i = 0;i < array.size(); i++){
	        	ScanResult sr = array.get(i);
	        	// Results with an empty SSID are logged and left out of the list.
	        	if(!sr.SSID.equals("")){
	        		mArrayResult.add(sr);
	        	} else {
	        		Log.v("a", "ななし");
	        	}
	        }
	        mAdapter.notifyDataSetChanged();
	        
	        for(int i = 0;i < array.size(); i++){
	        }
	    }  
	}

	/**
	 * Casts the host to HajimeActivity, so the fragment must be attached to that activity.
	 */
	private void sendData() {
		HajimeActivity a = (HajimeActivity)getActivity();
		a.setWifiSelectResult1(mStringName, mStringPass);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void afterTextChanged(Editable s) {
		// 変更されたのが名前欄かパスワード欄かをEditableの同一性で判定
		if(s == mEditName.getText()){
			mStringName = s.toString();
		} else {
			// Any other Editable is taken as the password, since only the two fields register this
			// watcher.
			mStringPass = s.toString();
		}
		sendData();
	}
}
