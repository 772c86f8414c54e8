package re.notifica;

/**
 * An error of the SDK, with its message.
 */
public class NotificareError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotificareError(String message) {
		super(message);
	}
}
