/*
 * Unchecked exception carrying a preferred size; the no-argument constructor sets it to 0, which
 * getPreferedSize then returns.
 */
package app.socket;

public class PreferredSizeException extends RuntimeException {
    private static final long serialVersionUID = 7906596804233893092L;
    private int newsize;

    public PreferredSizeException(int newsize) {
        this.newsize = newsize;
    }

    public int getPreferedSize() {
        return this.newsize;
    }

    public PreferredSizeException() {
        this.newsize = 0;
    }
}
