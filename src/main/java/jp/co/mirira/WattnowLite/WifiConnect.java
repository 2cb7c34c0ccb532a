/*
 * Wraps the Android connectivity and Wi-Fi services to tell which network the phone is on, to
 * detect and join the wattnow access point, and to remember the network that was in use before.
 * The saved device name and password come from Setting. The last network is kept in default
 * SharedPreferences under PREF_LAST_TYPE and PREF_LAST_NAME. Joining runs connectWattnow, then
 * connectWPA2PSK, then connect, and connect looks for an existing saved profile with
 * getConnectionHistory before adding a new one. An access point counts as wattnow when its SSID
 * contains the lowercase text wattnow.
 */
package jp.co.mirira.WattnowLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class WifiConnect {
	private static final String TAG_CONNECT = "WifiConnect";
	
	/**
	 * Shared preference keys: saveLastConnect writes the two PREF_LAST keys, and the wattnow
	 * checks read PREF_WATTNOW_NAME through Setting.getStringPref.
	 */
	public static final String PREF_WATTNOW_NAME = "wattnow_name";
	public static final String PREF_WATTNOW_PASS = "wattnow_pass";
	public static final String PREF_LAST_NAME = "pref_last_name";
	public static final String PREF_LAST_TYPE = "pref_last_type";
	
	private Context mContext = null;
	
	/**
	 * Codes stored under PREF_LAST_TYPE by saveLastConnect.
	 */
	private final int TYPE_WIFI = 0;
	private final int TYPE_MOBILE = 1;
	private final int TYPE_NON = 2;
	
	public WifiConnect(Context context){
		mContext = context;
	}
	
	
	/**
	 * Does nothing while the wattnow network is in use, so the values stored from before stay as
	 * they are. A Wi-Fi network whose SSID contains wattnow is stored as TYPE_NON but keeps its
	 * SSID. With no active or no connected network, TYPE_NON is stored with an empty SSID.
	 */
	public void saveLastConnect(){
		
		if(isConnectingWattnow() == false){
			Log.v(TAG_CONNECT,"saveLastConnect()");
			ConnectivityManager connectManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connectManager.getActiveNetworkInfo();
			int last_type = TYPE_NON;
			String last_ssid = "";
			if(nInfo == null){
				Log.v(TAG_CONNECT,"ネットワーク接続されていない");
			}else{
				if(nInfo.isConnected()){
					Log.v(TAG_CONNECT,"type:" + nInfo.getTypeName());
					if(nInfo.getTypeName().equalsIgnoreCase("WIFI")){

						 WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
				         WifiInfo info = manager.getConnectionInfo();
				         
				         // The SSID is stored as getSSID returns it, quotes included, the same
				         // quoted form as WifiConfiguration.SSID that connectConfiguredNetwork
				         // compares against.
				         last_ssid = info.getSSID();
				         if(last_ssid.indexOf("wattnow") != -1){
				        	 last_type = TYPE_NON;
				         }else{
				        	 last_type = TYPE_WIFI;
				         }
					}else if(nInfo.getTypeName().equalsIgnoreCase("mobile")){
						last_type = TYPE_MOBILE;
					}
				}
			}
			
			
			Log.v(TAG_CONNECT,"接続TYPE:" + last_type + "  SSID:" + last_ssid + " を記憶");
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			
			sp.edit().putInt(PREF_LAST_TYPE, last_type).commit();
			sp.edit().putString(PREF_LAST_NAME, last_ssid).commit();
		}
		
	}
	
	
	/**
	 * Returns NON with no active network. For Wi-Fi it returns WATTNOW or WIFI, depending on
	 * whether the SSID contains wattnow, and MOBILE for a mobile network. It returns an empty
	 * string when the active network is not connected or is of another type.
	 */
	public String getConnectType(){
		
		ConnectivityManager connectManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connectManager.getActiveNetworkInfo();
		String type = "";
		if(nInfo == null){
			type = "NON";
		}else{
			if(nInfo.isConnected()){
				if(nInfo.getTypeName().equalsIgnoreCase("WIFI")){

					 WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			         WifiInfo info = manager.getConnectionInfo();
			         
			         String current_ssid = info.getSSID();
			         if(current_ssid.indexOf("wattnow") != -1){
			        	 type = "WATTNOW";
			         }else{
			        	 type = "WIFI";
			         }
				}else if(nInfo.getTypeName().equalsIgnoreCase("mobile")){
					type = "MOBILE";
				}
			}
		}
		return type;
		
		
	}	
	
	
	/**
	 * True whenever the current SSID contains wattnow and Wi-Fi is connected, whether or not a
	 * device name is saved. Both branches test the same two conditions; the first only adds a log
	 * line when no name is saved yet.
	 */
	public boolean isConnectingWattnowHajime(){
		boolean is = false;
		
		
        WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
      
        // Strips the quotes that getSSID puts around a UTF-8 name; no SSID reads as "".
        String current_ssid = info.getSSID() == null ? "" : info.getSSID().replaceAll("\"", "");

    	if(Setting.getStringPref(mContext, PREF_WATTNOW_NAME, "").equals("") && 
    			current_ssid.indexOf("wattnow") != -1 && isConnectedWifi() == true){
    		is = true;
    		Log.v(TAG_CONNECT,"初登録");
    	}else{
        	if(current_ssid.indexOf("wattnow") != -1 && isConnectedWifi() == true){
        		is = true;
        	}
    	}	        	
		return is;
	}
	
	
	/**
	 * Returns false unless both a name and a password are saved. With no name under
	 * PREF_WATTNOW_NAME any SSID containing wattnow matches; otherwise the SSID, quotes removed,
	 * must equal the saved name exactly. In both cases Wi-Fi must be connected; for example, a
	 * saved name of wattnow-A and a current SSID of "wattnow-A" give true.
	 */
	public boolean isConnectingWattnow(){
		boolean is = false;
		
		if(isConfiguredWattnow() == true){
			
	        WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo info = manager.getConnectionInfo();
	        String current_ssid = info.getSSID();
	        if(current_ssid != null){
	        	current_ssid = current_ssid.replaceAll("\"", "");
	        	
	        	if(Setting.getStringPref(mContext, PREF_WATTNOW_NAME, "").equals("") && current_ssid.indexOf("wattnow") != -1 && isConnectedWifi() == true){
	        		is = true;
	        	}else{
		        	if(current_ssid.equals(Setting.getStringPref(mContext, PREF_WATTNOW_NAME, "")) && isConnectedWifi() == true){
		        		is = true;
		        	}
	        	}
	        }
	        
		}
		
		return is;
	}
	
	
	/**
	 * Enables every saved profile whose SSID equals the argument exactly, quotes included, and
	 * asks the system to disable the others; nothing happens if no profile matches.
	 */
	public void connectConfiguredNetwork(String ssid){
		
		WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = manager.getConfiguredNetworks();
		
		// null while Wi-Fi is off
		for(int i=0;list!=null && i<list.size();i++){
			WifiConfiguration wf = list.get(i);
			if(wf.SSID.equals(ssid)){
				int networkID = wf.networkId;
				manager.enableNetwork(networkID, true);
			}
		}
	}
	

	
	public boolean isConnectedWifi(){
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi != null && mWifi.isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * CONNECTED and the connecting states (connecting, authenticating, obtaining an address)
	 * return true. Every other state, and missing Wi-Fi info, returns false; the other branches
	 * only log.
	 */
	public boolean isConnectingOrConnectedWifi(){
		
		ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi != null){
			if(mWifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
				 Log.v(TAG_CONNECT,"CONNECTED!");
				return true;
			}else if(mWifi.getState() == NetworkInfo.State.CONNECTING){
				 Log.v(TAG_CONNECT,"CONNECTING!");
				return true;
			}
			else if(mWifi.getDetailedState() == NetworkInfo.DetailedState.BLOCKED){
				 Log.v(TAG_CONNECT,"BLOCKED");
			}
			else if(mWifi.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED){
				 Log.v(TAG_CONNECT,"DISCONNECTED!");
			}
			else if(mWifi.getDetailedState() == NetworkInfo.DetailedState.FAILED){
				 Log.v(TAG_CONNECT,"FAILED!");
			}
			else if(mWifi.getDetailedState() == NetworkInfo.DetailedState.SCANNING){
				 Log.v(TAG_CONNECT,"SCANNING!");
			}
		}
		return false;
		
	}
	
	
	
	/**
	 * Both the saved name and the saved password must be non-empty.
	 */
	public boolean isConfiguredWattnow(){
		boolean is = false;
		String ssid = Setting.getWattnowName(mContext);
		String pass = Setting.getWattnowPass(mContext);
		if(!ssid.equals("") && !pass.equals("")){
			is = true;
		}
		return is;

	}
	
	/**
	 * Returns false without touching Wi-Fi when the name or the password is missing; otherwise it
	 * returns connectWPA2PSK's result.
	 */
	public boolean connectWattnow(){
		Log.v(TAG_CONNECT,"connectWattnow()");
		boolean is = false;
		String ssid = Setting.getWattnowName(mContext);
		String pass = Setting.getWattnowPass(mContext);

		if(!ssid.equals("") && !pass.equals("")){
			is = connectWPA2PSK(ssid,pass);
		}else{
			Log.v(TAG_CONNECT,"watt now情報が登録されていない");
		}
		return is;
		
	}
	
	public boolean disconnectCurrent(){
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.disconnect();
	}
	
	
	/**
	 * Turns Wi-Fi on if needed, then builds a WPA/WPA2 personal profile that accepts both TKIP and
	 * CCMP. SSID and key are wrapped in double quotes because WifiConfiguration takes them as
	 * quoted ASCII strings, so wattnow01 becomes "wattnow01". The result says whether a profile
	 * was found or added, not that a connection was made.
	 */
	public boolean connectWPA2PSK(String ssid, String pass){
		Log.v(TAG_CONNECT,"connectWPA2PSK("+ ssid + ")");

		WifiManager wifiManager = 
		    (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		
		config.preSharedKey = "\"" + pass + "\"";

		return connect(config);
	}

	/**
	 * When a saved profile with the same quoted SSID exists, it is enabled, overwritten with the
	 * new settings and saved. Otherwise the profile is added, enabled and saved, and false is
	 * returned only when addNetwork gives -1.
	 */
	public boolean connect(WifiConfiguration config) {
		boolean success = true;
		WifiManager wifiManager = 
		    (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		int networkID = getConnectionHistory(config.SSID);

		if (networkID == -1) {
		    networkID = wifiManager.addNetwork(config);
		    wifiManager.enableNetwork(networkID, true);
		    wifiManager.saveConfiguration();
		    if (networkID == -1) {
		 	   success = false;
		    }
		} else {
			Log.v(TAG_CONNECT,"networkID:" + networkID);
			if (networkID == -1) {
				success = false;
			} else {
				wifiManager.enableNetwork(networkID, true);
				// updateNetwork finds the saved profile by its networkId
				config.networkId = networkID;
				wifiManager.updateNetwork(config);
				// Re-enables every saved profile without disabling the others, so profiles
				// switched off by the enableNetwork call above can be chosen again before the list
				// is saved.
				releaseWifi();
				wifiManager.saveConfiguration();
			}
		}
		return success;
	}

	/**
	 * Returns the networkId of the last saved profile whose SSID equals the argument exactly, or
	 * -1 when none matches or the list is unavailable.
	 */
	public int getConnectionHistory(String ssid) {
		int networkID = -1;

		WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = manager.getConfiguredNetworks();
		
        if(list!=null){
	
			for(int i=0;i<list.size();i++){
				WifiConfiguration wf = list.get(i);
				if(wf.SSID.equals(ssid)){
					networkID = wf.networkId;
				}
			}
			
		}

        return networkID;
	}
	
	
	
	private void releaseWifi(){
		Log.v(TAG_CONNECT,"releaseWifi()");
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager.getConfiguredNetworks()!=null){
			for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
				wifiManager.enableNetwork(config.networkId, false);
			}
		}
	}
	
	/**
	 * Dotted IPv4 text of the Wi-Fi gateway, filled by setUnicastIP; it is empty until a nonzero
	 * gateway has been read.
	 */
	public String mUnicastIP = "";
	/**
	 * Returns false and clears mUnicastIP when DHCP reports no gateway (0).
	 */
	public boolean setUnicastIP(){
		
		boolean is = false;
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi.getDhcpInfo();  
        int gateway = dhcpInfo.gateway;
        if(gateway == 0){
        	mUnicastIP = "";
        }else{
        	// DhcpInfo.gateway keeps the first address byte in its lowest bits, so bytes are taken
        	// from the low end: 0x0101A8C0 becomes 192.168.1.1.
        	mUnicastIP = new StringBuilder().append(0xFF & (gateway >> 0)).append('.').append(0xFF & (gateway >> 8)).append('.').append(0xFF & (gateway >> 16)).append('.').append(0xFF & (gateway >> 24)).toString();
    		is = true;
        }
           	
		return is;
	}
	
	
}
