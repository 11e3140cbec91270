/*
 * Stand-in: error reports go to the SDK's statistics server through a core library that is not part of
 * this project. This stand-in writes each report to the log instead.
 */
package cn.jpush.android.report;

import android.content.Context;

import cn.jpush.android.helper.Logger;

public class ErrorReporter {

    public static void reportError(Context context, String place, String messageId) {
        Logger.w("ErrorReporter", "report error, place: " + place + ", messageId: " + messageId);
    }
}
