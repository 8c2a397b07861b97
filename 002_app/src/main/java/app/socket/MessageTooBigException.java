/*
 * Signals a WebSocket close with code 1009, the standard close code for an oversized message.
 */
package app.socket;

public class MessageTooBigException extends WebSocketCloseException {
    private static final long serialVersionUID = 6908339749836826785L;
    
	public MessageTooBigException() {
		super(1009);
	}
	
	public MessageTooBigException(String message) {
		super(1009, message);
	}
}
