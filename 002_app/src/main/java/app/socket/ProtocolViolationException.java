/*
 * Fixes the close code at 1002, the WebSocket protocol-error code, for all four constructors,
 * which differ only in message and cause.
 */
package app.socket;

public class ProtocolViolationException extends WebSocketCloseException {
    private static final long serialVersionUID = -1426533877490484964L;
	
	public ProtocolViolationException() {
		super(1002);
	}
	
	public ProtocolViolationException(String message, Throwable cause) {
		super(1002, message, cause);
	}
	
	public ProtocolViolationException(String message) {
		super(1002, message);
	}
	
	public ProtocolViolationException(Throwable cause) {
		super(1002, cause);
	}
}
