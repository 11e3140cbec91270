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

    static final byte[] APK = new byte[300 * 1024];

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 31);
        }
    }

    Application app;
    ServiceController<JCommonService> service;
    HttpServer server;
    /** Requests served so far; the probe is the first of each download. */
    final AtomicInteger requests = new AtomicInteger();
    /** Status of the download request (the second one); 0 serves the file. */
    volatile int downloadStatus = 0;
    volatile int probeStatus = 200;
    volatile boolean acceptRanges = false;
    /** When set, the download sends its first 100 KB, then waits for the gate. */
    volatile CountDownLatch gate;
    final CountDownLatch gateReached = new CountDownLatch(1);

    @Before
    public void setUpHost() throws Exception {
        for (Class<?> c : new Class<?>[] {DownloadServiceHelper.class, DownloadNotifier.class,
                InAppDownloadManagerHelper.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(DownloadConfig.class, "cachedDownloadPath", "");
        DownloadReporter.installFromUnknownAllowed = false;
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(JCommonService.class).create();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDownHost() {
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    void serve(HttpExchange exchange) throws java.io.IOException {
        boolean probe = requests.incrementAndGet() % 2 == 1;
        int status = probe ? probeStatus : downloadStatus;
        if (acceptRanges) {
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        }
        if (status != 0 && status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, APK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (probe) {
                return;
            }
            CountDownLatch g = gate;
            int first = g == null ? APK.length : 100 * 1024;
            out.write(APK, 0, first);
            out.flush();
            if (g != null) {
                gateReached.countDown();
                g.await(20, TimeUnit.SECONDS);
                out.write(APK, first, APK.length - first);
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
        InAppDownloadManagerHelper.getInstance(app).add2(entry);
        deliver(shadowOf(app).getNextStartedService());
    }

    void send(DownloadEntry entry, String action) {
        deliver(InAppDownloadManagerHelper.getInstance(app).getIntent(entry, action));
    }

    void deliver(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // a cancel interrupts the calling thread
            }
        }
    }

    static boolean reported(String messageId, int code) {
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

    String cache(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }
}
