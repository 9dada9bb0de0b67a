/*
 * Sends a GET to secured/user/ carrying the web API token as a header. The reply text, or null on
 * failure, goes to the callback, which is called again with null if it throws.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.webservice.WebserviceBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class ProfileHttpGet extends WebserviceBusiness {
	private WebserviceCallbackBase callback;
	
	public ProfileHttpGet(WebserviceCallbackBase func) {
		callback = func;
		
		setUrlParameters("secured/user/");
		setMethode("GET");
		
		AppConfig appConfig = new AppConfig();
		// The token is read once, here in the constructor, so a token saved after this object is
		// built is not sent; a null token leaves the header off.
		setWebapitoken(appConfig.getWebApiToken());		
	}	

	@Override
	protected void onPostExecute(String results) {
		try {
			callback.handleResults(results);
		}
		catch (Exception e) {
			e.printStackTrace();
			callback.handleResults(null);
		}
	}
}
