// Stand-in for the backend's endpoints (the app's Retrofit services): each answer is worked out from the request and the Store.
package server;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import server.BackendServer.Fail;
import server.BackendServer.Req;
import server.Store.Blog;
import server.Store.Topic;
import server.Store.User;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static server.Store.obj;

final class Api {
    private interface Handler {
        Object handle(Req r);
    }

    private record Route(String method, Pattern pattern, List<String> vars, boolean auth, Handler handler) {
    }

    private static final long DAY = 24 * 3600_000L;
    private final Store s;
    private final Broker broker;
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();

    /** The answer to an action: {} (data is never null, the app's RxJava 2 refuses null). */
    private static final Map<String, Object> OK = Map.of();
    /** Words a chat is flagged for: asking for money or for a move off the platform. */
    private static final List<String> FLAGGED_WORDS = List.of("转账", "汇款", "银行卡", "加微信");

    Api(Store store, Broker broker) {
        this.s = store;
        this.broker = broker;
        base();
        login();
        users();
        relations();
        blogs();
        feeds();
        channels();
    }

    private void on(String route, boolean auth, Handler h) {
        String[] mp = route.split(" ");
        List<String> vars = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(mp[1]);
        while (m.find()) vars.add(m.group(1));
        routes.add(new Route(mp[0], Pattern.compile(mp[1].replaceAll("\\{\\w+}", "([^/]+)")), vars, auth, h));
    }

