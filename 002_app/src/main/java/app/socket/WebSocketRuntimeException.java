/*
 * Unchecked WebSocket error with no close code, offering the four standard exception constructors
 * that pass message and cause straight to RuntimeException.
 */
package app.socket;

public class WebSocketRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -6468967874576651628L;

    public WebSocketRuntimeException() {
    }
    
    public WebSocketRuntimeException(String message) {
		super(message);
	}
    
    public WebSocketRuntimeException(Throwable cause) {
		super(cause);
	}
    
    public WebSocketRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
