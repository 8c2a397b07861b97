/*
 * Gathers the label and package name of every installed package and passes them to the given
 * StatisticsReporter as a list of two-item lists, label first. The whole loop is inside one try,
 * so any package that throws while its label is loaded stops the collection and nothing is
 * reported.
 */
package com.android.live;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName InstalledAppsReporter
 * @Description 已安装APP上报
 */
public abstract class InstalledAppsReporter {
    /**
     * 上报已安装的APP
     * @param context 上下文
     * @param reporter 统计上报工具
     */
    public static void reportInstalledApps(Context context, StatisticsReporter reporter) {
        try {
            DebugLog.debugLog("AppInstallCollect", "reportInstalledPackages idcCollect:" + reporter);
            
            ArrayList<String> packageNames = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(8192);
            ArrayList<List<String>> packageInfoList = new ArrayList<>();

            for (PackageInfo pkg : packages) {
                String packageName = pkg.packageName;
                String appName = pkg.applicationInfo.loadLabel(context.getPackageManager()).toString();
                List<String> infoItem = new ArrayList<>();
                infoItem.add(appName);
                infoItem.add(packageName);
                packageInfoList.add(infoItem);
            }

            // The reporter is called only when at least one package was found and a reporter was
            // supplied.
            if (packageInfoList.size() > 0 && reporter != null) {
                reporter.reportAppInstallEvent(packageInfoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
