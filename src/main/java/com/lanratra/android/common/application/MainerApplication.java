/*
 * A base Application that keeps login state, tokens and server addresses in one private
 * SharedPreferences file and reads settings from the manifest meta-data. Server URLs come from the
 * addresses saved by setServers and fall back to the dispatch address chosen from meta-data, so
 * the getters work before dispatch has answered. The selected-image list and the compress map live
 * only in memory in thread-safe collections. The database helper is created lazily, once.
 * Subclasses supply the notification icon and component.
 */
package com.lanratra.android.common.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import cc.zuv.android.database.SmartRecord;
import cc.zuv.lang.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.PushManager;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.persist.NoticeMessage;
import com.lanratra.android.common.persist.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用基类：用户与令牌（SharedPreferences）、服务器地址、meta-data 设置、存储路径、已选图片、上传压缩记录、数据库
 */
public abstract class MainerApplication extends Application implements IConfig {

    private static final Logger logger = LoggerFactory.getLogger(MainerApplication.class);

    private static final String PREF_TOKEN = "token";
    private static final String PREF_REPORTED_TOKEN = "reportedtoken";
    private static final String PREF_REPORTED_CLIENTID = "reportedclientid";
    private static final String PREF_USERSUMMARY = "usersummary";

    private final Gson m_gson = new Gson();
    private final List<String> m_sysImgs = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> m_compressMap = new ConcurrentHashMap<String, String>();
    private SmartRecord m_dbhelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Init runs only when the loader has no configuration yet, so a configuration set earlier
        // is kept.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public abstract Bitmap getNotifierLargeIcon();

    public abstract ComponentName getNotifierComponent(byte topic);

    // ---- 偏好存储

    private SharedPreferences prefs() {
        // Every preference read and write goes through this one private file named in IConfig.
        return getSharedPreferences(SHARE_PREF_FILENAME, MODE_PRIVATE);
    }

    private String pref(String key) {
        // Missing keys read as the empty string, never null, so callers test for emptiness.
        return prefs().getString(key, "");
    }

    private void savePref(String key, String value) {
        // Null is stored as the empty string so pref later reads it as absent. commit writes
        // synchronously, blocking the caller until the write finishes.
        prefs().edit().putString(key, value == null ? "" : value).commit();
    }

    // ---- 用户

    /**
     * 每次从偏好读出一个新对象；修改后须 setUser 保存
     */
    public User getLogonUser() {
        // A missing entry returns null, and malformed JSON is logged and also treated as no
        // logged-on user.
        String json = pref(SHARE_PREF_USERINFO);
        if (StringUtils.IsEmpty(json))
            return null;
        try {
            return m_gson.fromJson(json, User.class);
        } catch (JsonSyntaxException e) {
            logger.error("bad user info : " + e.getMessage());
            return null;
        }
    }

    public void setUser(User user) {
        // A null user clears the stored entry.
        savePref(SHARE_PREF_USERINFO, user == null ? "" : m_gson.toJson(user));
    }

    public long getLogonUserId() {
        User user = getLogonUser();
        // 0 stands for no logged-on user.
        return user != null ? user.getUserId() : 0;
    }

    public String getUserAccount() {
        User user = getLogonUser();
        return user != null && user.getUserAccount() != null ? user.getUserAccount() : "";
    }

    public void saveUserInfoToSharePref(String json) {
        // Stored under its own key; getLogonUser does not read it.
        savePref(PREF_USERSUMMARY, json);
    }

    // ---- 令牌与推送客户端ID

    public String getToken() {
        return pref(PREF_TOKEN);
    }

    public void setToken(String token) {
        savePref(PREF_TOKEN, token);
    }

    public String getGeTuiClientId() {
        // The client id comes from the push SDK on each call and is not stored here.
        return PushManager.getInstance().getClientid(this);
    }

    public String getReportedToken() {
        return pref(PREF_REPORTED_TOKEN);
    }

    public String getReportedClientid() {
        return pref(PREF_REPORTED_CLIENTID);
    }

    public void setReported(String token, String clientid) {
        // Token and client id are written in one edit so they stay paired.
        prefs().edit().putString(PREF_REPORTED_TOKEN, token).putString(PREF_REPORTED_CLIENTID, clientid).commit();
    }

    // ---- 服务器地址

    /**
     * 调度地址：debug 模式优先 ZUV_DISP_DEV_URL，否则 ZUV_DISPATCH_URL
     */
    public String getDispatchURL() {
        // The mode is compared case-insensitively; in debug mode an empty development URL falls
        // back to the normal dispatch URL.
        boolean debug = APP_MODE_DEBUG.equalsIgnoreCase(getAppMode());
        String url = meta(debug ? META_ZUV_DISP_DEV_URL : META_ZUV_DISPATCH_URL);
        if (StringUtils.IsEmpty(url))
            url = meta(META_ZUV_DISPATCH_URL);
        return url;
    }

    /**
     * 保存调度应答的服务器地址
     */
    public void setServers(String auth, String apis, String file, String pushhost, int pushport) {
        // All five values are written in one commit.
        prefs().edit().putString(SHARE_PREF_PARAM_AUTH, auth).putString(SHARE_PREF_PARAM_APIS, apis)
                .putString(SHARE_PREF_PARAM_FILE, file).putString(SHARE_PREF_PARAM_PUSHHOST, pushhost)
                .putInt(SHARE_PREF_PARAM_PUSHPORT, pushport).commit();
    }

