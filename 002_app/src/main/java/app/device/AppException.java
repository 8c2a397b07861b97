/*
 * A checked exception that carries only a message.
 */
package app.device;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
