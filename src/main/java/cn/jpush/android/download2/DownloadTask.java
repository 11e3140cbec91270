/*
 * Drives one DownloadEntry from length probing to a finished file, reporting each state change to
 * the helper's handler. start() either runs a RangeProbeThread through JCoreHelper.futureExecutor
 * or, when totalLength is already known, goes straight to startDownload. startDownload reuses a
 * previously completed file or launches one ApkDownloadThread. Each thread calls back through the
 * listener methods, which record its state in threadStates and, once every thread reaches a
 * terminal state, set entry.status (3 downloading, 4 paused, 6 cancelled, 7 complete, 8 error) and
 * post a message. pause, resume and cancel set volatile flags and forward to the probe and the
 * threads.
 */
package cn.jpush.android.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.util.LinkedHashMap;

public class DownloadTask implements RangeProbeThread.ProbeListener, ApkDownloadThread.DownloadListener {
    public  static final int UPDATE_LAYOUT       = 1;   // 更新通知布局
    public  static final int UPDATE_PROGRESS     = 2;   // 更新下载百分比
    public  static final int UPDATE_PAUSE        = 3;   // 暂停下载
    public  static final int UPDATE_FINISH       = 4;   // 下载完成
    public  static final int UPDATE_ERROR        = 5;   // 下载错误
    public  static final int UPDATE_PREPARE      = 6;   // 准备下载
    public  static final int UPDATE_CANCEL       = 7;   // 取消下载
    /**
     * Sent when an existing file passes checkApkDownloadAlready, so the helper installs it without
     * downloading again.
     */
    public  static final int UPDATE_FILE_INFO    = 9;   // 文件已存在

    // 以1s为间隔更新通知
    private static final long UPDATE_INTERVAL = 1000;
    private static final String LOG_TAG = "InAppDownloadTask";
    // 服务上下文
    private Context context;
    // 文件下载线程列表
    private ApkDownloadThread[] threads;
    // 各线程下载状态
    private int[] threadStates;
    // 文件下载详细信息
    private final DownloadEntry entry;
    // 更新通知Handler
    private final Handler notifyHandler;
    // 是否暂停
    private volatile boolean paused = false;
    // 是否取消
    private volatile boolean canceled = false;
    // 上次更新时间
    private long lastUpdateTime = 0;
    // 长度获取线程
    private RangeProbeThread lengthFetcher;

    /**
     * Only stores references; no work starts until start() is called.
     */
    public DownloadTask(Context context, DownloadEntry entry, Handler notifyHandler) {
        this.entry = entry;
        this.notifyHandler = notifyHandler;
        this.context = context;
    }

