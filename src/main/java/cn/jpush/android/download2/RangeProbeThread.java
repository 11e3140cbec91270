/*
 * Probes a download URL before downloading to learn its size and whether the server accepts byte
 * ranges, and reports the outcome to a ProbeListener on the thread running the task. run issues a
 * GET for each URL in its list and stops at the first non-200 response. It records the running
 * thread so that cancel can interrupt it.
 */
package cn.jpush.android.download2;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.AbstractTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * ===============Description===============
 * 检测下载地址文件大小和是否支持断点下载
 * ==========================================
 */

public class RangeProbeThread extends AbstractTask {

    private String currentUrl;
    private final ProbeListener probeListener;
    /**
     * Holds only the constructor's URL; run iterates it and sums the sizes across entries.
     */
    private List<String> urls;
    /**
     * Set true once the listener has been called, on both the normal and the exception path.
     */
    private volatile boolean finished;
    private volatile Thread runner;

    public RangeProbeThread(String url, ProbeListener probeCallback) {
        this.currentUrl = url;
        this.probeListener = probeCallback;
        this.urls = new ArrayList<String>() {
            {
                add(url);
            }
        };
        this.threadName = "InAppConnectThread";
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        finished = false;

        HttpURLConnection connection = null;
        boolean success = false;
        int fileSize = 0;
        int responseCode = 0;
        boolean allowRange = false;

        try {

            for (String url : urls) {
                currentUrl = url;
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);

                responseCode = connection.getResponseCode();
                // getContentLength gives -1 when the length is unknown, and that value is added as
                // is.
                int singleFileSize = connection.getContentLength();
                // Any status other than 200, including 206, counts as failure and stops the loop.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    success = false;
                    Logger.w("InAppConnectThread", "InAppConnectThread==>run()#####" + currentUrl + "*****server error: " + responseCode);
                    break;
                }

                // Range support is reported as true if any probed response sends "Accept-Ranges:
                // bytes".
                if ("bytes".equals(connection.getHeaderField("Accept-Ranges"))) {
                    allowRange = true;
                }

                fileSize += singleFileSize;
                success = true;
                Logger.d("InAppConnectThread", "downloadUrl: " + currentUrl + ", connect success, fileSize: " + fileSize + ", isSupportRange: " + allowRange);
            }

            // onConnectFailed receives the last response code; onConnectSuccess receives the
            // summed size and the range flag.
            if (null != probeListener) {
                if (!success) {
                    probeListener.onConnectFailed("server error: " + responseCode);
                } else {
                    probeListener.onConnectSuccess(allowRange, fileSize);
                }
            }
            finished = true;

        } catch (Throwable e) {
            Logger.w("InAppConnectThread", "connect url: " + currentUrl + ", exception: " + e.getMessage());
            finished = true;
            if (null != probeListener) {
                probeListener.onConnectFailed(e.getMessage());
            }
        } finally {
            // Cleared so that a later cancel call has no thread to interrupt.
            runner = null;
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    interface ProbeListener {
        void onConnectSuccess(boolean isSupportRange, int fileSize);

        void onConnectFailed(String errorMessage);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Interrupts the running thread if there is one; a call before run starts or after it ends
     * does nothing.
     */
    public void cancel() {
        Thread thread = runner;
        if (null != thread) {
            thread.interrupt();
        }
    }

}
