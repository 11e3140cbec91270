/*
 * Covers what follows a finished download. A package-added broadcast turns a pending install
 * record into report 1247 and deletes the APK, while a record older than ten minutes is reported
 * as 1246. A record survives a reset of the helper singleton, and installByWeb opens a browser
 * with the APK link. getInstallPermissionState picks its code from a permission grant, a static
 * switch and the package manager's install flag.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.jpush.android.report.DownloadReporter;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class InstallTest extends DownloadTestBase {

    private void packageAdded(String packageName) {
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts, so reported() is not checked too early.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void packageAddedReportsInstallAndDeletesApk() throws Exception {
        DownloadEntry entry = entry("i1", "/install.apk");
        add(entry);
        waitForReport("i1", 1255);
        File apk = new File(entry.getSavePath());
        assertTrue(apk.exists());

        packageAdded("com.example.app");
        assertTrue(reported("i1", 1247));
        assertFalse(apk.exists());
        assertFalse(cache("pkg.cfg.cache").contains(AppUtils.md5("com.example.app")));
    }

    @Test
    public void installsOlderThanTenMinutesExpire() throws Exception {
        DownloadEntry old = DownloadEntry.builder().setMessageId("old").setAppPkgName("old.app").build();
        // 11 * 60 * 1000 = 660000 ms, one minute past the ten-minute mark of 600000 ms.
        old.addTime = System.currentTimeMillis() - 11 * 60 * 1000;
        JSONObject config = new JSONObject().put(AppUtils.md5("old.app"), new JSONObject(old.toJson()));
        // The record is keyed by the md5 of the package name, the same key the final assertion
        // looks for in pkg.cfg.cache.
        FileUtils.writeFile(FileUtils.getFile(app, "pkg.cfg.cache").getPath(), config.toString());

        packageAdded("old.app");
        // The expired record is not reported on install, and 1246 appears only after a later
        // download completes.
        assertFalse(reported("old", 1247));

        add(entry("n1", "/new.apk"));
        waitForReport("n1", 1255);
        assertTrue(reported("old", 1246));
        assertFalse(cache("pkg.cfg.cache").contains(AppUtils.md5("old.app")));
    }

    @Test
    public void savedPendingInstallIsReportedAfterRestart() throws Exception {
        DownloadServiceHelper.getInstance(app).saveInstallPkgInfo("s1", "com.example.other");
        // Clearing the singleton makes the next getInstance build a new helper, so the 1247 report
        // shows the saved record outlived the old instance.
        setStatic(DownloadServiceHelper.class, "instance", null);

        packageAdded("com.example.other");
        assertTrue(reported("s1", 1247));
    }

    @Test
    public void installByWebOpensBrowserAndReports() {
        ApkInstallUtils.installByWeb(app, "http://127.0.0.1/app.apk", "b1", "/sdcard/app.apk");
        Intent any = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, any.getAction());
        assertEquals("http://127.0.0.1/app.apk", any.getDataString());
        // With no browser package installed, the intent has no component and the system picks the
        // app.
        assertNull(any.getComponent());
        assertTrue(reported("b1", 1275));
        assertTrue(ShadowLog.getLogsForTag("DownloadReporter").stream().anyMatch(l -> l.msg.contains("b1")));

        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        // Once com.android.browser is installed, the intent names its BrowserActivity explicitly.
        ApkInstallUtils.installByWeb(app, "http://127.0.0.1/app.apk", "b2", "/sdcard/app.apk");
        assertEquals("com.android.browser.BrowserActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An empty URL starts no activity and reports 1274 instead of 1275.
        ApkInstallUtils.installByWeb(app, "", "b3", "/sdcard/app.apk");
        assertTrue(reported("b3", 1274));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installPermissionStateFollowsSwitchAndGrant() {
        // The states run 1281 with nothing granted and 1280 after the permission grant. They
        // become 1285 with installFromUnknownAllowed set and 1286 once the package manager also
        // allows install requests.
        assertEquals(1281, ApkInstallUtils.getInstallPermissionState(app));
        shadowOf(app).grantPermissions("android.permission.REQUEST_INSTALL_PACKAGES");
        assertEquals(1280, ApkInstallUtils.getInstallPermissionState(app));

        DownloadReporter.installFromUnknownAllowed = true;
        assertEquals(1285, ApkInstallUtils.getInstallPermissionState(app));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(1286, ApkInstallUtils.getInstallPermissionState(app));
    }
}
