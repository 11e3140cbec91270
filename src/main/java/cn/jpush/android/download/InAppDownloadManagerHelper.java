/*
 * Hands in-app download tasks to the host app's common service. getInstance lazily creates one
 * shared helper tied to the first context it receives. getIntent packs a DownloadEntry and an
 * action string into extras on an explicit service Intent, and returns null after reporting if the
 * inputs are bad, no service class is found, or building fails. add2 validates its inputs, asks
 * getIntent for a "download_add" Intent and starts the service only when one is returned.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.download2.DownloadEntry;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.report.ErrorReporter;
import cn.jpush.android.util.AppUtils;

public class InAppDownloadManagerHelper {

    private static final String TAG = "InAppDownloadManagerHelper";
    private Context context;
    private static InAppDownloadManagerHelper instance;

    public InAppDownloadManagerHelper(Context context) {
        this.context = context;
    }

    /**
     * The first context passed wins, so later calls get the same helper whatever context they
     * pass.
     */
    public static InAppDownloadManagerHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (InAppDownloadManagerHelper.class) {
                if (instance == null) {
                    instance = new InAppDownloadManagerHelper(context);
                }
            }
        }
        return instance;
    }

    public Intent getIntent(DownloadEntry entry, String action) {
        Intent i = null;
        // A null entry or empty action yields null, and an error is reported only when an entry
        // exists, because the report needs its messageId.
        if (null == entry || TextUtils.isEmpty(action)) {
            Logger.w(TAG, "getIntent unexpected error, entry: " + entry + ", action: " + action);
            if (null != entry) {
                ErrorReporter.reportError(context, "getIntent", entry.messageId);
            }
            return i;
        }
        try {
            // An empty class name drops through to the 1256 report below.
            String serviceClass = AppUtils.getCommonServiceClass(context);
            if (!TextUtils.isEmpty(serviceClass)) {
                String data = entry.toJson();
                Logger.i(TAG, "found commonServiceClass（JCommonService), " + serviceClass + ", data: " + data);
                i = new Intent();
                // Class.forName throws if the class cannot be loaded; the catch turns that into a
                // null result.
                i.setClass(context, Class.forName(serviceClass));
                i.setAction("a3");
                // The entry's fields are copied into extras so the service can rebuild the task.
                Bundle bundle = new Bundle();
                bundle.putString("sdk_type", "JPUSH");
                bundle.putString("internal_action", "download_task");
                bundle.putString("download_action", action);
                bundle.putString("message_id", entry.messageId);
                bundle.putString("app_name", entry.appName);
                bundle.putString("app_icon", entry.appIcon);
                bundle.putString("app_pkg_name", entry.appPkgName);
                bundle.putString("download_url", entry.downloadUrl);
                bundle.putBoolean("swipe_cancel", entry.canSwipeCancel);
                bundle.putBoolean("use_range", entry.isUseRange);
                bundle.putInt("download_status", entry.status);
                i.putExtras(bundle);
                return i;
            } else {
                Logger.w(TAG, "not found commonServiceClass, download task error");
            }
        } catch (Throwable t) {
            Logger.w(TAG, "get common service intent error, " + t.getMessage());
            i = null;
        }
        // Only the no-service and exception paths reach here, since success returns early.
        if (null == i) {
            ReportHelper.report(entry.messageId, 1256, context);
        }
        return i;
    }

    /**
     * 添加任务，开始下载
     */
    public void add2(DownloadEntry entry) {
        Logger.d(TAG, "DownloadManager==>add()");
        try {
            // The constructor accepts any context, so null is checked here before startService.
            if (null == context || null == entry) {
                Logger.w(TAG, "[add] unexpected error, context: " + context
                        + ", entry: " + entry);
                if (null != entry) {
                    ErrorReporter.reportError(context, "add", entry.messageId);
                }
                return;
            }
            Intent i = getIntent(entry, "download_add");
            // A null Intent was already reported by getIntent, so nothing more is done.
            if(null != i) {
                context.startService(i);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "[add] start service failed, " + t.getMessage());
        }
    }
}
