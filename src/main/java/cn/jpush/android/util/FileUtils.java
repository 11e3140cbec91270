/*
 * Resolves names under the app's internal files directory and writes text files as UTF-8,
 * replacing earlier content; write errors, including a null content, are logged rather than
 * thrown.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static void writeFile(String path, String content) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(content.getBytes("UTF-8"));
        } catch (Throwable e) {
            Logger.w("FileUtils", "write file failed, path: " + path + ", error: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }
}
