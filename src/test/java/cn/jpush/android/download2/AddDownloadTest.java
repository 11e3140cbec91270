/*
 * Runs whole downloads through the service against the local server and checks the saved bytes,
 * the install intent, the report codes and the cache files the module writes.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class AddDownloadTest extends DownloadTestBase {

    @Test
    public void addDownloadsFileByRangeAndStartsInstall() throws Exception {
        // With ranges on, the server answers range requests with 206, and the entry asks for
        // ranges.
        acceptRanges = true;
        DownloadEntry entry = entry("m1", "/app.apk");
        entry.isUseRange = true;
        add(entry);

        Intent install = waitForActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.jpush.android.download.DownloadProvider", install.getData().getAuthority());
        // The install intent goes through the provider authority, not a file path, yet the saved
        // file must equal the served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
        // Each reported() call scans the whole log, so all four codes must appear but their order
        // is not checked.
        for (int code : new int[] {1261, 1239, 1245, 1255}) {
            waitForReport("m1", code);
        }
        // The download cache is polled until it holds the URL hash; the package cache is read only
        // after that.
        waitFor("dl.cfg.cache", () -> cache("dl.cfg.cache").contains(AppUtils.md5(entry.downloadUrl)));
        assertTrue(cache("pkg.cfg.cache").contains(AppUtils.md5("com.example.app")));
    }

    @Test
    public void urlWithoutExtensionIsSavedInTheDownloadFolder() throws Exception {
        DownloadEntry entry = entry("m2", "/get?id=7");
        // A URL with a query and no .apk name still gets a save path directly inside the download
        // folder.
        assertEquals(new File(DownloadConfig.getDownloadPath()), new File(entry.getSavePath()).getParentFile());
        add(entry);
        waitForReport("m2", 1245);
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
    }

    @Test
    public void serverThatCompressesIsAskedForThePlainFile() throws Exception {
        server.createContext("/gz.apk", exchange -> {
            // String.valueOf turns a missing header into "null", so such a request gets the plain
            // body.
            boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
            if (gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // Length 0 makes the gzip body go out chunked, since its compressed size is not known
            // beforehand.
            exchange.sendResponseHeaders(200, gzip ? 0 : APK.length);
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        DownloadEntry entry = entry("m3", "/gz.apk");
        add(entry);
        // Either end code is accepted, but the file must still hold the uncompressed bytes.
        waitFor("download ended", () -> reported("m3", 1245) || reported("m3", 1244));
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
    }
}
