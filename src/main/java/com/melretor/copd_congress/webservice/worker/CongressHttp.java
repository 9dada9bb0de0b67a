/*
 * Fetches the congress list with a GET to v3/congress/list under the web service base URL. It
 * passes the reply text, or null on any failure, to the callback, and calls the callback again
 * with null if that call throws.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.webservice.WebserviceBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class CongressHttp extends WebserviceBusiness {
	private WebserviceCallbackBase callback;
	
	public CongressHttp(WebserviceCallbackBase func) {
		callback = func;
		
		setUrlParameters("v3/congress/list");
		setMethode("GET");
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
