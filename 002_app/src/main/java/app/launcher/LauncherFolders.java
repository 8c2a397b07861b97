/*
 * Builds the launcher's folder set from the ids in FolderIds, filling a shared list of folder
 * objects and a map from id to folder info. init clears both collections, then for each id creates
 * the matching folder, links it to a FolderInfo holding the id and a title, and stores both. Ids
 * without a folder case, and the phone-control folder when configuration hides it, are skipped.
 * Because both collections are static and cleared first, calling init again replaces the set
 * instead of adding to it.
 */
package app.launcher;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.AIAboutFolder;
import com.sellator.quavador.launcher.folders.AICustomizeFolder;
import com.sellator.quavador.launcher.folders.AIDemoFolder;
import com.sellator.quavador.launcher.folders.AIDemoFolderEn;
import com.sellator.quavador.launcher.folders.AIInputMethodFolder;
import com.sellator.quavador.launcher.folders.AIPhoneCtrolFolder;
import com.sellator.quavador.launcher.folders.AISettingAdvancedFolder;
import com.sellator.quavador.launcher.folders.AISettingFolder;
import com.sellator.quavador.launcher.folders.AITestingFolder;
import com.sellator.quavador.launcher.folders.base.FolderBase;

import config.AppConstants;
import foldermodel.FolderInfo;
import folderlist.FolderIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LauncherFolders {
    /**
     * Keyed by the boxed folder id; holds a FolderInfo only for folders that were actually
     * created.
     */
    public static Map folderMap = new HashMap();
    /**
     * Holds FolderBase objects in the order of FolderIds.ids, minus any id that produced no
     * folder.
     */
    public static List folderList = new ArrayList();

    /**
     * Always returns true; a folder that is not created simply leaves its id out of both
     * collections.
     */
    public static boolean init(final Launcher launcher) {
        folderMap.clear();
        folderList.clear();

        for (int folder_id : FolderIds.ids) {
            FolderInfo fi = new FolderInfo();
            fi.id = folder_id;
            fi.title = getFolderTitle(launcher, folder_id);
            FolderBase folderBase = null;
            // The language is checked for every id but only matters for id 6, which picks the
            // Chinese or the English demo folder.
            boolean isZh = BaseUtils.isZh(launcher);
            switch (folder_id) {
                case 6:
                    if (isZh) {
                        folderBase = AIDemoFolder.createFolder(launcher, folder_id);
                    } else {
                        folderBase = AIDemoFolderEn.createFolder(launcher, folder_id);
                    }
                    break;
                case 7:
                    folderBase = AISettingFolder.createFolder(launcher, folder_id);
                    break;
                case 8:
                    folderBase = AICustomizeFolder.createFolder(launcher, folder_id);
                    break;
                case 9:
                    folderBase = AITestingFolder.createFolder(launcher, folder_id);
                    break;
                case 10:
                    folderBase = AISettingAdvancedFolder.createFolder(launcher, folder_id);
                    break;
                case 11:
                    folderBase = AIAboutFolder.createFolder(launcher, folder_id);
                    break;

                case 12:
                    folderBase = AIInputMethodFolder.createFolder(launcher, folder_id);
                    break;
                case 13:
                    // When the hide flag is set, folderBase stays null, so id 13 gets neither a
                    // list entry nor a map entry.
                    if (!AppConstants.hidePhoneControl) {
                        folderBase = AIPhoneCtrolFolder.createFolder(launcher, folder_id);
                    }
                    break;
            }
            // The folder and its info point at each other, so code holding either one can reach
            // the other.
            if (folderBase != null) {
                fi.folder = folderBase;
                folderBase.setFolderInfo(fi);

                folderList.add(folderBase);
                folderMap.put(folder_id, fi);
            }
        }
        return true;
    }

    /**
     * Titles are fixed Chinese strings, the same for every language. Any id outside 6 to 13
     * returns null; for example, id 5 hits the default case.
     */
    public static CharSequence getFolderTitle(Launcher launcher, int folderID) {
        CharSequence title = null;
        switch (folderID) {
            case 6:
                title = "功能演示";
                break;
            case 7:
                title = "语音设置";
                break;
            case 8:
                title = "个性设置";
                break;
            case 9:
                title = "使用说明";
                break;
            case 10:
                title = "高级功能";
                break;
            case 11:
                title = "关于我们";
                break;
            case 12:
                title = "输入法";
                break;
            case 13:
                title = "手机控制";
                break;
            default:
                break;
        }

        return title;
    }

}
