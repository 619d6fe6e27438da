/*
 * Builds the HTML pages served under /web and /txjymobile from the Store's schools, events, users
 * and gifts, escaping stored text through esc. page matches the request path against fixed
 * patterns and throws Fail 404 for anything else. Gift lists link their images, audio and video to
 * the server's /file/download URL.
 */
package stubserver;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Html;
import stubserver.StubServer.Req;
import stubserver.Store.Gift;

/** The web pages of the stand-in server (see StubServer), built from its state. */
class Pages {
    static Html page(StubServer s, Store st, Req r) throws Fail {
        if (r.at("GET", "/web/privacy"))
            return html("隐私政策", "<p>本应用只把账号、头像和礼物内容保存在本机的测试服务器上，不提供给任何第三方。</p>");
        if (r.at("GET", "/web/agreement"))
            return html("用户协议", "<p>使用本应用即表示您同意文明发布礼物内容，并对所发内容负责。</p>");
        if (r.at("GET", "/web/convention/*"))
            return html(st.schoolName(r.seg(2)) + "公约", "<p>尊重师生，爱护校园，文明赠送礼物。</p>");
        if (r.at("GET", "/web/square/*")) {
            long school = r.seg(2);
            return html(st.schoolName(school) + "广场", st.events.stream().filter(e -> e.schoolid == school)
                    .sorted((a, b) -> Long.compare(b.id, a.id))
                    .map(e -> "<p>" + esc(e.message) + " <small>" + esc(e.time) + "</small></p>").collect(Collectors.joining()));
        }
        if (r.at("GET", "/web/gifts/*/*/*")) {
            String kind = r.segs[4];
            int k = List.of("mine", "sent", "recv", "master", "timeline").indexOf(kind);
            if (k < 0) throw new Fail(404, "页面不存在");
            return html(List.of("自己的礼物", "发出的礼物", "收到的礼物", "园长妈妈有话说", "礼物时间轴").get(k), gifts(s, st, st.gifts(r.seg(2), Store.kind(kind, r.seg(3)))));
        }
        if (r.at("GET", "/txjymobile"))
            return html("礼物详情", gifts(s, st, st.gifts.stream().sorted((a, b) -> Long.compare(b.id, a.id)).toList())
                    + "<script>var m=location.hash.match(/(\\d+)$/);if(m)document.querySelectorAll('.g').forEach("
                    + "function(e){e.style.display=e.id=='g'+m[1]?'':'none'})</script>");
        throw new Fail(404, "页面不存在");
    }

    private static String gifts(StubServer s, Store st, List<Gift> l) {
        if (l.isEmpty()) return "<p>还没有礼物</p>";
        StringBuilder b = new StringBuilder();
        String dl = s.getBaseUrl() + "/file/download/";
        for (Gift g : l) {
            Store.Box box = st.box(g.schoolid, g.boxid);
            b.append("<div class=g id=g").append(g.id).append("><h3>").append(esc(g.title)).append("</h3><p>")
                    .append(esc(g.content)).append("</p><p><small>").append(esc(name(st, g.senduserid))).append(" → ")
                    .append(esc(g.recvuserids.stream().map(id -> name(st, id)).collect(Collectors.joining("、"))))
                    .append(" · ").append(esc(g.time)).append(box == null ? "" : " · " + esc(box.name)).append("</small></p>");
            g.images.forEach(id -> b.append("<img width=30% src=").append(dl).append(id).append("?type=5>"));
            g.audios.forEach(id -> b.append("<audio controls src=").append(dl).append(id).append("?type=6></audio>"));
            g.videos.forEach(id -> b.append("<video controls width=100% src=").append(dl).append(id).append("?type=7></video>"));
            b.append("</div>");
        }
        return b.toString();
    }

    private static String name(Store st, long id) {
        Store.User u = st.user(id);
        return u == null ? String.valueOf(id) : u.name;
    }

    private static Html html(String title, String body) {
        return new Html("<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
