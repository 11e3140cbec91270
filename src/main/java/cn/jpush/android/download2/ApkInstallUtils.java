package cn.jpush.android.download2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.util.AppUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.report.DownloadReporter;

import java.io.File;
import java.lang.reflect.Method;

/**
 * apk安装工具类
 * <p>
 */
public class ApkInstallUtils {

    /**
     * Returns true once startActivity has been called, not once the package is installed.
     */
    public static boolean install(Context context, String filePath) {
        boolean isInstalled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInstalled = installOnApi26(context, filePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInstalled = installByFileProvider(context, filePath);
        } else {
            isInstalled = installByFileUri(context, filePath);
        }
        return isInstalled;
    }

    /**
     * Install application by web url
     *
     */
    public static void installByWeb(Context context, String webUrl, String mid, String apkPath) {
        boolean isIntent = false;
        try {
            // With a null context or an empty URL nothing is started, but the failure code is
            // still reported below.
            if ((null != context) && !TextUtils.isEmpty(webUrl)) {

                // The stock browser is preferred by explicit class; when it is absent the thrown
                // Throwable jumps to the catch, which starts a generic browse intent instead.
                boolean isFoundBrowserInstalled = AppUtils.isAppInstalled(context, "com.android.browser");
                if (!isFoundBrowserInstalled) {
                    Logger.dd("InAppInstallApkUtils",
                            "install apk not found com.android.browser,user will choose other browser");
                    throw new Throwable("not found com.android.browser,user will choose other browser");
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webUrl));
                // NEW_TASK is required because context need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String className = "com.android.browser.BrowserActivity";
                intent.setClassName("com.android.browser", className);
                intent.putExtra("infoProvider", "JPush");
                context.startActivity(intent);
                isIntent = true;
            }
        } catch (Throwable e) {
            try {
                Intent intent = AppUtils.createBrowseIntent(webUrl, 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("infoProvider", "JPush");
                context.startActivity(intent);
                isIntent = true;
            } catch (Throwable ex) {
                Logger.w("InAppInstallApkUtils", "[installByWeb] start install apk fail by web error:" + ex.getMessage());
            }
        }
        // The reported code depends only on whether some activity was started, and the install
        // report is sent only in that case.
        ReportHelper.report(mid, isIntent ? 1275 : 1274, context);
        if (isIntent) {
            DownloadReporter.reportInstall(context, mid, apkPath);
        }
    }

    private static boolean installByFileUri(Context context, String filePath) {
        boolean isInstalled = false;
        try {
            // makeApkUri is called for its chmod side effect and as a gate; it returns null only
            // when the chmod or the Uri creation throws.
            if ((null != makeApkUri(new File(filePath))) && (context != null)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + filePath),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isInstalled = true;
            }
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "[startInstall] error, " + e.getMessage());
        }
        return isInstalled;
    }

    /**
     * FileProvider方式进行安装
     *
     */
    private static boolean installByFileProvider(Context context, String filePath) {
        boolean isInstalled = false;
        try {
            Method method = null;
            if ((null != context) && !TextUtils.isEmpty(filePath)) {
                ProviderInfo providerInfo = AppUtils.getFileProviderInfo(context);
                if (null != providerInfo) {
                    // The provider class named in the manifest is loaded by name and its static
                    // getUriForFile invoked with a null receiver, so no provider class is
                    // referenced at compile time.
                    Class<?> providerClass = Class.forName(providerInfo.name);
                    method = providerClass.getMethod("getUriForFile", Context.class, String.class, File.class);
                    String fileProvider = providerInfo.authority;
                    Uri data = (Uri) method.invoke(null, context, fileProvider, new File(filePath));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The read grant lets the installer open the content Uri that belongs to this
                    // app's provider.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(data, "application/vnd.android.package-archive");
                    context.startActivity(installIntent);
                    isInstalled = true;
                    Logger.d("InAppInstallApkUtils", "[startInstallN] method: " + method.getName()
                            + ", authority: " + fileProvider + ", className: " + providerInfo.name);
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "[startInstallN] FileProvider start install failed, error: " + e.getMessage());
        }
        return isInstalled;
    }

    private static boolean installOnApi26(Context context, String filePath) {
        try {
            if (null != context) {
                // A missing permission is only logged; the install is attempted anyway and the
                // result is exactly that of installByFileProvider.
                boolean isHasInstallPermission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isHasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                }

                if (!isHasInstallPermission) {
                    Logger.w("InAppInstallApkUtils", "need grand permission");
                }

                return installByFileProvider(context, filePath);
            }
        } catch (Throwable throwable) {
            return false;
        }
        return false;
    }

    private static Uri makeApkUri(File aFile) {
        Uri apkFileUri = null;
        try {
            if (null != aFile) {
                // Mode 644 makes the file readable by every user, which a plain file path needs
                // when another app such as the installer opens it.
                String[] command = {"chmod", "644", aFile.toString()};
                ProcessBuilder pb = new ProcessBuilder(command);
                Process process = pb.start();
                process.waitFor();
                process.destroy();

                apkFileUri = Uri.fromFile(aFile);
            }
        } catch (Throwable e) {
            Logger.w("InAppInstallApkUtils", "get apk uri error: " + e.getMessage());
        }

        return apkFileUri;
    }

    public static int getInstallPermissionState(Context aContext) {
        int installFromUnknownState = 0;
        // Below Android 7.0 the result is always 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With the flag off, the code only reflects whether AppUtils.hasPermission finds
            // REQUEST_INSTALL_PACKAGES.
            if (!DownloadReporter.installFromUnknownAllowed) {
                if (!AppUtils.hasPermission(aContext, "android.permission.REQUEST_INSTALL_PACKAGES")) {
                    installFromUnknownState = 1281;
                } else {
                    installFromUnknownState = 1280;
                }
            } else {
                // Example: on API 25 with installFromUnknownAllowed true the result stays 0, since
                // canRequestPackageInstalls exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean isHasInstallPermission = false;
                    // If the query throws, isHasInstallPermission stays false and the not-granted
                    // code is returned.
                    try {
                        if (null != aContext) {
                            isHasInstallPermission = aContext.getPackageManager().canRequestPackageInstalls();
                            if (!isHasInstallPermission) {
                                Logger.w("InAppInstallApkUtils", "user not grant the permission of installing app from unknown source");
                            } else {
                                Logger.d("InAppInstallApkUtils", "user grant the permission of installing app from unknown source");
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger.w("InAppInstallApkUtils", "get can request package install failed, sdk version: " +
                                Build.VERSION.SDK_INT + ", error: " + throwable.getMessage());
                    }
                    installFromUnknownState = (isHasInstallPermission ? 1286 : 1285);
                }
            }
        }
        return installFromUnknownState;
    }

}
