/*
 * Stand-in: the result codes go to the SDK's statistics server through a core library that is not part
 * of this project. This stand-in writes each report to the log instead.
 */
package cn.jpush.android.helper;

import android.content.Context;

public class ReportHelper {

    public static void report(String messageId, int code, Context context) {
        Logger.i("ReportHelper", "report messageId: " + messageId + ", code: " + code);
    }
}
