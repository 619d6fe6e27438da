/*
 * Holds the server's in-memory state. Gson parses schools, users, boxes, events, gifts and notice
 * settings from a seed JSON file, while the transient maps for tokens, nonces, SMS codes, client
 * ids and uploads start empty. Lookups return the first match or null, gift lists come newest
 * first, and each next id is one above the current maximum.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** State of the stand-in server (see StubServer): loaded from seed.json, changed by the requests. */
class Store {
    static class School { long id; String name; }
    static class User {
        long userid, schoolid; int usertype; boolean admin, needChgPass;
        String account, mobile, password, name, nickname, iconfile;
    }
    static class Box { long id, schoolid; String name; }
    static class Event { long id, schoolid; String message, time; }
    static class Gift {
        long id, schoolid, senduserid, boxid; int extra; String title, content, time;
        List<Long> recvuserids = new ArrayList<>(), favusers = new ArrayList<>();
        List<String> audios = new ArrayList<>(), images = new ArrayList<>(), videos = new ArrayList<>();
    }
    static class Latest { int appvercode; String appvername, description; }
    record FileRec(String name, String type, byte[] bytes) { }

    List<School> schools = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Box> boxes = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Gift> gifts = new ArrayList<>();
    Latest latest = new Latest();
    Map<Long, Map<Integer, Boolean>> notice = new HashMap<>();
    transient Map<String, Long> tokens = new HashMap<>();
    transient Map<String, String> nonces = new HashMap<>(), smscodes = new HashMap<>();
    transient Map<Long, String> clients = new HashMap<>();
    transient Map<String, FileRec> files = new HashMap<>();

    static Store load(Path seed) throws IOException {
        return new Gson().fromJson(Files.readString(seed), Store.class);
    }

    User user(long id) { return first(users, u -> u.userid == id); }
    User byAccount(String a) { return a == null || a.isEmpty() ? null : first(users, u -> a.equals(u.account) || a.equals(u.mobile)); }
    School school(long id) { return first(schools, s -> s.id == id); }
    Box box(long school, long id) { return first(boxes, b -> b.schoolid == school && b.id == id); }
    String schoolName(long id) { School s = school(id); return s == null ? "" : s.name; }

    static <T> T first(List<T> l, Predicate<T> p) { return l.stream().filter(p).findFirst().orElse(null); }

    List<Gift> gifts(long school, Predicate<Gift> p) {
        return gifts.stream().filter(g -> g.schoolid == school && p.test(g))
                .sorted((a, b) -> Long.compare(b.id, a.id)).collect(Collectors.toList());
    }

    /** Gift lists by kind, seen from user u: mine (to self only), sent, recv, master (extra 1), timeline. */
    static Predicate<Gift> kind(String kind, long u) {
        Predicate<Gift> self = g -> g.senduserid == u && g.recvuserids.equals(List.of(u));
        return switch (kind) {
            case "mine" -> self;
            case "sent" -> self.negate().and(g -> g.senduserid == u);
            case "recv" -> g -> g.senduserid != u && g.recvuserids.contains(u);
            case "master" -> g -> g.extra == 1;
            default -> g -> g.senduserid == u || g.recvuserids.contains(u);
        };
    }

    long nextGiftId() { return gifts.stream().mapToLong(g -> g.id).max().orElse(0) + 1; }
    long nextBoxId() { return boxes.stream().mapToLong(b -> b.id).max().orElse(0) + 1; }
    long nextEventId() { return events.stream().mapToLong(e -> e.id).max().orElse(0) + 1; }
}
