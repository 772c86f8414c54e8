package re.notifica.api;

import android.os.AsyncTask;

/**
 * Runs a Request in the background and hands its Response to onPostExecute.
 */
public class RequestAsyncTask extends AsyncTask<Request, Void, Response> {

	@Override
	protected Response doInBackground(Request... requests) {
		return requests[0].execute();
	}
}
