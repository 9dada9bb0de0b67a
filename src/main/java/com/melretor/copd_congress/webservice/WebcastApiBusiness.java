/*
 * Runs one HTTP request on an AsyncTask background thread against the base URL from the
 * WEBCAST_URL config entry, and hands the reply body to a subclass. A subclass sets the path
 * suffix, method and any form fields before execute(). doInBackground joins the base URL and the
 * suffix, sends the fields as a form body when the method is POST, and reads the reply as UTF-8
 * text. The String it returns reaches the subclass's onPostExecute on the UI thread; it is null
 * when offline or on any exception.
 */
package com.melretor.copd_congress.webservice;

import android.os.AsyncTask;

import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

abstract public class WebcastApiBusiness extends AsyncTask<Void, Void, String> {
	public final static String TAG = WebcastApiBusiness.class.getSimpleName();
	public final static String httpUserAgent = "COPD Congress App Android";	
	
	/**
	 * Appended verbatim to the base URL, so it carries the path and any query string; the empty
	 * default requests the base URL itself.
	 */
	private String urlParameters = "";
	/**
	 * Form fields, sent only for POST; adding a name twice keeps only the last value.
	 */
	private HashMap<String, String> postParameters = new HashMap<String, String>();
	private String methode = "GET";
	private String webserviceUrl;
	
	public WebcastApiBusiness() {
		webserviceUrl = (new AppConfig()).getConfigString("WEBCAST_URL");
	}		
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(Void... params) {
		AppConfig appConfig = new AppConfig();
		String response = null;
		// When offline, no connection is opened and response stays null, so the task yields null.
		boolean isonline = NetworkHelper.isOnline();
		
		try {
			if (isonline) {
				URL url = new URL(webserviceUrl + urlParameters);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							
				urlConnection.setRequestMethod(methode);
				// The config value is in seconds; both timeouts get it times 1000 milliseconds, so
				// 15 becomes 15000.
				urlConnection.setReadTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
				urlConnection.setConnectTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
				
				urlConnection.setRequestProperty("User-Agent", httpUserAgent);
				urlConnection.setDoInput(true);

				// The body must be written before getInputStream(), which sends the request; any
				// method other than exactly "POST" sends no body.
				if (methode.equals("POST")) {					
					urlConnection.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.writeBytes(getPostParameterString());
					wr.flush();
					wr.close();					
				}
							
				try {
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());					
					StringBuilder inputStringBuilder = new StringBuilder(); 
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				    String line = bufferedReader.readLine();
				    
				    while (line != null) {
				        inputStringBuilder.append(line);
				        // readLine strips line ends, so each line gets a '\n' back; a reply
				        // "a\r\nb" becomes "a\nb\n", and any non-empty reply ends in a newline.
				        inputStringBuilder.append('\n');
				        line = bufferedReader.readLine();
				    }					    

					response = inputStringBuilder.toString();
				}
				finally {
					// Runs whether reading succeeds or throws, and the outer catch then turns any
					// error into null.
					urlConnection.disconnect();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return response;
	}

	
	public String getUrlParameters() {
		return urlParameters;
	}

	public void setUrlParameters(String urlParameters) {
		this.urlParameters = urlParameters;
	}

	public String getWebserviceUrl() {
		return webserviceUrl;
	}

	public void setWebserviceUrl(String webserviceUrl) {
		this.webserviceUrl = webserviceUrl;
	}
	
	public String getMethode() {
		return methode;
	}

	public void setMethode(String methode) {
		this.methode = methode;
	}

	public void addPostParameter(String name, String value) {
		this.postParameters.put(name, value);
	}
	
	public String getPostParameterString() {
		String returnString = "";
		try {
			for(String name : postParameters.keySet()) {
				 returnString += "&" + name + "=" + URLEncoder.encode(postParameters.get(name),"UTF-8");			
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (returnString.length() > 0) {
			returnString = returnString.substring(1);
		}

		return returnString;
	}
	
	abstract protected void onPostExecute(String results);
}
