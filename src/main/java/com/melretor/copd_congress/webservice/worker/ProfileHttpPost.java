/*
 * Posts seven profile fields as a form body to secured/user/, with the web API token in a header.
 * The reply text, or null on failure, goes to the callback, which is called again with null if it
 * throws.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.webservice.WebserviceBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class ProfileHttpPost extends WebserviceBusiness {
	private WebserviceCallbackBase callback;
	
	public ProfileHttpPost(WebserviceCallbackBase func, String email, String password, String firstname, String lastname, String country, String position, Boolean optin) {
		callback = func;
		
		setUrlParameters("secured/user/");
		setMethode("POST");
	
		addPostParameter("email", email);
		addPostParameter("password", password);
		addPostParameter("firstname", firstname);
		addPostParameter("lastname", lastname);
		addPostParameter("country", country);
		addPostParameter("position", position);
		// optin must not be null, because toString() on null throws here in the constructor; it is
		// sent as "true" or "false".
		addPostParameter("optin", optin.toString());
		
		AppConfig appConfig = new AppConfig();
		// The token is read at construction, not at execute(); a null token leaves the webapitoken
		// header off.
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
