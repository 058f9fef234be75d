// Stand-in for UpdatePlugin's DefaultUpdateChecker (org.lzh.framework.updatepluginlib.impl), written from this app's calls.
package org.lzh.framework.updatepluginlib.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.lzh.framework.updatepluginlib.UpdateConfig;
import org.lzh.framework.updatepluginlib.base.UpdateChecker;
import org.lzh.framework.updatepluginlib.model.Update;

/**
 * A release is newer when its versionCode is above the installed one. A release that carries no
 * versionCode (0) is compared by versionName instead, number by number ("1.2.10" > "1.2.9").
 */
public class DefaultUpdateChecker implements UpdateChecker {

    @Override
    public boolean check(Update update) {
        if (update == null) {
            return false;
        }
        Context context = UpdateConfig.getConfig().getContext();
        PackageInfo installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (update.getVersionCode() > 0) {
            return update.getVersionCode() > installed.versionCode;
        }
        return compareVersionNames(update.getVersionName(), installed.versionName) > 0;
    }

    private static int compareVersionNames(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    /** The leading digits of a version part ("3-beta" is 3), 0 when there are none. */
    private static int number(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
