package speech;

/**
 * The server answered a speech request with something other than HTTP 200.
 */
public class ResponseReadException extends Exception {
    public ResponseReadException(String message) {
        super(message);
    }
}
