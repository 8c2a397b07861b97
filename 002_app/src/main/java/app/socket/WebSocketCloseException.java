/*
 * Checked exception base that pairs a WebSocket close code with the usual message and cause; the
 * subclasses shown fix the code.
 */
package app.socket;

public class WebSocketCloseException extends Exception {
	private static final long serialVersionUID = 3731842424390998726L;

	/**
	 * Set once by every constructor and exposed only through getCloseCode.
	 */
	private int closecode;
	
	public WebSocketCloseException(int closecode) {
		this.closecode = closecode;
	}
	
	public int getCloseCode() {
		return this.closecode;
	}
	
	public WebSocketCloseException(int closecode, String message) {
		super(message);
		this.closecode = closecode;
	}
	
	public WebSocketCloseException(int closecode, Throwable cause) {
		super(cause);
		this.closecode = closecode;
	}
	
	public WebSocketCloseException(int closecode, String message, Throwable cause) {
		super(message, cause);
		this.closecode = closecode;
	}
}
