/*
 * Stand-in for the app's dispatch, auth, apis, file and web servers, which no registry serves:
 * one small HTTP server on 127.0.0.1 answering every request the app sends from its own state
 * (loaded from stubs/server/seed.json, kept in memory).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.Store.Box;
import stubserver.Store.Gift;
import stubserver.Store.User;

public class StubServer {
    static final String OK = "操作成功";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();

    private final HttpServer http;
    private final Store st;
    private final byte[] apk;
    private final String base;
    private String latestMd5;

    /** A failed call: answered as {errcode, message}. */
    @SuppressWarnings("serial")
    static class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    record Bin(byte[] bytes, String type) { }

    record Html(String body) { }

    private StubServer(HttpServer http, Store st, byte[] apk) {
        this.http = http;
        this.st = st;
        this.apk = apk;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StubServer start(int port, Path seedOrNull) throws IOException {
        Path seed = seedOrNull != null ? seedOrNull : Path.of(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        Path apkFile = seed.resolveSibling("app-latest.apk");
        byte[] apk = Files.exists(apkFile) ? Files.readAllBytes(apkFile) : "stub apk".getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer s = new StubServer(http, Store.load(seed), apk);
        http.createContext("/", s::handle);
        http.start();
        System.out.println("stubserver listening on " + s.base);
        return s;
    }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseUrl() { return base; }

    /** Offers version code (and name a.b.c from its digits) as the latest app version. */
    public synchronized void setLatestVercode(int code) {
        st.latest.appvercode = code;
        st.latest.appvername = code / 100 + "." + code / 10 % 10 + "." + code % 10;
    }

    /** Announces this MD5 for the latest APK instead of its bytes' own, as for a damaged download. */
    public synchronized void setLatestMd5(String md5) { latestMd5 = md5; }

    /** The code last sent to that mobile by SMS (the phone's part), or null. */
    public synchronized String getSmscode(String mobile) { return st.smscodes.get(mobile); }

    /** Args: [port] [--seed path] [--latest-vercode N]; port also from -Dstubserver.port (default 8686). */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stubserver.port", 8686), vercode = 0;
        Path seed = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seed")) seed = Path.of(args[++i]);
            else if (args[i].equals("--latest-vercode")) vercode = Integer.parseInt(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        StubServer s = start(port, seed);
        if (vercode > 0) s.setLatestVercode(vercode);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String note = "";
        byte[] out;
        String type = "application/json;charset=UTF-8";
        try {
            Req r = new Req(ex);
            Object res;
            try {
                synchronized (this) { res = route(r); }
            } catch (Fail f) {
                res = f;
            }
            if (res instanceof Bin b) {
                out = b.bytes;
                type = b.type;
            } else if (res instanceof Html h) {
                out = h.body.getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=UTF-8";
            } else {
                Map<String, Object> m = new LinkedHashMap<>();
                if (res instanceof Fail f) {
                    m.put("errcode", f.code);
                    m.put("message", f.getMessage());
                    note = " errcode " + f.code;
                    if (f.code == 404) status = 404;
                } else {
                    m.put("errcode", 0);
                    m.put("message", OK);
                    if (res instanceof Payload p) m.put("payload", p.map);
                    else if (res != null) m.put("data", res);
                }
                out = GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            note = " " + e;
            out = ("{\"errcode\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + note);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** A request: method, path segments, query/form/multipart fields, uploaded file, token header. */
    static class Req {
        final String method, path, token;
        final String[] segs;
        final Map<String, List<String>> params = new HashMap<>();
        Store.FileRec file;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            segs = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
            token = ex.getRequestHeaders().getFirst("token");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (ct.startsWith("multipart/") && bm.find()) multipart(body, bm.group(1));
            else form(new String(body, StandardCharsets.UTF_8));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
                params.computeIfAbsent(k.endsWith("[]") ? k.substring(0, k.length() - 2) : k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        private void multipart(byte[] b, String boundary) {
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int i = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
            while (i >= 0) {
                if (i + delim.length - 1 < b.length && b[i + delim.length - 2] == '-') return;
                int s = i + delim.length, he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
                int next = he < 0 ? -1 : indexOf(b, delim, he + 4);
                if (next < 0) return;
                String head = new String(b, s, he - s, StandardCharsets.UTF_8), name = attr(head, "name"), fn = attr(head, "filename");
                byte[] part = Arrays.copyOfRange(b, he + 4, next);
                if (fn != null && file == null) {
                    Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                    file = new Store.FileRec(fn, t.find() ? t.group(1).trim() : null, part);
                } else if (fn == null && name != null) {
                    params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(part, StandardCharsets.UTF_8));
                }
                i = next + 2;
            }
        }

        private static String attr(String head, String key) {
            Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] b, byte[] p, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
                for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** Matches method and a path pattern in which * stands for one segment. */
        boolean at(String m, String pattern) {
            String[] p = pattern.substring(1).split("/");
            if (!method.equals(m) || p.length != segs.length) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(segs[i])) return false;
            return true;
        }

        String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? "" : v.get(0).trim(); }

        String need(String k) throws Fail {
            String v = p(k);
            if (v.isEmpty()) throw new Fail(1005, "参数错误:" + k);
            return v;
        }

        long num(String v) throws Fail {
            try { return v.isEmpty() ? 0 : Long.parseLong(v); } catch (NumberFormatException e) { throw new Fail(1005, "参数错误:" + v); }
        }

        long seg(int i) throws Fail { return num(segs[i]); }

        /** Values of a list field: repeated keys, "a,b" or "[a, b]". */
        List<String> list(String k) {
            return params.getOrDefault(k, List.of()).stream().flatMap(v -> Arrays.stream(v.split("[\\[\\],\\s\"]+")))
                    .filter(x -> !x.isEmpty()).collect(Collectors.toList());
        }
    }

    /** Answer carried in the "payload" field instead of "data". */
    record Payload(Object map) { }

    // ---------------------------------------------------------------- calls

    private Object route(Req r) throws Fail {
        if (r.at("GET", "/dispatch/servers")) {
            account(r.p("account"));
            return map("auth", base, "apis", base, "file", base, "pushhost", "127.0.0.1", "pushport", getPort());
        }
        if (r.at("GET", "/account/login/nonce")) {
            User u = account(r.p("account"));
            String nonce = hex8();
            st.nonces.put(u.account, nonce);
            return map("nonce", nonce);
        }
        if (r.at("POST", "/account/login/logon")) return logon(r);
        if (r.at("GET", "/account/login/privacyurl"))
            return map("privacyUrl", base + "/web/privacy", "agreementUrl", base + "/web/agreement");
        if (r.at("POST", "/account/login/smscode")) {
            String mobile = r.need("mobile");
            account(mobile);
            String code = String.format("%06d", RND.nextInt(1000000));
            st.smscodes.put(mobile, code);
            System.out.println("smscode for " + mobile + ": " + code);
            return null;
        }
        if (r.at("POST", "/account/login/findPassword")) {
            String mobile = r.need("mobile");
            User u = account(mobile);
            if (!r.p("smscode").equals(st.smscodes.get(mobile))) throw new Fail(1004, "验证码错误");
            u.password = md5Param(r, "newpassword");
            st.smscodes.remove(mobile);
            return null;
        }
        if (r.at("GET", "/app/update/latest")) {
            Store.Latest l = st.latest;
            return map("appvercode", l.appvercode, "appvername", l.appvername, "appurl", base + "/app/download/app-latest.apk",
                    "filemd5", latestMd5 != null ? latestMd5 : md5(apk), "description", l.description);
        }
        if (r.at("GET", "/app/download/app-latest.apk")) return new Bin(apk, "application/vnd.android.package-archive");
        if (r.at("GET", "/file/download/*")) {
            Store.FileRec f = st.files.get(r.segs[2]);
            if (f == null) throw new Fail(404, "文件不存在");
            return new Bin(f.bytes(), f.type());
        }
        if (r.segs.length > 0 && (r.segs[0].equals("web") || r.segs[0].equals("txjymobile"))) return Pages.page(this, st, r);

        User me = me(r);
        if (r.at("POST", "/account/login/logout")) {
            st.tokens.remove(r.token);
            return null;
        }
        if (r.at("POST", "/account/login/initPassword")) {
            me.password = md5Param(r, "newpassword");
            me.needChgPass = false;
            return null;
        }
        if (r.at("POST", "/account/login/updatePassword")) {
            User u = account(r.need("username"));
            if (u != me) throw new Fail(1007, "无权限");
            if (!r.p("oldpassword").equalsIgnoreCase(u.password)) throw new Fail(1002, "原密码错误");
            u.password = md5Param(r, "newpassword");
            return null;
        }
        if (r.at("POST", "/push/client/report")) {
            st.clients.put(me.userid, r.need("clientid"));
            return null;
        }
        if (r.at("POST", "/file/upload")) {
            Store.FileRec f = r.file;
            if (f == null) throw new Fail(1005, "参数错误:file");
            String id = hex8();
            String type = URLConnection.guessContentTypeFromName(f.name());
            type = type != null ? type : f.type() != null ? f.type() : "application/octet-stream";
            st.files.put(id, new Store.FileRec(f.name(), type, f.bytes()));
            return map("fileid", id, "filename", f.name(), "size", f.bytes().length);
        }
        if (r.at("POST", "/account/users/*")) {
            if (r.seg(2) != me.userid) throw new Fail(1007, "无权限");
            if (!r.p("nickname").isEmpty()) me.nickname = r.p("nickname");
            if (r.params.containsKey("iconfile")) me.iconfile = r.p("iconfile");
            return userMap(me);
        }
        if (r.at("GET", "/push/enable/pager_summary")) return new Payload(notice(me));
        if (r.at("PUT", "/push/enable/update_enabled")) {
            String e = r.need("enabled");
            notice(me).put((int) r.num(r.need("pushtype")), e.equalsIgnoreCase("true") || e.equals("1"));
            return null;
        }
        if (r.at("GET", "/nsm/schools/*/teachers/select")) {
            long school = school(r, me, 2);
            List<Object> l = st.users.stream().filter(u -> u.schoolid == school && u.usertype >= 2 && u != me)
                    .map(u -> map("userid", u.userid, "teachername", u.name, "iconfile", u.iconfile)).collect(Collectors.toList());
            return map("selects", l);
        }
        if (r.segs.length >= 3 && r.segs[0].equals("txjy")) return txjy(r, me, school(r, me, 1));
        throw new Fail(404, "接口不存在");
    }

    private Object logon(Req r) throws Fail {
        User u = account(r.p("account"));
        String nonce = st.nonces.remove(u.account);
        if (nonce == null) throw new Fail(1003, "随机码已失效");
        if (!md5((u.password + nonce).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(r.p("password")))
            throw new Fail(1002, "密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, u.userid);
        if (!r.p("clientid").isEmpty()) st.clients.put(u.userid, r.p("clientid"));
        return map("token", token, "needChgPass", u.needChgPass, "user", userMap(u));
    }

    private Object txjy(Req r, User me, long school) throws Fail {
        if (r.at("GET", "/txjy/*/events")) {
            List<Object> l = st.events.stream().filter(e -> e.schoolid == school).sorted((a, b) -> Long.compare(b.id, a.id))
                    .map(e -> map("id", e.id, "message", e.message, "time", e.time)).collect(Collectors.toList());
            return page(r, l);
        }
        if (r.at("POST", "/txjy/*/presents")) return present(r, me, school);
        if (r.at("GET", "/txjy/*/presents/userurl")) {
            String w = base + "/web/gifts/" + school + "/" + me.userid + "/";
            return map("url1", w + "mine", "cnt1", st.gifts(school, Store.kind("mine", me.userid)).size(),
                    "url2", w + "sent", "cnt2", st.gifts(school, Store.kind("sent", me.userid)).size(),
                    "url3", w + "recv", "cnt3", st.gifts(school, Store.kind("recv", me.userid)).size(),
                    "url4", w + "master", "url5", w + "timeline", "url6", base + "/web/square/" + school);
        }
        if (r.at("GET", "/txjy/*/presents/summary")) {
            long id = me.userid;
            return map("user", map("userid", id, "realname", me.name, "headfile", me.iconfile),
                    "presentrecvnum", st.gifts(school, g -> g.recvuserids.contains(id)).size(),
                    "presentsendnum", st.gifts(school, g -> g.senduserid == id).size(),
                    "favoriterecvnum", st.gifts(school, g -> g.senduserid == id).stream().mapToInt(g -> g.favusers.size()).sum(),
                    "favoritesendnum", st.gifts(school, g -> g.favusers.contains(id)).size());
        }
        if (r.at("GET", "/txjy/*/boxes"))
            return page(r, st.boxes.stream().filter(b -> b.schoolid == school).map(this::boxMap).collect(Collectors.toList()));
        if (r.segs[2].equals("boxes")) {
            Box b = r.segs.length == 4 ? st.box(school, r.seg(3)) : null;
            if (r.segs.length == 4 && b == null) throw new Fail(1008, "礼物盒不存在");
            if (!me.admin) throw new Fail(1007, "无权限");
            if (r.at("POST", "/txjy/*/boxes")) {
                Box n = new Box();
                n.id = st.nextBoxId();
                n.schoolid = school;
                n.name = r.need("name");
                st.boxes.add(n);
                return map("boxid", n.id);
            }
            if (r.at("PUT", "/txjy/*/boxes/*")) {
                b.name = r.need("name");
                return boxMap(b);
            }
            if (r.at("DELETE", "/txjy/*/boxes/*")) {
                st.boxes.remove(b);
                st.gifts.stream().filter(g -> g.schoolid == school && g.boxid == b.id).forEach(g -> g.boxid = 0);
                return null;
            }
        }
        throw new Fail(404, "接口不存在");
    }

    private Object present(Req r, User me, long school) throws Fail {
        Gift g = new Gift();
        g.title = r.need("title");
        g.content = r.need("content");
        for (String id : r.list("recvuserids")) {
            User u = st.user(r.num(id));
            if (u == null || u.schoolid != school) throw new Fail(1008, "接收人不存在:" + id);
            if (!g.recvuserids.contains(u.userid)) g.recvuserids.add(u.userid);
        }
        if (g.recvuserids.isEmpty()) throw new Fail(1005, "参数错误:recvuserids");
        for (String k : List.of("audios", "images", "videos")) {
            List<String> ids = r.list(k);
            for (String id : ids) if (!st.files.containsKey(id)) throw new Fail(1005, "文件不存在:" + id);
            (k.equals("audios") ? g.audios : k.equals("images") ? g.images : g.videos).addAll(ids);
        }
        g.boxid = r.num(r.p("boxid"));
        Box box = g.boxid > 0 ? st.box(school, g.boxid) : null;
        if (g.boxid > 0 && box == null) throw new Fail(1008, "礼物盒不存在");
        g.extra = (int) r.num(r.p("extra"));
        g.id = st.nextGiftId();
        g.schoolid = school;
        g.senduserid = me.userid;
        g.time = now();
        st.gifts.add(g);
        if (box != null) {
            Store.Event e = new Store.Event();
            e.id = st.nextEventId();
            e.schoolid = school;
            e.message = me.name + "把礼物《" + g.title + "》放进了「" + box.name + "」";
            e.time = g.time;
            st.events.add(e);
        }
        return map("presentid", g.id);
    }

    // ---------------------------------------------------------------- helpers

    private User account(String account) throws Fail {
        User u = st.byAccount(account);
        if (u == null) throw new Fail(1001, "账号不存在");
        return u;
    }

    private User me(Req r) throws Fail {
        if (r.token == null || r.token.isEmpty()) throw new Fail(4, "用户身份已失效");
        Long id = st.tokens.get(r.token);
        if (id == null || st.user(id) == null) throw new Fail(1006, "会话失效,正在重新登录,请稍后...");
        return st.user(id);
    }

    /** The school id in segment i: it must exist and be the user's. */
    private long school(Req r, User me, int i) throws Fail {
        long id = r.seg(i);
        if (st.school(id) == null) throw new Fail(1008, "学校不存在");
        if (me.schoolid != id) throw new Fail(1007, "无权限");
        return id;
    }

    private Map<Integer, Boolean> notice(User me) {
        Map<Integer, Boolean> m = st.notice.computeIfAbsent(me.userid, k -> new TreeMap<>());
        m.putIfAbsent(999, true);
        return m;
    }

    private static String md5Param(Req r, String k) throws Fail {
        String v = r.need(k);
        if (!v.matches("[0-9a-fA-F]{32}")) throw new Fail(1005, "参数错误:" + k);
        return v.toLowerCase();
    }

    Map<String, Object> userMap(User u) {
        return map("userid", u.userid, "account", u.account, "mobile", u.mobile, "name", u.name, "nickname", u.nickname,
                "iconfile", u.iconfile, "schoolid", u.schoolid, "schoolname", st.schoolName(u.schoolid), "usertype", u.usertype,
                "admin", u.admin, "announceurl", base + "/web/convention/" + u.schoolid);
    }

    private Map<String, Object> boxMap(Box b) {
        return map("id", b.id, "name", b.name, "count", st.gifts(b.schoolid, g -> g.boxid == b.id).size());
    }

    private static Map<String, Object> page(Req r, List<Object> all) throws Fail {
        long size = r.p("pagesize").isEmpty() ? 20 : Math.max(1, r.num(r.p("pagesize")));
        long from = Math.min(all.size(), r.num(r.p("pagenum")) * size);
        return map("items", all.subList((int) from, (int) Math.min(all.size(), from + size)), "total", all.size());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String md5(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex8() {
        byte[] b = new byte[8];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }
}
