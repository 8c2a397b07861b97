/*
 * Signals a WebSocket close with code 1002, the standard protocol-error code, in every
 * constructor, optionally with a message and cause.
 */
package app.socket;

public class ProtocolException2 extends WebSocketCloseException {
	private static final long serialVersionUID = -9016496369828887591L;
	
	public ProtocolException2() {
		super(1002);
	}
	
	public ProtocolException2(String message) {
		super(1002, message);
	}
	
	public ProtocolException2(Throwable cause) {
		super(1002, cause);
	}
	
	public ProtocolException2(String message, Throwable cause) {
		super(1002, message, cause);
	}
}
