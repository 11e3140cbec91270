/*
 * Gives each test fresh module singletons, a created JCommonService and a local HTTP server on a
 * free port. It adds helpers to add entries, deliver intents, poll for conditions and read private
 * state by reflection. Tests steer the server through the volatile fields below before a request
 * arrives, and judge results from log lines and the served bytes.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.download.InAppDownloadManagerHelper;
import cn.jpush.android.report.DownloadReporter;
import cn.jpush.android.service.JCommonService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** A host for the module: the service as Android starts it, and a local HTTP server to download from. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {

    /**
     * 300 KB holding (i * 31) mod 256, e.g. APK[9] is 279 mod 256 = 23, so a zero-filled file
     * fails the byte comparison.
     */
    static final byte[] APK = new byte[300 * 1024];

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 31);
        }
    }

    Application app;
    ServiceController<JCommonService> service;
    HttpServer server;
    /** Status of the probe and of the download request; 200 serves the file. */
    volatile int probeStatus = 200;
    volatile int downloadStatus = 200;
    volatile boolean acceptRanges = false;
    /** Bytes the download request leaves off the end of the file. */
    volatile int shortBy = 0;
    /** Download requests dropped before an answer. */
    final AtomicInteger drops = new AtomicInteger();
    /** When set, the probe waits for it before it is answered. */
    volatile CountDownLatch probeGate;
    /** When set, the download sends its first 100 KB, then waits for the gate. */
    volatile CountDownLatch gate;
    /** When set as well, the download waits for it again after 200 KB. */
    volatile CountDownLatch gate2;
    /**
     * Counted down once a gated download has sent its first block; JUnit makes a new instance per
     * test, so each test has its own latch.
     */
    final CountDownLatch gateReached = new CountDownLatch(1);

    @Before
    public void setUpHost() throws Exception {
        // Clearing the static instances makes each singleton get built again for this test's
        // application.
        for (Class<?> c : new Class<?>[] {DownloadServiceHelper.class, DownloadNotifier.class,
                InAppDownloadManagerHelper.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(DownloadConfig.class, "cachedDownloadPath", "");
        // the FileProvider keeps each authority's roots, which hold the last test's folders
        ((java.util.Map<?, ?>) field(Class.forName("android.support.v4.content.FileProvider"), "sCache")).clear();
        DownloadReporter.installFromUnknownAllowed = false;
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, so the receivers are registered and the context stored before
        // any intent is delivered.
        service = Robolectric.buildService(JCommonService.class).create();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDownHost() {
        // Opening any latch still closed lets handler threads blocked in await finish before the
        // server stops.
        for (CountDownLatch g : new CountDownLatch[] {gate, gate2}) {
            if (g != null) {
                g.countDown();
            }
        }
        server.stop(0);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    void serve(HttpExchange exchange) throws java.io.IOException {
        // only the download thread sends a Charset header
        boolean probe = !exchange.getRequestHeaders().containsKey("Charset");
        try {
            if (probe && probeGate != null) {
                // If this wait is interrupted the probe gets no response at all.
                probeGate.await(20, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            return;
        }
        // A download request is dropped while the count is still positive, e.g. drops set to 2
        // fails the first two; from 0 the count just goes negative and nothing is dropped.
        if (!probe && drops.getAndDecrement() > 0) {
            throw new java.io.IOException("dropped");
        }
        int status = probe ? probeStatus : downloadStatus;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean ranged = acceptRanges && range != null;
        // Takes the start offset from a header such as bytes=102400-, giving 102400.
        int from = ranged ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
        if (acceptRanges) {
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        }
        if (status != 200) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        // Only the download is shortened by shortBy; the probe always announces the full length.
        int end = probe ? APK.length : APK.length - shortBy;
        // A ranged request gets 206 with the remainder, e.g. from 102400 the declared length is
        // 307200 - 102400 = 204800.
        exchange.sendResponseHeaders(ranged ? 206 : 200, end - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // The probe gets status and length headers only, with no body bytes.
            if (probe) {
                return;
            }
            CountDownLatch g = gate;
            int first = g == null ? end : from + 100 * 1024;
            out.write(APK, from, first - from);
            out.flush();
            if (g != null) {
                gateReached.countDown();
                g.await(20, TimeUnit.SECONDS);
                CountDownLatch g2 = gate2;
                // With gate2 the second block is another 100 KB and the rest waits for gate2; e.g.
                // from 0 the blocks end at 102400, 204800 and 307200.
                int second = g2 == null ? end : first + 100 * 1024;
                out.write(APK, first, second - first);
                out.flush();
                if (g2 != null) {
                    g2.await(20, TimeUnit.SECONDS);
                    out.write(APK, second, end - second);
                }
            }
        } catch (InterruptedException | java.io.IOException e) {
            // the client went away
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    DownloadEntry entry(String messageId, String path) {
        return DownloadEntry.builder().setMessageId(messageId).setDownloadUrl(url(path))
                .setAppPkgName("com.example.app").setAppName("Example").build();
    }

    /** What the app does: add2, then Android hands the started intent to the service. */
    void add(DownloadEntry entry) {
        // add2 only asks Android to start the service; delivering the recorded started intent does
        // what the system would do next.
        InAppDownloadManagerHelper.getInstance(app).add2(entry);
        deliver(shadowOf(app).getNextStartedService());
    }

    void send(DownloadEntry entry, String action) {
        // Uses the module's own helper to build the control intent, so it carries the same extras
        // the module would send.
        deliver(InAppDownloadManagerHelper.getInstance(app).getIntent(entry, action));
    }

    void deliver(Intent intent) {
        // Runs onStartCommand on the already created service with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails with the given description once 30 seconds pass; interrupts
        // are ignored so the deadline still holds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
    }

    static boolean reported(String messageId, int code) {
        // Matches the exact line logged under the ReportHelper tag anywhere earlier in the test,
        // so it cannot tell order or repeats.
        String text = "report messageId: " + messageId + ", code: " + code;
        return ShadowLog.getLogsForTag("ReportHelper").stream().anyMatch(l -> text.equals(l.msg));
    }

    static void waitForReport(String messageId, int code) {
        waitFor(messageId + " " + code, () -> reported(messageId, code));
    }

    Intent waitForActivity() {
        Intent[] started = new Intent[1];
        waitFor("an activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field of that class; otherwise the field must be
            // declared on the object's own class, not a superclass.
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The task the service runs for this URL, read as the service holds it. */
    DownloadTask task(String url) {
        // The task map is keyed by download URL, so null means the service holds no task for that
        // URL.
        return (DownloadTask) ((java.util.Map<?, ?>) field(DownloadServiceHelper.getInstance(app), "taskMap")).get(url);
    }

    String cache(String name) {
        try {
            // A missing or unreadable cache file reads as an empty string.
            return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
