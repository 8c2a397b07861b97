/*
 * Callbacks a download task uses to report start, progress and outcome, and to poll for
 * cancellation.
 */
package app.update3;

public interface UpdateListener {
    public void onFinished(boolean completed, String message);
    public void onProgress(int status);
    public void onStart();
    public void setTitle(String title);
    public boolean onCancel();
}
