/*
 * Compares an APK file on disk with the installed packages and reads its icon and label for
 * display. checkIfNeedInstall parses the archive, asks doType how it relates to what is installed,
 * and deletes the file when the same version is already installed. fetchInfo fills a
 * LocalZipEntity from the archive.
 */
package com.solrebex.gamecenter.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.entities.LocalZipEntity;

import java.io.File;
import java.util.List;

public class ApkHelper {
    private static int INSTALLED = 0, UNINSTALLED = 1, INSTALLED_UPDATE = 2;

    public static boolean checkIfNeedInstall(Context ctx, File file) {
        boolean result = false;
        String apk_path = file.getAbsolutePath();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            String packageName = packageInfo.packageName;
            int versionCode = packageInfo.versionCode;
            int type = doType(pm, packageName, versionCode);
            // Returns true only when the file matched an installed copy of the same version and
            // was deleted; an archive that cannot be parsed returns false.
            if (type == INSTALLED) {
                file.delete();
                result = true;
            }
        }
        return result;
    }

    private static int doType(PackageManager pm, String packageName, int versionCode) {
        int type = UNINSTALLED;
        // 获取系统中安装的所有软件信息
        List<PackageInfo> pakageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : pakageinfos) {
            // Matching is by suffix, so an archive package com.x.demo also matches an installed
            // x.demo; an installed higher version is passed over and the search goes on.
            if (packageName.endsWith(pi.packageName)) {
                if (versionCode == pi.versionCode) {
                    type = INSTALLED;
                    break;
                } else if (versionCode > pi.versionCode) {
                    type = INSTALLED_UPDATE;
                    break;
                }
            }
        }
        return type;
    }

    public static void fetchInfo(String path, LocalZipEntity entity) {
        PackageManager pm = MyApplication.gAppContext.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Pointing the source dirs at the archive lets loadIcon and loadLabel read resources
            // from the uninstalled file; the name becomes label_versionName, for example Game_1.2.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            entity.setIconDrawable(packageInfo.applicationInfo.loadIcon(pm));
            entity.setName(packageInfo.applicationInfo.loadLabel(pm) + "_" + packageInfo.versionName);
        }
    }
}