    Object handle(Req r) {
        Route best = null;
        Matcher found = null;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (route.method.equals(r.method) && m.matches() && (best == null || route.vars.size() < best.vars.size())) {
                best = route;
                found = m;
            }
        }
        if (best == null) {
            BackendServer.log("no such endpoint: " + r.method + " " + r.path);
            throw new Fail(404, "no such endpoint: " + r.method + " " + r.path);
        }
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < best.vars.size(); i++) vars.put(best.vars.get(i), found.group(i + 1));
        r.vars = vars;
        synchronized (s) {
            if (r.token != null) r.me = s.tokens.get(r.token);
            if (best.auth && r.me == null) {
                BackendServer.log("refused " + r.method + " " + r.path + ": " + (r.token == null ? "no token" : "unknown token"));
                throw r.token == null ? new Fail(2100, "请先登录") : new Fail(21003, "登录已失效，请重新登录");
            }
            return best.handler.handle(r);
        }
    }

    // ---- helpers

    private static String need(Req r, String k) {
        String v = r.str(k);
        if (v == null) throw new Fail(10001, "缺少参数 " + k);
        return v;
    }

    private User user(String uid) {
        User u = uid == null ? null : s.users.get(uid);
        if (u == null || u.cancelled && u.token == null) throw new Fail(11001, "用户不存在");
        return u;
    }

    private Blog blog(Req r, String k, User viewer) {
        Blog b = s.blogs.get(r.lng(k, 0));
        if (b == null || !s.visible(b, viewer)) throw new Fail(12001, "动态不存在");
        return b;
    }

    private Topic topic(long id) {
        Topic t = s.topics.get(id);
        if (t == null) throw new Fail(13001, "频道不存在");
        return t;
    }

    private Topic ownTopic(Req r, String k) {
        Topic t = topic(r.lng(k, 0));
        if (!t.owner.equals(r.me.uid)) throw new Fail(13002, "只有频道主可以操作");
        return t;
    }

    private String token() { return UUID.randomUUID().toString().replace("-", ""); }

    /** A page of blogs (newest first) after the cursor id: blogs, prev (last id), more, and the caller as user. */
    private Map<String, Object> page(Req r, List<Blog> list, String cursor, int size) {
        long before = r.lng(cursor, 0);
        List<Blog> rest = list.stream().filter(b -> before <= 0 || b.id < before).collect(Collectors.toList());
        List<Blog> page = rest.subList(0, Math.min(size, rest.size()));
        return obj("blogs", s.blogs(page, r.me), "prev", page.isEmpty() ? Math.max(before, 0) : page.get(page.size() - 1).id,
                "more", rest.size() > page.size(), "user", s.user(r.me, r.me));
    }

    private Map<String, Object> page(Req r, List<Blog> list) { return page(r, list, r.params.containsKey("beforeBid") ? "beforeBid" : "prev", r.num("size", 20)); }

    /** A page of any list by offset: key → items, prev (next offset), more. */
    private <T> Map<String, Object> offset(Req r, List<T> list, String key, Function<T, Object> draw) {
        int from = (int) Math.min(Math.max(r.lng(r.params.containsKey("start") ? "start" : "prev", 0), 0), list.size());
        int to = Math.min(list.size(), from + r.num("size", 20));
        return obj(key, list.subList(from, to).stream().map(draw).collect(Collectors.toList()), "prev", to, "more", to < list.size());
    }

    /** The last 24 hours' blogs, most liked first. */
    private static List<Blog> hot(List<Blog> list) {
        long since = System.currentTimeMillis() - DAY;
        return list.stream().filter(b -> b.createTime > since).sorted(Comparator.comparingInt((Blog b) -> -b.likes.size()))
                .collect(Collectors.toList());
    }

    private Map<String, Object> account(User u) {
        String mqtt = token();
        broker.tokens.put(mqtt, u.uid);
        Map<String, Object> lmq = obj("topic", Broker.TOPIC, "serverTopic", Broker.SERVER_TOPIC, "host", s.mqttHost,
                "expireTime", System.currentTimeMillis() + 2 * 3600_000L, "token", mqtt, "client", Broker.client(u.uid),
                "code", 0, "message", "ok", "success", true);
        // sig is plain text built from the uid, not a signed, expiring Tencent IM UserSig.
        return obj("uid", u.uid, "sig", "usersig-" + u.uid, "token", u.token, "lmqToken", lmq, "user", s.user(u, u),
                "loveBellEnable", u.loveBell, "adApplyStatus", 0, "shouldBindPhone", u.phone == null,
                "shouldSetProfile", !u.profileSet, "shouldSetPwd", false, "isLogout", u.cancelled);
    }

    private Map<String, Object> signIn(String login, String phone, String inviter) {
        User u = s.byLogin(login);
        if (u == null) {
            u = s.newUser(login);
            u.phone = phone;
            if (phone != null) u.p.put("phone", phone);
            if (inviter != null && s.users.containsKey(inviter)) u.p.put("inviteUid", inviter);
            BackendServer.log("new user " + u.uid + " (" + login + ")");
        }
        if (u.token == null) s.tokens.put(u.token = token(), u);
        return account(u);
    }

    private void checkCode(String phone, String action, String code) {
        if (code == null || !code.equals(s.codes.get(phone + "/" + action))) throw new Fail(10002, "验证码错误");
        s.codes.remove(phone + "/" + action);
    }

    private Map<String, Object> uploadToken(String key, Map<String, Object> meta) {
        s.uploads.put(key, meta);
        // The policy has the shape of an OSS PostObject policy, but Signature is a hex Java hash
        // code of it, not the Base64 HMAC-SHA1 keyed with the AccessKey secret that OSS checks.
        // object() checks neither value; it only checks whether this key was handed out.
        String policy = Base64.getEncoder().encodeToString(BackendServer.GSON.toJson(obj("expiration", Instant.now().plusSeconds(3600).toString(),
                "conditions", List.of(List.of("eq", "$key", key)))).getBytes(StandardCharsets.UTF_8));
        return obj("oss", obj("OSSAccessKeyId", "stand-in", "policy", policy, "Signature", Integer.toHexString(policy.hashCode()),
                "success_action_status", 200, "key", key, "callback", callback()), "host", s.base + "oss");
    }

    private String callback() {
        return Base64.getEncoder().encodeToString(BackendServer.GSON.toJson(obj("callbackUrl", s.base,
                "callbackBody", "bucket=${bucket}&object=${object}")).getBytes(StandardCharsets.UTF_8));
    }

    private String key(User me, String kind, String fileName) {
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        return kind + "/" + (me == null ? "anon" : me.uid) + "/" + s.next() + ext;
    }

    /** The user's relation lists by kind: follow (I follow), follower (follow me), each (both). */
    private List<User> relation(User u, String kind, String keywords) {
        return s.users.values().stream().filter(o -> o != u && switch (kind) {
            case "follow" -> u.follows.containsKey(o.uid);
            case "follower" -> o.follows.containsKey(u.uid);
            default -> u.follows.containsKey(o.uid) && o.follows.containsKey(u.uid);
        }).filter(o -> keywords == null || ((String) o.p.get("name")).contains(keywords) || u.remarks.getOrDefault(o.uid, "").contains(keywords))
                .collect(Collectors.toList());
    }

    private List<User> visitors(User u, boolean toMe) {
        LinkedHashSet<User> out = new LinkedHashSet<>();
        for (int i = s.visits.size() - 1; i >= 0; i--) {
            Object[] v = s.visits.get(i);
            if (v[toMe ? 1 : 0] == u) out.add((User) v[toMe ? 0 : 1]);
        }
        return new ArrayList<>(out);
    }

    private long visitTime(User visitor, User visited) {
        for (int i = s.visits.size() - 1; i >= 0; i--)
            if (s.visits.get(i)[0] == visitor && s.visits.get(i)[1] == visited) return (Long) s.visits.get(i)[2];
        return 0;
    }

    /** A visitor list item: the visit's time in ms (the day headers), and on its user in seconds (the rows). */
    private Map<String, Object> visit(User u, User me, long time) {
        Map<String, Object> user = s.user(u, me);
        user.put("visitTime", time / 1000);
        return obj("visitTime", time, "user", user);
    }

    private Map<String, Object> reverse(Req r) {
        User o = user(r.vars.get("uid")), me = r.me;
        boolean mutual = me.follows.containsKey(o.uid) && o.follows.containsKey(me.uid);
        return obj("status", 0, "uid", o.uid, "appVersion", o.p.getOrDefault("appVersion", ""), "sex", o.p.get("sex"),
                "platform", o.p.getOrDefault("platform", ""), "msgNeedForReportTip", 0, "remarkForMe", o.remarks.getOrDefault(me.uid, ""),
                "isBlack", s.blocks(me, o), "isBlackMe", s.blocks(o, me), "recMsgNeedForRtc", mutual ? 0 : 3,
                "isContact", me.follows.containsKey(o.uid), "forbid", false, "forbidMsg", "", "showAd", false, "showAdMsg", "");
    }

    private Map<String, Object> userData(User u) {
        return obj("sexEditable", u.p.get("sexEditable"), "showBirthday", u.p.get("showBirthday"), "loveBellEnable", u.loveBell,
                "adApplyStatus", 0, "user", s.user(u, u));
    }

    private Map<String, Object> customTag(User u) {
        Object tag = u.p.get("tag");
        return obj("enable", true, "blogCount", s.blogsOf(u, u).size(), "tag", tag, "msg", "",
                "bgOptions", List.of("FF7A7A", "FFB84D", "5CC98A", "4DA6FF", "A57AFF"),
                "goodsRecommendCount", String.valueOf(s.goodsOf(s.blogsOf(u, u), u).size()));
    }

    private void setProfile(Req r, User u) {
        for (String k : List.of("name", "birthday", "fcid", "intro"))
            if (r.str(k) != null) {
                if (k.equals("fcid") && s.users.values().stream().anyMatch(o -> o != u && r.str(k).equals(o.p.get("fcid"))))
                    throw new Fail(11002, "该ID已被占用");
                u.p.put(k, r.str(k));
            }
        if (r.str("img") != null) u.p.put("img", s.url(r.str("img")));
        if (r.str("citycode") != null) s.setCity(u, r.str("citycode"));
        if (r.num("sex", 0) != 0) {
            u.p.put("sex", r.num("sex", 0));
            u.p.put("sexEditable", 0);
        }
    }

    private static Map<String, Object> condition(int own, int max, String kind) {
        return obj("hint", own < max ? "你还可以创建" + (max - own) + "个" + kind + "频道" : kind + "频道已达上限",
                "smallHint", "每人最多创建" + max + "个" + kind + "频道", "createEnable", own < max ? 1 : 0);
    }

    private Map<String, Object> detail(Topic t, User me) {
        Map<String, Object> m = s.topic(t, me, false);
        m.put("owner", s.user(s.users.get(t.owner), me));
        return obj("topic", m);
    }

    private List<Map<String, Object>> categories() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 1; i < Store.CATEGORIES.length; i++) out.add(obj("id", i, "name", Store.CATEGORIES[i]));
        return out;
    }

    void publishUpdate(String version, String title, String desc, byte[] apk) {
        synchronized (s) {
            String key = "app/finechat-" + version + ".apk";
            s.files.put(key, new Object[]{"application/vnd.android.package-archive", apk});
            s.update = obj("version", version, "url", s.url(key), "title", title, "desc", desc, "createAt", System.currentTimeMillis(), "promptDuration", 0);
        }
    }

    /** Whether version a is above b, compared number by number ("1.10.0" > "1.9.2"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(Integer.parseInt("0" + (i < x.length ? x[i].replaceAll("\\D", "") : "")),
                    Integer.parseInt("0" + (i < y.length ? y[i].replaceAll("\\D", "") : "")));
            if (d != 0) return d > 0;
        }
        return false;
    }

    /** A number the app sent in a JSON field or form (0 when absent). */
    private static int num(Object o) {
        return o instanceof Number n ? n.intValue() : o instanceof String t && t.matches("-?\\d+") ? Integer.parseInt(t) : 0;
    }

    private static double[] coordinate(String text) {
        if (text == null) return null;
        String[] xy = text.replaceAll("[()\\s]", "").split(",");
        return xy.length == 2 ? new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])} : null;
    }

    private static String firstUrl(String text) {
        Matcher m = Pattern.compile("https?://\\S+").matcher(text == null ? "" : text);
        return m.find() ? m.group() : null;
    }

    /** A server push through the IM server from the sender "push" (IMConversationManager): {type, extra} as text, the love bell's as a custom element. */
    private static void push(String to, String type, Object extra) {
        String json = BackendServer.GSON.toJson(obj("type", type, "extra", extra));
        TIMMessage msg = new TIMMessage();
        if (type.equals("user.lovebell")) {
            TIMCustomElem elem = new TIMCustomElem();
            elem.setData(json.getBytes(StandardCharsets.UTF_8));
            msg.addElement(elem);
        } else {
            TIMTextElem elem = new TIMTextElem();
            elem.setText(json);
            msg.addElement(elem);
        }
        TIMManager.getInstance().sendMessageFrom("push", to, msg);
    }

    // ---- the OSS bucket and STS

    /** /oss/<key>: the form upload (POST, AliUploader) and the download (GET); /<key>: the SDK's PutObject (PUT). */
    Object[] object(Req r) {
        String key = java.net.URLDecoder.decode(r.path.substring(Math.min(r.path.length(), r.path.startsWith("/oss") ? "/oss/".length() : 1)), StandardCharsets.UTF_8);
        synchronized (s) {
            if (r.method.equals("GET")) {
                Object[] f = s.files.get(key);
                if (f == null) throw new Fail(404, "no such object " + key);
                return f;
            }
            if (r.method.equals("POST") && key.isEmpty()) key = r.str("key");
            if (key == null || !s.uploads.containsKey(key)) throw new Fail(403, "upload not allowed: " + key);
            byte[] bytes = r.method.equals("POST") ? r.parts.get("file") : r.body;
            if (bytes == null) throw new Fail(400, "no file in the upload of " + key);
            String type = r.method.equals("POST") ? r.partTypes.get("file") : r.contentType;
            s.files.put(key, new Object[]{type == null || type.isEmpty() ? "application/octet-stream" : type, bytes});
            BackendServer.log("stored " + key + " (" + bytes.length + " bytes)");
            // OSS would send the callback to callbackUrl and pass that server's reply back to the
            // uploader. Here nothing is called back, and every stored upload is answered with {}.
            return new Object[]{"application/json", "{}".getBytes(StandardCharsets.UTF_8)};
        }
    }

    Map<String, Object> sts() {
        // AccessKeySecret and SecurityToken are random strings, not credentials issued by STS.
        // object() checks no request signature, so any values let a PUT through for a key handed
        // out earlier.
        return obj("StatusCode", 200, "AccessKeyId", "stand-in", "AccessKeySecret", token(), "SecurityToken", token(),
                "Expiration", Instant.now().plusSeconds(3600).toString().replaceAll("\\.\\d+Z$", "Z"));
    }

    // ---- MQTT call signalling (area-find-rtc §4R)

    void signal(String uid, JsonObject msg) {
        synchronized (s) {
            String action = msg.get("action").getAsString();
            if (action.equals("syncTimestamp")) {
                long client = msg.get("timestamp").getAsLong(), now = System.currentTimeMillis();
                broker.send(uid, obj("action", "syncTimestamp", "clientTimestamp", client, "serverTimestamp", now, "timeDelta", now - client));
                return;
            }
            String channel = msg.get("channelId").getAsString();
            String[] ids = channel.split("_");
            if (ids.length < 3 || !s.users.containsKey(ids[0]) || !s.users.containsKey(ids[1])) return;
            String peer = uid.equals(ids[0]) ? ids[1] : ids[0];
            String type = msg.has("type") ? msg.get("type").getAsString() : "";
            long now = System.currentTimeMillis() / 1000;
            if (action.equals("call")) {
                User caller = s.users.get(uid), callee = s.users.get(peer);
                if (s.blocks(callee, caller)) {
                    broker.send(uid, obj("action", "call.reject", "channelId", channel, "type", type, "timestamp", now, "friend", s.user(callee, caller)));
                    return;
                }
                for (User[] side : new User[][]{{caller, callee}, {callee, caller}}) {
                    Map<String, Object> data = obj("action", side[0] == caller ? "call.success" : "call.in", "channelId", channel, "type", type,
                            "timestamp", now, "friend", s.user(side[1], side[0]), "friendTopic", Broker.inbox(side[1].uid),
                            "auth", obj("gslb", "", "session", token(), "appid", "finechat", "nonce", token(), "userid", side[0].uid,
                                    "timestamp", now + 3600, "token", token()));
                    broker.send(side[0].uid, data);
                    if (side[0] == callee) push(callee.uid, "rtc.newCall", data); // the invite goes over IM too: ChatMQTT takes a channel once
                }
            } else if (List.of("reject", "cancel", "hangup", "change", "busy").contains(action)) {
                broker.send(peer, obj("action", "call." + action, "channelId", channel, "type", type, "timestamp", now,
                        "friend", s.user(s.users.get(uid), s.users.get(peer))));
            }
        }
    }

    // ---- endpoints

    private void base() {
        on("GET /v1/app/config", false, r -> obj("version", 1, "config", obj("rtcCall", true, "globe", true, "creatorADBtn", false)));
        on("GET /v1/timestamp/sync", false, r -> {
            long client = r.lng("timestamp", 0), now = System.currentTimeMillis();
            return obj("clientTimestamp", client, "serverTimestamp", now, "timeDelta", now - client);
        });
        on("GET /v1/log/token", false, r -> {
            Map<String, Object> sts = sts();
            sts.put("ExpirationTimeStamp", System.currentTimeMillis() + 3600_000L);
            return obj("logToken", sts, "endpoint", s.base.replaceAll("^http://|/$", ""));
        });
        on("GET /v1/ad", false, r -> OK); // no ad
        on("GET /v1/app/update", false, r -> s.update != null && newer((String) s.update.get("version"), Objects.toString(r.str("appVersion"), ""))
                ? obj("app", s.update) : OK);
        on("POST /v1/oss/upload/request", true, r -> uploadToken(key(r.me, need(r, "uploadType"), r.str("fileName")),
                obj("width", r.num("width", 0), "height", r.num("height", 0), "duration", r.num("duration", 0))));
        on("POST /v1/oss/upload/multi/request", true, r -> {
            List<Map<String, Object>> files = BackendServer.GSON.fromJson(need(r, "files"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            List<Map<String, Object>> keys = new ArrayList<>();
            for (Map<String, Object> f : files) {
                String key = key(r.me, String.valueOf(f.getOrDefault("uploadType", "blog")), (String) f.get("fileName"));
                s.uploads.put(key, f);
                keys.add(obj("callback", callback(), "key", key));
            }
            // a domain bound to the bucket (the OSS SDK needs a Host header of its own for an IP endpoint): PutObject comes as PUT /<key>
            return obj("bucketName", "oss", "endpoint", s.base.replace("127.0.0.1", "localhost").replaceAll("/$", ""), "files", keys, "host", s.base + "oss");
        });
        on("POST /v1/log/upload/request", true, r -> uploadToken("log/" + r.me.uid + "/" + need(r, "taskId"), obj()));
        on("PUT /v1/log/upload/error", true, r -> OK);
        on("GET /v1/video/signature", true, r -> {
            String sig = token();
            s.signatures.put(sig, r.me.uid);
            return obj("signature", sig);
        });
        on("POST /v1/video/upload", false, r -> {
            if (!s.signatures.containsKey(need(r, "signature")) || !r.parts.containsKey("video")) throw new Fail(10003, "上传签名无效");
            long id = s.next();
            String video = "video/" + id + ".mp4", cover = "video/" + id + ".jpg";
            s.files.put(video, new Object[]{"video/mp4", r.parts.get("video")});
            if (r.parts.containsKey("cover")) s.files.put(cover, new Object[]{"image/jpeg", r.parts.get("cover")});
            s.videos.put(id, obj("id", id, "fileUrl", s.url(video), "coverUrl", r.parts.containsKey("cover") ? s.url(cover) : "",
                    "width", 0, "height", 0, "rotate", 0, "duration", 0L));
            return obj("videoId", String.valueOf(id));
        });
        on("GET /v1/chat/dirty", true, r -> obj("list", FLAGGED_WORDS,
                "keywordsRegex", FLAGGED_WORDS.stream().map(Pattern::quote).collect(Collectors.joining("|"))));
        on("POST /v1/chat/keywords", true, r -> {
            BackendServer.log(r.me.uid + " revoked a message with " + need(r, "keywords"));
            return OK;
        });
        on("POST /v1/code/decode", false, r -> {
            String code = Objects.toString(r.str("code"), "").replace("¥", "").trim(); // the app sends the code as copied: ¥...¥
            User u = s.users.values().stream().filter(o -> code.equals(o.uid) || code.equals(o.p.get("fcid"))).findFirst()
                    .orElseThrow(() -> new Fail(10004, "无效的口令"));
            return obj("action", "user.invite", "data", obj("uid", u.uid));
        });
    }

    private void login() {
        // The WeChat code is used as the login itself: nothing exchanges it with WeChat for an
        // openid, as a real WeChat sign-in does, so each fresh code the app sends can open a fresh
        // account.
        on("POST /passport/login/wechat", false, r -> signIn("wechat:" + need(r, "code"), null, r.str("inviteUid")));
        on("POST /passport/login/qq", false, r -> signIn("qq:" + need(r, "openId"), null, null));
        on("POST /passport/login/phone", false, r -> {
            checkCode(need(r, "phone"), "login", r.str("code"));
            return signIn("phone:" + r.str("phone"), r.str("phone"), null);
        });
        on("GET /v1/phone/code", false, r -> {
            String phone = need(r, "phone"), action = Objects.toString(r.str("action"), "login");
            if (!phone.matches("1\\d{10}")) throw new Fail(10005, "手机号格式不正确");
            String code = String.format("%06d", random.nextInt(1_000_000));
            s.codes.put(phone + "/" + action, code);
            // The code is only written to the log and no SMS is sent. It stays in the store until
            // checkCode consumes it.
            BackendServer.log("SMS to " + phone + ": 验证码 " + code + " (" + action + ")");
            return OK;
        });
        on("POST /passport/login/verifyPhone", false, r -> obj("action", s.byLogin("phone:" + need(r, "phone")) == null ? "register" : "login"));
        on("GET /passport/login/refreshToken", true, r -> account(r.me));
        on("PUT /v1/user/password", true, r -> {
            r.me.password = need(r, "password");
            return OK;
        });
        on("POST /v1/phone/binding", true, r -> {
            String phone = need(r, "phone");
            checkCode(phone, "binding", r.str("code"));
            if (s.byLogin("phone:" + phone) != null && s.byLogin("phone:" + phone) != r.me) throw new Fail(10006, "该手机号已绑定其他账号");
            r.me.phone = phone;
            r.me.p.put("phone", phone);
            return OK;
        });
        on("POST /v1/phone/binding/onekey", true, r -> {
            // Binding by the device's own number is never carried out here. The request always
            // fails with 10007, whose message asks for binding with a verification code.
            throw new Fail(10007, "本机号码无法识别，请使用验证码绑定");
        });
        on("POST /business/user/logout", true, r -> {
            r.me.cancelled = true;
            s.tokens.remove(r.me.token);
            r.me.token = null;
            return OK;
        });
        on("POST /business/user/logout/cancel", true, r -> {
            r.me.cancelled = false;
            return OK;
        });
    }

    private void users() {
        on("PUT /v1/user/{uid}", true, r -> {
            if (!r.me.uid.equals(r.vars.get("uid"))) throw new Fail(403, "只能修改自己的资料");
            setProfile(r, r.me);
            return OK;
        });
        on("POST /v1/user/basicinfo", true, r -> {
            setProfile(r, r.me);
            r.me.profileSet = true;
            return OK;
        });
        on("GET /v1/user/data", true, r -> userData(r.me));
        on("PUT /v1/user/data", true, r -> {
            if (r.str("showBirthday") != null) r.me.p.put("showBirthday", Boolean.parseBoolean(r.str("showBirthday")) ? 1 : 0);
            if (r.str("loveBellEnable") != null) r.me.loveBell = Boolean.parseBoolean(r.str("loveBellEnable"));
            if (r.str("matchEnable") != null) r.me.match = Boolean.parseBoolean(r.str("matchEnable"));
            return userData(r.me);
        });
        on("GET /v1/user/ad/data", true, r -> obj("total", obj("day", "", "clickCount", 0, "showCount", 0, "clickRate", "0%", "amount", "0.00"),
                "list", List.of(), "prev", 0, "more", false));
        on("GET /v1/1.1.2/user/{uid}", true, r -> obj("user", s.user(user(r.vars.get("uid")), r.me)));
        on("GET /v1/user/tag", true, r -> customTag(r.me));
        on("POST /v1/user/tag", true, r -> {
            r.me.p.put("tag", obj("tag", need(r, "tag"), "bg", r.str("bg")));
            return customTag(r.me);
        });
        on("GET /v1/user/{uid}/reverse", true, this::reverse);
        on("GET /v1/user/{uid}/reverse/ad", true, this::reverse);
        on("POST /v1/user/{uid}/report", true, r -> {
            BackendServer.log(r.me.uid + " reported user " + user(r.vars.get("uid")).uid + ": " + r.str("reason"));
            return OK;
        });
        on("POST /v1/user/friends", true, r -> obj("users", Arrays.stream(Objects.toString(r.str("uids"), "").split(","))
                .filter(s.users::containsKey).map(uid -> s.user(s.users.get(uid), r.me)).collect(Collectors.toList())));
        on("POST /v1/user/online", true, r -> OK);
        on("PUT /v1/user/record", true, r -> {
            r.me.p.put("platform", r.str("platform"));
            r.me.p.put("appVersion", r.str("appVersion"));
            return OK;
        });
        on("POST /v1/user/location", true, r -> {
            r.me.coordinate = coordinate(need(r, "coordinate"));
            return OK;
        });
        on("POST /business/visit/addVisitHomePageRecord", true, r -> {
            User o = user(r.str("visitUid"));
            if (o != r.me) s.visits.add(new Object[]{r.me, o, System.currentTimeMillis()});
            return OK;
        });
        on("GET /business/visit/getVisitorCount", true, r -> {
            long today = System.currentTimeMillis() - DAY;
            List<Object[]> mine = s.visits.stream().filter(v -> v[1] == r.me).collect(Collectors.toList());
            List<Object[]> recent = mine.stream().filter(v -> (Long) v[2] > today).collect(Collectors.toList());
            return obj("pageView", recent.size(), "totalView", mine.size(), "uniqueVisitor", (int) recent.stream().map(v -> v[0]).distinct().count());
        });
        on("GET /business/visit/getVisitHomePageRecord", true, r -> offset(r, visitors(r.me, true), "list", u -> visit(u, r.me, visitTime(u, r.me))));
        on("GET /business/visit/getSeen", true, r -> offset(r, visitors(r.me, false), "list", u -> visit(u, r.me, visitTime(r.me, u))));
        on("GET /business/match/matchUser", true, r -> {
            List<User> pool = s.users.values().stream().filter(u -> u != r.me && u.match && u.profileSet && !s.blocks(u, r.me) && !s.blocks(r.me, u))
                    .collect(Collectors.toList());
            if (pool.isEmpty()) return OK;
            User picked = pool.get(random.nextInt(pool.size()));
            if (picked.loveBell) push(picked.uid, "user.lovebell", obj("user", s.user(r.me, picked)));
            return obj("user", s.user(picked, r.me));
        });
        on("GET /business/match/confirmMatch", true, r -> {
            User o = user(r.str("matchUid"));
            if (r.me.follows.putIfAbsent(o.uid, System.currentTimeMillis()) == null) s.note(o.uid, r.me, "user.follow", "关注了你", null);
            return OK;
        });
        on("GET /v1/user/lovebell/confirm", true, r -> {
            r.me.loveBell = true;
            return OK;
        });
        on("GET /v1/user/ball", true, r -> obj("users", s.users(s.users.values().stream()
                .filter(u -> u != r.me && u.profileSet && !s.blocks(u, r.me) && !s.blocks(r.me, u)).limit(r.num("size", 10)).collect(Collectors.toList()), r.me)));
        on("GET /v1/search", true, r -> {
            String k = Objects.toString(r.str("keywords"), "");
            // one kind, as ChannelSearchFragment reads it: the user whose come number (fcid) it is, else the channels by name
            List<User> users = s.users.values().stream().filter(u -> u.profileSet && k.equals(u.p.get("fcid"))).collect(Collectors.toList());
            return obj("topics", users.isEmpty() ? s.topics(s.topicList(r.me, t -> t.name.contains(k)), r.me) : List.of(), "users", s.users(users, r.me));
        });
    }

    private void relations() {
        Handler follow = r -> {
            User o = user(need(r, "friendUid"));
            if (o == r.me) throw new Fail(10008, "不能关注自己");
            if (s.blocks(o, r.me)) throw new Fail(10009, "对方已把你拉黑");
            if (r.me.follows.putIfAbsent(o.uid, System.currentTimeMillis()) == null) s.note(o.uid, r.me, "user.follow", "关注了你", null);
            if (r.str("remark") != null) r.me.remarks.put(o.uid, r.str("remark"));
            return OK;
        };
        on("POST /v1/user/contacts", true, follow);
        on("DELETE /v1/user/contacts/{friendUid}", true, r -> {
            r.me.follows.remove(user(r.vars.get("friendUid")).uid);
            return OK;
        });
        on("PUT /v1/user/contacts/{friendUid}", true, r -> {
            r.me.remarks.put(user(r.vars.get("friendUid")).uid, Objects.toString(r.str("remark"), ""));
            return OK;
        });
        for (String kind : List.of("follow", "follower", "follow/each"))
            on("GET /v1/user/" + kind, true, r -> {
                List<User> list = relation(r.str("uid") == null ? r.me : user(r.str("uid")), kind.replace("follow/", ""), r.str("keywords"));
                Map<String, Object> page = offset(r, list, "list", u -> s.user(u, r.me));
                page.put("total", list.size());
                return page;
            });
        on("GET /v1/user/blacklist", true, r -> obj("blacklist", r.me.black.keySet().stream().map(s.users::get).map(u ->
                obj("uid", u.uid, "name", u.p.get("name"), "img", u.p.get("img"), "remark", r.me.remarks.getOrDefault(u.uid, ""), "status", 0))
                .collect(Collectors.toList())));
        on("POST /v1/user/blacklist", true, r -> {
            User o = user(need(r, "friendUid"));
            r.me.black.put(o.uid, System.currentTimeMillis());
            r.me.follows.remove(o.uid);
            o.follows.remove(r.me.uid);
            push(o.uid, "blacklist", obj("whoBlackMe", r.me.uid, "isBlack", true));
            return OK;
        });
        on("DELETE /v1/user/blacklist/{friendUid}", true, r -> {
            r.me.black.remove(r.vars.get("friendUid"));
            return OK;
        });
        on("POST /v1/user/blog/blacklist", true, r -> {
            User o = user(need(r, "blackUid"));
            int action = r.num("action", 1), bits = r.me.blogBlack.getOrDefault(o.uid, 0);
            bits = action > 0 ? bits | action : bits & ~-action;
            if (bits == 0) r.me.blogBlack.remove(o.uid);
            else r.me.blogBlack.put(o.uid, bits);
            return obj("blogBlackStatus", bits);
        });
        on("GET /v1/user/blog/blacklist", true, r -> {
            int bit = "notSeeMe".equals(r.str("type")) ? 2 : 1;
            Map<String, Object> page = offset(r, r.me.blogBlack.entrySet().stream().filter(e -> (e.getValue() & bit) != 0)
                    .map(e -> s.users.get(e.getKey())).collect(Collectors.toList()), "users", u -> s.user(u, r.me));
            return page;
        });
        on("GET /v1/user/friends/notify", true, r -> offset(r, relation(r.me, "follow", null).stream()
                .filter(u -> s.blogsOf(u, r.me).stream().anyMatch(b -> b.createTime > r.me.readFriend.getOrDefault(u.uid, 0L)))
                .collect(Collectors.toList()), "friends", u -> {
            Map<String, Object> m = s.user(u, r.me);
            m.put("unread", true);
            m.put("lastBlogUpdateTimestamp", s.blogsOf(u, r.me).get(0).createTime / 1000);
            m.put("showAd", false);
            return m;
        }));
        on("GET /v1/user/friends/unread", true, r -> {
            User o = user(need(r, "friendUid"));
            long since = r.me.readFriend.getOrDefault(o.uid, 0L);
            return obj("blogs", s.blogs(s.blogsOf(o, r.me).stream().filter(b -> b.createTime > since).collect(Collectors.toList()), r.me));
        });
        on("POST /v1/user/friends/unread", true, r -> {
            r.me.readFriend.put(user(need(r, "friendUid")).uid, System.currentTimeMillis());
            return OK;
        });
        on("GET /v1/user/notify", true, r -> {
            long before = r.lng("prev", 0);
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = s.notes.size() - 1; i >= 0 && list.size() < r.num("size", 10); i--) {
                Store.Note n = s.notes.get(i);
                if (!n.to.equals(r.me.uid) || before > 0 && n.id >= before) continue;
                Blog b = n.bid == null ? null : s.blogs.get(n.bid);
                list.add(obj("id", n.id, "uid", n.to, "srcUid", n.from, "srcUser", s.user(s.users.get(n.from), r.me), "type", n.type,
                        "title", n.title, "text", "", "createAt", n.at, "status", 0, "bid", n.bid,
                        "blog", b != null && s.visible(b, r.me) ? s.blog(b, r.me) : null));
            }
            return obj("notifies", list);
        });
        on("POST /v1/chat/stick", true, r -> {
            String uid = need(r, "stickUid");
            if (r.num("isStick", 1) == 1) r.me.sticks.add(uid);
            else r.me.sticks.remove(uid);
            return OK;
        });
        on("GET /v1/chat/stick", true, r -> new ArrayList<>(r.me.sticks));
    }

    private void blogs() {
        on("POST /v1/timeline/mine", true, r -> {
            Blog b = new Blog(s.next(), r.me.uid);
            b.p.put("type", r.num("type", 1));
            b.p.put("desc", Objects.toString(r.str("desc"), ""));
            if (r.str("title") != null) b.p.put("title", r.str("title"));
            if (r.str("imgs") != null) {
                List<String> keys = BackendServer.GSON.fromJson(r.str("imgs"), new TypeToken<List<String>>() {}.getType());
                List<Map<String, Object>> imgs = new ArrayList<>();
                for (String key : keys) {
                    Map<String, Object> meta = s.uploads.getOrDefault(key, Map.of());
                    imgs.add(obj("url", s.url(key), "waterUrl", s.url(key), "width", num(meta.get("width")), "height", num(meta.get("height"))));
                }
                if (!imgs.isEmpty()) {
                    b.p.putAll(obj("imgs", imgs, "img", imgs.get(0).get("url"), "imgWidth", imgs.get(0).get("width"), "imgHeight", imgs.get(0).get("height")));
                }
            }
            if (r.str("videoId") != null) {
                Map<String, Object> video = s.videos.get(r.lng("videoId", 0));
                if (video == null) throw new Fail(10010, "视频不存在");
                b.p.putAll(obj("video", video, "videoId", video.get("id"), "img", video.get("coverUrl")));
            }
            if (r.str("audioPath") != null) {
                Map<String, Object> meta = s.uploads.getOrDefault(r.str("audioPath"), Map.of());
                b.p.putAll(obj("musicId", b.id, "music", obj("id", b.id, "name", Objects.toString(r.str("musicName"), ""), "url", s.url(r.str("audioPath")),
                        "artist", r.me.p.get("name"), "cover", r.me.p.get("img"), "duration", (long) num(meta.get("duration")))));
            }
            long topicId = r.lng("subTopicId", 0);
            // the goods ("代言") channel the app's endorsements post into (mine/ui/PublishGoodsFragment): private, listed to no one
            if (topicId == 8025) s.topics.computeIfAbsent(topicId, id -> { Topic g = new Topic(id, "10000000000"); g.name = "代言"; return g; });
            Topic t = topicId > 0 ? topic(topicId) : s.topics.values().stream().filter(o -> o.name.equals(r.str("topicName"))).findFirst().orElse(null);
            if (t != null) b.p.put("subTopicId", t.id);
            if (r.str("location") != null) {
                Map<String, Object> poi = BackendServer.GSON.fromJson(r.str("location"), new TypeToken<Map<String, Object>>() {}.getType());
                String poiId = String.valueOf(poi.get("uid"));
                long locationId = Long.parseLong(s.locations.computeIfAbsent(poiId, k -> String.valueOf(s.next())));
                b.p.putAll(obj("location", obj("id", locationId, "name", poi.get("name")), "locationId", locationId,
                        "gLocation", obj("id", locationId, "name", poi.getOrDefault("cityname", ""))));
            }
            List<Map<String, Object>> goods = new ArrayList<>();
            for (String id : (Objects.toString(r.str("goodsId"), "") + "," + Objects.toString(r.str("goodsIds"), "")).split(","))
                if (id.matches("\\d+") && s.goods.containsKey(Long.parseLong(id)) && goods.stream().noneMatch(g -> g.get("id").equals(Integer.parseInt(id))))
                    goods.add(s.goods.get(Long.parseLong(id)));
            if (!goods.isEmpty()) b.p.putAll(obj("goodsList", goods, "goodsId", goods.get(0).get("id")));
            if (r.lng("linkId", 0) > 0 && s.links.containsKey(r.lng("linkId", 0))) b.p.put("link", s.links.get(r.lng("linkId", 0)));
            s.blogs.put(b.id, b);
            relation(r.me, "follower", null).stream().filter(o -> s.visible(b, o)).forEach(o -> push(o.uid, "friend.newBlog", obj("uid", r.me.uid, "bid", b.id)));
            return obj("blog", s.blog(b, r.me), "blogId", b.id);
        });
        on("GET /v1/1.1.0/timeline/public/{blogId}", true, r -> s.blog(blog(r, "blogId", r.me), r.me));
        on("PUT /v1/timeline/mine", true, r -> {
            String action = need(r, "action");
            for (String id : need(r, "bids").split(",")) {
                if (id.isBlank()) continue;
                Blog b = s.blogs.get(Long.parseLong(id.trim()));
                if (b == null || !s.visible(b, r.me)) throw new Fail(12001, "动态不存在");
                switch (action) {
                    case "like" -> {
                        if (b.likes.putIfAbsent(r.me.uid, System.currentTimeMillis()) == null && !b.uid.equals(r.me.uid)) {
                            s.note(b.uid, r.me, "blog.like", "赞了你的动态", b.id);
                            push(b.uid, "blog.like", obj("uid", r.me.uid, "bid", b.id));
                        }
                    }
                    case "undolike" -> b.likes.remove(r.me.uid);
                    case "view" -> {
                        b.views.put(r.me.uid, System.currentTimeMillis());
                        b.viewCount++;
                    }
                    default -> throw new Fail(10001, "未知操作 " + action);
                }
            }
            return OK;
        });
        on("DELETE /v1/timeline/mine", true, r -> {
            Blog b = blog(r, "bid", r.me);
            if (!b.uid.equals(r.me.uid)) throw new Fail(403, "只能删除自己的动态");
            b.wasted = true;
            b.stick = false;
            return OK;
        });
        on("PUT /v1/blog/{blogId}/stick", true, r -> {
            Blog b = blog(r, "blogId", r.me);
            if (!b.uid.equals(r.me.uid)) throw new Fail(403, "只能置顶自己的动态");
            boolean stick = r.num("isStick", 1) == 1;
            if (stick) s.blogs.values().stream().filter(o -> o.uid.equals(r.me.uid)).forEach(o -> o.stick = false);
            b.stick = stick;
            return OK;
        });
        on("GET /v1/blog/{blogId}/stat", true, r -> {
            Blog b = blog(r, "blogId", r.me);
            Function<Map<String, Long>, List<Map<String, Object>>> who = m -> m.entrySet().stream().map(e -> {
                User u = s.users.get(e.getKey());
                return obj("uid", u.uid, "name", u.p.get("name"), "img", u.p.get("img"), "createTime", e.getValue());
            }).collect(Collectors.toList());
            return obj("views", who.apply(b.views), "likes", who.apply(b.likes));
        });
        on("POST /v1/blog/{blogId}/report", true, r -> {
            BackendServer.log(r.me.uid + " reported blog " + blog(r, "blogId", r.me).id + ": " + r.str("reason"));
            return OK;
        });
        on("POST /v1/blog/dislike", true, r -> {
            r.me.disliked.add(blog(r, "bid", r.me).id);
            return OK;
        });
        Handler known = r -> {
            blog(r, "blogId", r.me);
            return OK;
        };
        on("PUT /v1/blog/{blogId}/fold", true, known);
        on("POST /v1/blog/play/record", true, known);
        on("POST /v1/user/favorite", true, r -> {
            r.me.favs.add(blog(r, "bid", r.me).id);
            return OK;
        });
        on("DELETE /v1/user/favorite", true, r -> {
            r.me.favs.remove(r.lng("bid", 0));
            return OK;
        });
        on("GET /v1/user/favorite", true, r -> {
            List<Blog> list = new ArrayList<>();
            r.me.favs.forEach(id -> Optional.ofNullable(s.blogs.get(id)).filter(b -> s.visible(b, r.me)).ifPresent(b -> list.add(0, b)));
            return offset(r, list, "blogs", b -> s.blog(b, r.me));
        });
        on("GET /v1/user/{uid}/likes", true, r -> {
            User u = user(r.vars.get("uid"));
            List<Blog> list = s.feed(r.me, b -> b.likes.containsKey(u.uid));
            list.sort(Comparator.comparingLong((Blog b) -> -b.likes.get(u.uid)));
            return offset(r, list, "blogs", b -> s.blog(b, r.me));
        });
        on("POST /v1/goods/decode", true, r -> {
            String content = need(r, "content"), url = firstUrl(content);
            if (url == null) throw new Fail(10011, "未识别到商品链接");
            String title = content.replace(url, "").trim();
            long id = s.next();
            Map<String, Object> g = obj("id", (int) id, "title", title.isEmpty() ? url : title, "shareUrl", url, "targetId", url,
                    "pic", "", "price", 0, "origin", 0);
            s.goods.put(id, g);
            return obj("goods", s.goods(g, r.me));
        });
        on("POST /v1/user/favorite/goods", true, r -> {
            int id = (int) r.lng("goodsId", 0);
            if (!s.goods.containsKey((long) id)) throw new Fail(10012, "商品不存在");
            r.me.favGoods.add(id);
            return OK;
        });
        on("DELETE /v1/user/favorite/goods", true, r -> {
            r.me.favGoods.remove((int) r.lng("goodsId", 0));
            return OK;
        });
        on("GET /v1/user/favorite/goods", true, r -> {
            List<Integer> ids = new ArrayList<>(r.me.favGoods);
            Collections.reverse(ids);
            return offset(r, ids, "goods", id -> s.goods(s.goods.get((long) id), r.me));
        });
        on("POST /business/share/analysisUrl", true, r -> {
            String text = need(r, "url"), url = firstUrl(text);
            if (url == null) throw new Fail(10013, "链接无法识别");
            String name = text.replace(url, "").trim();
            long id = s.next();
            Map<String, Object> link = obj("id", id, "img", "", "music", obj("id", id, "name", name.isEmpty() ? url : name, "url", url,
                    "artist", "", "cover", "", "duration", 0L));
            s.links.put(id, link);
            return link;
        });
        on("GET /v1/user/waste", true, r -> page(r, s.blogs.values().stream().filter(b -> b.wasted && b.uid.equals(r.me.uid)).collect(Collectors.toList())));
        on("DELETE /v1/user/waste", true, r -> {
            s.blogs.values().removeIf(b -> b.wasted && b.uid.equals(r.me.uid));
            return OK;
        });
        on("PUT /v1/user/waste/{blogId}", true, r -> {
            Blog b = s.blogs.get(r.lng("blogId", 0));
            if (b == null || !b.wasted || !b.uid.equals(r.me.uid)) throw new Fail(12001, "动态不存在");
            if (r.num("action", 0) == 1) s.blogs.remove(b.id);
            else b.wasted = false;
            return OK;
        });
    }

    private void feeds() {
        Handler recommend = r -> {
            Map<String, Object> page = page(r, s.feed(r.me, Store.media(r.num("mediaType", 0))));
            page.putAll(obj("recommendUsers", List.of(), "recommendTopics", List.of(), "recommendUsersIndex", 0));
            return page;
        };
        on("GET /v1/1.1.0/timeline/recommend", true, recommend);
        on("GET /v1/1.1.0/timeline/recent", true, recommend);
        on("GET /v1/1.1.0/timeline/public", true, r -> page(r, s.feed(r.me, b -> Store.media(r.num("mediaType", 0)).test(b)
                && (r.lng("subTopicId", 0) <= 0 || Long.valueOf(r.lng("subTopicId", 0)).equals(b.p.get("subTopicId")))
                && (r.lng("locationId", 0) <= 0 || Long.valueOf(r.lng("locationId", 0)).equals(b.p.get("locationId"))))));
        on("GET /v1/timeline/music", true, r -> {
            List<Blog> list = s.feed(r.me, b -> b.p.containsKey("music") || b.p.containsKey("link"));
            // the day's hot list comes whole, in one page
            return "dailyHot".equals(r.str("type")) ? obj("blogs", s.blogs(hot(list), r.me), "prev", 0, "more", false, "user", s.user(r.me, r.me)) : page(r, list);
        });
        on("GET /v1/music/recommend", true, r -> {
            Map<String, Object> page = page(r, s.feed(r.me, b -> b.p.containsKey("music") || b.p.containsKey("link")));
            page.put("recommendUsersIndex", 0);
            return page;
        });
        on("GET /v1/1.1.1/user/{targetId}", true, r -> {
            User u = user(r.vars.get("targetId"));
            Map<String, Object> page = page(r, s.blogsOf(u, r.me).stream().filter(Store.media(r.num("mediaType", 0))).collect(Collectors.toList()));
            page.put("user", s.user(u, r.me));
            return page;
        });
        on("GET /v1/user/{uid}/blogs", true, r -> {
            List<Blog> list = s.blogsOf(user(r.vars.get("uid")), r.me).stream().filter(Store.media((int) r.lng("mediaType", 0))).collect(Collectors.toList());
            list.sort(Comparator.comparing((Blog b) -> !b.stick));
            return offset(r, list, "blogs", b -> s.blog(b, r.me));
        });
        on("GET /v1/user/{uid}/album", true, r -> page(r, s.blogsOf(user(r.vars.get("uid")), r.me).stream()
                .filter(b -> b.p.containsKey("imgs")).collect(Collectors.toList())));
        on("GET /v1/user/{uid}/shopping", true, r -> offset(r, s.goodsOf(s.blogsOf(user(r.vars.get("uid")), r.me), r.me), "goods", g -> g));
        on("GET /v1/blog/{blogId}/recommend", true, r -> {
            Blog b = blog(r, "blogId", r.me);
            Object topic = b.p.get("subTopicId");
            return page(r, s.feed(r.me, o -> o != b && (topic == null || topic.equals(o.p.get("subTopicId")))));
        });
        on("GET /v1/blog/{blogId}/recommend/goods", true, r -> {
            Blog b = blog(r, "blogId", r.me);
            return offset(r, s.goodsOf(s.feed(r.me, o -> o != b), r.me), "goods", g -> g);
        });
        on("GET /v1/feed/wear", true, r -> page(r, s.feed(r.me, b -> b.p.containsKey("imgs"))));
        on("GET /v1/feed/video", true, r -> page(r, s.feed(r.me, b -> b.p.containsKey("video"))));
        on("GET /v1/feed/shopping", true, r -> page(r, s.feed(r.me, b -> b.p.containsKey("goodsList"))));
        on("GET /v1/feed/tag", true, r -> page(r, s.feed(r.me, b -> Long.valueOf(r.lng("tag", 0)).equals(b.p.get("subTopicId")))));
        on("GET /v1/timeline/goods/recommend", true, r -> page(r, s.feed(r.me, b -> b.p.containsKey("goodsList"))));
        on("GET /v1/timeline/goods/category/{id}", true, r -> photoWall(r, s.feed(r.me, b -> b.p.containsKey("goodsList")
                && Long.valueOf(r.lng("id", 0)).equals(b.p.get("subTopicId")))));
        on("GET /v1/photo/wall", true, r -> photoWall(r, s.feed(r.me, b -> b.p.containsKey("imgs") || b.p.containsKey("video"))));
        on("GET /v1/goods/category", true, r -> obj("categories", s.topicList(r.me, t -> !s.feed(r.me, b -> b.p.containsKey("goodsList")
                && Long.valueOf(t.id).equals(b.p.get("subTopicId"))).isEmpty()).stream().map(t -> obj("id", (int) t.id, "name", t.name)).collect(Collectors.toList())));
        on("GET /v1/1.1.0/user/recommend", true, r -> {
            String city = r.str("city");
            double[] here = coordinate(r.str("coordinate"));
            if (here != null) r.me.coordinate = here;
            Map<String, Object> page = page(r, s.feed(r.me, b -> city == null || city.equals(s.cityName(s.users.get(b.uid)))));
            return obj("list", page.get("blogs"), "prev", String.valueOf(page.get("prev")), "more", page.get("more"));
        });
    }

    private Map<String, Object> photoWall(Req r, List<Blog> list) {
        Map<String, Object> page = page(r, list);
        List<Map<String, Object>> big = new ArrayList<>();
        for (Object o : (List<?>) page.get("blogs")) {
            Map<?, ?> b = (Map<?, ?>) o;
            // the big tiles by kind (find.PhotoType), from the blog's own data: a video → 3; goods posted by the endorsement flow (the 代言
            // channel 8025) → 2 (代言), other goods posts → 1 (购物); several pictures in a tag (a channel) → 4 (精选穿搭)
            int type = b.containsKey("video") ? 3 : b.containsKey("goodsList") ? (Long.valueOf(8025).equals(b.get("subTopicId")) ? 2 : 1)
                    : b.containsKey("subTopicId") && ((List<?>) b.get("imgs")).size() > 1 ? 4 : 0;
            if (type > 0) big.add(obj("id", b.get("id"), "type", type));
        }
        page.put("bigIds", big);
        page.put("tags", s.topicList(r.me, t -> !s.feed(r.me, b -> b.p.containsKey("imgs") && Long.valueOf(t.id).equals(b.p.get("subTopicId"))).isEmpty())
                .stream().map(t -> obj("id", (int) t.id, "name", t.name, "icon", s.topic(t, r.me, false).get("cover"))).collect(Collectors.toList()));
        return page;
    }

    private void channels() {
        Handler hotTopics = r -> {
            List<Topic> list = s.topicList(r.me, t -> t.mode != 0);
            list.sort(Comparator.comparingInt((Topic t) -> -t.subs.size()));
            List<Map<String, Object>> topics = s.topics(list, r.me);
            return obj("topics", topics, "hot", topics, "recommend", topics, "success", true, "prev", 0, "groups", List.of(), "more", false, "user", List.of());
        };
        on("GET /v1/1.1.0/topic/recommend", true, hotTopics);
        on("GET /v1/topic/recommend", true, hotTopics);
        on("GET /v1/topic/recent", true, r -> {
            Map<String, Object> page = offset(r, s.topicList(r.me, t -> true), "topics", t -> s.topic(t, r.me, true));
            page.putAll(obj("success", true, "groups", List.of(), "hot", List.of(), "recommend", List.of(), "user", List.of()));
            return page;
        });
        on("GET /v1/topic/discover", true, r -> {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (int c = 1; c < Store.CATEGORIES.length; c++) {
                int category = c;
                List<Topic> list = s.topicList(r.me, t -> t.category == category);
                if (!list.isEmpty()) groups.add(obj("name", Store.CATEGORIES[c], "topics", s.topics(list, r.me)));
            }
            return obj("groups", groups);
        });
        on("GET /v1/topic/category", true, r -> obj("categories", categories()));
        on("GET /v1/publish/topic/group", true, r -> obj("groups", categories()));
        on("GET /v1/publish/topics", true, r -> obj("topics", s.topics(s.topicList(r.me, t -> String.valueOf(t.category).equals(r.str("groupId"))), r.me)));
        on("GET /v1/publish/topic/search", true, r -> obj("topics", s.topics(s.topicList(r.me, t -> t.name.contains(Objects.toString(r.str("keywords"), ""))), r.me)));
        on("GET /v1/publish/condition", true, r -> obj("shouldBindPhone", r.me.phone == null));
        on("GET /v1/topic/create/condition", true, r -> {
            long pub = s.topics.values().stream().filter(t -> t.owner.equals(r.me.uid) && t.mode != 0).count();
            long pri = s.topics.values().stream().filter(t -> t.owner.equals(r.me.uid) && t.mode == 0).count();
            return obj("public", condition((int) pub, 3, "公开"), "private", condition((int) pri, 5, "私密"));
        });
        on("POST /v1/topic/create", true, r -> {
            String name = need(r, "name").trim();
            int mode = r.num("mode", 0);
            if (s.topics.values().stream().anyMatch(t -> t.name.equals(name))) throw new Fail(13003, "频道名称已存在");
            if (s.topics.values().stream().filter(t -> t.owner.equals(r.me.uid) && (t.mode == 0) == (mode == 0)).count() >= (mode == 0 ? 5 : 3))
                throw new Fail(13004, "频道数量已达上限");
            Topic t = new Topic(s.next(), r.me.uid);
            t.name = name;
            t.intro = Objects.toString(r.str("intro"), "");
            t.category = r.num("category", 1);
            t.mode = mode;
            t.subs.put(r.me.uid, System.currentTimeMillis());
            s.topics.put(t.id, t);
            return detail(t, r.me);
        });
        on("PUT /v1/topic/update", true, r -> {
            Topic t = ownTopic(r, "id");
            t.intro = Objects.toString(r.str("intro"), "");
            return detail(t, r.me);
        });
        on("DELETE /v1/topic/delete", true, r -> {
            Topic t = ownTopic(r, "id");
            s.topics.remove(t.id);
            s.blogs.values().forEach(b -> b.p.remove("subTopicId", t.id));
            return OK;
        });
        on("PUT /v1/topic/{topicId}/{action}", true, r -> {
            Topic t = topic(r.lng("topicId", 0));
            if (t.mode == 0 && !t.owner.equals(r.me.uid) && !t.subs.containsKey(r.me.uid)) throw new Fail(13005, "私密频道不能关注");
            if ("book".equals(r.vars.get("action"))) t.subs.putIfAbsent(r.me.uid, System.currentTimeMillis());
            else if (!t.owner.equals(r.me.uid)) t.subs.remove(r.me.uid);
            return OK;
        });
        on("GET /v1/topic/subscribe", true, r -> {
            Map<String, Object> page = offset(r, s.topicList(r.me, t -> t.subs.containsKey(r.me.uid)), "topics", t -> s.topic(t, r.me, true));
            page.put("recommendTopics", s.topics(s.topicList(r.me, t -> t.mode != 0 && !t.subs.containsKey(r.me.uid)), r.me));
            return page;
        });
        on("GET /v1/topic/subscribe/cover", true, r -> obj("topics", s.topics(s.topicList(r.me, t -> t.subs.containsKey(r.me.uid)), r.me)));
        on("GET /v1/user/{uid}/topics", true, r -> {
            User u = user(r.vars.get("uid"));
            return offset(r, s.topicList(r.me, t -> t.subs.containsKey(u.uid)), "subscribeTopics", t -> s.topic(t, r.me, true));
        });
        on("GET /v1/user/{uid}/own/topics", true, r -> {
            User u = user(r.vars.get("uid"));
            return offset(r, s.topicList(r.me, t -> t.owner.equals(u.uid)), "ownTopics",
                    t -> obj("id", t.id, "name", t.name, "mode", t.mode, "checkStatus", 1));
        });
        on("GET /business/topic/topicDetail", true, r -> {
            Topic t = topic(r.lng("topicId", 0));
            Map<String, Object> m = s.topic(t, r.me, false);
            r.me.topicSeen.put(t.id, System.currentTimeMillis());
            long recent = System.currentTimeMillis() - 600_000L;
            return obj("name", t.name, "intro", t.intro, "ownerId", t.owner, "owner", s.user(s.users.get(t.owner), r.me),
                    "onlineCount", (int) s.users.values().stream().filter(u -> u.topicSeen.getOrDefault(t.id, 0L) > recent).count(),
                    "hasDailyHot", m.get("hasDailyHot"), "local", true, "subscribe", t.subs.containsKey(r.me.uid) ? 1 : 0,
                    "editable", t.owner.equals(r.me.uid) ? 1 : 0, "category", t.category);
        });
        on("GET /business/topic/topicOnlineUser", true, r -> {
            Topic t = topic(r.lng("topicId", 0));
            long recent = System.currentTimeMillis() - 600_000L;
            return offset(r, s.users.values().stream().filter(u -> u.topicSeen.getOrDefault(t.id, 0L) > recent).collect(Collectors.toList()),
                    "list", u -> s.user(u, r.me));
        });
        on("GET /v1/topic/{topicId}/blogs", true, r -> {
            Topic t = topic(r.lng("topicId", 0));
            r.me.topicSeen.put(t.id, System.currentTimeMillis());
            return page(r, s.feed(r.me, b -> Long.valueOf(t.id).equals(b.p.get("subTopicId"))));
        });
        on("GET /v1/topic/{id}/daily_hot", true, r -> {
            Topic t = topic(r.lng("id", 0));
            return offset(r, hot(s.feed(r.me, b -> Long.valueOf(t.id).equals(b.p.get("subTopicId")) && Store.media(r.num("mediaType", 0)).test(b))),
                    "blogs", b -> s.blog(b, r.me));
        });
        on("GET /v1/topic/{id}/local/blogs", true, r -> {
            Topic t = topic(r.lng("id", 0));
            String city = s.cityName(r.me);
            return page(r, s.feed(r.me, b -> Long.valueOf(t.id).equals(b.p.get("subTopicId")) && Store.media(r.num("mediaType", 0)).test(b)
                    && city.equals(s.cityName(s.users.get(b.uid)))));
        });
    }
}
