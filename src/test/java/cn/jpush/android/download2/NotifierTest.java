/*
 * Adds a waiting entry and checks notification 10020 for its title, text, small icon and flags.
 * The entry's own name and a downloaded icon are used when given; otherwise the app label and app
 * icon are used. The text follows the default locale, and the ongoing flag follows
 * setCanSwipeCancel.
 */
package cn.jpush.android.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** Waiting entries (status 1) show the notification without downloading. */
public class NotifierTest extends DownloadTestBase {

    /**
     * Captures the default locale when the test instance is built, so restoreLocale can put it
     * back. Tests change the JVM-wide default, which would otherwise leak into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(10020);
    }

    @Test
    public void notificationShowsEntryNameAndLoadedIconInEnglish() throws Exception {
        Locale.setDefault(Locale.US);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_app.png"));
        // Serves the project's ic_app.png, so the icon download gets real image bytes and the
        // small icon becomes a bitmap.
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        DownloadEntry entry = entry("n1", "/n1.apk");
        entry.status = 1;
        entry.appIcon = url("/icon.png");
        add(entry);

        Notification n = shown();
        assertEquals("Example", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prepare Download", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
        // Without setCanSwipeCancel(false) the ongoing flag is clear and a delete intent is set.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertNotNull(n.deleteIntent);
    }

    @Test
    public void notificationFallsBackToAppLabelAndIconInChinese() {
        Locale.setDefault(Locale.CHINA);
        add(DownloadEntry.builder().setMessageId("n2").setDownloadUrl(url("/n2.apk")).setStatus(1)
                .setCanSwipeCancel(false).build());

        Notification n = shown();
        assertEquals("App Download", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("准备下载", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void literalAppLabelIsTheTitle() {
        // With labelRes 0 the label comes from nonLocalizedLabel, so the title shows that literal
        // text.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Literal App";
        add(DownloadEntry.builder().setMessageId("n3").setDownloadUrl(url("/n3.apk")).setStatus(1).build());
        assertEquals("Literal App", shown().extras.getString(Notification.EXTRA_TITLE));
    }
}
