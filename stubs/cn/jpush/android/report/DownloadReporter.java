/*
 * Stand-in: install reports go to the SDK's statistics server through a core library that is not part of
 * this project, and that server sets installFromUnknownAllowed. This stand-in writes each report to the
 * log, and the switch stays false unless a caller sets it.
 */
package cn.jpush.android.report;

import android.content.Context;

import cn.jpush.android.helper.Logger;

public class DownloadReporter {

    public static boolean installFromUnknownAllowed = false;

    public static void reportInstall(Context context, String messageId, String apkPath) {
        Logger.i("DownloadReporter", "report install, messageId: " + messageId + ", apkPath: " + apkPath);
    }
}
