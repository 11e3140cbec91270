/*
 * Downloads one URL into a file on a worker thread, either whole or as one byte range, and reports
 * progress and outcome to a DownloadListener, tagging every call with this part's index. run()
 * loops over connection attempts: each pass opens a GET and writes the body into the file through
 * a RandomAccessFile at the current offset. A pass ends the task on completion, cancel, error or a
 * bad HTTP code, while exceptions and pauses fall through to a 5-second wait and another pass.
 * pause, resume, cancel and cancelByError run on other threads and only set volatile flags that
 * the read loops poll. cancel and cancelByError also interrupt the runner.
 */
package cn.jpush.android.download2;

import cn.jpush.android.util.AbstractTask;
import cn.jpush.android.util.IoUtils;
import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * apk 文件下载任务
 *
 */
public class ApkDownloadThread extends AbstractTask {

    /**
     * Every callback is guarded by a null check, so with a null listener the download still runs,
     * just without reports.
     */
    private DownloadListener listener;
    private String url;
    private String filePath;
    private String fileName;

    /**
     * True only when the entry both wants and supports ranges; then each pass requests bytes from
     * writeSize to rangeEnd and keeps already written bytes across failures.
     */
    private boolean useRange;
    private int rangeStart;
    private int rangeEnd;

    /**
     * Passed back in every listener call so one listener can tell several parts of the same
     * download apart.
     */
    private int index;

    /**
     * Set by pause, resume, cancel and cancelByError on other threads and polled by the read loops
     * in run(), hence volatile.
     */
    private volatile boolean paused;
    private volatile boolean canceled;
    private volatile boolean errored;

    /**
     * Written only by run(); isDownloading checks for 3 and isPaused for 4, while 6, 7 and 8 are
     * set on the cancel, completed and error paths respectively.
     */
    private int status;
    /**
     * Captured at the start of run() so cancel and cancelByError can interrupt the thread while it
     * sleeps.
     */
    private volatile Thread runner;

