package cn.jpush.android.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AddDownloadTest extends DownloadTestBase {

    @Test
    public void addDownloadsFileByRangeAndStartsInstall() throws Exception {
        acceptRanges = true;
        DownloadEntry entry = entry("m1", "/app.apk");
        entry.isUseRange = true;
        add(entry);

        Intent install = waitForActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.jpush.android.download.DownloadProvider", install.getData().getAuthority());
        assertArrayEquals(APK, Files.readAllBytes(new File(entry.getSavePath()).toPath()));
        for (int code : new int[] {1261, 1239, 1245, 1255}) {
            waitForReport("m1", code);
        }
        waitFor("dl.cfg.cache", () -> cache("dl.cfg.cache").contains(AppUtils.md5(entry.downloadUrl)));
        assertTrue(cache("pkg.cfg.cache").contains(AppUtils.md5("com.example.app")));
    }
}
