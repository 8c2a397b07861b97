/*
 * Builds the launcher's folder registry from the style codes in ValueTable.values. loadFolders
 * resets two shared static collections, then for each style makes a LauncherItem titled by
 * getFolderTitle, calls the folder factory for that style, links item and folder both ways, and
 * adds the folder to folderList and the item to folderMap under its style. Styles with no factory
 * are left out.
 */
package app.folder;

import app.device.AppConfig;
import app.widget.ValueTable;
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
import launcherui.LauncherItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FolderRegistry {
    /**
     * Maps each registered style, boxed as an Integer, to its LauncherItem; if ValueTable.values
     * repeats a style, the later item replaces the earlier one here.
     */
    public static Map folderMap = new HashMap();
    /**
     * Registered folders in the order their styles appear in ValueTable.values; unlike folderMap,
     * a repeated style would add a second folder.
     */
    public static List folderList = new ArrayList();

    public static boolean loadFolders(Launcher launcher) {
        boolean isZh;
        // Clearing first makes a repeat call rebuild rather than append.
        folderMap.clear();
        folderList.clear();

        for (int style : ValueTable.values) {
            LauncherItem item = new LauncherItem();
            item.style = style;
            item.title = getFolderTitle(launcher, style);

            boolean supported = true;
            FolderBase folder;
            // The locale check runs again for every style but only style 6 uses it, choosing the
            // Chinese or the English demo folder.
            isZh = BaseUtils.isZh(launcher);

            switch (style) {
                case 6: {
                    if (isZh) {
                        folder = AIDemoFolder.createFolder(launcher, style);
                    }
                    else {
                        folder = AIDemoFolderEn.obtainDemoFolder(launcher, style);
                    }
                    break;
                }
                case 7: {
                    folder = AISettingFolder.createFolder(launcher, style);
                    break;
                }
                case 8: {
                    folder = AICustomizeFolder.createFolder(launcher, style);
                    break;
                }
                case 9: {
                    folder = AITestingFolder.createFolder(launcher, style);
                    break;
                }
                case 10: {
                    folder = AISettingAdvancedFolder.create(launcher, style);
                    break;
                }
                case 11: {
                    folder = AIAboutFolder.createFolder(launcher, style);
                    break;
                }
                case 12: {
                    folder = AIInputMethodFolder.obtainInputMethodFolder(launcher, style);
                    break;
                }
                case 13: {
                    // With phoneControlDisabled true, style 13 gets supported false and a null
                    // folder, so its item is built and dropped.
                    if (AppConfig.phoneControlDisabled) {
                        supported = false;
                        folder = null;
                    }
                    else {
                        folder = AIPhoneCtrolFolder.obtainPhoneCtrolFolder(launcher, style);
                    }
                    break;
                }
                default:
                    supported = false;
                    folder = null;
                    break;
            }
            // A factory that returns null also keeps the style out of the registry.
            if (supported && folder != null) {
                item.folder = folder;
                folder.setFolderInfo(item);
                folderList.add(folder);
                folderMap.put(style, item);
            }
        }
        return true;
    }

    /**
     * Returns a fixed title for styles 6 to 13 and null for any other; the default branch placed
     * mid-switch does not change which case matches.
     */
    public static CharSequence getFolderTitle(Launcher launcher, int style) {
        switch (style) {
            case 6:
                return "功能演示";
            default:
                return null;
            case 7:
                return"语音设置";
            case 8:
                return "个性设置";
            case 9:
                return "使用说明";
            case 10:
                return "高级功能";
            case 11:
                return "关于我们";
            case 12:
                return "输入法";
            case 13:
                return "手机控制";
        }
    }
}
