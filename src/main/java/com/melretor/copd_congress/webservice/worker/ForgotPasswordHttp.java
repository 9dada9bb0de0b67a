/*
 * Sends the given email as the one form field of a POST to user/forgot, so the body reads "email="
 * plus the URL-encoded address. The reply text, or null on any failure, goes to the callback, and
 * a callback that throws is called again with null.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.webservice.WebserviceBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class ForgotPasswordHttp extends WebserviceBusiness {
	private WebserviceCallbackBase callback;
	
	public ForgotPasswordHttp(WebserviceCallbackBase func, String email) {
		callback = func;
		
		setUrlParameters("user/forgot");
		setMethode("POST");
	
		addPostParameter("email", email);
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
