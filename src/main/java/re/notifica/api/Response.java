package re.notifica.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

/**
 * The outcome of a Request: its status, its JSON body and its error, if any.
 */
public class Response {

	private int responseCode;
	private JSONObject responseData;
	private NotificareError error;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public JSONObject getResponseData() {
		return responseData;
	}

	public NotificareError getError() {
		return error;
	}

	public void setError(NotificareError error) {
		this.error = error;
	}

	/**
	 * Reads the JSON body; a missing body is an IOException, a body that isn't JSON a JSONException.
	 */
	public void parseInputStream(InputStream in) throws IOException, JSONException {
		if (in == null) {
			throw new IOException("No response body");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder body = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		responseData = new JSONObject(body.toString());
	}
}
