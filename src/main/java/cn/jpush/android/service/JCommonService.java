/*
 * Android service that routes work into DownloadServiceHelper. onCreate stores the application
 * context in JPushConstants and registers receivers for connectivity changes and added packages,
 * and onStartCommand passes on the extras of download intents. onDestroy unregisters both
 * receivers, so they live exactly as long as the service.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.jpush.android.download2.DownloadServiceHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;

/**
 * 公共服务: 接收下载任务的 intent, 并监听网络变化和应用安装广播
 */
public class JCommonService extends Service {

    private static final String TAG = "JCommonService";

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadServiceHelper.getInstance(context.getApplicationContext()).onConnectivityChanged(intent);
        }
    };

    private final BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without data is skipped; for a URI such as package:com.example.app the
            // scheme-specific part is com.example.app.
            if (null != intent.getData()) {
                DownloadServiceHelper.getInstance(context.getApplicationContext())
                        .onApkInstalled(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        JPushConstants.mApplicationContext = getApplicationContext();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would not match them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, packageFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Only action a3 with internal_action download_task is handled; a null or other intent
            // is ignored, and a failure in the helper is logged rather than crashing the service.
            if (null != intent && "a3".equals(intent.getAction())
                    && "download_task".equals(intent.getStringExtra("internal_action"))) {
                DownloadServiceHelper.getInstance(getApplicationContext()).startCommand(intent.getExtras());
            }
        } catch (Throwable e) {
            Logger.w(TAG, "handle command failed, " + e.getMessage());
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(packageAddedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is reached only through started intents.
        return null;
    }
}
