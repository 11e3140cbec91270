/*
 * Manages in-app APK downloads and tracks their installation. Commands arrive as Bundles through
 * startCommand, are parsed into DownloadEntry objects and dispatched to add, pause, resume or
 * cancel. Running DownloadTask objects sit in taskMap keyed by download URL, and addDownload
 * starts a new one only when taskMap is empty; other entries wait in waitQueue until a task
 * finishes or Wi-Fi connects. Each task reports through NotifyHandler on a background looper,
 * which installs finished APKs, frees the slot, starts the next waiting entry and refreshes or
 * cancels the notification. Install records live in installPkgMap keyed by the MD5 of the package
 * name, are persisted as JSON in "pkg.cfg.cache", and are matched against install broadcasts
 * within ten minutes.
 */
package cn.jpush.android.download2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.report.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DownloadServiceHelper {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private volatile static DownloadServiceHelper instance;

    /**
     * Tasks currently tracked as active, keyed by downloadUrl; startTask adds to it and
     * onTaskFinished or cancelDownload removes from it.
     */
    private HashMap<String, DownloadTask> taskMap;
    /**
     * FIFO of entries waiting for a free slot; poll() takes the oldest, and remove()/contains()
     * match entries through DownloadEntry.equals.
     */
    private LinkedBlockingQueue<DownloadEntry> waitQueue;
    /**
     * Receives every message posted by the DownloadTask instances and runs NotifyHandler on its
     * looper.
     */
    private Handler handler;
    // 用于保存待安装的包名信息的列表
    private LinkedHashMap<String, DownloadEntry> installPkgMap;

    /**
     * Context passed to the first getInstance call; later calls reuse it.
     */
    private Context context;

    /**
     * The context argument only matters on the first call, when the singleton is built; later
     * arguments are ignored.
     */
    public static DownloadServiceHelper getInstance(Context context)  {
        if (instance == null) {
            synchronized (DownloadServiceHelper.class) {
                if (instance == null) {
                    instance = new DownloadServiceHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only a CONNECTIVITY_ACTION intent with an available network gets past the checks. Wi-Fi
     * tries to start a waiting entry, while mobile data starts nothing, so queued downloads stay
     * queued until Wi-Fi arrives or another task finishes. Any exception is logged and swallowed.
     */
    public void onConnectivityChanged(Intent intent) {
        try {
            if (null == intent || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (null == networkInfo || !networkInfo.isAvailable()) {
                Logger.d("InAppDownloadServiceHelper", "no network connect");
                return;
            }

            int netType = networkInfo.getType();
            String netName = networkInfo.getTypeName();
            Logger.d("InAppDownloadServiceHelper", "connect change, " + netType + "--" + netName);
            switch (netType) {
                case ConnectivityManager.TYPE_WIFI:
                    // Wifi
                    startWaitTask();
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // 流量
                    break;
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "network state listen error, " + e.getMessage());
        }
    }

    /**
     * Install records are loaded from disk synchronously here. If HandlerThread.getLooper()
     * returns null or thread creation throws, messages go to the main looper instead.
     */
    private DownloadServiceHelper(Context context)  {
        this.context = context;
        taskMap = new HashMap<>();
        waitQueue = new LinkedBlockingQueue<>();
        installPkgMap = loadInstallConfig(context);
        try {
            HandlerThread handlerThread = new HandlerThread("jg_thread_data_watcher");
            handlerThread.start();
            handler = new NotifyHandler(handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper());
        } catch (Throwable e)  {
            Logger.w("InAppDownloadServiceHelper", "create handler failed,error: " + e.getMessage());
            handler = new NotifyHandler(Looper.getMainLooper());
        }
    }

    /**
     * Returns null when extras is null, when message_id or download_url is empty, or when anything
     * throws. Missing boolean keys read as false and a missing download_status reads as 0, so the
     * entry gets default flags and status.
     */
    public static DownloadEntry parseDownloadEntry(Context context, Bundle extras) {
        if (extras == null) {
            return null;
        }
        try {
            String messageId = extras.getString("message_id");
            String appName = extras.getString("app_name");
            String appIcon = extras.getString("app_icon");
            String appPkgName = extras.getString("app_pkg_name");
            String downloadUrl = extras.getString("download_url");
            boolean canSwipeCancel = extras.getBoolean("swipe_cancel");
            boolean isUseRange = extras.getBoolean("use_range");
            int status = extras.getInt("download_status");
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(downloadUrl)) {
                return null;
            }
            DownloadEntry downloadEntry = DownloadEntry.builder()
                    .setMessageId(messageId)
                    .setAppIcon(appIcon)
                    .setAppName(appName)
                    .setDownloadUrl(downloadUrl)
                    .setAppPkgName(appPkgName)
                    .setUseRange(isUseRange)
                    .setStatus(status)
                    .setCanSwipeCancel(canSwipeCancel)
                    .build();

            Logger.d("InAppDownloadServiceHelper", "get Intent: parse download entry success: "
                    + downloadEntry.toJson());
            return downloadEntry;
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "parse download entry from bundle failed, " + e.getMessage());
        }
        return null;
    }

    /**
     * Synchronized so that commands cannot interleave with each other. An error is reported only
     * when an entry parsed but the action was missing. An action string outside the four cases is
     * ignored without logging.
     */
    public synchronized void startCommand(Bundle extras) {
        DownloadEntry entry;
        if (extras == null) {
            Logger.w("InAppDownloadServiceHelper", "[startCommand] bundle is null");
            return;
        }
        try {
            String action = extras.getString("download_action");
            entry = parseDownloadEntry(context, extras);
            if (null == entry || action == null) {
                Logger.w("InAppDownloadServiceHelper", "start command occur null, action: " + action + ", entry: " + entry);
                if (null != entry) {
                    ErrorReporter.reportError(context, "startCommand", entry.messageId);
                }
                return;
            }
            switch (action) {
                case "download_add":
                    addDownload(entry);
                    break;
                case "download_pause":
                    pauseDownload(entry);
                    break;
                case "download_resume":
                    resumeDownload(entry);
                    break;
                case "download_cancel":
                    cancelDownload(entry);
                    break;
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "[startCommand] service handle action failed, " + e.getMessage());
        }
    }

    /**
     * Called from NotifyHandler when a task ends with finish, error, cancel or file-reused. The
     * entry is removed by URL, and the oldest waiting entry starts whatever the network type. The
     * return value tells the handler whether to keep the notification, because a next task now
     * owns it.
     */
    private synchronized boolean onTaskFinished(DownloadEntry entry) {
        taskMap.remove(entry.downloadUrl);
        // 开启下个任务
        DownloadEntry nextEntry = waitQueue.poll();
        boolean isStarted = nextEntry != null;
        if (isStarted) {
            startTask(nextEntry);
        }
        return isStarted;
    }

    /**
     * Does nothing while any task is tracked, so it never adds a second concurrent task.
     */
    private synchronized void startWaitTask() {
        if (taskMap.size() == 0) {
            DownloadEntry entry = waitQueue.poll();
            if (entry != null) {
                Logger.d("InAppDownloadServiceHelper", "start wait task, url: " + entry.downloadUrl);
                startTask(entry);
            }
        }
    }

    /**
     * A running task is cancelled and removed, and a waiting entry takes its place; that task
     * later reports its own cancellation. An entry that is not running is dropped from the queue
     * and marked 6. If nothing is running, the whole queue is then emptied, so cancelling A with
     * queue [A, B] and no running task also drops B. Only this not-running path reports 1243 here.
     */
    private void cancelDownload(DownloadEntry entry) {
        if (null == entry) {
            return;
        }
        try {
            DownloadTask task = taskMap.remove(entry.downloadUrl);
            boolean isCancelTask = false;
            if (task != null) {
                isCancelTask = true;
                // 取消任务
                task.cancel();
                // 启动一个等待任务
                startWaitTask();
                Logger.d("InAppDownloadServiceHelper", "[cancelDownload]" + "***Task Size:" + taskMap.size()
                        + "***Waiting Queue:" + waitQueue.size());
            } else {
                // The entry is a fresh copy parsed from the Bundle, so removal depends on
                // DownloadEntry.equals matching the queued instance.
                waitQueue.remove(entry);
                // 取消状态
                entry.status = 6;
                if (taskMap.size() == 0) {
                    // 清空等待队列
                    Iterator<DownloadEntry> iterator = waitQueue.iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                Logger.d("InAppDownloadServiceHelper", "[cancelDownload]" + "***Task Size:"
                        + taskMap.size() + "***Waiting Queue:" + waitQueue.size());
            }
            if (!isCancelTask) {
                ReportHelper.report(entry.messageId, 1243, context);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "cancel download failed, " + e.getMessage());
        }
    }

    /**
     * With no tracked task, the entry goes back through addDownload, which starts it immediately
     * only if no other task is tracked and its status is not 1.
     */
    private void resumeDownload(DownloadEntry entry) {
        DownloadTask task = taskMap.get(entry.downloadUrl);
        if (null != task) {
            task.resume();
        } else {
            // 当前没有任务, 则重新添加
            addDownload(entry);
        }
    }

    /**
     * A queued entry is removed and marked paused, but it is kept nowhere else, so only a later
     * resume command brings it back through addDownload.
     */
    private void pauseDownload(DownloadEntry entry) {
        DownloadTask task = taskMap.get(entry.downloadUrl);
        if (task != null) {
            task.pause();
        } else {
            waitQueue.remove(entry);
            // 暂停状态
            entry.status = 4;
        }
    }

    /**
     * Status 1 means waiting. An entry that arrives already marked 1 is queued even when idle:
     * with an empty taskMap and download_status 1 it goes to waitQueue and waits for Wi-Fi or
     * another task to finish.
     */
    private void addDownload(DownloadEntry entry) {
        try {
            if (isDuplicateTask(entry)) {
                return;
            }
            // 1: 等待状态
            if (taskMap.size() < 1 && entry.status != 1) {
                // 开启下载
                startTask(entry);
            } else {
                // 添加到下载等待队列
                waitQueue.offer(entry);
                entry.status = 1;
                Logger.d("InAppDownloadServiceHelper", "task numb more max numb, new task wait to download, waitQueueSize: " + waitQueue.size());
            }
            // After startTask the map holds exactly one task, so the notification is shown both
            // for a started entry and for one queued behind a single running task.
            if (taskMap.size() <= 1) {
                // 显示通知
                DownloadNotifier.getInstance(context).updateProgress(entry);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "add download to task queue error, " + e.getMessage());
        }
    }

    private void startTask(DownloadEntry entry) {
        DownloadTask task = new DownloadTask(context, entry, handler);
        // Registered before start() so that isDuplicateTask and the later callbacks find it by
        // URL.
        taskMap.put(entry.downloadUrl, task);
        task.start();
    }

    /**
     * Checks both places an entry can be, the running map by URL and the queue by equals, so the
     * same download is never tracked twice.
     */
    private boolean isDuplicateTask(DownloadEntry entry) {
        DownloadTask downloadTask = taskMap.get(entry.downloadUrl);
        if (downloadTask != null) {
            Logger.d("InAppDownloadServiceHelper", "download task find the downloadUrl: " + entry.downloadUrl);
            return true;
        } else {
            if (waitQueue.contains(entry)) {
                Logger.w("InAppDownloadServiceHelper", "download queue find the same download task, url: " + entry.downloadUrl);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 安装APK
     */
    private void installApk(Context context, DownloadEntry entry) {
        // messageId starts empty so that a null entry or context skips the final report entirely.
        boolean isSuccess = false;
        String messageId = "";
        try {
            if (context != null && null != entry) {
                messageId = entry.messageId;
                // Expired records are purged before the new one is added, which keeps the map from
                // growing across installs.
                checkInstallTimeout();
                File cacheFile = new File(entry.getSavePath());
                Logger.d("InAppDownloadServiceHelper", "start install apk, path: " + cacheFile.getAbsolutePath());
                isSuccess = ApkInstallUtils.install(context, cacheFile.getAbsolutePath());
                if (isSuccess) {
                    // 记录本次要安装的文件信息
                    entry.addTime = System.currentTimeMillis();
                    String md5PackageName = AppUtils.md5(entry.appPkgName);
                    if (!TextUtils.isEmpty(md5PackageName)) {
                        installPkgMap.put(md5PackageName, entry);
                        saveInstallConfig(context, installPkgMap);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "install apk error, " + e.getMessage());
        }
        if (!TextUtils.isEmpty(messageId)) {
            // Reports 1255 when the install call succeeded and 1246 on failure or exception.
            ReportHelper.report(messageId, isSuccess ? 1255 : 1246, context);
        }
    }

    /**
     * 检查安装的包是否超时
     */
    private void checkInstallTimeout() {
        // Any record whose addTime is more than 600000 ms (ten minutes) old is removed and
        // reported as 1246. The file is rewritten once, only if something was removed.
        try {
            boolean hasChange = false;
            Iterator<Map.Entry<String, DownloadEntry>> iterator = installPkgMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DownloadEntry> mapEntry = iterator.next();
                DownloadEntry tempEntry = mapEntry.getValue();
                if (null != tempEntry && System.currentTimeMillis() - tempEntry.addTime > 600000) {
                    iterator.remove();
                    hasChange = true;
                    ReportHelper.report(tempEntry.messageId, 1246, context);
                }
            }
            if (hasChange) {
                saveInstallConfig(context, installPkgMap);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "check timeout install task failed, " + e.getMessage());
        }
    }

    /**
     * 安装成功的广播
     */
    public void onApkInstalled(String packageName) {
        // Matches an installed package against installPkgMap by its MD5. A match within ten
        // minutes reports 1247, drops the record, deletes the cached APK and saves the map. For
        // example, addTime T with a broadcast at T+11 min gives 660000 > 600000, so it returns
        // with the record still present until checkInstallTimeout purges it.
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            String md5PackageName = AppUtils.md5(packageName);
            if (TextUtils.isEmpty(md5PackageName)) {
                Logger.w("InAppDownloadServiceHelper", "packageName md5 is null, pkgName: " + packageName);
                return;
            }
            DownloadEntry installPkgEntry = installPkgMap.get(md5PackageName);
            if (null != installPkgEntry) {
                String messageId = installPkgEntry.messageId;
                long addTime = installPkgEntry.addTime;
                Logger.d("InAppDownloadServiceHelper", "new apk installed, installPkgName: " + packageName + ", messageId: " + messageId);
                long timeWait = (System.currentTimeMillis() - addTime);
                if (timeWait > 600000) {
                    // 超过10分钟不统计, 且不做处理
                    return;
                }
                ReportHelper.report(messageId, 1247, context);
                installPkgMap.remove(md5PackageName);
                // 删除下载的缓存文件
                String path = installPkgEntry.getSavePath();
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    new File(path).delete();
                    Logger.d("InAppDownloadServiceHelper", "p: " + packageName + " installed, d cache, path: " + path);
                }
                saveInstallConfig(context, installPkgMap);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "[onApkInstalledCallback] install apk packageName: "
                    + packageName + " success, report failed, " + e.getMessage());
        }
    }

    /**
     * 保存安装包信息
     */
    public void saveInstallPkgInfo(String messageId, String packageName) {
        // Records an install expectation from just a message id and package name. This method sets
        // no addTime or save path, so later timeout checks use whatever DownloadEntry holds by
        // default and no cache file gets deleted.
        try {
            Logger.d("InAppDownloadServiceHelper", "save install package info, messageId: " + messageId + ", pkgName: " + packageName);
            DownloadEntry entry = new DownloadEntry();
            entry.messageId = messageId;
            entry.appPkgName = packageName;
            // 记录要安装的文件信息
            String md5PkgName = AppUtils.md5(packageName);
            if (!TextUtils.isEmpty(md5PkgName)) {
                installPkgMap.put(md5PkgName, entry);
                saveInstallConfig(context, installPkgMap);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "[saveInstallPkgInfo] failed, err: " + e.getMessage());
        }
    }

    /**
     * 保存安装包信息
     */
    private static void saveInstallConfig(Context context, LinkedHashMap<String, DownloadEntry> map) {
        // Rewrites the whole map as one JSON object keyed by the MD5 strings, with each value
        // taken from DownloadEntry.toJson(). Nothing is written if FileUtils returns no file, and
        // failures are only logged.
        try {
            File cacheFile = FileUtils.getFile(context, "pkg.cfg.cache");
            if (null != cacheFile) {
                JSONObject object = new JSONObject();
                for (Map.Entry<String, DownloadEntry> mapEntry : map.entrySet()) {
                    DownloadEntry entry = mapEntry.getValue();
                    JSONObject entryObj = new JSONObject(entry.toJson());
                    object.put(mapEntry.getKey(), entryObj);
                }
                Logger.d("InAppDownloadServiceHelper", "[saveInstallPkgInfo] install-pkg config info: " + object.toString());
                FileUtils.writeFile(cacheFile.getAbsolutePath(), object.toString());
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "save install-pkg config to file failed. error: " + e.getMessage());
        }
    }

    /**
     * 获取安装包信息
     */
    private static LinkedHashMap<String, DownloadEntry> loadInstallConfig(Context context) {
        // Always returns a map, which is empty for a null context, a missing file or a parse
        // failure at the start. A failure partway through keeps the entries read before it. Keys
        // are recomputed from appPkgName instead of being taken from the stored JSON keys, and
        // entries with an empty MD5 are dropped.
        LinkedHashMap<String, DownloadEntry> map = new LinkedHashMap<>();
        if (context == null) {
            Logger.w("InAppDownloadServiceHelper", "unexcepted , context is null");
            return map;
        }
        FileInputStream fileInputStream = null;
        StringBuilder sb = new StringBuilder();
        try {
            File installCfgFile = FileUtils.getFile(context, "pkg.cfg.cache");
            if (null != installCfgFile && installCfgFile.exists()) {
                fileInputStream = new FileInputStream(installCfgFile);
                byte[] bytes = IoUtils.readFully(fileInputStream);
                JSONObject jsonObject = new JSONObject(new String(bytes));
                Iterator<String> keyIte = jsonObject.keys();
                while (keyIte.hasNext()) {
                    JSONObject entryObj = jsonObject.getJSONObject(keyIte.next());
                    DownloadEntry entry = DownloadEntry.fromJson(entryObj.toString());
                    if (entry != null) {
                        String md5PackageName = AppUtils.md5(entry.appPkgName);
                        if (!TextUtils.isEmpty(md5PackageName)) {
                            map.put(md5PackageName, entry);
                            // sb is only used for the debug log below.
                            sb.append(entry.toJson());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "load install package info error:" + e.getMessage());
        } finally {
            // Closes the stream on every path, including the exception paths.
            IoUtils.closeQuietly(fileInputStream);
        }
        Logger.d("InAppDownloadServiceHelper", "read pkg-info config: " + sb.toString());
        return map;
    }

    /**
     * 下载消息通知
     */
    class NotifyHandler extends Handler {
        public NotifyHandler(Looper looper) {
            super(looper);
        }

        /**
         * isStarted defaults to true, so layout, progress, pause and prepare messages just refresh
         * the notification with the entry's current state.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Every DownloadTask message carries its shared DownloadEntry as obj.
                DownloadEntry entry = (DownloadEntry) msg.obj;
                boolean isStarted = true; // 是否开启了下个任务
                switch (msg.what) {
                    // UPDATE_FINISH has no break: after installing, it falls through to free the
                    // slot just like error and cancel do.
                    case DownloadTask.UPDATE_FINISH:
                        installApk(context, entry);
                    case DownloadTask.UPDATE_ERROR:
                    case DownloadTask.UPDATE_CANCEL:
                        isStarted = onTaskFinished(entry);
                        break;
                    case DownloadTask.UPDATE_FILE_INFO:
                        // 安装
                        installApk(context, entry);
                        // 结束当前任务, 启动等待任务
                        isStarted = onTaskFinished(entry);
                        break;
                }
                // The notification is cancelled only when a task ended and no waiting entry was
                // started in its place.
                if (isStarted) {
                    DownloadNotifier.getInstance(context).updateProgress(entry);
                } else {
                    DownloadNotifier.getInstance(context).cancelNotification();
                }
            }  catch (Throwable e) {
                Logger.w("InAppDownloadServiceHelper", "handle notify action failed, " + e.getMessage());
            }
        }
    }

}
