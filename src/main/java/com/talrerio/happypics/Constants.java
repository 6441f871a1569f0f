/*
 * Holds the app mode, paired production and development token, client id and analytics id values,
 * and the analytics dispatch interval.
 */
package com.talrerio.happypics;

import com.talrerio.apps.android.util.SendMeAppMode;

public interface Constants {

	SendMeAppMode APP_MODE = SendMeAppMode.PROD;
	
	String PROD_TOKEN = "YOUR_PROD_TOKEN";
	String PROD_CID = "YOUR_PROD_CID";
	String PROD_ANALYTICS_ID = "UA-00000000-2";

    String DEV_TOKEN = "YOUR_DEV_TOKEN";
    String DEV_CID = "YOUR_DEV_CID";
    String DEV_ANALYTICS_ID = "UA-00000000-1";
    
    int GOOGLE_DISPATCH_INTERVAL = 20;
     
}
