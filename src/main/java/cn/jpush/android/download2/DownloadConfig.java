/*
 * Works out the directory where downloaded APK files are stored, and saves and loads the list of
 * download records in a small JSON file. getDownloadPath picks the directory once and caches it in
 * a static field. On Android N and later it first tries the app's FileProvider path configuration
 * through parseProviderPath, and falls back to the app's external files subdirectory when there is
 * none or it yields nothing. readDownloadConfig and saveDownloadConfig round-trip a map of
 * DownloadEntry records through the file "dl.cfg.cache", keyed by the MD5 of each download URL.
 * Saving keeps only the newest entries, ordered by sortByAddTime, and deletes the saved files of
 * the rest.
 */
package cn.jpush.android.download2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * ===============Description===============
 * 保存和加载下载信息配置
 * 保存和读取下载路径配置
 * ==========================================
 */

public class DownloadConfig {

    /**
     * Process-wide cache of the resolved download directory; it stays empty until a lookup yields
     * a non-empty path, so a failed lookup is tried again on the next call.
     */
    private static String cachedDownloadPath = "";

    /**
     * Returns the absolute directory for downloaded APKs, or an empty string when no application
     * context is set or every lookup fails; exceptions are swallowed and give the empty result.
     */
    public static String getDownloadPath() {

        if (!TextUtils.isEmpty(cachedDownloadPath)) {
            return cachedDownloadPath;
        }

        String apkPath = "";
        try {
            Context context = JPushConstants.mApplicationContext;
            if (null != context) {
                // Before Android N the app-specific external directory is used directly, with no
                // FileProvider involved.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    File file = context.getExternalFilesDir("jpush_apks");
                    if (null != file) {
                        apkPath = file.getAbsolutePath();
                    }
                } else {
                    // From N on, the download path should lie under a directory the app's
                    // FileProvider exposes, so the provider's path XML is consulted first.
                    ProviderInfo providerInfo = AppUtils.getFileProviderInfo(context);
                    if (null != providerInfo) {
                        apkPath = parseProviderPath(context, providerInfo);
                    }
                    // Falls back to the external files subdirectory when there is no provider or
                    // parsing produced nothing; the warning is logged only when a provider existed
                    // but gave no usable path.
                    if (TextUtils.isEmpty(apkPath)) {
                        if (null != providerInfo) {
                            Logger.w("InAppDownloadConfig", "parse xml download file path failed, buildVersion: " + Build.VERSION.SDK_INT);
                        }
                        File file = context.getExternalFilesDir("jpush_apks");
                        if (null != file) {
                            apkPath = file.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        Logger.d("InAppDownloadConfig", "download path: " + apkPath);
        // Stored even when empty; the emptiness check at the top then forces a fresh lookup next
        // time.
        cachedDownloadPath = apkPath;

        return apkPath;
    }

    /**
     * Reads the FILE_PROVIDER_PATHS XML linked from the provider's meta-data, maps each recognised
     * path tag to a jpush_apks directory under it, then returns one of them by a fixed priority;
     * returns an empty string when any step is missing or throws.
     */
    private static String parseProviderPath(Context context, ProviderInfo providerInfo) {

        try {
            PackageManager packageManager = context.getPackageManager();
            if (null != packageManager) {
                // Re-resolves the provider by authority with GET_META_DATA so that its metaData
                // bundle is filled, which loadXmlMetaData needs.
                ProviderInfo resolveProviderInfo = packageManager.resolveContentProvider(providerInfo.authority, PackageManager.GET_META_DATA);
                if (null != resolveProviderInfo) {
                    if (resolveProviderInfo.metaData != null) {
                        XmlResourceParser xmlResourceParser = resolveProviderInfo.loadXmlMetaData(packageManager,
                                "android.support.FILE_PROVIDER_PATHS");
                        if (xmlResourceParser != null) {
                            // Declared outside the loop, so a tag that sets no root (root-path, or
                            // an unrecognised tag) reuses the root left by the previous tag, or
                            // stays null if none came before.
                            File rootDir = null;
                            HashMap<String, String> map = new HashMap<>();
                            while (true) {
                                int type = xmlResourceParser.next();
                                if (type == XmlPullParser.END_DOCUMENT) {
                                    break;
                                }

                                if (type == XmlPullParser.START_TAG) {
                                    // Cleared only for external-files-path, whose root already
                                    // includes the path attribute.
                                    boolean addApkResDirFlag = true;
                                    String tag = xmlResourceParser.getName();
                                    String name = xmlResourceParser.getAttributeValue(null, "name");
                                    String filePath = xmlResourceParser.getAttributeValue(null, "path");

                                    if ("root-path".equals(tag)) {
                                        // root-path leaves rootDir unchanged
                                    } else if ("files-path".equals(tag)) {
                                        rootDir = context.getFilesDir();
                                    } else if ("cache-path".equals(tag)) {
                                        rootDir = context.getCacheDir();
                                    } else if ("external-path".equals(tag)) {
                                        rootDir = Environment.getExternalStorageDirectory();
                                    } else if ("external-files-path".equals(tag)) {
                                        // getExternalFilesDir(filePath) already appends the path
                                        // attribute, so it must not be appended again below.
                                        rootDir = context.getExternalFilesDir(filePath);
                                        addApkResDirFlag = false;
                                    } else if ("external-cache-path".equals(tag)) {
                                        rootDir = context.getExternalCacheDir();
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)// external-media-path
                                    {
                                        if ("external-media-path".equals(tag)) {
                                            File[] externalMediaDirs = context.getExternalMediaDirs();
                                            // Takes the first media directory; with an empty array
                                            // rootDir keeps its earlier value.
                                            if (externalMediaDirs.length > 0) {
                                                rootDir = externalMediaDirs[0];
                                            }
                                        }
                                    }

                                    if (null != rootDir) {
                                        // Example: files-path with path "downloads" gives
                                        // <filesDir>/downloads, and jpush_apks is appended below,
                                        // giving <filesDir>/downloads/jpush_apks.
                                        String result = addApkResDirFlag ? rootDir.getAbsolutePath() + File.separator + filePath : rootDir.getAbsolutePath();
                                        String apkResultPath = result;
                                        // A path attribute that is exactly "jpush_apks" is used as
                                        // is, so the folder name is not doubled.
                                        if (!filePath.equals("jpush_apks")) {
                                            apkResultPath = result + File.separator + "jpush_apks";
                                        }
                                        Logger.d("InAppDownloadConfig", "tag: " + tag + ", name: " + name + ", userPath: " + filePath + ", apkPath: " + apkResultPath);
                                        // Keyed by tag name, so a later tag of the same kind
                                        // overwrites an earlier one.
                                        map.put(tag, apkResultPath);
                                    }
                                }
                            }
                            // Preference order is external-files-path, external-cache-path,
                            // external-media-path, files-path, cache-path, external-path; a map
                            // holding only other tags gives null here, which the caller treats as
                            // empty.
                            if (map.size() > 0) {
                                String apkPath = map.get("external-files-path");
                                if (TextUtils.isEmpty(apkPath)) {
                                    apkPath = map.get("external-cache-path");
                                    if (TextUtils.isEmpty(apkPath)) {
                                        apkPath = map.get("external-media-path");
                                        if (TextUtils.isEmpty(apkPath)) {
                                            apkPath = map.get("files-path");
                                            if (TextUtils.isEmpty(apkPath)) {
                                                apkPath = map.get("cache-path");
                                                if (TextUtils.isEmpty(apkPath)) {
                                                    apkPath = map.get("external-path");
                                                }
                                            }
                                        }
                                    }
                                }
                                Logger.d("InAppDownloadConfig", "apk download path: " + apkPath);
                                return apkPath;
                            }
                        } else {
                            Logger.ww("InAppDownloadConfig", "Missing android.support.FILE_PROVIDER_PATHS meta-data");
                        }
                    } else {
                        Logger.ww("InAppDownloadConfig", "get metaData from resolveContentProvider is null");
                    }
                } else {
                    Logger.ww("InAppDownloadConfig", "[resolveContentProvider] provider info is null");
                }
            } else {
                Logger.w("InAppDownloadConfig", "[parseXmlFileMetaData] getPackageManager pm is null");
            }

        } catch (Throwable t) {
            Logger.w("InAppDownloadConfig", "parse provider meta-data failed, " + t.getMessage());
        }
        return "";
    }


    /**
     * Loads the saved records; returns an empty map for a null context or a missing file, and on
     * any parse error returns whatever entries were added before the failure.
     */
    public static LinkedHashMap<String, DownloadEntry> readDownloadConfig(Context context) {

        LinkedHashMap<String, DownloadEntry> configs = new LinkedHashMap<>();
        if (context == null) {
            Logger.w("InAppDownloadConfig", "unexcepted , context is null");
            return configs;
        }

        FileInputStream fis = null;
        try {
            // The same fixed file name is written by saveDownloadConfig.
            File file = FileUtils.getFile(context, "dl.cfg.cache");
            if (null != file && file.exists()) {
                fis = new FileInputStream(file);
                byte[] bytes = IoUtils.readFully(fis);
                JSONObject jsonObject = new JSONObject(new String(bytes));

                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    // Each value must be a JSON object; a non-object value throws and ends the
                    // loop, dropping the remaining keys.
                    String downloadEntryJson = jsonObject.getJSONObject(next).toString();
                    DownloadEntry downloadEntry = DownloadEntry.fromJson(downloadEntryJson);
                    if (downloadEntry != null) {
                        // The stored key is ignored and recomputed as the MD5 of the URL, so two
                        // stored records with the same URL collapse into the later one.
                        configs.put(AppUtils.md5(downloadEntry.downloadUrl), downloadEntry);
                    }
                }
                Logger.d("InAppDownloadConfig", "[readDownloadConfig] config json: " + jsonObject.toString());
            }
        } catch (Throwable t) {
            Logger.w("InAppDownloadConfig", "load objects error:" + t.getMessage());
        } finally {
            // Runs even when the file was absent and fis is still null.
            IoUtils.closeQuietly(fis);
        }
        return configs;
    }

    /**
     * Writes at most three records to the config file, keeping the newest by addTime, and deletes
     * the downloaded files of the rest; any failure is only logged and leaves the file unwritten.
     */
    public static void saveDownloadConfig(Context context, LinkedHashMap<String, DownloadEntry> configs) {

        try {
            File file = FileUtils.getFile(context, "dl.cfg.cache");
            if (null != file) {
                JSONObject jsonObject = new JSONObject();
                //default is 3
                int maxCacheCount = 3;
                int index = 0;

                // Sorting is skipped below three entries since all of them fit; with three or more
                // the map is rebuilt newest first, so the three kept are the newest.
                if (configs.values().size() >= maxCacheCount) {
                    configs = DownloadConfig.sortByAddTime(configs);
                }

                for (Map.Entry<String, DownloadEntry> entry : configs.entrySet()) {
                    DownloadEntry downloadEntry = entry.getValue();
                    // Example: five entries sorted newest first have indices 0 to 4; indices 0, 1
                    // and 2 are written, while entries 3 and 4 lose their files and are left out
                    // of the JSON.
                    if (index < maxCacheCount) {
                        jsonObject.put(entry.getKey(), new JSONObject(downloadEntry.toJson()));
                    } else {
                        //超过最大条数，将最旧的数据（包括文件）删除
                        String savePath = downloadEntry.getSavePath();
                        // The path is rebuilt from the current download directory and the entry's
                        // URL, not read from the record.
                        File saveFile = new File(savePath);
                        if (saveFile.exists() && saveFile.isFile()) {
                            saveFile.delete();
                            Logger.d("InAppDownloadConfig", "exceed max template cache count, delete old template file: " + savePath + ", maxCacheCount: " + maxCacheCount);
                        }
                    }
                    index++;
                }
                Logger.d("InAppDownloadConfig", "[saveDownloadConfig] cache config info: " + jsonObject.toString() + ", size: " + configs.values().size());
                // Overwrites the whole file, so records dropped here are gone from later reads.
                FileUtils.writeFile(file.getAbsolutePath(), jsonObject.toString());
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadConfig", "save download config to file failed. error: " + e.getMessage());
        }
    }

    /**
     * Returns a new map ordered by addTime descending, newest first; if anything throws, the
     * partly filled or empty new map is returned instead.
     */
    public static LinkedHashMap<String, DownloadEntry> sortByAddTime(LinkedHashMap<String, DownloadEntry> oldmap) {
        LinkedHashMap<String, DownloadEntry> newMap = new LinkedHashMap<String, DownloadEntry>();
        try {
            List<Map.Entry<String, DownloadEntry>> entryList = new ArrayList<Map.Entry<String, DownloadEntry>>(oldmap.entrySet());
            Collections.sort(entryList, new Comparator<Map.Entry<String, DownloadEntry>>() {
                public int compare(Map.Entry<String, DownloadEntry> entry1,
                                   Map.Entry<String, DownloadEntry> entry2) {
                    // Reversed comparison: the entry with the larger addTime sorts first, and
                    // equal times keep their relative order because Collections.sort is stable.
                    if (entry2.getValue().addTime > entry1.getValue().addTime) {
                        return 1;
                    } else if (entry2.getValue().addTime < entry1.getValue().addTime) {
                        return -1;
                    }
                    return 0;
                }
            });
            Iterator<Map.Entry<String, DownloadEntry>> iter = entryList.iterator();
            Map.Entry<String, DownloadEntry> tmpEntry = null;
            while (iter.hasNext()) {
                tmpEntry = iter.next();
                newMap.put(tmpEntry.getKey(), tmpEntry.getValue());
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadConfig", "sort file map filed. error: " + e.getMessage());
        }
        return newMap;
    }

}
