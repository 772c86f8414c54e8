package re.notifica.api;

/**
 * Told when a Request starts, and handed its Response when it completes.
 */
public interface Callback {

	public void onStart();

	public void onCompleted(Response response);
}
