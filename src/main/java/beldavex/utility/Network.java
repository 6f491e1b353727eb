/*
 * Reports whether the mobile or the Wi-Fi network is currently connected, checking mobile first
 * and returning true on the first match.
 */
package beldavex.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * check internet connection (wi-fi or mobile network)
 */
public class Network {
	
	Context ctx;
	
	public Network(Context ctx){
		this.ctx = ctx;
	}
	
	public boolean checkInternetConnection() {
	    ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

	    //there is mobile connection?
	    try {
	        // getNetworkInfo returns null on devices that lack this network type; the resulting
	        // exception is swallowed so the Wi-Fi check still runs.
	        NetworkInfo.State mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        // The enum's name text equals "CONNECTED" only for NetworkInfo.State.CONNECTED.
	        if (mobile.toString().equals("CONNECTED")){ return true;}
	    } catch (Exception e){}

	    //there is wi-fi connection?
	    try {
	        NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        if (wifi.toString().equals("CONNECTED")){ return true;}
	    } catch (Exception e){}
	    
	    return false;
	}
}
