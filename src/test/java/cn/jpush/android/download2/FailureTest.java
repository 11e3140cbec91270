/*
 * Drives the download service into failure paths by setting fields of the shared test base (probe
 * status, download status, a shortened body, dropped connections) before adding an entry. Each
 * test then checks which report code arrives and which code never does. Most tests check the entry
 * held by the service's task rather than the one passed in.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FailureTest extends DownloadTestBase {

    /** Adds the entry and returns the entry that the service's task holds. */
    private DownloadEntry addAndHold(DownloadEntry entry) throws Exception {
        // A fresh latch is made on each call, and the task's entry field is read before countDown,
        // so the read happens while anything awaiting probeGate is still blocked.
        probeGate = new CountDownLatch(1);
        add(entry);
        DownloadEntry held = (DownloadEntry) field(task(entry.downloadUrl), "entry");
        probeGate.countDown();
        return held;
    }

    @Test
    public void probeServerErrorReports1260() throws Exception {
        probeStatus = 500;
        DownloadEntry held = addAndHold(entry("e1", "/missing.apk"));
        waitForReport("e1", 1260);
        assertEquals(8, held.status);
        assertFalse(reported("e1", 1239));
    }

    @Test
    public void downloadServerErrorReports1244() throws Exception {
        downloadStatus = 503;
        DownloadEntry held = addAndHold(entry("e2", "/broken.apk"));
        waitForReport("e2", 1244);
        assertEquals(8, held.status);
        assertFalse(reported("e2", 1245));
    }

    @Test
    public void shortFileReports1244AndResets() throws Exception {
        shortBy = 1000;
        DownloadEntry held = addAndHold(entry("e3", "/short.apk"));
        waitForReport("e3", 1244);
        assertEquals(8, held.status);
        // On a short file the held entry reaches status 8 and its length is also reset to 0.
        assertEquals(0, held.currentLength);
        assertFalse(reported("e3", 1255));
    }

    @Test
    public void ioErrorRetriesAndFinishes() throws Exception {
        // With two drops the run still ends in report 1245, logs a retry line and saves the full
        // APK bytes.
        drops.set(2);
        DownloadEntry entry = entry("e4", "/flaky.apk");
        add(entry);
        waitForReport("e4", 1245);
        assertTrue(ShadowLog.getLogsForTag("InAppDownloadTask").stream()
                .anyMatch(l -> l.msg.startsWith("connect error, try download again")));
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
    }
}
