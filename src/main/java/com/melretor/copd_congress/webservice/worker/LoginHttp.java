/*
 * Posts the email and password as form fields to user/login, for example
 * "email=a%40b.c&password=x" in HashMap order. The reply text, or null on any failure, goes to the
 * callback. If the callback throws, it is called again with null.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.webservice.WebserviceBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class LoginHttp extends WebserviceBusiness {
	private WebserviceCallbackBase callback;
	
	public LoginHttp(WebserviceCallbackBase func, String email, String password) {
		callback = func;
		
		setUrlParameters("user/login");
		setMethode("POST");
	
		addPostParameter("email", email);
		addPostParameter("password", password);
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
