/*
 * Runs JSON-over-HTTP requests on a shared daemon thread pool and returns every outcome through a
 * main-thread Handler. get, post, put and delete go through request, and request and upload each
 * build a Sender lambda that opens and writes an HttpURLConnection. execute checks connectivity,
 * runs the Sender on the pool and hands the connection to answer. answer reads the body, turns
 * errcode into onSuccess or onFailure and maps successful replies onto the caller's class with
 * Gson. file is a separate download path with its own progress callback, and the token is always
 * read on the calling thread before work is queued.
 */
package com.lanratra.android.common.smarthttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.application.MainerApplication;
import com.lanratra.android.common.ui.utility.ConnectionMan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON over HTTP：后台线程请求，主线程回调。
 * 应答 {"errcode":0,"message":"...","data":...}，errcode 非 0 走 onFailure(errcode, message)。
 */
public class SmartClient implements IConfig {

    private static final Logger logger = LoggerFactory.getLogger(SmartClient.class);

    /**
     * Connect timeout in milliseconds, the same for every request; the read timeout is passed to
     * open per call.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Read timeout for JSON requests and downloads; upload passes UPLOAD_TIMEOUT_DELAY instead.
     */
    private static final int READ_TIMEOUT = 30000;
    /**
     * Written both in the Content-Type header and before each part of an upload body, so the two
     * uses must stay identical.
     */
    private static final String BOUNDARY = "----SmartClientBoundary7MA4YWxkTrZu0gW";

    /**
     * Static, so all SmartClient instances share it; the cached pool reuses idle threads, and
     * daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "smarthttp");
        thread.setDaemon(true);
        return thread;
    });
    private static final Gson GSON = new Gson();

    private final Context m_context;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread posts them.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * Opens the connection and writes any body; execute reads the reply from the connection it
     * returns.
     */
    private interface Sender {
        HttpURLConnection send() throws IOException;
    }

    public SmartClient(Context context) {
        // Holds the application context when one exists, so the client does not hold an Activity;
        // token() finds a token only when this is a MainerApplication.
        Context app = context.getApplicationContext();
        m_context = app != null ? app : context;
    }

    /**
     * Short form: sends the token and turns HTTP caching off.
     */
    public <T> void get(String url, SmartParams params, SmartCallback<T> callback, Class<T> clazz) {
        get(url, params, callback, clazz, true, false);
    }

    /**
     * @param withToken 是否带 token 头
     * @param useCaches 是否允许使用 HTTP 缓存
     */
    public <T> void get(String url, SmartParams params, SmartCallback<T> callback, Class<T> clazz,
                        boolean withToken, boolean useCaches) {
        request("GET", url, params, callback, clazz, withToken, useCaches);
    }

    /**
     * post, put and delete always send the token and never use caches.
     */
    public <T> void post(String url, SmartParams params, SmartCallback<T> callback, Class<T> clazz) {
        request("POST", url, params, callback, clazz, true, false);
    }

    public <T> void put(String url, SmartParams params, SmartCallback<T> callback, Class<T> clazz) {
        request("PUT", url, params, callback, clazz, true, false);
    }

    /**
     * Sends no parameters, so the URL is used as given.
     */
    public <T> void delete(String url, SmartCallback<T> callback, Class<T> clazz) {
        request("DELETE", url, null, callback, clazz, true, false);
    }

