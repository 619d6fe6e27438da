/*
 * Long-running service that takes app requests from EventBus and answers each with a result event.
 * It covers the login chain (dispatch, nonce, logon), push client id reporting, logout, sequential
 * file uploads and file downloads. It registers on the bus in onCreate and unregisters in
 * onDestroy. The application object is the shared state for server addresses, token, the logged-in
 * user and the compress table. Dispatch hands server addresses to the application, and logon
 * hashes the password with the nonce that the authorize step fetches. JSON replies are read
 * through null-tolerant helpers, so missing keys turn into null, empty text, 0 or false.
 */
package com.android.xbdedu.tongxinfamily.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import cc.zuv.lang.StringUtils;
import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanratra.android.common.EventIdRender;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.application.MainerApplication;
import com.lanratra.android.common.event.EventGeTuiClientIdReq;
import com.lanratra.android.common.event.EventUpdateDispatchReq;
import com.lanratra.android.common.event.EventUpdateDispatchRes;
import com.lanratra.android.common.event.EventUploadFileRes;
import com.lanratra.android.common.event.EventUserAuthorizeReq;
import com.lanratra.android.common.event.EventUserAuthorizeRes;
import com.lanratra.android.common.event.EventUserLogonReq;
import com.lanratra.android.common.event.EventUserLogonRes;
import com.lanratra.android.common.event.EventUserLogoutReq;
import com.lanratra.android.common.event.FileDownloadProduceEvent;
import com.lanratra.android.common.event.FileDownloadResultEvent;
import com.lanratra.android.common.event.FileUploadProduceEvent;
import com.lanratra.android.common.event.FileUploadResultBatchEvent;
import com.lanratra.android.common.persist.SmartFile;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.response.Result;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;
import com.lanratra.android.common.smarthttp.SmartFileCallback;
import com.lanratra.android.common.smarthttp.SmartParams;
import com.lanratra.android.common.ui.utility.ImageUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台服务：登录链（调度 -> 授权 -> 登录）、推送ID上报、注销、文件上传与下载。
 * 请求与应答都经 EventBus，resultCode 1 成功 / 0 失败（附服务器消息）。
 */
public class MyKidService extends Service implements IConfig {

    private static final Logger logger = LoggerFactory.getLogger(MyKidService.class);

    private static final int SUCCESS = MyKidConfig.STATUS_SUCCESS;
    private static final int FAIL = MyKidConfig.STATUS_FAIL;

    /**
     * The application object holds the session state that every handler reads or writes: server
     * addresses, token, user and compress table.
     */
    private MainerApplication m_application;
    /**
     * HTTP client, created once in onCreate and shared by every request.
     */
    private SmartClient m_smartclient;