    /**
     * A positive totalLength means the length is already known, for example on a resumed entry, so
     * the probe is skipped.
     */
    public void start() {
        try {
            if (entry.totalLength > 0) {
                Logger.d(LOG_TAG, "no need to request content length!");
                startDownload();
            } else {
                Logger.d(LOG_TAG, "start download, first to get download file length");
                // 准备状态
                entry.status = 2;
                // 通知开始连接
                notifyUpdate(entry, UPDATE_PREPARE);
                // 获取长度
                lengthFetcher = new RangeProbeThread(entry.downloadUrl, this);
                JCoreHelper.futureExecutor(context, lengthFetcher);
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[start] download start error, " + e.getMessage());
        }
    }

    /**
     * Posts the shared entry object itself, so the handler sees any later changes to it, and then
     * sleeps 10 ms on the calling thread.
     */
    private void notifyUpdate(DownloadEntry entry, int updateType) {
        try {
            Message message = notifyHandler.obtainMessage();
            message.what = updateType;
            message.obj = entry;
            notifyHandler.sendMessage(message);
            Thread.sleep(10L);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[notifyUpdate] error, " + e.getMessage());
        }
    }

    /**
     * The flag is set first so that an in-flight probe result is turned into a cancel in
     * onConnectSuccess. Status 4 is set only if some thread was actually downloading.
     */
    public void pause() {
        try {
            paused = true;
            if (lengthFetcher != null && !lengthFetcher.isFinished()) {
                lengthFetcher.cancel();
            }
            if (threads != null && threads.length > 0) {
                for (ApkDownloadThread thread : threads) {
                    if (thread != null && thread.isDownloading()) {
                        thread.pause();
                        // 暂停状态
                        entry.status = 4;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[pause] pause download failed, " + e.getMessage());
        }
    }

    /**
     * Only paused threads restart. If the pause happened during probing, no threads exist yet and
     * nothing restarts here.
     */
    public void resume() {
        try {
            paused = false;
            if (lengthFetcher != null && lengthFetcher.isFinished()) {
                lengthFetcher.cancel();
            }
            if (threads != null && threads.length > 0) {
                for (ApkDownloadThread thread : threads) {
                    if (thread != null && thread.isPaused()) {
                        thread.resume();
                        // 下载中状态
                        entry.status = 3;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[resume] resume download failed, " + e.getMessage());
        }
    }

    /**
     * Paused threads are cancelled too, not only downloading ones. The final cancel message comes
     * from onCancelled once every thread reports.
     */
    public void cancel() {
        try {
            canceled = true;
            if (lengthFetcher != null && !lengthFetcher.isFinished()) {
                lengthFetcher.cancel();
            }
            if (threads != null && threads.length > 0) {
                for (ApkDownloadThread thread : threads) {
                    if (thread != null && (thread.isDownloading() || thread.isPaused())) {
                        thread.cancel();
                        // 取消状态
                        entry.status = 6;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[cancel] cancel download failed, " + e.getMessage());
        }
    }

    /**
     * The thread begins at entry.currentLength, so a partial download continues from where it
     * stopped, and the entry is reported as 1239.
     */
    private void startSingleThreadDownload() {
        try {
            // 正在下载
            entry.status = 3;
            // 通知更新布局
            notifyUpdate(entry, UPDATE_LAYOUT);
            // 初始化下载线程
            threads = new ApkDownloadThread[1];
            threads[0] = new ApkDownloadThread(entry, 0, entry.currentLength, entry.totalLength, this);
            threadStates = new int[1];
            // 开始下载
            JCoreHelper.futureExecutor(context, threads[0]);
            // 统计
            ReportHelper.report(entry.messageId, 1239, context);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[startSingleThreadDownload] download failed, " + e.getMessage());
        }
    }

    /**
     * Runs after the length is known, either from the entry itself or from onConnectSuccess.
     */
    private void startDownload() {
        try {
            boolean isAlreadyDownload = checkApkDownloadAlready(entry);
            if (isAlreadyDownload) {
                // 完成状态
                entry.status = 7;
                entry.percent = 100;
                ReportHelper.report(entry.messageId, 1264, context);
                notifyUpdate(entry, UPDATE_FILE_INFO); // 该文件校验通过
                Logger.d(LOG_TAG, "apk file download already, use install directory, path: " + entry.getSavePath());
            } else {
                // 下载起始位置和文件长度已经获取到
                startSingleThreadDownload();
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[startDownload] error, " + e.getMessage());
        }
    }

    /**
     * True only when the file at the save path exists, its length equals totalLength, and
     * DownloadConfig has a record under MD5(url) with the same save path. A file of the right size
     * without that record downloads again.
     */
    private boolean checkApkDownloadAlready(DownloadEntry entry) {
        if (null != entry) {
            try {
                String path = entry.getSavePath();
                File file = new File(path);
                if (file.exists() && file.length() == entry.totalLength) {
                    String keyUrl = AppUtils.md5(entry.downloadUrl);
                    LinkedHashMap<String, DownloadEntry> downloadPathMap = DownloadConfig.readDownloadConfig(context);
                    DownloadEntry downloadEntry = downloadPathMap.get(keyUrl);
                    if (null != downloadEntry) {
                        String downloadPath = downloadEntry.getSavePath();
                        Logger.d(LOG_TAG, "[checkApkDownloadAlready] keyURL(md5): " + keyUrl + ", cacheDownloadPath: " + downloadPath);
                        return path.equals(downloadPath);
                    }
                }
            } catch (Throwable e) {
                Logger.w(LOG_TAG, "[checkApkDownloadAlready] error, " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * When a pause or cancel arrives while the probe runs, the result is discarded through
     * onConnectFailed, which frees the helper's slot.
     */
    @Override
    public void onConnectSuccess(boolean supportRange, int fileSize) {
        Logger.d(LOG_TAG, "connect success, start download, fileSize: " + fileSize);
        try {
            if (paused || canceled) {
                onConnectFailed("paused or cancelled while connecting");
                return;
            }
            // 连接成功
            ReportHelper.report(entry.messageId, 1261, context);
            // 记录服务器端文件长度
            entry.totalLength = fileSize;
            entry.isSupportRange = supportRange;
            // 开启下载
            startDownload();
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onConnectSuccess] error, " + e.getMessage());
        }
    }

    /**
     * A user pause (4) and a user cancel (6) both post UPDATE_CANCEL, so the helper ends the task
     * either way; other failures post UPDATE_ERROR with status 8. 1260 is reported in every case.
     */
    @Override
    public void onConnectFailed(String errorMsg) {
        try {
            if (paused || canceled) {
                // 用户暂停或者取消下载
                entry.status = paused ? 4 : 6;
                notifyUpdate(entry, UPDATE_CANCEL);
                Logger.d(LOG_TAG, "user pause or cancel download, isPause: " + paused + ", isCanceled: " + canceled);
            } else {
                // 错误状态
                entry.status = 8;
                notifyUpdate(entry, UPDATE_ERROR);
                Logger.w(LOG_TAG, "connect failed, error: " + errorMsg);
            }
            ReportHelper.report(entry.messageId, 1260, context);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onConnectFailed] error, " + e.getMessage());
        }
    }

    /**
     * Bytes always accumulate, but the percent and notification update at most once per second.
     * The 100L forces long arithmetic: 30,000,000 of 60,000,000 bytes gives 3,000,000,000 /
     * 60,000,000 = 50.
     */
    @Override
    public synchronized void onProgress(int threadIndex, int size, boolean isNotify) {
        try {
            entry.currentLength += size;
            // 只支持单线程, 对于多线程, 这里在进度更新上并非完美, 需要针对每个线程区一个个更新, 效率低
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastUpdateTime > UPDATE_INTERVAL) {
                lastUpdateTime = currentTime;
                entry.percent = entry.totalLength > 0 ? (int) ((entry.currentLength * 100L) / entry.totalLength) : 0;
                if (entry.percent % 20 == 0) {
                    Logger.i(LOG_TAG, "download progress update, progress: " + size + ", percent: " + entry.percent + ", update: " + isNotify);
                }
                if (isNotify) {
                    notifyUpdate(entry, UPDATE_PROGRESS);
                }
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onProgressChanged] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onCompleted(int threadIndex) {
        Logger.d(LOG_TAG, "download completed");
        try {
            // 7: 完成状态
            threadStates[threadIndex] = 7;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7) {
                    return;
                }
            }
            if (entry.totalLength > 0 && entry.currentLength != entry.totalLength) {
                entry.status = 8;
                entry.reset();
                notifyUpdate(entry, UPDATE_ERROR);
                Logger.w(LOG_TAG, "download completed, file is error, reset it");
                ReportHelper.report(entry.messageId, 1244, context);
            } else {
                entry.status = 7;
                entry.percent = 100; // 强制完成100进度
                notifyUpdate(entry, UPDATE_FINISH);
                ReportHelper.report(entry.messageId, 1245, context);
                Logger.d(LOG_TAG, "download completed, file is ok");
                // 记录下载成功的信息
                LinkedHashMap<String, DownloadEntry> downloadPathMap = DownloadConfig.readDownloadConfig(context);
                String keyUrl = AppUtils.md5(entry.downloadUrl);
                if (!downloadPathMap.containsKey(keyUrl)) {
                    downloadPathMap.put(keyUrl, entry);
                    DownloadConfig.saveDownloadConfig(context, downloadPathMap);
                }
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onDownloadCompleted] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onError(int threadIndex, String errorMsg) {
        Logger.w(LOG_TAG, "[onDownloadError] error:" + errorMsg);
        try {
            // 8: 错误状态
            threadStates[threadIndex] = 8;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7 &&
                        threadStates[i] != 8) {
                    // 取消其它线程的下载
                    threads[i].cancelByError();
                    return;
                }
            }
            entry.status = 8;
            notifyUpdate(entry, UPDATE_ERROR);
            ReportHelper.report(entry.messageId, 1244, context);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onDownloadError] process error: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onPaused(int threadIndex) {
        try {
            // 4: 暂停状态
            threadStates[threadIndex] = 4;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7 &&
                        threadStates[i] != 4) {
                    return;
                }
            }
            // 所有线程都已暂停
            Logger.i(LOG_TAG, "download pause, index: " + threadIndex);
            entry.status = 4;
            notifyUpdate(entry, UPDATE_PAUSE);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onDownloadPaused] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onCancelled(int threadIndex) {
        try {
            // 6: 取消状态
            threadStates[threadIndex] = 6;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7 &&
                        threadStates[i] != 6) {
                    return;
                }
            }
            Logger.i(LOG_TAG, "download cancel, index: " + threadIndex);
            entry.status = 6;
            entry.reset();
            notifyUpdate(entry, UPDATE_CANCEL);
            ReportHelper.report(entry.messageId, 1243, context);
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onDownloadCanceled] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onRetry(int threadIndex) {
        try {
            threadStates[threadIndex] = 6;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7 &&
                        threadStates[i] != 6) {
                    return;
                }
            }
            Logger.i(LOG_TAG, "connect error, try download again, index: " + threadIndex);
            entry.status = 3;
            boolean isSupportBreakpoint = entry.isSupportRange && entry.isUseRange;
            if (!isSupportBreakpoint) {
                // 不支持断点的, currentLength置0
                entry.reset();
            } else {
                notifyUpdate(entry, UPDATE_PROGRESS);
            }
        } catch (Throwable e) {
            Logger.w(LOG_TAG, "[onDownloadTryAgain] error, " + e.getMessage());
        }
    }
}