    /**
     * multipart/form-data 上传：文件在 "file" 部分，fields 为普通表单字段
     */
    public <T> void upload(final String url, final File file, final SmartParams fields,
                           SmartCallback<T> callback, Class<T> clazz) {
        // Read here on the calling thread, before the upload is queued.
        final String token = token(true);
        execute(() -> {
            StringBuilder head = new StringBuilder();
            // Each field becomes its own part ahead of the file part; null fields give a body with
            // only the file part.
            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.toMap().entrySet()) {
                    head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
                }
            }
            head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // Head and tail are encoded before opening so that their byte lengths are known for
            // fixed-length streaming.
            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            HttpURLConnection conn = open(url, "POST", token, UPLOAD_TIMEOUT_DELAY);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Content length is the head bytes plus the file size plus the tail bytes, e.g. 200 +
            // 10000 + 48 = 10248; if the file size changes while streaming, the written byte count
            // no longer matches and the connection raises IOException.
            conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                out.write(headBytes);
                // No callback means no progress reports, and the length argument is then unused.
                copy(in, out, null, 0);
                out.write(tailBytes);
            } finally {
                in.close();
                // Closing the output ends the request body; answer reads the response afterwards
                // from the returned connection.
                out.close();
            }
            return conn;
        }, callback, clazz);
    }

    /**
     * 下载 url 到 file，进度回调 onLength/onProgress
     */
    public void file(final String url, final File file, final SmartFileCallback callback, boolean withToken) {
        final String token = token(withToken);
        // Unlike execute, reports only a message, because SmartFileCallback has no status code.
        if (!new ConnectionMan(m_context).isActiveAvailable()) {
            m_handler.post(() -> callback.onFailure(ERRMSG_NETWORK_UNAVALLABLE));
            return;
        }
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = open(url, "GET", token, READ_TIMEOUT);
                int status = conn.getResponseCode();
                // HTTP errors become an IOException, so the catch below deletes the target and
                // reports failure.
                if (status >= 400)
                    throw new IOException("HTTP " + status);
                // -1 when the server sends no Content-Length; copy then reports progress for every
                // chunk.
                final long length = conn.getContentLength();
                m_handler.post(() -> callback.onLength(length));
                File parent = file.getParentFile();
                // The result of mkdirs is not checked; if it fails, opening FileOutputStream
                // throws and the catch handles it.
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out, callback, length);
                } finally {
                    in.close();
                    out.close();
                }
                // Posted only after both streams are closed, so the file is complete when
                // onSuccess runs.
                m_handler.post(() -> callback.onSuccess(file));
            } catch (IOException e) {
                logger.error("download " + url + " : " + e.getMessage());
                // Deletes the target on any I/O failure, including a file that existed before this
                // download began.
                file.delete();
                // Timeouts get their own message; every other IOException shares the failure
                // message.
                final String msg = e instanceof SocketTimeoutException ? ERRMSG_REQUEST_TIMEOUT : ERRMSG_REQUEST_FAILURE;
                m_handler.post(() -> callback.onFailure(msg));
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        });
    }

    private <T> void request(final String method, final String url, final SmartParams params,
                             SmartCallback<T> callback, Class<T> clazz, boolean withToken, final boolean useCaches) {
        final String token = token(withToken);
        execute(() -> {
            // Encoded once, then used either as the query string or as the form body.
            String query = params == null ? "" : params.encode();
            boolean form = "POST".equals(method) || "PUT".equals(method);
            String target = form || query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
            HttpURLConnection conn = open(target, method, token, READ_TIMEOUT);
            conn.setUseCaches(useCaches);
            if (form) {
                byte[] body = query.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The fixed length comes from the encoded bytes; with no parameters, an empty body
                // with length 0 is sent.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            return conn;
        }, callback, clazz);
    }

    private <T> void execute(final Sender sender, final SmartCallback<T> callback, final Class<T> clazz) {
        // Checked before queuing; even without a network, the callback arrives later on the main
        // thread and never synchronously.
        if (!new ConnectionMan(m_context).isActiveAvailable()) {
            failure(callback, ERRCODE_NETWORK_UNAVALLABLE, ERRMSG_NETWORK_UNAVALLABLE);
            return;
        }
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = sender.send();
                answer(conn, callback, clazz);
            } catch (SocketTimeoutException e) {
                failure(callback, ERRCODE_REQUEST_TIMEOUT, ERRMSG_REQUEST_TIMEOUT);
            } catch (UnsupportedEncodingException e) {
                failure(callback, ERRCODE_ENCODE_INVALID, ERRMSG_ENCODE_INVALID);
            } catch (IOException e) {
                logger.error("request failure : " + e.getMessage());
                failure(callback, ERRCODE_REQUEST_FAILURE, ERRMSG_REQUEST_FAILURE);
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        });
    }

    private <T> void answer(HttpURLConnection conn, final SmartCallback<T> callback, Class<T> clazz) throws IOException {
        final int status = conn.getResponseCode();
        // Error responses come from the error stream, which can be null; in that case text stays
        // empty.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String text = "";
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                copy(in, buf, null, 0);
            } finally {
                in.close();
            }
            // Decoded as UTF-8 whatever charset the response declares.
            text = buf.toString("UTF-8");
        }
        logger.debug(conn.getRequestMethod() + " " + conn.getURL() + " -> " + status);

        int errcode;
        String message;
        final T result;
        try {
            // Text that is not a JSON object, including an empty body, throws here and lands in
            // the RuntimeException branch.
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // A missing or null errcode is inferred from the status: 404 gives
            // ERRCODE_REQUEST_FAILURE, and 200 gives API_ERRCODE_SUCCESS. A non-numeric errcode
            // throws and is reported like an unparseable body.
            errcode = json.has("errcode") && !json.get("errcode").isJsonNull() ? json.get("errcode").getAsInt()
                    : (status >= 400 ? ERRCODE_REQUEST_FAILURE : API_ERRCODE_SUCCESS);
            message = json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString()
                    : ERRMSG_REQUEST_FAILURE;
            // The whole reply object is mapped onto clazz, so a class extending Result also
            // receives errcode and message; no T is built on failure.
            result = errcode == API_ERRCODE_SUCCESS ? GSON.fromJson(json, clazz) : null;
        } catch (RuntimeException e) {
            // Unparseable body: 4xx and 5xx statuses report a request failure, and other statuses
            // report a format error.
            if (status >= 400)
                failure(callback, ERRCODE_REQUEST_FAILURE, ERRMSG_REQUEST_FAILURE);
            else
                failure(callback, ERRCODE_FORMAT_INVALID, ERRMSG_FORMAT_INVALID);
            return;
        }
        // An errcode other than API_ERRCODE_SUCCESS reaches onFailure even with status 200; the
        // HTTP status is passed only to onSuccess.
        if (errcode != API_ERRCODE_SUCCESS)
            failure(callback, errcode, message);
        else
            m_handler.post(() -> callback.onSuccess(status, result));
    }

    private void failure(final SmartCallback<?> callback, final int code, final String message) {
        m_handler.post(() -> callback.onFailure(code, message));
    }

    private String token(boolean withToken) {
        // Empty when no token is wanted or the context is not a MainerApplication; open then adds
        // no token header.
        return withToken && m_context instanceof MainerApplication ? ((MainerApplication) m_context).getToken() : "";
    }

    private static HttpURLConnection open(String url, String method, String token, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Accept", "application/json");
        // Both null and empty tokens leave the header out.
        if (token != null && token.length() > 0)
            conn.setRequestProperty("token", token);
        return conn;
    }

    /**
     * 复制数据流；带 callback 时按百分比回调下载进度
     */
    private void copy(InputStream in, OutputStream out, final SmartFileCallback callback, long length) throws IOException {
        byte[] buf = new byte[8192];
        long size = 0;
        // Last reported percent; starting at -1 means the first chunk always reports.
        long percent = -1;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            size += n;
            // With a known length, progress posts only when the whole percent changes: for a
            // 100000-byte body, the first 8192 bytes give 8%, then 16%, and so on. With a length
            // of 0 or less, every chunk posts. onProgress receives bytes so far, not the percent.
            if (callback != null && (length <= 0 || size * 100 / length != percent)) {
                percent = length > 0 ? size * 100 / length : -1;
                final long done = size;
                m_handler.post(() -> callback.onProgress(done));
            }
        }
    }
}
