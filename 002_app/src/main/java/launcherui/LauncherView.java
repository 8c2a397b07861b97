/*
 * Connects the launcher activity to its content layout and folders. initViews must run first: it
 * finds ContentLayout and shows the app version name. bindData and the handle methods pass their
 * calls straight to that layout, while onKeyDown skips the call when the layout is missing. The
 * folder methods walk FolderRegistry.folderList, showing or hiding each folder and catching errors
 * per folder so that one failure does not stop the rest.
 */
package launcherui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.ContentLayout;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;

import app.folder.FolderRegistry;
import v4.LauncherStatusTask;

import java.util.List;

public class LauncherView {
    private String TAG = "LauncherView";
    private Launcher launcher;
    public ContentLayout contentLayout;


    public LauncherView(Launcher launcher) {
        this.launcher = launcher;
    }

    public void bindData(List<LauncherItem> launcherItem) {
        contentLayout.setBindData(launcherItem);
    }

    public void initViews() {
        contentLayout = (ContentLayout) launcher.findViewById(R.id.content_layout);
        // A failed version lookup is only printed; the layout found above stays set.
        try {
            String versionName = launcher.getPackageManager().getPackageInfo(
                    launcher.getPackageName(), 0).versionName;
            TextView vName = (TextView) launcher.findViewById(R.id.version);
            vName.setText(versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
    }


    public void onPause() {
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        if (contentLayout != null) {
            contentLayout.onKeyDown(keyCode, event);
        }
    }

    public boolean handleBack(KeyEvent event) {
        return contentLayout.handleBack(event);
    }

    public boolean handleMenu(KeyEvent event) {
        return contentLayout.handleMenu(event);
    }

    public boolean handleSearch(KeyEvent event) {
        return contentLayout.handleSearch(event);
    }

    public boolean handleEnter(KeyEvent event) {
        return contentLayout.handleEnter(event);
    }

    public void resumeFolders() {
        // The size is read once before the loop starts.
        int  count = FolderRegistry.folderList.size();
        for (int i = 0; i < count; i++) {
            try {
                ((FolderBase) FolderRegistry.folderList.get(i)).showFolder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseFolders() {
        try {
        // The outer try also covers errors from reading the list size.
        int  count = FolderRegistry.folderList.size();
        for (int i = 0; i < count; i++) {
            try {
                ((FolderBase) FolderRegistry.folderList.get(i)).hideFolder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the device status lines again, e.g. after a switch changed what they show.
     */
    public void updateStatus(int what) {
        // run() executes the task directly on the calling thread.
        new LauncherStatusTask(launcher, launcher).run();
    }

    public void pauseFolder(int i) {
        try {
            // Indexes at or beyond the list size are ignored; a negative index throws in get, and
            // the error is caught and printed below.
            if (i < FolderRegistry.folderList.size()) {
                ((FolderBase) FolderRegistry.folderList.get(i)).hideFolder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
