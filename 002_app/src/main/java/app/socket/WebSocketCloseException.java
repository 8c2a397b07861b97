package app.socket;

/**
 * Checked exception carrying a WebSocket close status code; subclasses fix the code, such as 1002
 * or 1009.
 */
public class WebSocketCloseException extends Exception {
	private static final long serialVersionUID = 3731842424390998726L;

	private int closecode;
	
	public WebSocketCloseException(int i) {
		this.closecode = i;
	}
	
	public int getCloseCode() {
		return this.closecode;
	}
	
	public WebSocketCloseException(int i, String message) {
		super(message);
		this.closecode = i;
	}
	
	public WebSocketCloseException(int i, Throwable cause) {
		super(cause);
		this.closecode = i;
	}
	
	public WebSocketCloseException(int i, String message, Throwable cause) {
		super(message, cause);
		this.closecode = i;
	}
}