    private String server(String key) {
        String url = pref(key);
        // An empty saved address falls back to the dispatch URL, e.g. before setServers has been
        // called.
        return StringUtils.NotEmpty(url) ? url : getDispatchURL();
    }

    public String getAuthServerURL() {
        return server(SHARE_PREF_PARAM_AUTH);
    }

    public String getApisServerURL() {
        return server(SHARE_PREF_PARAM_APIS);
    }

    public String getFileUploadServerURL(String path) {
        // The path is appended unchanged, so the caller supplies any leading slash.
        return server(SHARE_PREF_PARAM_FILE) + path;
    }

    public String getFileURL(String fileid, int type) {
        // E.g. fileid "abc" with type 1 gives the file server followed by
        // /file/download/abc?type=1.
        return server(SHARE_PREF_PARAM_FILE) + "/file/download/" + fileid + "?type=" + type;
    }

    // ---- meta-data 设置

    private Object metaValue(String key) {
        try {
            // Meta-data is read from PackageManager again on every call; a missing bundle or a
            // failed package lookup yields null.
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null ? meta.get(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String meta(String key) {
        Object value = metaValue(key);
        // Values of any type, such as numbers or booleans, are turned into strings; a missing key
        // gives "".
        return value != null ? String.valueOf(value) : "";
    }

    public String getAppType() {
        return meta(META_ZUV_APP_TYPE);
    }

    public String getAppMode() {
        return meta(META_ZUV_APP_MODE);
    }

    public int getUserType() {
        Object value = metaValue(META_ZUV_USER_TYPE);
        // Integer meta-data arrives as a Number; a string is trimmed and parsed, e.g. " 2 " gives
        // 2, and anything else gives 0.
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return value != null ? Integer.parseInt(String.valueOf(value).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public int getAppVerCode() {
        try {
            // Returns 0 if the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- 存储

    /**
     * 应用外部文件目录（无则内部目录）下的子目录，不存在时创建
     */
    public String getStoragePath(String sub) {
        // The external app directory can be null when storage is unavailable, so the internal
        // files directory is used instead.
        File root = getExternalFilesDir(null);
        if (root == null)
            root = getFilesDir();
        File dir = new File(root, sub);
        // A failed mkdirs is only logged; the path is still returned.
        if (!dir.exists() && !dir.mkdirs())
            logger.error("make folder failure : " + dir);
        return dir.getAbsolutePath();
    }

    private String stamp() {
        // The timestamp goes down to milliseconds; two names made in the same millisecond would
        // collide.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
    }

    public String getUserImageFilePath() {
        return getStoragePath(CACHE_IMAGES_PATH) + File.separator + "IMG_" + stamp() + ".jpg";
    }

    public String getUserVideoFilePath() {
        return getStoragePath(CACHE_VIDEOS_PATH) + File.separator + "VID_" + stamp() + ".mp4";
    }

    // ---- 已选图片（getSysImgsChoosed 与 getSelectedImages 为同一列表）

    public List<String> getSysImgsChoosed() {
        // Both getters return the same synchronized list; anyone iterating it must synchronize on
        // the list.
        return m_sysImgs;
    }

    public List<String> getSelectedImages() {
        return m_sysImgs;
    }

    public void addSysImg(String path) {
        // Empty paths and paths already present are skipped, so each path appears once.
        if (StringUtils.NotEmpty(path) && !m_sysImgs.contains(path))
            m_sysImgs.add(path);
    }

    public void removeSysImg(String path) {
        m_sysImgs.remove(path);
    }

    public boolean containsSysImgs(String path) {
        return m_sysImgs.contains(path);
    }

    public void clearSysImgs() {
        m_sysImgs.clear();
    }

    // ---- 上传压缩记录（原图路径 -> 压缩图路径）

    public void cleanCompressMap() {
        m_compressMap.clear();
    }

    public boolean isContainerCompress(String path) {
        // A null path gives false rather than reaching ConcurrentHashMap, which rejects null keys.
        return path != null && m_compressMap.containsKey(path);
    }

    public String getCompressValue(String path) {
        return path != null ? m_compressMap.get(path) : null;
    }

    public void putCompressValue(String path, String compressed) {
        // ConcurrentHashMap throws on a null path or a null compressed value.
        m_compressMap.put(path, compressed);
    }

    /**
     * 删除该图片为上传生成的压缩副本
     */
    public void removeCacheUpload(String path) {
        // The entry is removed before the copy is deleted; a copy that cannot be deleted is only
        // logged at info.
        String compressed = path != null ? m_compressMap.remove(path) : null;
        if (compressed != null && !new File(compressed).delete())
            logger.info("no cached upload file : " + compressed);
    }

    // ---- 数据库

    public synchronized SmartRecord getDbHelper() {
        // Synchronized so concurrent first calls create only one helper.
        if (m_dbhelper == null)
            m_dbhelper = new SmartRecord(this, DB_FILE);
        return m_dbhelper;
    }

    public void addNoticeMessage(NoticeMessage message) {
        // Saves through the shared helper, creating it first if needed.
        getDbHelper().save(message);
    }
}
