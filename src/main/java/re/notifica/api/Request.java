/*
 * Sends one HTTPS call to the Notificare API with an optional JSON body, and turns its outcome
 * into a Response. A Request holds the URL, HTTP method, an auth flag, the body and a Callback.
 * call() runs it through a RequestAsyncTask whose hooks report to the callback, and execute() does
 * the network work. Checked failures (SSL setup, I/O, JSON) are recorded as a NotificareError on
 * the returned Response instead of being thrown.
 */
package re.notifica.api;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;

public class Request {
	
	
	private static final String TAG = "Notificare API Request";
	
	protected Callback callback;
	protected JSONObject content;
	protected Boolean secure;
	protected String method;
	protected URL url;
	protected RequestAsyncTask requestAsyncTask;
	
	public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback) {
		this.url = url;
		this.method = method;
		this.secure = secure;
		this.content = content;
		this.callback = callback;
		disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Below Froyo this turns off HTTP keep-alive through a system property, which is process-wide:
	 * it affects every later connection, not only this request.
	 */
	private void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Gives three name/version pairs joined by spaces: appName/appVersion Notificare/sdkVersion
	 * Android/osRelease.
	 */
	protected String getUserAgent() {
		
		Notificare notificare = Notificare.shared();
		
		StringBuilder builder = new StringBuilder();
		builder.append(notificare.getApplicationName());
		builder.append("/");
		builder.append(notificare.getAppVersionName());
		
		builder.append(" ");
		builder.append("Notificare");
		builder.append("/");
		builder.append(notificare.getSDKVersionName());
		
		builder.append(" ");
		builder.append("Android");
		builder.append("/");
		builder.append(Build.VERSION.RELEASE);
		
		return builder.toString();
	}
	
	protected Response execute() {
		HttpsURLConnection conn = null;
		// Created before the try, so every exit path returns a Response and failures only set its
		// error.
		Response response = new Response();
		
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			
			context.init(null, null, null);
		    
	        // Creating the connection
	        conn = (HttpsURLConnection) this.url.openConnection();
	        
	        conn.setConnectTimeout(10000);
	        conn.setRequestProperty("Connection","close");
	        conn.setRequestProperty("User-Agent", getUserAgent());
	        conn.setRequestProperty("Content-Type", "application/json");
	        conn.setRequestMethod(this.method);
	        
	        // Basic authentication with the application key and secret
	        if (this.secure == true) {
	        	final Properties properties = Notificare.shared().getProperties();
	        	String authString;
	        	
	        	// Only the exact value "true" selects the production key pair; any other value, or none,
	        	// uses the development pair.
	        	if ("true".equals(properties.getProperty("production"))) {
					authString = Base64.encodeToString((properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret")).getBytes(), Base64.NO_WRAP);
				} else {
					authString = Base64.encodeToString((properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret")).getBytes(), Base64.NO_WRAP);
				}
	        	
	    		conn.setRequestProperty("Authorization", "Basic " + authString);
	        }
	        
	        
	        // Only POST and PUT send a body, and only when content is set; other methods, or null
	        // content, send headers only.
	        if ("POST".equals(this.method) || "PUT".equals(this.method)) {
	        	
	        	
	        	if (this.content != null) {
		        	String jsonString = this.content.toString();
		        	
		        	Log.d(TAG, jsonString);
		        	
		        	byte[] postData = jsonString.getBytes();
		        	
			        conn.setDoOutput(true);
			        conn.setFixedLengthStreamingMode(postData.length);
			        
		            conn.getOutputStream().write(postData);
	        	}
	        	
	        }
	        
	        try {
	        	
	        	// The status is stored first because getInputStream throws an IOException for
	        	// error statuses, and the code must still reach the Response.
	        	response.setResponseCode(conn.getResponseCode());
	        	
	            InputStream in = conn.getInputStream();
	            
	            if (in != null) {
	            	response.parseInputStream(in);
	            }
	        } catch(IOException e) {
	        	
	        	// For error statuses, the body is read from the error stream and its JSON message
	        	// becomes the error. A body without a message key raises a JSONException, which
	        	// the outer catch turns into Invalid JSON response. A NotificareError from parsing
	        	// is only printed, so the Response keeps its code with no error.
	        	InputStream err = conn.getErrorStream();
	        	
	        	try {
					response.parseInputStream(err);
					
					response.setError(new NotificareError(response.getResponseData().getString("message")));
				} catch (NotificareError e1) {
					e1.printStackTrace();
				}
	        	
	        }
	        
		} catch(KeyManagementException e) {
			response.setError(new NotificareError("Something wrong with SSL keys"));
		} catch(NoSuchAlgorithmException e) {
			response.setError(new NotificareError("Something wrong with SSL algorithm"));
		} catch(JSONException e) {
			response.setError(new NotificareError("Invalid JSON response"));
		} catch(IOException e) {
			response.setError(new NotificareError("Something wrong with handling input from HTTP request"));
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
        
        return response;
	}
    
	/**
	 * If a callback is set, it gets onStart before the task runs and onCompleted with the Response
	 * after; with no callback the result is dropped.
	 */
	public void call() {
		requestAsyncTask = new RequestAsyncTask() {
			@Override
			public void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}
			@Override
			public void onPostExecute(Response response) {
				if (callback != null) {
					callback.onCompleted(response);
				}
				requestAsyncTask = null;
			}
		};
		requestAsyncTask.execute(this);
	}
	
}
