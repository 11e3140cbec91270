/*
 * Fetches an image URL on the shared background pool and decodes it into a Bitmap, while the
 * caller blocks on the returned Future for up to 30 seconds. The result object is created before
 * the task and filled in by it. A failed connection, undecodable data or a timeout each return it
 * unchanged, with errorCode -1 and no bitmap.
 */
package cn.jpush.android.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.IoUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * 下载图标地址并解码为 Bitmap
 */
public class IconLoader {

    public static IconResult loadIcon(Context context, final String iconUrl) {
        final IconResult result = new IconResult();
        try {
            // 在后台线程请求网络, 调用方可能是主线程
            JCoreHelper.futureExecutor(context, new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        conn = (HttpURLConnection) new URL(iconUrl).openConnection();
                        // Connect and read limits of 15 s each add up to the 30 s the caller waits
                        // for in get below.
                        conn.setConnectTimeout(15 * 1000);
                        conn.setReadTimeout(15 * 1000);
                        is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // BitmapFactory returns null for bytes it cannot decode, which leaves the
                        // result at its failure defaults.
                        if (null != bitmap) {
                            result.bitmap = bitmap;
                            result.type = 100;
                            result.errorCode = 0;
                        }
                    } catch (Throwable e) {
                        Logger.w("IconLoader", "load icon failed, url: " + iconUrl + ", error: " + e.getMessage());
                    } finally {
                        IoUtils.closeQuietly(is);
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).get(30, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Logger.w("IconLoader", "load icon timeout or interrupted, " + e.getMessage());
        }
        return result;
    }
}
