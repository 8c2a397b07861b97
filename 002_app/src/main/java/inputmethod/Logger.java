package inputmethod;

/**
 * Logging is disabled; both methods do nothing.
 */
public abstract class Logger {

    /**
     * Callers still build msg before the call, so any string concatenation cost remains.
     */
    public static void logInfo(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }
}
