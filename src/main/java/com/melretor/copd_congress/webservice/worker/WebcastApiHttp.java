/*
 * Sends a GET to webservice/webcast/<id> under the WEBCAST_URL base through a plain
 * HttpURLConnection. The reply text, or null on failure, goes to the callback.
 */
package com.melretor.copd_congress.webservice.worker;

import com.melretor.copd_congress.webservice.WebcastApiBusiness;
import com.melretor.copd_congress.webservice.WebserviceCallbackBase;

public class WebcastApiHttp extends WebcastApiBusiness {
	private WebserviceCallbackBase callback;
	
	public WebcastApiHttp(WebserviceCallbackBase func, String id) {
		callback = func;
		
		// The id is appended as given, without URL-encoding, so "42" gives "webservice/webcast/42"
		// and a null id gives "webservice/webcast/null".
		setUrlParameters("webservice/webcast/" + id);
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
