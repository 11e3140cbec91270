/*
 * Manual end-to-end run against a real URL taken from the url system property: it logs to standard
 * output and waits up to 30 seconds for an install activity or a 1260 or 1244 report. It then
 * prints the saved file's path, existence and size, and the install intent, null if none started.
 */
package cn.jpush.android.download2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs only when named, e.g.
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/app.apk
 */
public class DownloadExample extends DownloadTestBase {

    @Test
    public void download() {
        ShadowLog.stream = System.out;
        DownloadEntry entry = DownloadEntry.builder().setMessageId("example")
                .setDownloadUrl(System.getProperty("url")).setAppPkgName("com.example.app").build();
        add(entry);
        Intent[] install = new Intent[1];
        waitFor("install or failure", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                || reported("example", 1260) || reported("example", 1244));
        File saved = new File(entry.getSavePath());
        System.out.println("saved: " + saved + ", exists: " + saved.exists() + ", size: " + saved.length());
        System.out.println("install intent: " + install[0]);
    }
}
