/*
 * Shows one progress notification for an APK download and keeps it updated. A lazily created
 * singleton holds the context, the notification builder and the manager; updateProgress builds
 * them once through initNotification, sets the size text and progress bar, and posts through
 * showNotification under the fixed id 10020. cancelNotification removes that notification and
 * clears the manager, so the next updateProgress builds a fresh builder. Failures are caught,
 * logged and reported with numeric codes rather than thrown.
 */
package cn.jpush.android.download2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.download.InAppDownloadManagerHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.icon.IconLoader;
import cn.jpush.android.icon.IconResult;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.report.ErrorReporter;

import java.util.Locale;

public class DownloadNotifier {

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Created in initNotification and reused for every later update until cancelNotification
     * resets the manager.
     */
    private Notification.Builder builder = null;
    /**
     * Chooses Chinese or English notification text; set once when the singleton is built, so a
     * later locale change is not seen.
     */
    private boolean chineseLocale;
    /**
     * Last message id passed to updateProgress, used in error reports.
     */
    private String messageId;

    private volatile static DownloadNotifier instance;

    /**
     * Double-checked locking on the volatile instance; only the first caller's context is kept and
     * later contexts are ignored.
     */
    public static DownloadNotifier getInstance(Context context) {

        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier(context);
                }
            }
        }
        return instance;
    }

    private DownloadNotifier(Context context) {
        this.context = context;
        chineseLocale = true;
        Locale locale = Locale.getDefault();
        if (locale != null && !locale.getLanguage().contains("zh")) {
            chineseLocale = false;
        }
    }

    public void updateProgress(DownloadEntry downloadEntry) {

        try {
            // Progress bars need API 14, so older devices get no notification at all.
            if (null == downloadEntry || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }
            // Set before initNotification so that its error reports carry this download's id.
            messageId = downloadEntry.messageId;
            initNotification(downloadEntry);

            int fileSize = downloadEntry.totalLength;
            int completeSize = downloadEntry.currentLength;
            int progress = downloadEntry.percent;

            // With nothing downloaded yet, the text stays as initNotification set it, for example
            // "Prepare Download".
            if (completeSize > 0) {

                String unit = "MB";
                int fileSizeTemp = fileSize / 1024 / 1024;
                int completeSizeTemp = completeSize / 1024 / 1024;
                // Files under 5 MB are shown in KB. Example: totalLength 3,000,000 and
                // currentLength 1,500,000 give "1464KB/2929KB" by integer division, while
                // 20,971,520 bytes would show as 20MB.
                if (fileSize < 5 * 1024 * 1024) {
                    unit = "KB";
                    fileSizeTemp = fileSize / 1024;
                    completeSizeTemp = completeSize / 1024;
                }

                String format = completeSizeTemp + unit + "/" + fileSizeTemp + unit + "  ";

                String downloading;
                if (chineseLocale) {
                    downloading = format + "正在下载";
                } else {
                    downloading = format + "Downloading";
                }

                // The bar uses percent against a fixed maximum of 100, not the byte counts.
                builder.setContentText(downloading).setProgress(100, progress, false);
            }

            showNotification(downloadEntry);
        } catch (Throwable e) {
            Logger.w("InAppDataChanger", "get resource download progress failed:" + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void initNotification(DownloadEntry downloadEntry) {
        try {
            if (null == notificationManager) {
                if (downloadEntry == null) {
                    return;
                }
                builder = new Notification.Builder(context);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // From Android O a channel is required; IMPORTANCE_LOW keeps it from making sound.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "jpush_download_channel";

                    String channelName = "JPushDownloadDefaultName";
                    String description = "jpush apk download";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(description);
                    channel.enableVibration(false);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                    Logger.d("InAppDataChanger", "notification create channel, channelId: " + channelId + ", channelName: " + channelName);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    //Android4.1及以上才支持notification优先级
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                    // A one-element pattern of 0 ms gives no vibration on devices that have no
                    // channel.
                    builder.setVibrate(new long[]{0L});
                }

                String downloadName = downloadEntry.appName;
                String downloadIcon = downloadEntry.appIcon;

                // An empty app name falls back to the host app's label.
                if (TextUtils.isEmpty(downloadName)) {
                    downloadName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
                }
                builder.setContentTitle(downloadName);

                boolean isSetDownloadIcon = false;
                // Fallback small icon, used when no download icon could be set.
                int appIconResId = context.getApplicationInfo().icon;
                if (!TextUtils.isEmpty(downloadIcon)) {
                    IconResult iconResult = IconLoader.loadIcon(JPushConstants.mApplicationContext, downloadIcon);
                    // A load failure is reported with code 1308 and the app icon is used instead.
                    if (iconResult.getErrorCode() != 0) {
                        ReportHelper.report(messageId, 1308, context);
                    } else {
                        int iconType = iconResult.getType();
                        // 102: result holds an Icon, 100: result holds a Bitmap
                        if (iconType == 102) {
                            // An Icon object can only be set as the small icon from Android M, so
                            // older versions fall back to the app icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                builder.setSmallIcon((Icon) iconResult.getIcon());
                                isSetDownloadIcon = true;
                            }
                        } else if (iconType == 100) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                builder.setSmallIcon(Icon.createWithBitmap(iconResult.getBitmap()));
                                isSetDownloadIcon = true;
                            }
                        }
                    }
                }

                if (!isSetDownloadIcon) {
                    Logger.d("InAppDataChanger", "set notification small icon failed and use app default icon, appIconUrl: " + downloadIcon);
                    builder.setSmallIcon(appIconResId);
                }

                String downloading;
                if (chineseLocale) {
                    downloading = "准备下载";
                } else {
                    downloading = "Prepare Download";
                }
                builder.setContentText(downloading);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder.setProgress(100, 0, false);
                }

                // Tapping the notification opens an activity for the "download_process" action in
                // this package.
                Intent processIntent = new Intent("download_process");
                processIntent.setPackage(context.getPackageName());
                processIntent.setComponent(new ComponentName(context.getPackageName(), ""));
                PendingIntent progressIntent = PendingIntent.getActivity(context, 0, processIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(progressIntent);

                // Only swipe-cancellable downloads get a delete intent: dismissing the
                // notification starts the helper's service with the "download_cancel" action.
                if (downloadEntry.canSwipeCancel) {
                    String cancelAction = "download_cancel";
                    Intent intent = InAppDownloadManagerHelper.getInstance(context).getIntent(downloadEntry, cancelAction);
                    if (null != intent) {
                        Logger.d("InAppDataChanger", "notification set delete intent, action: " + cancelAction);
                        PendingIntent cancelIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setDeleteIntent(cancelIntent);
                    }
                }

            }
        } catch (Throwable e) {
            // notificationManager may already be set by this point, in which case later calls do
            // not retry the build; the failure is reported with code 1258.
            Logger.w("InAppDataChanger", "build progress notification failed, " + e.getMessage());
            ReportHelper.report(messageId, 1258, context);
        }
    }

    @SuppressLint("NewApi")
    public void showNotification(DownloadEntry downloadEntry) {
        try {
            if (downloadEntry == null) {
                Logger.w("InAppDataChanger", "download entry is null, show notification failed");
                ErrorReporter.reportError(context, "showNotification", messageId);
                return;
            }

            Notification notification = null;
            // build() exists from Jelly Bean and getNotification() from Honeycomb; below that no
            // notification is produced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notification = builder.getNotification();
            }

            if (!downloadEntry.canSwipeCancel) {
                if (null != notification) {
                    // Replaces the flags so a download that cannot be cancelled stays ongoing and
                    // cannot be swiped away or cleared.
                    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                }
            }

            if (notificationManager != null && null != notification) {
                // Fixed id: each post replaces the previous download notification rather than
                // adding another.
                notificationManager.notify(10020, notification);
            }
        } catch (Throwable e) {
            Logger.w("InAppDataChanger", "progress notification display failed, " + e.getMessage());
            ReportHelper.report(messageId, 1259, context);
        }
    }

    public void cancelNotification() {
        if (null != notificationManager) {
            Logger.d("InAppDataChanger", "cancel notification");
            // Clearing the manager makes the next updateProgress rebuild the builder from scratch.
            notificationManager.cancel(10020);
            notificationManager = null;
        }
    }


}
