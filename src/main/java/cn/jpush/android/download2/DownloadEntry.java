/*
 * Holds the state of one APK download: what is fetched, how much has arrived, and display data for
 * the notification. It converts to and from JSON for DownloadConfig's file, builds a file name
 * from the URL's MD5 plus its extension, and joins that with DownloadConfig.getDownloadPath to get
 * the save path. Identity is the download URL alone, and the nested Builder fills the fields
 * fluently.
 */
package cn.jpush.android.download2;

import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class DownloadEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public String messageId;
    public String downloadUrl;
    public String appName;
    public String appIcon;
    public String appPkgName;
    public int currentLength = 0;
    public int totalLength = 0;
    public int status = 0;
    public int percent = 0;
    public boolean canSwipeCancel = true;
    public boolean isSupportRange = false;
    public boolean isUseRange = false;
    /**
     * Defaults to creation time; DownloadConfig uses it to decide which records are newest.
     */
    public long addTime = System.currentTimeMillis();

    @Override
    public String toString() {
        // When status is 7 the shown count is totalLength instead of currentLength, e.g. "5000 /
        // 5000" rather than "4096 / 5000".
        int shownLength = currentLength;
        if (status == 7) {
            shownLength = totalLength;
        }
        return shownLength + " / " + totalLength;
    }

    @Override
    public boolean equals(Object object) {
        // Two entries are equal when their URLs match, whatever their progress; both this and
        // hashCode need downloadUrl to be non-null.
        return object instanceof DownloadEntry && downloadUrl.equals(((DownloadEntry) object).downloadUrl);
    }

    @Override
    public int hashCode() {
        return downloadUrl.hashCode();
    }

    /**
     * Example: for a URL ending in "/files/app-1.2.apk" the name is the URL's MD5 followed by
     * ".apk"; a last segment without a dot gives the MD5 alone.
     */
    public String generateFileName() {

        try {
            if (!TextUtils.isEmpty(downloadUrl)) {
                String md5 = AppUtils.md5(downloadUrl);
                // A random UUID takes the place of the hash when hashing yields nothing, so the
                // name then differs on every call.
                if (TextUtils.isEmpty(md5)) {
                    md5 = UUID.randomUUID().toString();
                }
                Logger.ww("InAppDownloadEntry", "download url: " + downloadUrl);
                String name = Uri.parse(downloadUrl).getLastPathSegment();
                // Uses the last dot, so "app-1.2.apk" yields ".apk" rather than ".2.apk".
                String suffix = (name != null && name.contains(".")) ? name.substring(name.lastIndexOf(".")) : "";
                return (md5 + suffix);
            } else {
                // Without a URL each call returns a new random name, so repeated calls do not
                // agree.
                return UUID.randomUUID().toString();
            }
        } catch (Throwable e) {
        }

        return "";
    }

    /**
     * Returns the download directory plus the generated file name, creating the directory when
     * needed; when either part is empty it reports code 1291 and returns an empty string.
     */
    public String getSavePath() {

        String finalPath = null;
        String path = DownloadConfig.getDownloadPath();

        try {
            if (!TextUtils.isEmpty(path)) {
                File topDir = new File(path);
                // The path is returned whether or not mkdirs succeeds.
                if (!topDir.exists()) {
                    topDir.mkdirs();
                }
            }
            finalPath = path;
        } catch (Throwable e) {
            finalPath = "";
        }

        String fileName = generateFileName();
        if (!TextUtils.isEmpty(finalPath) && !TextUtils.isEmpty(fileName)) {
            return finalPath + File.separator + fileName;
        }

        ReportHelper.report(messageId, 1291, JPushConstants.mApplicationContext);
        return "";
    }

    /**
     * Clears progress only; total length, status and range flags are kept.
     */
    public void reset() {
        currentLength = 0;
        percent = 0;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns null when the string is not valid JSON; missing keys get the opt defaults, so
     * canSwipeCancel becomes false and addTime 0 rather than the field defaults.
     */
    public static DownloadEntry fromJson(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            DownloadEntry downloadEntry = new DownloadEntry();
            downloadEntry.messageId = jsonObject.optString("messageId");
            downloadEntry.downloadUrl = jsonObject.optString("downloadUrl");
            downloadEntry.appIcon = jsonObject.optString("appIcon");
            downloadEntry.appName = jsonObject.optString("appName");
            downloadEntry.appPkgName = jsonObject.optString("appPkgName");
            downloadEntry.currentLength = jsonObject.optInt("currentLength");
            downloadEntry.totalLength = jsonObject.optInt("totalLength");
            downloadEntry.status = jsonObject.optInt("status");
            downloadEntry.percent = jsonObject.optInt("percent");
            downloadEntry.canSwipeCancel = jsonObject.optBoolean("canSwipeCancel");
            downloadEntry.isSupportRange = jsonObject.optBoolean("isSupportRange");
            downloadEntry.isUseRange = jsonObject.optBoolean("isUseRange");
            downloadEntry.addTime = jsonObject.optLong("addTime");

            return downloadEntry;
        } catch (Throwable throwable) {
            Logger.w("InAppDownloadEntry", "parse download json error, " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Returns an empty string if building the JSON throws; fromJson reads back the same keys.
     */
    public String toJson() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageId", messageId);
            jsonObject.put("downloadUrl", downloadUrl);
            jsonObject.put("appName", appName);
            jsonObject.put("appIcon", appIcon);
            jsonObject.put("appPkgName", appPkgName);
            jsonObject.put("currentLength", currentLength);
            jsonObject.put("totalLength", totalLength);
            jsonObject.put("status", status);
            jsonObject.put("percent", percent);
            jsonObject.put("canSwipeCancel", canSwipeCancel);
            jsonObject.put("isSupportRange", isSupportRange);
            jsonObject.put("isUseRange", isUseRange);
            jsonObject.put("addTime", addTime);

            return jsonObject.toString();
        } catch (Throwable throwable) {
            return "";
        }
    }

    /**
     * build returns the same instance every time, so setters called after build still change that
     * entry.
     */
    public static class Builder {

        private final DownloadEntry entry;

        public Builder() {
            entry = new DownloadEntry();
        }

        public Builder setMessageId(String messageId) {
            entry.messageId = messageId;
            return this;
        }

        public Builder setDownloadUrl(String url) {
            entry.downloadUrl = url;
            return this;
        }

        public Builder setAppName(String appName) {
            entry.appName = appName;
            return this;
        }

        public Builder setAppIcon(String appIcon) {
            entry.appIcon = appIcon;
            return this;
        }

        public Builder setAppPkgName(String appPkgName) {
            entry.appPkgName = appPkgName;
            return this;
        }

        public Builder setStatus(int status) {
            entry.status = status;
            return this;
        }

        public Builder setCanSwipeCancel(boolean canSwipeCancel) {
            entry.canSwipeCancel = canSwipeCancel;
            return this;
        }

        public Builder setUseRange(boolean useRange) {
            entry.isUseRange = useRange;
            return this;
        }

        public DownloadEntry build() {
            return entry;
        }
    }

}