    @Override
    public void onCreate() {
        super.onCreate();
        m_application = (MainerApplication) getApplication();
        m_smartclient = new SmartClient(m_application);
        // Registration is what makes the onEventMainThread and onEventAsync methods receive posted
        // events; without it, no request is served.
        EventBus.getDefault().register(this);
        logger.info("service create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, so the event
        // handlers become available again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach this service only through EventBus.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering before teardown stops events from reaching a destroyed service.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // ---- 登录链

    /**
     * 调度：账号以 USER_ACCOUNT_MARGIK 结尾为模拟登录，去掉后缀后请求
     */
    public void onEventMainThread(EventUpdateDispatchReq req) {
        // A null account is treated as empty, so the suffix checks below cannot throw.
        String account = req.getAccount() == null ? "" : req.getAccount();
        // The strict length test means an account that is only the suffix is not a simulation.
        // Example: with a suffix of length n, an account of length n+4 that ends in it is
        // simulated and only its first 4 characters are sent, while an account equal to the suffix
        // is sent unchanged.
        final boolean simulate = account.length() > USER_ACCOUNT_MARGIK.length() && account.endsWith(USER_ACCOUNT_MARGIK);
        final String realAccount = simulate ? account.substring(0, account.length() - USER_ACCOUNT_MARGIK.length()) : account;
        final String encpass = req.getEncpass();

        SmartParams params = new SmartParams();
        params.put("account", realAccount);
        params.put("usertype", req.getUserType());
        params.put("apptype", m_application.getAppType());
        m_smartclient.get(m_application.getDispatchURL() + "/dispatch/servers", params, new SmartCallback<JsonObject>() {
            @Override
            public void onSuccess(int statusCode, JsonObject result) {
                // Missing or non-object data goes to onFailure, so the caller gets a single FAIL
                // event instead of an exception.
                JsonObject data = obj(result, "data");
                if (data == null) {
                    onFailure(ERRCODE_FORMAT_INVALID, ERRMSG_FORMAT_INVALID);
                    return;
                }
                // Through the helpers, absent server fields become empty strings and an absent or
                // non-numeric pushport becomes 0; these values are stored as they are.
                m_application.setServers(text(data, "auth"), text(data, "apis"), text(data, "file"),
                        text(data, "pushhost"), (int) number(data, "pushport"));
                // realAccount and encpass are echoed back so the receiver can continue the chain.
                // The background flag is passed as the literal false here, and simulate reflects
                // the suffix test.
                post(new EventUpdateDispatchRes(SUCCESS, API_ERRMSG_SUCCESS, realAccount, encpass, false, simulate));
            }

            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("dispatch failure : " + statusCode + "," + message);
                post(new EventUpdateDispatchRes(FAIL, message, realAccount, encpass, false, simulate));
            }
        }, JsonObject.class, false, false);
    }

    /**
     * Fetches a login nonce for the account from the auth server and posts it in
     * EventUserAuthorizeRes, passing the background and simulate flags through unchanged.
     */
    public void onEventMainThread(final EventUserAuthorizeReq req) {
        SmartParams params = new SmartParams();
        params.put("account", req.getAccount());
        m_smartclient.get(m_application.getAuthServerURL() + "/account/login/nonce", params, new SmartCallback<JsonObject>() {
            @Override
            public void onSuccess(int statusCode, JsonObject result) {
                // obj returns null for missing data, and text accepts a null parent, so this one
                // empty check covers both a missing data object and a missing nonce.
                String nonce = text(obj(result, "data"), "nonce");
                if (StringUtils.IsEmpty(nonce)) {
                    onFailure(ERRCODE_FORMAT_INVALID, ERRMSG_FORMAT_INVALID);
                    return;
                }
                post(new EventUserAuthorizeRes(SUCCESS, API_ERRMSG_SUCCESS, req.getAccount(), req.getEncpass(), nonce,
                        req.isBackground(), req.isSimulate()));
            }

            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("authorize failure : " + statusCode + "," + message);
                // On failure the nonce slot is null.
                post(new EventUserAuthorizeRes(FAIL, message, req.getAccount(), req.getEncpass(), null,
                        req.isBackground(), req.isSimulate()));
            }
        }, JsonObject.class, false, false);
    }

