/*
 * Decides whether the device has network access, first from the active network and then by polling
 * the Wi-Fi state. checkConnection wraps test and passes the context to
 * PopUp.showAlertDialogNeedsConnection when the test fails.
 */
package com.synotor.moneyquiz.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.synotor.moneyquiz.classes.App;

public class TestConnection 
{	
	// Not instantiable
	private TestConnection(){}
	/**
	 * Caps how many times the Wi-Fi state is re-read while it reports disabling or an unrecognised
	 * value.
	 */
	private static final int MAX_TRIES = 10;

	public static boolean checkConnection(Context context){
		
		if(!test())
		{
			PopUp.showAlertDialogNeedsConnection(context);
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	public static boolean test()
    {
		// first check if we have a connection
		if (connectionFound())
        {
			return true;				
		}

        // otherwise test if we have wifi
		boolean done = false;
		int tries = 0;        
        WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        // The state is re-read right away, with no wait between reads. Disabled or enabling ends
        // the loop with false. Enabled returns true only when the connection has a network id
        // other than -1. Disabling or an unrecognised state is retried up to ten times before the
        // method gives up with false.
        while(!done && tries < MAX_TRIES) 
        {
            switch(wifiManager.getWifiState())
            {
            	case WifiManager.WIFI_STATE_DISABLED:
            		done = true; 
            		break;
            		
            	case WifiManager.WIFI_STATE_DISABLING:
            		tries++; break;
            		
            	case WifiManager.WIFI_STATE_ENABLING:
            		tries++;
            		done = true; break;
            		
            	case WifiManager.WIFI_STATE_ENABLED:
            		int netID = wifiManager.getConnectionInfo().getNetworkId();
            		if (netID != -1)
            		{
            			return true;
            		}
            		tries++;
            		done = true;
            		break;
            		
            	default:
            		tries++; // try again
            		break;
            }
        }

        return false;
	}

    private static boolean connectionFound()
    {       
		ConnectivityManager cm =  (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

}
