/*
 * Feeds malformed calls to the add helper and the service and checks that each is logged and
 * starts or stores nothing.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;

import cn.jpush.android.download.InAppDownloadManagerHelper;
import cn.jpush.android.service.JCommonService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BadInputTest extends DownloadTestBase {

    /**
     * Matches the exact text logged under the ErrorReporter tag at any earlier point in the test.
     */
    private static boolean errorReported(String place, String messageId) {
        String text = "report error, place: " + place + ", messageId: " + messageId;
        return ShadowLog.getLogsForTag("ErrorReporter").stream().anyMatch(l -> text.equals(l.msg));
    }

    /**
     * Starts from the extras of a valid add intent and removes one key, so each call lacks just
     * that value.
     */
    private Bundle extrasWithout(DownloadEntry entry, String key) {
        Bundle extras = InAppDownloadManagerHelper.getInstance(app).getIntent(entry, "download_add").getExtras();
        extras.remove(key);
        return extras;
    }

    @Test
    public void badCallsAreLoggedAndStartNothing() throws Exception {
        InAppDownloadManagerHelper helper = InAppDownloadManagerHelper.getInstance(app);
        DownloadEntry entry = entry("x1", "/x.apk");
        // A null entry and an empty action both yield no intent; only the empty-action call has an
        // entry whose message id x1 can be logged.
        assertNull(helper.getIntent(null, "download_add"));
        assertNull(helper.getIntent(entry, ""));
        assertTrue(errorReported("getIntent", "x1"));
        helper.add2(null);
        assertNull(shadowOf(app).getNextStartedService());

        DownloadServiceHelper service = DownloadServiceHelper.getInstance(app);
        // A null bundle and bundles missing the message id, URL or action must each leave taskMap
        // empty.
        service.startCommand(null);
        service.startCommand(extrasWithout(entry, "message_id"));
        service.startCommand(extrasWithout(entry, "download_url"));
        service.startCommand(extrasWithout(entry, "download_action"));
        assertTrue(errorReported("startCommand", "x1"));
        assertTrue(((Map<?, ?>) field(service, "taskMap")).isEmpty());
    }

    @Test
    public void missingCommonServiceReports1256() {
        // With JCommonService no longer declared, add2 must report 1256 and start no service.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, JCommonService.class));
        InAppDownloadManagerHelper.getInstance(app).add2(entry("x2", "/x.apk"));
        assertTrue(reported("x2", 1256));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
