/*
 * Holds one icon load outcome; the fields are package-private so IconLoader writes them directly,
 * and errorCode stays -1 until a load succeeds.
 */
package cn.jpush.android.icon;

import android.graphics.Bitmap;

/**
 * 图标加载结果: errorCode 0 为成功; type 100 为 Bitmap, 102 为 Icon
 */
public class IconResult {
    int errorCode = -1;
    int type;
    Bitmap bitmap;
    Object icon;

    public int getErrorCode() {
        return errorCode;
    }

    public int getType() {
        return type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Object getIcon() {
        return icon;
    }
}
