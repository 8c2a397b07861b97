/*
 * Plain holder for one launcher entry: its folder, title, a style number starting at 6, and a
 * listener whose interface declares no methods.
 */
package launcherui;

import com.sellator.quavador.launcher.folders.base.FolderBase;

public class LauncherItem {
    public FolderBase folder;
    public CharSequence title;
    public int style = 6;
    public Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

    }
}
