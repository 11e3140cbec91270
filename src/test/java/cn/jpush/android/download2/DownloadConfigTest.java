/*
 * Checks how the download folder is derived from the FileProvider paths resource and how the saved
 * download config is trimmed.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.Test;

public class DownloadConfigTest extends DownloadTestBase {

    @Test
    public void downloadPathComesFromProviderPaths() {
        // The default paths resource resolves to the jpush_apks folder under external files.
        assertEquals(app.getExternalFilesDir("jpush_apks").getAbsolutePath(), DownloadConfig.getDownloadPath());
    }

    @Test
    public void providerPathsFollowTagOrderNotFileOrder() {
        // Points the first provider's paths meta-data at ordered_paths, whose tag order yields
        // ext_apks/jpush_apks under the external cache.
        int paths = app.getResources().getIdentifier("ordered_paths", "xml", app.getPackageName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .providers[0].metaData.putInt("android.support.FILE_PROVIDER_PATHS", paths);
        assertEquals(app.getExternalCacheDir() + "/ext_apks/jpush_apks", DownloadConfig.getDownloadPath());
    }

    @Test
    public void cacheKeepsThreeNewestAndDeletesOlderFiles() throws Exception {
        LinkedHashMap<String, DownloadEntry> configs = new LinkedHashMap<>();
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            DownloadEntry entry = entry("k" + i, "/cache" + i + ".apk");
            // addTime 1000 to 1003 makes k0 the oldest of the four.
            entry.addTime = 1000 + i;
            files[i] = new File(entry.getSavePath());
            assertTrue(files[i].createNewFile());
            configs.put(AppUtils.md5(entry.downloadUrl), entry);
        }
        DownloadConfig.saveDownloadConfig(app, configs);

        LinkedHashMap<String, DownloadEntry> read = DownloadConfig.readDownloadConfig(app);
        // Of the four saved entries the three newest are kept; k0 is dropped and its file deleted,
        // while k1 and k3 keep theirs.
        assertEquals(3, read.size());
        assertFalse(read.containsKey(AppUtils.md5(url("/cache0.apk"))));
        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[3].exists());
    }
}
