/*
 * Runs one HTTPS request on an AsyncTask background thread against the base URL from the
 * WEBSERVICE_URL config entry, and hands the reply body to a subclass's onPostExecute. Subclasses
 * set the path suffix, method, form fields and an optional token before execute(). doInBackground
 * installs a process-wide Authenticator and default hostname verifier, then builds a TLS context.
 * It sends the form body for POST and reads the reply as UTF-8 text. It returns null when offline
 * or on any exception.
 */
package com.melretor.copd_congress.webservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.melretor.copd_congress.helper.AppConfig;
import com.melretor.copd_congress.helper.NetworkHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

abstract public class WebserviceBusiness extends AsyncTask<Void, Void, String> {
	public final static String TAG = WebserviceBusiness.class.getSimpleName();
	public final static String httpUserAgent = "COPD Congress App Android";	
	
	private String urlParameters = "";
	private HashMap<String, String> postParameters = new HashMap<String, String>();
	private String methode = "GET";
	private String webserviceUrl;
	/**
	 * Sent as the webapitoken request header only when non-null; it defaults to null, so the
	 * header is left off unless a subclass sets it.
	 */
	private String webapitoken = null;
	
	public WebserviceBusiness() {
		webserviceUrl = (new AppConfig()).getConfigString("WEBSERVICE_URL");
	}		
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@SuppressLint("TrulyRandom")
	@Override
	protected String doInBackground(Void... params) {
		final AppConfig appConfig = new AppConfig();
		String response = null;
		boolean isonline = NetworkHelper.isOnline();
		
		if (isonline) {
			// Authenticator.setDefault is global, so this object answers credential challenges for
			// every later connection in the process, not just this one; it is installed again on
			// each online run.
			Authenticator.setDefault(new Authenticator() {
			
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {				
					// The web service's credentials go to the web service alone, not to any other host that asks.
					if (!getRequestingURL().toString().startsWith(webserviceUrl)) {
						return null;
					}
					// User name and password are read from config at each challenge, not once when
					// the task starts.
					return new PasswordAuthentication(appConfig.getConfigString("WEBSERVICE_USER"), appConfig.getConfigString("WEBSERVICE_PASSWORD").toCharArray());
				}
				
			});
			
			try {
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					
					@Override
					public boolean verify(String hostname, SSLSession session) {
						// A host passes only if it equals the SSL_VERIFIED_HOSTNAME config value
						// exactly, with case counted.
						return appConfig.getConfigString("SSL_VERIFIED_HOSTNAME").equals(hostname);
					}
				};
				// As the default verifier, it also applies to HTTPS connections created later in
				// the process, not only this one.
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);		
				
				// The platform's trusted certificates decide, for this connection only.
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				SSLContext sc = SSLContext.getInstance("TLS"); 
			    sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
				
				URL url = new URL(webserviceUrl + urlParameters);
				// The cast needs the base URL to use https; with an http base it throws
				// ClassCastException, which the catch turns into null.
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				// Must be set before the connection connects; the request is first sent by
				// getOutputStream or getInputStream below.
				urlConnection.setSSLSocketFactory(sc.getSocketFactory());
							
				urlConnection.setRequestMethod(methode);
				// Timeout config is in seconds, so 20 gives 20000 ms for both reading and
				// connecting.
				urlConnection.setReadTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
				urlConnection.setConnectTimeout(appConfig.getConfigInt("WEBSERVICE_TIMEOUT") * 1000);
				
				urlConnection.setRequestProperty("User-Agent", httpUserAgent);
				if (webapitoken != null) {
					urlConnection.setRequestProperty("webapitoken", webapitoken);
				}				
				urlConnection.setDoInput(true);

				// The body must go out before getInputStream() reads the reply; only the exact
				// string "POST" sends one.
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
				        // Line ends are normalized, so "a\r\nb" arrives as "a\nb\n".
				        inputStringBuilder.append('\n');
				        line = bufferedReader.readLine();
				    }					    

					response = inputStringBuilder.toString();
				}
				finally {
					urlConnection.disconnect();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure yields null, including a reply status of 400 or more, for which
				// getInputStream throws. Callers get the same null for an error reply as for no
				// network.
				return null;
			}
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

	public String getWebapitoken() {
		return webapitoken;
	}

	/**
	 * Must be called before execute(), since doInBackground reads the field when it builds the
	 * request.
	 */
	public void setWebapitoken(String webapitoken) {
		this.webapitoken = webapitoken;
	}
	
	abstract protected void onPostExecute(String results);
}
