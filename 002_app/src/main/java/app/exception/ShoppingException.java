/*
 * Unchecked exception for shopping failures that carries a message, a cause, or both.
 */
package app.exception;

public final class ShoppingException extends RuntimeException {
  public ShoppingException(String message) {
    super(message);
  }

  public ShoppingException(Throwable cause) {
    super(cause);
  }

  public ShoppingException(String message, Throwable cause) {
    super(message, cause);
  }
}