    /**
     * 登录：password = MD5(encpass + nonce)；成功后保存令牌与用户（自动登录）
     */
    public void onEventMainThread(final EventUserLogonReq req) {
        SmartParams params = new SmartParams();
        params.put("account", req.getAccount());
        // The password field is the lower-case hex MD5 of encpass followed by the nonce, and
        // encpass itself is not a request field. Example: encpass "ab" and nonce "12" hash the
        // string "ab12" into 32 hex characters.
        params.put("password", DigestCoder.getHexString(DigestCoder.Digest("MD5", req.getEncpass() + req.getNonce())));
        params.put("clientid", req.getClientId());
        params.put("usertype", req.getUserType());
        params.put("apptype", m_application.getAppType());
        m_smartclient.post(m_application.getAuthServerURL() + "/account/login/logon", params, new SmartCallback<JsonObject>() {
            @Override
            public void onSuccess(int statusCode, JsonObject result) {
                JsonObject data = obj(result, "data");
                // obj accepts a null parent, so a missing data object or a missing user object
                // both end in the format-invalid failure below.
                JsonObject info = obj(data, "user");
                String token = text(data, "token");
                if (info == null || StringUtils.IsEmpty(token)) {
                    onFailure(ERRCODE_FORMAT_INVALID, ERRMSG_FORMAT_INVALID);
                    return;
                }
                // The previous user is read before setUser replaces it, so its convention
                // agreement can be carried over.
                User old = m_application.getLogonUser();
                User user = new User();
                // number turns a missing or non-numeric id into 0.
                user.setUserId(number(info, "userid"));
                user.setUserAccount(req.getAccount());
                user.setUserEncpass(req.getEncpass());
                user.setUserRealName(text(info, "name"));
                user.setUserLogoURL(text(info, "iconfile"));
                user.setLastSchoolId(number(info, "schoolid"));
                user.setSchAdmin(flag(info, "admin"));
                user.setAnnounceurl(text(info, "announceurl"));
                // Agreement carries over only when the same userid logs in again; a different
                // user, or no previous user, starts with false.
                user.setAgreeConvention(old != null && old.getUserId() == user.getUserId() && old.isAgreeConvention());
                user.setAutoLogin(true);
                user.setSimulate(req.isSimulate());
                // Token and user are stored before the success event is posted, so receivers can
                // already read them from the application.
                m_application.setToken(token);
                m_application.setUser(user);
                // needChgPass is read as text and parsed, so only a value spelling true (in any
                // case) yields true.
                post(new EventUserLogonRes(SUCCESS, API_ERRMSG_SUCCESS, flag(data, "needChgPass"), req.isBackground()));
            }

            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("logon failure : " + statusCode + "," + message);
                post(new EventUserLogonRes(FAIL, message, false, req.isBackground()));
            }
        }, JsonObject.class);
    }

    /**
     * Reports the push client id to the apis server once a token exists, and on success records
     * the token and id pair in the application.
     */
    public void onEventMainThread(EventGeTuiClientIdReq req) {
        final String clientid = req.getClientId();
        final String token = m_application.getToken();
        // Without a client id or a token the report is skipped; this is only logged, and no result
        // event is posted.
        if (StringUtils.IsEmpty(clientid) || StringUtils.IsEmpty(token)) {
            logger.info("client id not reported : " + clientid);
            return;
        }
        SmartParams params = new SmartParams();
        params.put("clientid", clientid);
        params.put("clienttype", PUSH_CLIENTTYPE_GETUI);
        m_smartclient.post(m_application.getApisServerURL() + "/push/client/report", params, new SmartCallback<Result>() {
            @Override
            public void onSuccess(int statusCode, Result result) {
                // The token and id recorded are the values captured before the request was sent,
                // not whatever the application holds when the reply arrives.
                m_application.setReported(token, clientid);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Failure is only logged; nothing is posted and setReported is not called.
                logger.error("report client id failure : " + statusCode + "," + message);
            }
        }, Result.class);
    }

    /**
     * 注销：服务器端注销并清除令牌；isClear 时同时取消自动登录
     */
    public void onEventMainThread(EventUserLogoutReq req) {
        // The server logout is sent only when a token exists, and its outcome is only logged.
        if (StringUtils.NotEmpty(m_application.getToken())) {
            m_smartclient.post(m_application.getAuthServerURL() + "/account/login/logout", new SmartParams(), new SmartCallback<Result>() {
                @Override
                public void onSuccess(int statusCode, Result result) {
                    logger.info("logout");
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    logger.info("logout failure : " + statusCode + "," + message);
                }
            }, Result.class);
        }
        // The local token is cleared right away, before any server reply arrives.
        m_application.setToken("");
        // isClear also switches off auto-login for the stored user while keeping the user record
        // itself.
        if (req.isClear()) {
            User user = m_application.getLogonUser();
            if (user != null) {
                user.setAutoLogin(false);
                m_application.setUser(user);
            }
        }
    }

    // ---- 文件上传与下载

    /**
     * 大图先压缩（记录于应用的压缩表），再按顺序逐个上传
     */
    public void onEventAsync(FileUploadProduceEvent event) {
        // A null file array is treated as empty; for a non-batch event that answers at once with
        // SUCCESS and an empty map.
        SmartFile[] files = event.getFiles() != null ? event.getFiles() : new SmartFile[0];
        for (SmartFile file : files) {
            // Every compression finishes before the first upload starts. Because this handler is
            // onEventAsync, EventBus runs it on a background thread, so decoding does not block
            // the UI.
            compress(file);
        }
        upload(event, files, 0);
    }

    private void compress(SmartFile file) {
        String path = file.getFilePath();
        // Only image files larger than FILE_IMAGE_COMPRESS_SIZE_THRESHOLD bytes are compressed; a
        // file that does not exist reports length 0 and is skipped here.
        if (!"image".equals(file.getFileType()) || path == null || new File(path).length() <= FILE_IMAGE_COMPRESS_SIZE_THRESHOLD)
            return;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight, without allocating
        // pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // inSampleSize doubles while the shorter side divided by the next size is still at least
        // IMAGE_COMPRESS_MAX_WIDTH, so subsampling never pushes the short side below that limit.
        // Example, with limit L and a short side of 4.5L: 2.25L passes (size 2), 1.125L passes
        // (size 4), about 0.56L fails, so decoding uses size 4.
        while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= IMAGE_COMPRESS_MAX_WIDTH)
            opts.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            logger.error("decode failure : " + path);
            return;
        }
        // The compressed copy is named from EventIdRender.render() under the image cache
        // directory, with a jpg extension.
        String target = m_application.getStoragePath(CACHE_IMAGES_PATH) + File.separator + "upload_" + EventIdRender.render() + ".jpg";
        // The path is swapped only when compression succeeds; otherwise the original file is
        // uploaded as it is.
        if (ImageUtils.compress(bitmap, target, IMAGE_COMPRESS_MAX_WIDTH, IMAGE_COMPRESS_MAX_HEIGHT, IMAGE_COMPRESS_MAX_SIZE)) {
            // The application's compress table maps the original path to the compressed copy.
            m_application.putCompressValue(path, target);
            // After this swap the answer map is keyed by the compressed path, not the original
            // one.
            file.setFilePath(target);
        }
        // The bitmap is recycled whether or not compression succeeded.
        bitmap.recycle();
    }

    /**
     * Uploads the files one at a time: each success callback calls this method again with the next
     * index, so at most one upload is in flight, and the first failure ends the chain.
     */
    private void upload(final FileUploadProduceEvent event, final SmartFile[] files, final int index) {
        // Passing the last file ends the chain successfully.
        if (index >= files.length) {
            answer(event, files, null);
            return;
        }
        final SmartFile file = files[index];
        File local = file.getFilePath() != null ? new File(file.getFilePath()) : null;
        // A missing path or a non-regular file stops the chain with an error, and later files are
        // not sent.
        if (local == null || !local.isFile()) {
            answer(event, files, "文件不存在:" + file.getFilePath());
            return;
        }
        SmartParams fields = new SmartParams();
        if (StringUtils.NotEmpty(file.getFileType()))
            fields.put("type", file.getFileType());
        // Each file names its own server base URL; the request goes to that URL plus /upload, and
        // includes the type field only when a type is set.
        m_smartclient.upload(file.getUrl() + "/upload", local, fields, new SmartCallback<JsonObject>() {
            @Override
            public void onSuccess(int statusCode, JsonObject result) {
                String fileid = text(obj(result, "data"), "fileid");
                if (StringUtils.IsEmpty(fileid)) {
                    onFailure(ERRCODE_FORMAT_INVALID, ERRMSG_FORMAT_INVALID);
                    return;
                }
                // Marking the file done is what later puts it into the result map.
                file.setServerFileId(fileid);
                file.setDone(true);
                upload(event, files, index + 1);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                logger.error("upload failure : " + file.getFilePath() + " " + statusCode + "," + message);
                answer(event, files, message);
            }
        }, JsonObject.class);
    }

    /**
     * 批量：FileUploadResultBatchEvent；否则 EventUploadFileRes（eventId 为 batchId，路径 -> 文件ID）
     */
    private void answer(FileUploadProduceEvent event, SmartFile[] files, String error) {
        // A batch event returns the whole file array with done flags and server ids; the error
        // text is not included, so a receiver must check each file's done flag.
        if (event.isNeedBatch()) {
            post(new FileUploadResultBatchEvent(event.getBatchId(), files));
            return;
        }
        // LinkedHashMap keeps upload order, and only finished files are listed. Example: if the
        // third of five files fails, the map holds the first two and the status is FAIL.
        Map<String, String> fileMap = new LinkedHashMap<String, String>();
        for (SmartFile file : files) {
            if (file.isDone())
                fileMap.put(file.getFilePath(), file.getServerFileId());
        }
        post(new EventUploadFileRes(event.getBatchId(), error == null ? SUCCESS : FAIL,
                error == null ? API_ERRMSG_SUCCESS : error, fileMap));
    }

    public void onEventMainThread(FileDownloadProduceEvent event) {
        final SmartFile file = event.getFile();
        // Events without a file or a target path are ignored, and no result event is posted.
        if (file == null || file.getFilePath() == null)
            return;
        m_smartclient.file(file.getUrl(), new File(file.getFilePath()), new SmartFileCallback() {
            @Override
            public void onLength(long length) {
                logger.debug("download " + file.getUrl() + " length " + length);
            }

            // Download progress is ignored.
            @Override
            public void onProgress(long size) {
            }

            @Override
            public void onSuccess(File result) {
                // Success and failure both post a FileDownloadResultEvent keyed by the file's task
                // id; only success marks the file done.
                file.setDone(true);
                post(new FileDownloadResultEvent(file.getTaskId(), SUCCESS, file));
            }

            @Override
            public void onFailure(String message) {
                logger.error("download failure : " + file.getUrl() + " " + message);
                post(new FileDownloadResultEvent(file.getTaskId(), FAIL, file));
            }
        }, false);
    }

    // ---- 工具

    private static void post(Object event) {
        // Every reply goes on the default bus, the same one the service registers on.
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the child only when it is a JSON object; a null parent, a missing key, or a
     * primitive, array or null value gives null.
     */
    private static JsonObject obj(JsonObject parent, String key) {
        JsonElement e = parent != null ? parent.get(key) : null;
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Gives an empty string for anything that is not a primitive, so callers test with IsEmpty
     * rather than for null. Numbers and booleans come back as text; for example, 42 becomes "42".
     */
    private static String text(JsonObject parent, String key) {
        JsonElement e = parent != null ? parent.get(key) : null;
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Parses the text form. Empty or non-numeric text, such as "" or "12a", yields 0, so 0 also
     * stands for a missing value.
     */
    private static long number(JsonObject parent, String key) {
        try {
            return Long.parseLong(text(parent, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only for text equal to true, ignoring case: a JSON true becomes "true" and passes,
     * while 1 or a missing key gives false.
     */
    private static boolean flag(JsonObject parent, String key) {
        return Boolean.parseBoolean(text(parent, key));
    }
}
