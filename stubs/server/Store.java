// Stand-in for the backend's data: users, tokens, posts, relations, channels, notifications ... in memory, drawn as the app's JSON.
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final class User {
        final String uid;
        String token, phone, password, login;
        boolean profileSet, cancelled, loveBell, match;
        double[] coordinate;
        long createTime = System.currentTimeMillis();
        final Map<String, Object> p = new LinkedHashMap<>();
        final Map<String, Long> follows = new LinkedHashMap<>();
        final Map<String, String> remarks = new HashMap<>();
        final Map<String, Long> black = new LinkedHashMap<>();
        final Map<String, Integer> blogBlack = new LinkedHashMap<>(); // bit 1: I don't see his blogs, bit 2: he doesn't see mine
        final LinkedHashSet<Long> favs = new LinkedHashSet<>(), disliked = new LinkedHashSet<>();
        final LinkedHashSet<Integer> favGoods = new LinkedHashSet<>();
        final LinkedHashSet<String> sticks = new LinkedHashSet<>();
        final Map<String, Long> readFriend = new HashMap<>();
        final Map<Long, Long> topicSeen = new HashMap<>();

        User(String uid) { this.uid = uid; }
    }

    static final class Blog {
        final long id;
        final String uid;
        final long createTime = System.currentTimeMillis();
        final Map<String, Object> p = new LinkedHashMap<>();
        final Map<String, Long> likes = new LinkedHashMap<>(), views = new LinkedHashMap<>();
        int viewCount;
        boolean wasted, stick;

        Blog(long id, String uid) { this.id = id; this.uid = uid; }
    }

    static final class Topic {
        final long id;
        final String owner;
        final long createTime = System.currentTimeMillis();
        String name, intro;
        int category, mode;
        final Map<String, Long> subs = new LinkedHashMap<>();

        Topic(long id, String owner) { this.id = id; this.owner = owner; }
    }

    static final class Note {
        final long id, at = System.currentTimeMillis();
        final String to, from, type, title;
        final Long bid;

        Note(long id, String to, String from, String type, String title, Long bid) {
            this.id = id; this.to = to; this.from = from; this.type = type; this.title = title; this.bid = bid;
        }
    }

    /** Channel categories (also the publish groups), as the app's IMAGE/AUDIO/WANGYI values. */
    static final String[] CATEGORIES = {"", "图片", "音频", "音乐"};

    final String base, mqttHost;
    final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    final TreeMap<Long, Blog> blogs = new TreeMap<>(Comparator.reverseOrder());
    final TreeMap<Long, Topic> topics = new TreeMap<>(Comparator.reverseOrder());
    final List<Note> notes = new ArrayList<>();
    final List<Object[]> visits = new ArrayList<>(); // {visitor, visited, time}
    final Map<Long, Map<String, Object>> goods = new HashMap<>(), links = new HashMap<>(), videos = new HashMap<>();
    final Map<String, Map<String, Object>> uploads = new HashMap<>(); // issued OSS key → its size and kind
    final Map<String, Object[]> files = new HashMap<>(); // key → {content type, bytes}
    final Map<String, String> codes = new HashMap<>(), signatures = new HashMap<>(), locations = new HashMap<>();
    Map<String, Object> update;
    final Map<String, String[]> cities = new HashMap<>(); // citycode → {city, province}
    private long seq = 100000;

    Store(String base, String mqttHost) {
        this.base = base;
        this.mqttHost = mqttHost;
        try {
            List<Map<String, Object>> provinces = new Gson().fromJson(Files.readString(Paths.get("src/main/assets/citys_result.json")),
                    new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> pr : provinces)
                for (Object c : (List<?>) pr.get("cities")) {
                    Map<?, ?> city = (Map<?, ?>) c;
                    cities.put((String) city.get("citycode"), new String[]{(String) city.get("name"), (String) pr.get("name")});
                }
        } catch (Exception e) {
            BackendServer.log("city list not loaded: " + e);
        }
    }

    long next() { return ++seq; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String url(String key) { return key == null || key.isEmpty() || key.startsWith("http") ? key : base + "oss/" + key; }

    // ---- users

    User newUser(String login) {
        User u = new User(String.valueOf(next()));
        u.login = login;
        u.p.putAll(obj("uid", u.uid, "name", "", "img", "", "sex", 0, "fcid", u.uid, "intro", "", "createTime", u.createTime,
                "userType", 0, "isVip", 0, "showBirthday", 1, "sexEditable", 1, "birthday", "", "citycode", ""));
        users.put(u.uid, u);
        return u;
    }

    User byLogin(String login) {
        return users.values().stream().filter(u -> login.equals(u.login) || login.equals("phone:" + u.phone)).findFirst().orElse(null);
    }

    void setCity(User u, String citycode) {
        String[] c = cities.get(citycode);
        u.p.put("citycode", citycode);
        u.p.put("city", obj("citycode", citycode, "cityname", c == null ? "" : c[0], "pname", c == null ? "" : c[1]));
    }

    String cityName(User u) {
        Object c = u.p.get("city");
        return c == null ? "" : (String) ((Map<?, ?>) c).get("cityname");
    }

    boolean blocks(User a, User b) { return a.black.containsKey(b.uid); }

    /** A user as the app's User JSON, with the viewer's relation to them. */
    Map<String, Object> user(User u, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>(u.p);
        if (viewer != u) m.remove("phone");
        List<Blog> own = blogsOf(u, viewer);
        m.put("blogCount", own.size());
        m.put("albumBlogCount", (int) own.stream().filter(b -> b.p.containsKey("imgs")).count());
        m.put("goodsCount", (int) own.stream().filter(b -> b.p.containsKey("goodsList")).count());
        m.put("stickBid", own.stream().filter(b -> b.stick).mapToLong(b -> b.id).findFirst().orElse(0));
        m.put("visitCount", (int) visits.stream().filter(v -> v[1] == u).count());
        if (viewer != null && viewer != u) {
            m.put("isContact", viewer.follows.containsKey(u.uid));
            m.put("isFollowMe", u.follows.containsKey(viewer.uid));
            m.put("remark", viewer.remarks.getOrDefault(u.uid, ""));
            m.put("remarkForMe", u.remarks.getOrDefault(viewer.uid, ""));
            m.put("blogBlackStatus", viewer.blogBlack.getOrDefault(u.uid, 0));
            if (u.coordinate != null && viewer.coordinate != null) m.put("dis", distance(u.coordinate, viewer.coordinate));
        }
        return m;
    }

    List<Map<String, Object>> users(Collection<User> list, User viewer) {
        return list.stream().map(u -> user(u, viewer)).collect(Collectors.toList());
    }

    static int distance(double[] a, double[] b) {
        double r = Math.PI / 180, dLat = (b[1] - a[1]) * r, dLng = (b[0] - a[0]) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a[1] * r) * Math.cos(b[1] * r) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.max(1, (int) (12742000 * Math.asin(Math.sqrt(h))));
    }

    // ---- blogs

    /** Whether the viewer may see the blog: not in the bin, not private to another, author not cancelled, no block either way. */
    boolean visible(Blog b, User viewer) {
        if (b.wasted) return false;
        if (viewer != null && viewer.uid.equals(b.uid)) return true;
        User author = users.get(b.uid);
        if (Integer.valueOf(2).equals(b.p.get("type")) || author.cancelled) return false;
        return viewer == null || !blocks(viewer, author) && !blocks(author, viewer)
                && (viewer.blogBlack.getOrDefault(b.uid, 0) & 1) == 0 && (author.blogBlack.getOrDefault(viewer.uid, 0) & 2) == 0;
    }

    /** The blogs a viewer may see, newest first, passing the filter; disliked ones are left out. */
    List<Blog> feed(User viewer, Predicate<Blog> filter) {
        return blogs.values().stream().filter(b -> visible(b, viewer) && !(viewer != null && viewer.disliked.contains(b.id)) && filter.test(b))
                .collect(Collectors.toList());
    }

    List<Blog> blogsOf(User u, User viewer) {
        return blogs.values().stream().filter(b -> b.uid.equals(u.uid) && visible(b, viewer)).collect(Collectors.toList());
    }

    static Predicate<Blog> media(Integer mediaType) {
        if (mediaType == null || mediaType == 0) return b -> true;
        String key = mediaType == 1 ? "video" : mediaType == 2 ? "music" : "imgs";
        return b -> b.p.containsKey(key);
    }

    Map<String, Object> blog(Blog b, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>(b.p);
        m.put("id", b.id);
        m.put("uid", b.uid);
        m.put("createTime", b.createTime);
        m.put("likeCount", b.likes.size());
        m.put("viewCount", b.viewCount);
        m.put("isStick", b.stick);
        if (viewer != null) {
            m.put("likeTime", b.likes.getOrDefault(viewer.uid, 0L));
            m.put("viewTime", b.views.getOrDefault(viewer.uid, 0L));
            m.put("isFavorite", viewer.favs.contains(b.id));
            if (b.p.containsKey("goodsList")) {
                List<Map<String, Object>> list = ((List<?>) b.p.get("goodsList")).stream()
                        .map(g -> goods((Map<?, ?>) g, viewer)).collect(Collectors.toList());
                list.forEach(g -> g.put("blogId", b.id));
                m.put("goodsList", list);
                m.put("goods", list.get(0));
            }
        }
        m.put("author", user(users.get(b.uid), viewer));
        Topic t = topics.get(((Number) b.p.getOrDefault("subTopicId", 0L)).longValue());
        if (t != null) m.put("subTopic", topic(t, viewer, false));
        return m;
    }

    List<Map<String, Object>> blogs(List<Blog> list, User viewer) {
        return list.stream().map(b -> blog(b, viewer)).collect(Collectors.toList());
    }

    Map<String, Object> goods(Map<?, ?> g, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        g.forEach((k, v) -> m.put((String) k, v));
        m.put("isFavorite", viewer != null && viewer.favGoods.contains(((Number) g.get("id")).intValue()));
        return m;
    }

    /** Goods attached to the given blogs, one entry per blog and goods. */
    List<Map<String, Object>> goodsOf(List<Blog> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Blog b : list)
            for (Object g : (List<?>) b.p.getOrDefault("goodsList", List.of())) {
                Map<String, Object> m = goods((Map<?, ?>) g, viewer);
                m.put("blogId", b.id);
                out.add(m);
            }
        return out;
    }

    // ---- topics (channels)

    /** A topic drawn with the fields of SubTopic, Topic, Topics, SubscribeTopics and DetailResp at once. */
    Map<String, Object> topic(Topic t, User viewer, boolean withLastBlog) {
        List<Blog> list = feed(viewer, b -> Long.valueOf(t.id).equals(b.p.get("subTopicId")));
        long seen = viewer == null ? 0 : viewer.topicSeen.getOrDefault(t.id, 0L);
        Map<String, Object> m = obj("id", t.id, "name", t.name, "intro", t.intro, "text", t.intro, "category", t.category, "mode", t.mode,
                "ownerId", t.owner, "createTime", String.valueOf(t.createTime), "status", 0, "blogCount", list.size(),
                "subscribe", viewer != null && t.subs.containsKey(viewer.uid), "editable", viewer != null && viewer.uid.equals(t.owner),
                "unreadNum", list.stream().filter(b -> b.createTime > seen).count(), "lastViewId", 0L,
                "hasDailyHot", list.isEmpty() ? 0 : 1,
                "cover", list.stream().filter(b -> b.p.containsKey("img")).map(b -> b.p.get("img")).findFirst().orElse(""));
        if (withLastBlog && !list.isEmpty()) m.put("lastBlog", blog(list.get(0), viewer));
        return m;
    }

    List<Map<String, Object>> topics(Collection<Topic> list, User viewer) {
        return list.stream().map(t -> topic(t, viewer, true)).collect(Collectors.toList());
    }

    /** Topics anyone may see: public ones, and private ones the viewer owns or follows. */
    List<Topic> topicList(User viewer, Predicate<Topic> filter) {
        return topics.values().stream().filter(t -> (t.mode != 0 || viewer != null && (t.owner.equals(viewer.uid) || t.subs.containsKey(viewer.uid)))
                && filter.test(t)).collect(Collectors.toList());
    }

    void note(String to, User from, String type, String title, Long bid) {
        if (!to.equals(from.uid)) notes.add(new Note(next(), to, from.uid, type, title, bid));
    }
}