    public ApkDownloadThread(DownloadEntry e, int index, int start, int end, DownloadListener l) {
        this.threadName = "InAppDownloadThread";
        this.url = e.downloadUrl;
        this.index = index;
        this.rangeStart = start;
        this.rangeEnd = end;
        this.fileName = e.generateFileName();
        this.filePath = e.getSavePath();
        this.listener = l;
        this.useRange = e.isUseRange && e.isSupportRange;
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        // Ranged downloads resume from this offset, which survives failed passes; whole-file
        // downloads start at 0 and go back to 0 after a failure.
        int writeSize = useRange ? rangeStart : 0;
        int tryTimes = 0;
        // Bytes written by the last failed whole-file pass; progress notifications are held back
        // until a retry has caught up to it.
        int lastWriteSize = 0;
        // tryTimes is compared before it is incremented, so the loop makes at most six passes: the
        // initial one plus five retries.
        int retryExceedTimes = 5;
        while (true) {
            try {
                File cacheFile = new File(filePath);
                InputStream is = null;
                RandomAccessFile raf = null;
                HttpURLConnection conn = null;
                status = 3;

                try {
                    Logger.d(threadName, "start downloadUrl: " + url);
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000);

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // Asks for an uncompressed body so the bytes read are the file's own bytes and
                    // counts match the range offsets.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    int startPos = 0;
                    if (useRange) {
                        startPos = writeSize;
                        // Example: rangeStart 0, rangeEnd 1048575 and a pass that wrote 4096 bytes
                        // then failed; the retry sends bytes=4096-1048575 and seeks to 4096,
                        // continuing the same part.
                        conn.setRequestProperty("Range", "bytes=" + startPos + "-" + rangeEnd);
                        Logger.v(threadName, "use range download, startPos: " + startPos + ", endPos: " + rangeEnd);
                    }

                    conn.connect();

                    // Mode "rwd" writes each chunk's content synchronously to the storage device,
                    // so bytes counted in writeSize have reached the file.
                    raf = new RandomAccessFile(cacheFile, "rwd");
                    raf.seek(startPos);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {//206
                        is = conn.getInputStream();
                        byte[] buffer = new byte[1024 * 10];
                        int offset = -1;
                        while ((offset = is.read(buffer)) != -1) {
                            // In the ranged branch a pause also stops the pass, but the partial
                            // file is kept so writeSize still matches it; cancel and error delete
                            // it.
                            if (paused || canceled || errored) {
                                Logger.w(threadName, "user interrupt apk download task");
                                if (!paused && cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                                if (null != listener) {
                                    listener.onCancelled(index);
                                }
                                return;
                            }
                            raf.write(buffer, 0, offset);
                            writeSize += offset;

                            if (null != listener) {
                                listener.onProgress(index, offset, true);
                            }
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_OK) {//200
                        byte[] buffer = new byte[1024 * 10];
                        int offset = -1;
                        is = conn.getInputStream();
                        while ((offset = is.read(buffer)) != -1) {
                            if (canceled || errored) {
                                Logger.w(threadName, "user interrupt apk download task");
                                if (cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                                if (null != listener) {
                                    listener.onCancelled(index);
                                }
                                return;
                            }

                            raf.write(buffer, 0, offset);
                            writeSize += offset;
                            // Example: a first pass fails after 300000 bytes, so lastWriteSize
                            // becomes 300000 and writeSize 0; on the retry isNotify stays false
                            // until writeSize reaches 300000 again.
                            boolean isNotify = (tryTimes <= 0) || (writeSize >= lastWriteSize);
                            if (null != listener) {
                                listener.onProgress(index, offset, isNotify);
                            }

                            // Here a pause keeps the connection open and waits in 30 ms sleeps
                            // with status 4 until resume clears the flag or a cancel or error
                            // breaks out.
                            while (paused) {
                                status = 4;
                                try {
                                    Thread.sleep(30);
                                    if (canceled || errored) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            status = 3;
                        }
                    } else {
                        // Any other response ends the task at once, without retrying.
                        Logger.w(threadName, "download with server error, code: " + responseCode);
                        status = 8;
                        if (null != listener) {
                            listener.onError(index, "server error:" + responseCode);
                        }
                        return;
                    }

                    // a completed, cancelled or failed download ends the task here; a pause goes on to the
                    // retry logic, whose next pass holds the thread until it is resumed
                    if (paused) {
                        Logger.d(threadName, "download thread -> pause");
                        status = 4;
                        if (null != listener) {
                            listener.onPaused(index);
                        }
                    } else if (canceled) {
                        Logger.d(threadName, "download thread -> cancel");
                        status = 6;
                        cacheFile.delete();
                        if (null != listener) {
                            listener.onCancelled(index);
                        }
                        return;
                    } else if (errored) {
                        Logger.d(threadName, "download thread -> error");
                        status = 8;
                        if (null != listener) {
                            listener.onError(index, "cancel manually by error");
                        }
                        return;
                    } else {
                        Logger.d(threadName, "download thread -> completed");
                        status = 7;
                        if (null != listener) {
                            listener.onCompleted(index);
                        }
                        return;
                    }
                } catch (Throwable e) {
                    Logger.w(threadName, "download apk, url: " + url + " failed, " + e.getMessage());

                    // A whole-file download cannot continue mid-body, so its partial file is
                    // deleted and the count restarted; ranged downloads keep both for the next
                    // pass.
                    if (!useRange && cacheFile.exists()) {
                        cacheFile.delete();
                        lastWriteSize = writeSize;
                        writeSize = 0;
                    }

                    // Only a cancel ends the task here; pauses and plain failures go on to the
                    // retry count.
                    if (paused) {
                        Logger.w(threadName, "user pause download task");
                        status = 4;
                        if (null != listener) {
                            listener.onPaused(index);
                        }
                    } else if (canceled) {
                        Logger.w(threadName, "user cancel download task");
                        status = 6;
                        if (null != listener) {
                            listener.onCancelled(index);
                        }
                        return;
                    }
                } finally {
                    // Runs on every exit, including the early returns, so the connection and both
                    // streams are released before any retry wait.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (is != null) {
                        IoUtils.closeQuietly(is);
                    }
                    if (raf != null) {
                        IoUtils.closeQuietly(raf);
                    }
                }
            } catch (Exception e) {
                // Reached only by what escapes the inner block, such as a throw from the finally
                // closes or from a listener call in the catch; the loop still goes on to the retry
                // check.
                Logger.d(threadName, "http client execute error:" + e.getMessage());
            } catch (AssertionError e) {
                Logger.e(threadName, "Catch AssertionError to avoid http close crash - " + e.toString());
            }

            if (tryTimes >= retryExceedTimes) {
                Logger.w(threadName, "try times: " + tryTimes + " download apk failed.");
                status = 8;
                if (null != listener) {
                    listener.onError(index, "try " + tryTimes + " times steal failed");
                }
                return;
            }
            tryTimes++;

            try {
                // A cancel interrupts this sleep, which is only logged; the next pass then sees
                // the flag in its read loop or its catch.
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onRetry(index);
            }
        }
    }

    /**
     * Only sets the flag: the whole-file branch waits in place, the ranged branch ends its pass.
     */
    public void pause() {
        Logger.d(threadName, "[pause], index: " + index);
        this.paused = true;
    }

    /**
     * Clearing the flag releases the 30 ms wait in the whole-file branch.
     */
    public void resume() {
        Logger.d(threadName, "[resume], index: " + index);
        this.paused = false;
    }

    /**
     * The interrupt wakes a runner that is sleeping between passes or while paused.
     */
    public void cancel() {
        Logger.d(threadName, "[cancel], index: " + index);
        this.canceled = true;
        if (null != runner) {
            runner.interrupt();
        }
    }

    public boolean isDownloading() {
        return status == 3;
    }

    public boolean isPaused() {
        return status == 4;
    }

    /**
     * Stops the task like cancel but, once the loop sees the flag, reports through onError; the
     * read loops still call onCancelled.
     */
    public void cancelByError() {
        Logger.d(threadName, "[cancelByError], index: " + index);
        this.errored = true;
        if (null != runner) {
            runner.interrupt();
        }
    }

    interface DownloadListener {

        /**
         * writeSize is the size of the chunk just written, not a running total; isNotify is false
         * while a whole-file retry re-downloads bytes already reported.
         */
        void onProgress(int index, int writeSize, boolean isNotify);

        void onPaused(int index);

        void onCancelled(int index);

        void onCompleted(int index);

        void onError(int index, String err);

        void onRetry(int index);
    }

}
