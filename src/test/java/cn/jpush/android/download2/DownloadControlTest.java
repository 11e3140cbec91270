/*
 * Drives pause, resume, cancel, queueing and network-triggered starts through the service, with
 * the fake server held at latches so each control arrives at a known point of the transfer.
 * Results are read from private task state via reflection, from report codes in the log, from the
 * saved file and from notification 10020.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadControlTest extends DownloadTestBase {

    /**
     * Arms the gate, adds the entry, and returns only once the server has sent the first 100 KB
     * and is holding the rest.
     */
    private void startGated(DownloadEntry entry) throws Exception {
        gate = new CountDownLatch(1);
        add(entry);
        assertTrue(gateReached.await(20, TimeUnit.SECONDS));
    }

    /**
     * A 1245 report is not enough on its own; the whole file must also equal the served bytes.
     */
    private void waitForFile(DownloadEntry entry, String messageId) throws Exception {
        waitForReport(messageId, 1245);
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
    }

    private Collection<?> waitQueue() throws Exception {
        return (Collection<?>) field(DownloadServiceHelper.getInstance(app), "waitQueue");
    }

    @Test
    public void pauseHoldsResumeGoesOnAndCancelStops() throws Exception {
        DownloadEntry entry = entry("p1", "/pause.apk");
        File file = new File(entry.getSavePath());
        // gate2 makes the server stop twice, after 100 KB and after 200 KB, giving two points at
        // which to pause.
        gate2 = new CountDownLatch(1);
        startGated(entry);
        send(entry, "download_pause");
        DownloadTask task = task(entry.downloadUrl);
        // The pause is checked on the task's own entry, whose status becomes 4.
        assertEquals(4, ((DownloadEntry) field(task, "entry")).status);

        gate.countDown();
        ApkDownloadThread thread = ((ApkDownloadThread[]) field(task, "threads"))[0];
        // Releasing the gate lets the server send more, but the thread must notice the pause and
        // stop.
        waitFor("thread paused", thread::isPaused);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("progress shown", () -> String.valueOf(shadowOf(nm).getNotification(10020).extras
                .getCharSequence(Notification.EXTRA_TEXT)).endsWith("KB/300KB  Downloading"));
        // The pause lets stray writes land before checking that the second 100 KB block did not
        // reach the file.
        Thread.sleep(300);
        assertTrue(file.length() < 200 * 1024);

        send(entry, "download_resume");
        // After resume the file reaches exactly 200 KB, where the server holds at gate2.
        waitFor("download goes on", () -> file.length() == 200 * 1024);
        send(entry, "download_pause");
        gate2.countDown();
        Thread.sleep(300);
        // Pausing again before gate2 opens keeps the last 100 KB out of the file and holds back
        // 1245.
        assertTrue(file.length() < APK.length);
        assertFalse(reported("p1", 1245));

        send(entry, "download_cancel");
        // Cancel must report 1243, delete the partial file and remove the progress notification.
        waitForReport("p1", 1243);
        waitFor("file deleted", () -> !file.exists());
        waitFor("notification gone", () -> shadowOf(nm).getNotification(10020) == null);
        assertFalse(reported("p1", 1245));
    }

    @Test
    public void resumeWithoutTaskAddsItAnew() throws Exception {
        DownloadEntry entry = entry("r1", "/resume.apk");
        // A resume for an entry the service has not seen is treated as a new add, reporting 1261
        // and downloading the file.
        send(entry, "download_resume");
        waitForReport("r1", 1261);
        waitForFile(entry, "r1");
    }

    @Test
    public void swipeCancelStopsDeletesAndClearsNotification() throws Exception {
        DownloadEntry entry = entry("c1", "/cancel.apk");
        startGated(entry);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(10020);
        // Delivering the intent the notification sends when swiped away must cancel the transfer
        // as download_cancel does.
        deliver(shadowOf(shown.deleteIntent).getSavedIntent());
        gate.countDown();

        waitForReport("c1", 1243);
        waitFor("file deleted", () -> !new File(entry.getSavePath()).exists());
        waitFor("notification gone", () -> shadowOf(nm).getNotification(10020) == null);
        assertNull(task(entry.downloadUrl));
        assertFalse(reported("c1", 1245));
    }

    @Test
    public void cancelDuringProbeDownloadsNothing() throws Exception {
        DownloadEntry entry = entry("c2", "/probing.apk");
        // probeGate holds the length probe, so the task is still at status 2 with an unfinished
        // RangeProbeThread when cancel arrives.
        probeGate = new CountDownLatch(1);
        add(entry);
        DownloadTask task = task(entry.downloadUrl);
        assertEquals(2, ((DownloadEntry) field(task, "entry")).status);
        RangeProbeThread probe = (RangeProbeThread) field(task, "lengthFetcher");
        assertFalse(probe.isFinished());
        send(entry, "download_cancel");
        // Thread.interrupted also clears the flag; true would mean cancel interrupted the test's
        // own thread.
        assertFalse("the caller is interrupted", Thread.interrupted());
        probeGate.countDown();

        // Waiting for either code ends the wait as soon as the probe answers, and the next check
        // then rules out 1239 after the cancel.
        waitFor("probe answered", () -> reported("c2", 1260) || reported("c2", 1239));
        waitFor("probe finished", probe::isFinished);
        assertFalse(reported("c2", 1239));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification gone", () -> shadowOf(nm).getNotification(10020) == null);
        assertNull(task(entry.downloadUrl));
    }

    @Test
    public void cancelledWaitingEntryLeavesQueue() throws Exception {
        DownloadEntry running = entry("w1", "/running.apk");
        DownloadEntry waiting = entry("w2", "/waiting.apk");
        startGated(running);
        add(waiting);
        send(waiting, "download_cancel");
        // Checked with no wait, so the 1243 report and removal from the queue must happen within
        // the cancel call itself.
        assertTrue(reported("w2", 1243));
        assertTrue(waitQueue().isEmpty());
        gate.countDown();
        waitForFile(running, "w1");
        Thread.sleep(300);
        // Once the running download ends, the cancelled entry must not be started from the queue.
        assertFalse(reported("w2", 1261));
    }

    @Test
    public void secondDownloadWaitsAndRepeatIsIgnored() throws Exception {
        DownloadEntry first = entry("q1", "/first.apk");
        DownloadEntry second = entry("q2", "/second.apk");
        startGated(first);
        add(second);
        // q3 and q4 repeat the URLs of the queued and the running entry and must be ignored,
        // leaving one queued entry with status 1.
        add(entry("q3", "/second.apk"));
        add(entry("q4", "/first.apk"));
        assertEquals(1, waitQueue().size());
        assertEquals(1, ((DownloadEntry) waitQueue().iterator().next()).status);

        gate.countDown();
        waitForFile(first, "q1");
        waitForFile(second, "q2");
        assertFalse(reported("q3", 1261));
        assertFalse(reported("q4", 1239));
    }

    @Test
    public void downloadedFileIsInstalledWithoutDownload() throws Exception {
        DownloadEntry done = entry("d1", "/done.apk");
        add(done);
        // Waiting until the URL is cached and the task is gone ensures the second add finds a
        // finished file.
        waitForReport("d1", 1255);
        waitFor("d1 kept and finished", () -> cache("dl.cfg.cache").contains(AppUtils.md5(done.downloadUrl))
                && task(done.downloadUrl) == null);
        shadowOf(app).clearNextStartedActivities();

        add(entry("d2", "/done.apk"));
        // The same URL again must report 1264 and open the installer directly, with no 1239
        // report.
        waitForReport("d2", 1264);
        Intent install = waitForActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        waitForReport("d2", 1255);
        assertFalse(reported("d2", 1239));
    }

    @Test
    public void waitingEntryStartsOnWifi() throws Exception {
        // Setting status 1 when building the entry makes add queue it instead of starting it.
        DownloadEntry entry = DownloadEntry.builder().setMessageId("f1").setDownloadUrl(url("/wifi.apk"))
                .setStatus(1).build();
        add(entry);
        assertEquals(1, waitQueue().size());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A broadcast carrying a connected Wi-Fi NetworkInfo reaches the service's connectivity
        // receiver, which must start the queued entry.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Robolectric delivers broadcasts on the main looper, so the looper must be idled before
        // the receiver runs.
        ShadowLooper.idleMainLooper();
        waitForFile(entry, "f1");
    }
}
