/*
 * Static helpers for hashing, package-manager lookups, intents and permission checks; each lookup
 * catches its own failures and falls back to an empty or negative result instead of throwing.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.service.JCommonService;

import java.io.File;
import java.security.MessageDigest;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or an empty string for null
     * or empty input or on failure; the tests look up URLs and package names in the cache files by
     * this hash.
     */
    public static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the byte into 0 to 255, giving exactly two hex digits, e.g. byte
                // -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            Logger.w(TAG, "md5 failed, " + e.getMessage());
            return "";
        }
    }

    /**
     * 本应用中可调用 getUriForFile(Context, String, File) 的 FileProvider
     */
    public static ProviderInfo getFileProviderInfo(Context context) {
        // Returns the first declared provider whose class loads and has a public
        // getUriForFile(Context, String, File); a provider that fails this check is skipped. Null
        // when none passes or the package lookup fails.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    try {
                        Class.forName(provider.name).getMethod("getUriForFile", Context.class, String.class, File.class);
                        return provider;
                    } catch (Throwable e) {
                        // not a FileProvider
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "get file provider failed, " + e.getMessage());
        }
        return null;
    }

    /**
     * 本应用中为 JCommonService 或其子类的服务类名
     */
    public static String getCommonServiceClass(Context context) {
        // Returns the first declared service whose class loads and is JCommonService or a
        // subclass, so an app may declare its own subclass; an empty string when none qualifies.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    try {
                        if (JCommonService.class.isAssignableFrom(Class.forName(service.name))) {
                            return service.name;
                        }
                    } catch (Throwable e) {
                        // class not loadable
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "get common service failed, " + e.getMessage());
        }
        return "";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which the catch turns into false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static Intent createBrowseIntent(String url, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(flags);
        return intent;
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            // Passes when either the calling process or this app holds the permission; any
            // exception counts as not granted.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }
}
