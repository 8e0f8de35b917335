/*
 * Stand-in for the app's API server (test code, not part of the app): the server's data and the
 * answer of each endpoint, computed from the catalogue seed and from what earlier requests changed.
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** State and endpoint logic of the server stand-in. All public work runs under one lock. */
final class Backend {

    // ------------------------------------------------------------------ error codes
    /** hmac or channel does not match. */
    static final int E_SIGNATURE = 1;
    /** data missing, not JSON, or a required field empty or invalid. */
    static final int E_DATA = 2;
    /** wrong username or password. */
    static final int E_LOGIN = 3;
    /** mobile number already registered. */
    static final int E_MOBILE_TAKEN = 4;
    /** mobile number not registered. */
    static final int E_MOBILE_UNKNOWN = 5;
    /** upload without its file part. */
    static final int E_UPLOAD = 6;
    /** SMS code wrong or not requested. */
    static final int E_SMS_CODE = 7;
    /** username already taken. */
    static final int E_USERNAME_TAKEN = 8;
    /** mobile number not verified by SMS before registering. */
    static final int E_NOT_VERIFIED = 9;
    /** the thing asked for does not exist (tour, snapshot, agent, order, request, channel, invite code, coupon...). */
    static final int E_NOT_FOUND = 10;
    /** the thing exists but belongs to someone else (not a member of the channel, not your order...). */
    static final int E_FORBIDDEN = 11;
    /** token expired or logged out: the app logs in again by itself. */
    static final int E_TOKEN = 12;
    /** the order is not in a state that allows this (rating an order that is not waiting for a rating). */
    static final int E_STATE = 13;
    /** no user with that username (user search). */
    static final int E_USER_NOT_FOUND = 50;

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String why) {
            super(why);
            this.code = code;
        }
    }

    /** One file part of a multipart request. */
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** A static file or image: bytes and content type. */
    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    // ------------------------------------------------------------------ entities
    static final class User {
        int id;
        String username, pwd, mobile, email = "", nickname, gender = "";
        String avatarCat = "", avatarKey = "";
        String token;
        String deviceToken = "";
        String registerDt;
        int agentId = -1;
    }

    static final class Channel {
        int id;
        String type;
        String topic = "";
        String code = "";
        final Set<Integer> members = new LinkedHashSet<Integer>();
        int consultProduct = -1;
    }

    static final class Msg {
        int id, channel, sender;
        String content, sentDt;
    }

    static final class Snapshot {
        int id, productId;
        String cTime, expiry, remarks;
    }

    static final class TalkRequest {
        int id, userId, status;
        String createDt, departure, numDays, source;
        String soundCat = "", soundKey = "";
        List<String> destinations = new ArrayList<String>();
        Map<String, Object> details = new LinkedHashMap<String, Object>();
    }

    static final class Response {
        int id, requestId, agentId, snapshotId, channelId = -1;
        String text;
    }

    static final class Order {
        String code;
        int userId, productId, snapshotId, agentId, channelId, status, numPeople;
        String departure, createDt, documentNo, agentDocumentNo;
        int termsChecked;
        List<Map<String, Object>> travellers = new ArrayList<Map<String, Object>>();
        Set<Integer> insurance = new LinkedHashSet<Integer>();
    }

    static final class Coupon {
        String code, name, expiryDt, importDt = "", redeemDt = "";
        double value;
        int ownerId = -1;
        String orderCode;
    }

    static final class Rating {
        int id, productId, agentId, userId;
        String orderCode = "", dt;
        int[] scores;
        List<String> comments = new ArrayList<String>();
        List<String> imageKeys = new ArrayList<String>();
    }

    // ------------------------------------------------------------------ state
    private final Object lock = new Object();
    private final String httpRoot;
    private final String fileRoot;
    private final String imagePath;

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Set<String> verifiedMobiles = new LinkedHashSet<String>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    private final List<Msg> messages = new ArrayList<Msg>();
    private final Map<Integer, Snapshot> snapshots = new LinkedHashMap<Integer, Snapshot>();
    private final Map<Integer, TalkRequest> requests = new LinkedHashMap<Integer, TalkRequest>();
    private final Map<Integer, Response> responses = new LinkedHashMap<Integer, Response>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
    private final List<Rating> ratings = new ArrayList<Rating>();
    private final Map<String, Blob> uploads = new HashMap<String, Blob>();
    private final Map<String, Integer> uploadOwners = new HashMap<String, Integer>();
    private final Map<String, Blob> generated = new HashMap<String, Blob>();
    private final Map<Integer, Integer> views = new HashMap<Integer, Integer>();
    private String minVersion = "1.0";
    private String currentVersion = "1.0";

    private int nextUser = 10001, nextChannel = 1, nextMsg = 1, nextSnapshot = 1, nextRequest = 1, nextResponse = 1,
            nextOrder = 1, nextRating = 1;
    private final SecureRandom random = new SecureRandom();

    Backend(String httpRoot, String fileRoot, String imagePath) {
        this.httpRoot = httpRoot;
        this.fileRoot = fileRoot;
        this.imagePath = imagePath;
        seed();
    }

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true"); // pictures are drawn without a display
        }
    }

    static void log(String s) {
        System.out.println("[stub-server] " + s);
    }

    // ------------------------------------------------------------------ time helpers
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String day(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    private static String addDays(String ymd, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(ymd));
            c.add(Calendar.DAY_OF_MONTH, days);
            return f.format(c.getTime());
        } catch (ParseException e) {
            return ymd;
        }
    }

    private static long dt(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private String newInviteCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(abc.charAt(random.nextInt(abc.length())));
            }
            if (channelByCode(sb.toString()) == null) {
                return sb.toString();
            }
        }
    }

    // ------------------------------------------------------------------ seed
    private void seed() {
        for (Seed.Agent a : Seed.AGENTS) {
            User u = addUser(a.contactId, a.code.toLowerCase(Locale.US) + "_service", "service123", "86-1000000000" + a.id,
                    a.name + "客服", "");
            u.agentId = a.id;
        }
        User demo = addUser(10001, "demo", "demo123", "86-13800000000", "小明", "M");
        demo.email = "demo@example.com";
        User lily = addUser(10002, "lily", "lily123", "86-13900000000", "丽丽", "F");
        nextUser = 10003;

        Channel pr = newChannel("pr", "", demo.id, lily.id);
        postMessage(pr, lily.id, "你好！周末一起去杭州吗？");
        postMessage(pr, demo.id, "好啊，我看看西湖三日游[tt_emoji:1:]");
        Channel group = newChannel("cr", "周末出游群", demo.id, lily.id);
        group.code = "HIKE88";
        postMessage(group, demo.id, "欢迎加入周末出游群！");

        for (Seed.Product p : Seed.PRODUCTS) {
            views.put(p.id, Seed.seedViews(p.id));
        }

        // orders of the demo user, one in each stage
        createOrder(demo.id, 101, 100, 2, day(30));
        Order paid = createOrder(demo.id, 105, 300, 2, day(20));
        paid.insurance.add(3);
        Order toRate = createOrder(demo.id, 103, 600, 1, day(-20));
        toRate.travellers.add(traveller("小明", "王", "M", "1990-05-01", "身份证", "110101199005010011", "", "13800000000"));
        toRate.termsChecked = 1;
        Order rated = createOrder(demo.id, 102, 700, 2, day(-60));
        rated.termsChecked = 1;

        // coupons: one of the demo user's in use on an order, one unused
        Coupon used = addCoupon("DEMO-USED50", "新用户立减50元", 50, day(200), demo.id);
        used.importDt = day(-70) + " 10:00:00";
        used.redeemDt = day(-65) + " 12:00:00";
        used.orderCode = rated.code;
        Coupon valid = addCoupon("DEMO-GIFT80", "老用户回馈80元", 80, day(60), demo.id);
        valid.importDt = day(-5) + " 09:30:00";

        // ratings
        addRating(101, lily.id, "", new int[] {5, 5, 4, 5, 4}, "西湖真美，行程安排得很好", day(-40));
        addRating(101, demo.id, "", new int[] {4, 4, 4, 3, 4}, "导游讲解很细致", day(-30));
        addRating(105, lily.id, "", new int[] {5, 5, 5, 4, 5}, "孩子玩得很开心", day(-25));
        addRating(102, demo.id, rated.code, new int[] {5, 4, 5, 5, 5}, "火锅太好吃了！", day(-50));
    }

    private User addUser(int id, String username, String pwd, String mobile, String nickname, String gender) {
        User u = new User();
        u.id = id;
        u.username = username;
        u.pwd = pwd;
        u.mobile = mobile;
        u.nickname = nickname;
        u.gender = gender;
        u.registerDt = now();
        users.put(id, u);
        return u;
    }

    private Coupon addCoupon(String code, String name, double value, String expiry, int owner) {
        Coupon c = new Coupon();
        c.code = code;
        c.name = name;
        c.value = value;
        c.expiryDt = expiry + " 23:59:59";
        c.ownerId = owner;
        coupons.put(code, c);
        return c;
    }

    private void addRating(int productId, int userId, String orderCode, int[] scores, String overall, String date) {
        Rating r = new Rating();
        r.id = nextRating++;
        r.productId = productId;
        r.agentId = Seed.product(productId).agentId;
        r.userId = userId;
        r.orderCode = orderCode;
        r.scores = scores;
        r.dt = date + " 18:00:00";
        r.comments.add(overall);
        for (int i = 1; i < 5; i++) {
            r.comments.add("");
        }
        ratings.add(r);
    }

    private static Map<String, Object> traveller(String first, String last, String gender, String dob, String idType,
            String idNo, String imgKey, String contact) {
        return J.o("firstname", first, "lastname", last, "gender", gender, "dob", dob, "id_type", idType, "id_no", idNo,
                "id_imgkey", imgKey, "contact", contact);
    }

    private Channel newChannel(String type, String topic, int... members) {
        Channel c = new Channel();
        c.id = nextChannel++;
        c.type = type;
        c.topic = topic;
        if (type.equals("cr")) {
            c.code = newInviteCode();
        }
        for (int m : members) {
            c.members.add(m);
        }
        channels.put(c.id, c);
        return c;
    }

    private Msg postMessage(Channel c, int sender, String content) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.channel = c.id;
        m.sender = sender;
        m.content = content;
        m.sentDt = now();
        messages.add(m);
        return m;
    }

    private Snapshot newSnapshot(int productId, String remarks) {
        Snapshot s = new Snapshot();
        s.id = nextSnapshot++;
        s.productId = productId;
        s.cTime = now();
        s.expiry = day(30);
        s.remarks = remarks;
        snapshots.put(s.id, s);
        return s;
    }

    private String productCard(Snapshot s) {
        Map<String, Object> card = J.o("content", J.o(
                "product", J.o("name", Seed.product(s.productId).name),
                "snapshot", J.o("id", s.id, "c_time", s.cTime)));
        return "[tt_selftype:" + J.str(card) + ":]";
    }

    // ------------------------------------------------------------------ test-facing operations
    String smsCode(String purpose, String mobile) {
        synchronized (lock) {
            return smsCodes.get(purpose + ":" + mobile);
        }
    }

    void expireToken(int userId) {
        synchronized (lock) {
            User u = users.get(userId);
            if (u != null && u.token != null) {
                u.token = "expired-" + randomHex(24);
            }
        }
    }

    int userId(String username) {
        synchronized (lock) {
            User u = userByName(username);
            return u == null ? -1 : u.id;
        }
    }

    String token(int userId) {
        synchronized (lock) {
            User u = users.get(userId);
            return u == null ? null : u.token;
        }
    }

    void setVersions(String min, String current) {
        synchronized (lock) {
            minVersion = min;
            currentVersion = current;
        }
    }

    /** Creates an order of a user for a product (as the agent would), with its chat channel. */
    Order createOrder(int userId, int productId, int status, int numPeople, String departure) {
        synchronized (lock) {
            Seed.Product p = Seed.product(productId);
            Seed.Agent a = Seed.agent(p.agentId);
            Order o = new Order();
            o.code = "TT" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())
                    + String.format(Locale.US, "%04d", nextOrder++);
            o.userId = userId;
            o.productId = productId;
            o.agentId = a.id;
            o.status = status;
            o.numPeople = numPeople;
            o.departure = departure;
            String booked = addDays(departure, -14);
            o.createDt = booked.compareTo(day(0)) < 0 ? booked + " 10:00:00" : now();
            o.documentNo = "DOC-" + o.code;
            o.agentDocumentNo = a.code + "-" + o.code.substring(2);
            o.snapshotId = newSnapshot(productId, "订单 " + o.code + " 的产品快照").id;
            Channel c = null;
            for (Channel x : channels.values()) {
                if (x.type.equals("cr") && x.members.contains(userId) && x.members.contains(a.contactId)
                        && x.consultProduct == -1 && x.topic.startsWith(a.name)) {
                    c = x;
                }
            }
            if (c == null) {
                c = newChannel("cr", a.name + "订单沟通", userId, a.contactId);
            }
            o.channelId = c.id;
            orders.put(o.code, o);
            return o;
        }
    }

    String orderCodeOf(int userId, int productId) {
        synchronized (lock) {
            for (Order o : orders.values()) {
                if (o.userId == userId && o.productId == productId) {
                    return o.code;
                }
            }
            return null;
        }
    }

    /** Adds an agent's response to a request (as the agent would). Returns the response id. */
    int respond(int requestId, int agentId, int productId, String text) {
        synchronized (lock) {
            TalkRequest r = requests.get(requestId);
            if (r == null || Seed.agent(agentId) == null || Seed.product(productId) == null) {
                return -1;
            }
            return addResponse(r, agentId, productId, text).id;
        }
    }

    /** Sends a message into a channel as a user (for instance as an agent's contact). Returns the message id. */
    int sendAs(int userId, int channelId, String content) {
        synchronized (lock) {
            Channel c = channels.get(channelId);
            if (c == null || !c.members.contains(userId)) {
                return -1;
            }
            return postMessage(c, userId, content).id;
        }
    }

    byte[] uploaded(String catSlashKey) {
        synchronized (lock) {
            Blob b = uploads.get(catSlashKey);
            return b == null ? null : b.bytes;
        }
    }

    // ------------------------------------------------------------------ lookups
    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private Channel channelByCode(String code) {
        for (Channel c : channels.values()) {
            if (c.type.equals("cr") && c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    private Channel memberChannel(User u, int id) {
        Channel c = channels.get(id);
        if (c == null) {
            throw new ApiError(E_NOT_FOUND, "no channel " + id);
        }
        if (!c.members.contains(u.id)) {
            throw new ApiError(E_FORBIDDEN, "not a member of channel " + id);
        }
        return c;
    }

    private Order myOrder(User u, Map<String, Object> d) {
        String code = J.s(d, "code", "");
        if (code.isEmpty()) {
            throw new ApiError(E_DATA, "no order code");
        }
        Order o = orders.get(code);
        if (o == null) {
            throw new ApiError(E_NOT_FOUND, "no order " + code);
        }
        if (o.userId != u.id) {
            throw new ApiError(E_FORBIDDEN, "order " + code + " is not yours");
        }
        return o;
    }

    private static String need(Map<String, Object> d, String key) {
        String v = J.s(d, key, "").trim();
        if (v.isEmpty()) {
            throw new ApiError(E_DATA, "missing " + key);
        }
        return v;
    }

    // ------------------------------------------------------------------ JSON of the entities
    private Object userJson(User u) {
        Object img = u.avatarKey.isEmpty() ? "" : J.o("cat", u.avatarCat, "image_key", u.avatarKey);
        return J.o("id", u.id, "nickname", u.nickname, "profile_img", img);
    }

    private Map<String, Object> msgJson(Msg m) {
        return J.o("msg_id", m.id, "channel_id", m.channel, "status", 1, "content", m.content, "sent_dt", m.sentDt,
                "sender", userJson(users.get(m.sender)));
    }

    private Map<String, Object> agentJson(Seed.Agent a) {
        return J.o("id", a.id, "code", a.code, "name_zh_CN", a.name, "update_dt", a.updateDt);
    }

    private Map<String, Object> productDetails(Seed.Product p) {
        List<Object> terms = J.a(
                J.o("title", "费用包含", "content", "行程中所列景点首道门票、全程酒店住宿（双人标准间）、行程内用餐、"
                        + "空调旅游车及持证导游服务。"),
                J.o("title", "退改规则", "content", "出发前7天以上取消全额退款；出发前3至7天取消收取团费的20%；"
                        + "出发前3天内取消收取团费的50%。"),
                J.o("title", "安全须知", "content", "请遵守当地法律法规与导游安排，妥善保管个人财物。"));
        List<String> spotNames = new ArrayList<String>();
        for (int s : p.spots) {
            spotNames.add(Seed.spot(s).name);
        }
        Seed.Division city = Seed.division(p.divisions.get(0));
        List<Object> itinerary = new ArrayList<Object>();
        for (int d = 1; d <= p.numDays; d++) {
            String text;
            if (d == 1) {
                text = "抵达" + city.zhCN + "，导游接机，入住酒店，自由活动。";
            } else if (d == p.numDays) {
                text = "早餐后自由活动，送机返程，结束愉快旅程。";
            } else {
                text = "全天游览" + String.join("、", spotNames) + "，午餐品尝当地特色。";
            }
            itinerary.add(J.o("day", d, "details", text));
        }
        List<Object> prices = J.a(
                J.o("opt", 1, "currency", p.currency, "price", money(p.minPrice), "unit_zh_CN", "人",
                        "min_num_people", 2, "max_num_people", "", "remarks", "成人，两人同行"),
                J.o("opt", 2, "currency", p.currency, "price", money(p.maxPrice), "unit_zh_CN", "人",
                        "min_num_people", 1, "max_num_people", 1, "remarks", "单人出行，含单房差"));
        List<Object> images = J.a(
                J.o("image_key", p.thumbKey(), "is_thumbnail", 1),
                J.o("image_key", "p" + p.id + "_1.png", "is_thumbnail", 0),
                J.o("image_key", "p" + p.id + "_2.png", "is_thumbnail", 0));
        Map<String, Object> base = J.o("num_days", p.numDays, "type", "tour", "code", p.code(), "name_zh_CN", p.name,
                "keywords", p.keywords, "description", p.shortDesc,
                "description_long", p.shortDesc + "。" + p.name + "由" + p.agentName() + "精心设计，共" + p.numDays
                        + "天，游览" + String.join("、", spotNames) + "。",
                "agent", agentJson(Seed.agent(p.agentId)), "general_terms", terms);
        return J.o("id", p.id, "base", base, "itinerary", itinerary, "price", prices,
                "image", J.o("cat", "product", "all", images));
    }

    private Map<String, Object> snapshotJson(Snapshot s) {
        return J.o("id", s.id, "expiry", s.expiry, "remarks", s.remarks, "c_time", s.cTime,
                "product", productDetails(Seed.product(s.productId)));
    }

    private Map<String, Object> ratingJson(Rating r) {
        User u = users.get(r.userId);
        Map<String, Object> by = J.o("nickname", u.nickname, "profile_img",
                u.avatarKey.isEmpty() ? J.o() : J.o("cat", u.avatarCat, "image_key", u.avatarKey));
        double sum = 0;
        for (int s : r.scores) {
            sum += s;
        }
        double score = Math.round(sum / r.scores.length * 10) / 10.0;
        return J.o("id", r.id, "evaluate_dt", r.dt, "evaluate_by", by, "rating", score,
                "scores", J.a(r.scores[0], r.scores[1], r.scores[2], r.scores[3], r.scores[4]),
                "comments", new ArrayList<Object>(r.comments),
                "image", J.o("cat", "evaluation", "keys", new ArrayList<Object>(r.imageKeys)));
    }

    private double unitPrice(Seed.Product p) {
        double rate = 100;
        for (Seed.Rate r : Seed.RATES) {
            if (r.currency.equals(p.currency)) {
                rate = r.rate;
            }
        }
        return Math.round(p.minPrice * rate) / 100.0;
    }

    private double[] orderPrices(Order o) {
        double order = unitPrice(Seed.product(o.productId)) * o.numPeople;
        double insurance = 0;
        int people = Math.max(o.numPeople, o.travellers.size());
        for (int id : o.insurance) {
            insurance += Seed.insurance(id).price * people;
        }
        double coupon = 0;
        for (Coupon c : coupons.values()) {
            if (o.code.equals(c.orderCode)) {
                coupon += c.value;
            }
        }
        return new double[] {order, insurance, coupon, Math.max(0, order + insurance - coupon)};
    }

    private Map<String, Object> orderJson(Order o) {
        Seed.Product p = Seed.product(o.productId);
        double[] prices = orderPrices(o);
        return J.o("code", o.code, "bound_type", p.boundType, "departure_dt", o.departure,
                "return_dt", addDays(o.departure, p.numDays - 1), "status", o.status, "terms_checked", o.termsChecked,
                "travelers_confirmed", o.travellers.isEmpty() ? 0 : 1, "include_insurance", o.insurance.isEmpty() ? 0 : 1,
                "num_people", o.numPeople, "channel", o.channelId,
                "agent", J.o("id", p.agentId, "name_zh_CN", p.agentName()),
                "info", J.o("order_name", p.name, "order_documentno", o.documentNo, "agent_documentno", o.agentDocumentNo,
                        "create_dt", o.createDt),
                "price", J.o("order_price", money(prices[0]), "insurance_price", money(prices[1]), "coupon_deduction",
                        money(prices[2]), "total_price", money(prices[3])));
    }

    private Map<String, Object> orderDetailsJson(Order o) {
        Map<String, Object> m = orderJson(o);
        m.put("products", J.a(snapshotJson(snapshots.get(o.snapshotId))));
        m.put("travelers", new ArrayList<Object>(o.travellers));
        List<Object> ins = new ArrayList<Object>();
        for (int id : o.insurance) {
            ins.add(insuranceJson(Seed.insurance(id)));
        }
        m.put("insurance", ins);
        List<Object> cs = new ArrayList<Object>();
        for (Coupon c : coupons.values()) {
            if (o.code.equals(c.orderCode)) {
                cs.add(couponJson(c));
            }
        }
        m.put("coupons", cs);
        return m;
    }

    private Map<String, Object> insuranceJson(Seed.InsurancePlan p) {
        return J.o("option_id", p.optionId, "bound_type", p.boundType, "agent_id", Seed.INSURER_ID,
                "agent_name", Seed.INSURER_NAME, "plan_id", p.planId, "plan_code", p.planCode, "plan_name", p.planName,
                "price", money(p.price), "resources", J.o(
                        "coverage", fileRoot + "insurance/" + p.optionId + "_coverage.html",
                        "spec", fileRoot + "insurance/" + p.optionId + "_spec.html"));
    }

    private Map<String, Object> couponJson(Coupon c) {
        return J.o("code", c.code, "name", c.name, "value", money(c.value), "expiry_dt", c.expiryDt,
                "import_dt", c.importDt, "redeem_dt", c.redeemDt);
    }

    private Map<String, Object> requestJson(TalkRequest r) {
        int n = 0;
        for (Response x : responses.values()) {
            if (x.requestId == r.id) {
                n++;
            }
        }
        return J.o("id", r.id, "num_response", n, "create_dt", r.createDt, "status", r.status,
                "departure", r.departure, "num_days", r.numDays, "source", r.source,
                "sound", J.o("cat", r.soundCat, "key", r.soundKey),
                "destinations", new ArrayList<Object>(r.destinations), "details", r.details);
    }

    // ------------------------------------------------------------------ the request entry point
    /**
     * Answers one API call. name is the app's string name of the path (e.g. api_account_login);
     * data the decoded JSON of the "data" field. Returns msgDesc; throws ApiError for an error code.
     */
    Object handle(String name, Map<String, Object> data, Map<String, Upload> files) {
        synchronized (lock) {
            if (name.startsWith("api_update_")) {
                return sync(name, data);
            }
            switch (name) {
                // ---------------- account, no auth
                case "api_account_login":
                    return login(data);
                case "api_account_sms_generate":
                    return smsSend(data, "register");
                case "api_account_profile_pwd_sms":
                    return smsSend(data, "password");
                case "api_account_sms_verify":
                    return smsVerify(data);
                case "api_account_register":
                    return register(data);
                case "api_account_profile_pwd_reset":
                    return passwordReset(data);
                // ---------------- catalogue, no auth
                case "api_agent_details":
                    return agentDetails(data);
                case "api_tour_details":
                    return tourDetails(data);
                case "api_product_snapshot":
                    return snapshot(data);
                case "api_theme_products":
                    return themeProducts(data);
                case "api_tour_ratings":
                    return tourRatings(data);
                default:
                    break;
            }
            User u = auth(data);
            switch (name) {
                case "api_account_logout":
                    u.token = null;
                    return "";
                case "api_account_update":
                    u.nickname = J.s(data, "nickname", u.nickname);
                    u.gender = J.s(data, "gender", u.gender);
                    u.email = J.s(data, "email", u.email);
                    return userLoginJson(u);
                case "api_account_profile_upload": {
                    String key = store(u, J.s(data, "cat", "profile"), files.get("imagefile"));
                    u.avatarCat = J.s(data, "cat", "profile");
                    u.avatarKey = key;
                    return J.o("cat", u.avatarCat, "image_key", key);
                }
                case "api_system_image_upload":
                case "api_message_channel_send_pic": {
                    String cat = J.s(data, "cat", name.equals("api_system_image_upload") ? "evaluation" : "channel");
                    return J.o("cat", cat, "image_key", store(u, cat, files.get("imagefile")));
                }
                case "api_order_traveller_pic": {
                    String cat = J.s(data, "cat", "traveldoc");
                    return J.o("cat", cat, "image_key", store(u, cat, files.get("imagefile")));
                }
                case "api_credit_fetch":
                    return credit(u);
                case "api_system_keepalive":
                    return keepAlive(u, data);
                // ---------------- messages
                case "api_message_channel":
                    return channelList(u);
                case "api_message_get":
                    return fetchMessages(u, data);
                case "api_message_channel_send": {
                    Channel c = memberChannel(u, J.i(data, "channel", -1));
                    String msg = J.s(data, "msg", "");
                    if (msg.isEmpty()) {
                        throw new ApiError(E_DATA, "empty message");
                    }
                    return msgJson(postMessage(c, u.id, msg));
                }
                case "api_message_cr_create":
                    return createGroup(u, data);
                case "api_message_cr_join": {
                    Channel c = channelByCode(need(data, "code"));
                    if (c == null) {
                        throw new ApiError(E_NOT_FOUND, "no group with that invite code");
                    }
                    c.members.add(u.id);
                    return J.o("channel", c.id, "code", c.code, "topic", c.topic);
                }
                case "api_message_pr_initiate":
                    return privateChannel(u, data);
                case "api_message_pr_search": {
                    User found = userByName(need(data, "username"));
                    if (found == null) {
                        throw new ApiError(E_USER_NOT_FOUND, "no user " + data.get("username"));
                    }
                    return userJson(found);
                }
                case "api_product_request":
                    return consultAgent(u, data);
                // ---------------- requests
                case "api_talkie_form_submit":
                    return talkie(u, data, null);
                case "api_talkie_sound_upload": {
                    Upload f = files.get("soundfile");
                    if (f == null || f.bytes.length == 0) {
                        throw new ApiError(E_UPLOAD, "no soundfile");
                    }
                    return talkie(u, data, f);
                }
                case "api_request_fetch": {
                    List<Object> out = new ArrayList<Object>();
                    List<TalkRequest> mine = new ArrayList<TalkRequest>();
                    for (TalkRequest r : requests.values()) {
                        if (r.userId == u.id) {
                            mine.add(r);
                        }
                    }
                    Collections.reverse(mine);
                    for (TalkRequest r : mine) {
                        out.add(requestJson(r));
                    }
                    return out;
                }
                case "api_request_response":
                    return responseList(u, data);
                case "api_request_accept":
                    return acceptResponse(u, data);
                // ---------------- orders
                case "api_order_fetch": {
                    List<Object> out = new ArrayList<Object>();
                    List<Order> mine = new ArrayList<Order>();
                    for (Order o : orders.values()) {
                        if (o.userId == u.id) {
                            mine.add(o);
                        }
                    }
                    Collections.reverse(mine);
                    for (Order o : mine) {
                        out.add(orderJson(o));
                    }
                    return out;
                }
                case "api_order_fetch_channel":
                    return channelOrders(u, data);
                case "api_order_details":
                    return orderDetailsJson(myOrder(u, data));
                case "api_order_terms_agree": {
                    Order o = myOrder(u, data);
                    o.termsChecked = J.i(data, "checked", 1) > 0 ? 1 : 0;
                    return orderJson(o);
                }
                case "api_order_insurance_fetch": {
                    Order o = myOrder(u, data);
                    List<Object> out = new ArrayList<Object>();
                    for (Seed.InsurancePlan p : Seed.INSURANCE) {
                        if (p.boundType.equals(Seed.product(o.productId).boundType)) {
                            out.add(insuranceJson(p));
                        }
                    }
                    return out;
                }
                case "api_order_insurance_upload":
                    return pickInsurance(u, data);
                case "api_order_traveller":
                    return uploadTravellers(u, data);
                case "api_order_rating_submit":
                    return rateOrder(u, data);
                // ---------------- coupons
                case "api_coupon_fetch": {
                    List<Object> out = new ArrayList<Object>();
                    for (Coupon c : coupons.values()) {
                        if (c.ownerId == u.id) {
                            out.add(couponJson(c));
                        }
                    }
                    return out;
                }
                default:
                    throw new ApiError(E_NOT_FOUND, "no endpoint " + name);
            }
        }
    }

    private User auth(Map<String, Object> data) {
        User u = users.get(J.i(data, "id", -1));
        String token = J.s(data, "token", "");
        if (u == null || u.token == null || !u.token.equals(token)) {
            throw new ApiError(E_TOKEN, "token expired or not logged in");
        }
        return u;
    }

    /** The user when the request carries a valid id and token, else null (endpoints where login is optional). */
    private User optionalAuth(Map<String, Object> data) {
        if (!data.containsKey("token")) {
            return null;
        }
        return auth(data);
    }

    // ------------------------------------------------------------------ sync
    private Object sync(String name, Map<String, Object> data) {
        String update = J.s(data, "update", "20000101000000");
        long since;
        try {
            since = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(update).getTime();
        } catch (ParseException e) {
            throw new ApiError(E_DATA, "bad update time " + update);
        }
        int offset = Math.max(0, J.i(data, "offset", 0));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        switch (name) {
            case "api_update_rate":
                for (Seed.Rate r : Seed.RATES) {
                    if (dt(r.updateDt) > since) {
                        rows.add(J.o("code", r.currency, "rate", r.rate, "update_dt", r.updateDt));
                    }
                }
                return rows;
            case "api_update_agent":
                for (Seed.Agent a : Seed.AGENTS) {
                    if (dt(a.updateDt) > since) {
                        rows.add(agentJson(a));
                    }
                }
                return page(rows, offset);
            case "api_update_division":
                for (Seed.Division d : Seed.DIVISIONS) {
                    if (dt(d.updateDt) > since) {
                        rows.add(J.o("upper_id", d.upper(), "lower_id", d.lower(), "d1", d.d1, "d2", d.d2, "d3", d.d3,
                                "d4", d.d4, "name_zh_TW", d.zhTW, "name_zh_CN", d.zhCN, "name_en_US", d.enUS,
                                "name_pinyin", d.pinyin, "update_dt", d.updateDt));
                    }
                }
                return page(rows, offset);
            case "api_update_spot":
                for (Seed.Spot s : Seed.SPOTS) {
                    if (dt(s.updateDt) > since) {
                        rows.add(J.o("id", s.id, "division_upper", s.division.upper(), "division_lower",
                                s.division.lower(), "name_zh_CN", s.name, "update_dt", s.updateDt));
                    }
                }
                return page(rows, offset);
            case "api_update_product":
                for (Seed.Product p : Seed.PRODUCTS) {
                    if (dt(p.updateDt) > since) {
                        List<Object> divs = new ArrayList<Object>();
                        for (int[] d : p.divisionPairs()) {
                            divs.add(J.o("division_upper", d[0], "division_lower", d[1]));
                        }
                        rows.add(J.o("id", p.id, "num_days", p.numDays, "name_zh_CN", p.name, "priority", p.priority,
                                "agent_id", p.agentId, "agent_name", p.agentName(), "image_thumb", p.thumbKey(),
                                "short_desc", p.shortDesc, "keywords", p.keywords, "currency", p.currency,
                                "max_price", p.maxPrice, "min_price", p.minPrice, "status", p.status,
                                "update_dt", p.updateDt, "categories", new ArrayList<Object>(p.categories),
                                "divisions", divs, "spots", new ArrayList<Object>(p.spots)));
                    }
                }
                return page(rows, offset);
            case "api_update_advertisement": {
                List<Object> ads = new ArrayList<Object>();
                for (String[] a : Seed.ADS) {
                    ads.add(J.o("id", Integer.parseInt(a[0]), "banner", httpRoot + imagePath + "ad/" + a[1],
                            "url", fileRoot + a[2], "content", a[3]));
                }
                return ads;
            }
            case "api_update_theme": {
                List<Object> themes = new ArrayList<Object>();
                for (Seed.Theme t : Seed.THEMES) {
                    themes.add(J.o("id", t.id, "topic_zh_TW", t.zhTW, "topic_zh_CN", t.zhCN, "topic_en_US", t.enUS,
                            "banner_img", J.o("thumbnail", t.bannerKey)));
                }
                return themes;
            }
            case "api_update_recommendation":
                return J.o("products", new ArrayList<Object>(Seed.RECOMMENDED));
            case "api_update_recommendation_month":
                return J.o("banner", httpRoot + imagePath + "banner/" + Seed.MONTH_BANNER_KEY,
                        "products", new ArrayList<Object>(Seed.MONTH_PICKS));
            case "api_update_homepage_style": {
                Map<String, Object> colors = new LinkedHashMap<String, Object>();
                for (Object[] c : Seed.STYLE) {
                    colors.put((String) c[0], J.o("red", c[1], "green", c[2], "blue", c[3], "alpha", c[4]));
                }
                return J.o("maincolor", colors);
            }
            default:
                throw new ApiError(E_NOT_FOUND, "no sync " + name);
        }
    }

    /** Pages of 100 rows, the batch size DataSyncTask expects; rows in update order. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, int offset) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return a.get("update_dt").toString().compareTo(b.get("update_dt").toString());
            }
        });
        int from = Math.min(offset, sorted.size());
        int to = Math.min(from + 100, sorted.size());
        return new ArrayList<Map<String, Object>>(sorted.subList(from, to));
    }

    // ------------------------------------------------------------------ account
    private Map<String, Object> userLoginJson(User u) {
        Object img = u.avatarKey.isEmpty() ? "" : J.o("cat", u.avatarCat, "image_key", u.avatarKey);
        return J.o("id", u.id, "token", u.token == null ? "" : u.token, "username", u.username,
                "nickname", u.nickname, "gender", u.gender, "mobile", u.mobile, "email", u.email, "profile_img", img);
    }

    private Object login(Map<String, Object> d) {
        String name = J.s(d, "username", "");
        String pwd = J.s(d, "pwd", "");
        if (name.isEmpty() || pwd.isEmpty()) {
            throw new ApiError(E_DATA, "username or pwd empty");
        }
        User u = userByName(name);
        if (u == null || !u.pwd.equals(pwd)) {
            throw new ApiError(E_LOGIN, "wrong username or password");
        }
        u.token = randomHex(32);
        u.deviceToken = J.s(d, "device_token", "");
        log("login " + u.username + " (id " + u.id + ")");
        return userLoginJson(u);
    }

    private Object smsSend(Map<String, Object> d, String purpose) {
        String mobile = need(d, "mobile");
        User owner = userByMobile(mobile);
        if (purpose.equals("register") && owner != null) {
            throw new ApiError(E_MOBILE_TAKEN, "mobile registered");
        }
        if (purpose.equals("password") && owner == null) {
            throw new ApiError(E_MOBILE_UNKNOWN, "mobile not registered");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(purpose + ":" + mobile, code);
        log("SMS to " + mobile + " (" + purpose + "): code " + code);
        return "";
    }

    private Object smsVerify(Map<String, Object> d) {
        String mobile = need(d, "mobile");
        String code = need(d, "code");
        if (!code.equals(smsCodes.get("register:" + mobile))) {
            throw new ApiError(E_SMS_CODE, "wrong code");
        }
        smsCodes.remove("register:" + mobile);
        verifiedMobiles.add(mobile);
        return "";
    }

    private Object register(Map<String, Object> d) {
        String mobile = need(d, "mobile");
        String username = need(d, "username");
        String pwd = need(d, "pwd");
        if (userByMobile(mobile) != null) {
            throw new ApiError(E_MOBILE_TAKEN, "mobile registered");
        }
        if (!verifiedMobiles.contains(mobile)) {
            throw new ApiError(E_NOT_VERIFIED, "mobile not verified");
        }
        if (userByName(username) != null) {
            throw new ApiError(E_USERNAME_TAKEN, "username taken");
        }
        verifiedMobiles.remove(mobile);
        User u = addUser(nextUser++, username, pwd, mobile, username, "");
        Coupon welcome = addCoupon("WELCOME-" + u.id, "新用户立减50元", 50, day(180), u.id);
        welcome.importDt = now();
        log("registered " + username + " (id " + u.id + ", " + mobile + ")");
        return J.o("id", u.id, "username", u.username);
    }

    private Object passwordReset(Map<String, Object> d) {
        String mobile = need(d, "mobile");
        String code = need(d, "code");
        String pwd = need(d, "pwd");
        User u = userByMobile(mobile);
        if (u == null) {
            throw new ApiError(E_MOBILE_UNKNOWN, "mobile not registered");
        }
        if (!code.equals(smsCodes.get("password:" + mobile))) {
            throw new ApiError(E_SMS_CODE, "wrong code");
        }
        smsCodes.remove("password:" + mobile);
        u.pwd = pwd;
        return "";
    }

    private String store(User u, String cat, Upload f) {
        if (f == null || f.bytes.length == 0) {
            throw new ApiError(E_UPLOAD, "no file part");
        }
        String name = f.filename == null ? "" : f.filename.toLowerCase(Locale.US);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png";
        String key = randomHex(16) + ext;
        String type = ext.equals(".amr") ? "audio/amr" : ext.equals(".jpg") || ext.equals(".jpeg") ? "image/jpeg"
                : ext.equals(".png") ? "image/png" : "application/octet-stream";
        uploads.put(cat + "/" + key, new Blob(f.bytes, type));
        uploadOwners.put(cat + "/" + key, u.id);
        log("stored upload " + cat + "/" + key + " (" + f.bytes.length + " bytes) of user " + u.id);
        return key;
    }

    private Object credit(User u) {
        double spent = 0;
        for (Order o : orders.values()) {
            if (o.userId == u.id && o.status >= 200) {
                spent += orderPrices(o)[3];
            }
        }
        int points = 100 + (int) (spent / 10);
        String level = points < 300 ? "nm" : points < 800 ? "br" : points < 1500 ? "sv" : points < 3000 ? "gn" : "pl";
        String expiry = (Integer.parseInt(u.registerDt.substring(0, 4)) + 2) + "-12-31";
        return J.o("level", level, "points", points, "expiry", expiry, "redeem_url", fileRoot + "redeem.html");
    }

    private Object keepAlive(User u, Map<String, Object> data) {
        List<Object> latest = new ArrayList<Object>();
        for (Channel c : channels.values()) {
            if (!c.members.contains(u.id)) {
                continue;
            }
            int last = -1;
            for (Msg m : messages) {
                if (m.channel == c.id && m.sender != u.id) {
                    last = m.id;
                }
            }
            if (last > 0) {
                latest.add(J.o("channel", c.id, "latest_msg_id", last));
            }
        }
        return J.o("token", u.token, "latest_msg", latest);
    }

    // ------------------------------------------------------------------ messages
    private Object channelList(User u) {
        List<Object> cr = new ArrayList<Object>();
        List<Object> pr = new ArrayList<Object>();
        for (Channel c : channels.values()) {
            if (!c.members.contains(u.id)) {
                continue;
            }
            if (c.type.equals("cr")) {
                cr.add(J.o("channel", c.id, "topic", c.topic, "code", c.code));
            } else {
                for (int m : c.members) {
                    if (m != u.id) {
                        pr.add(J.o("channel", c.id, "receiver", userJson(users.get(m))));
                    }
                }
            }
        }
        return J.o("cr", cr, "pr", pr);
    }

    private Object fetchMessages(User u, Map<String, Object> d) {
        Channel c = memberChannel(u, J.i(d, "channel", -1));
        int first = J.i(d, "first", -1);
        int last = J.i(d, "last", -1);
        List<Object> out = new ArrayList<Object>();
        for (Msg m : messages) {
            if (m.channel == c.id && m.id > first && (last < 0 || m.id <= last)) {
                out.add(msgJson(m));
            }
        }
        return out;
    }

    private Object createGroup(User u, Map<String, Object> d) {
        String topic = need(d, "topic");
        int pm = J.i(d, "pm", -1);
        Channel c;
        if (pm > 0) {
            Channel from = memberChannel(u, pm);
            c = newChannel("cr", topic);
            c.members.addAll(from.members);
        } else {
            c = newChannel("cr", topic, u.id);
        }
        c.members.add(u.id);
        return J.o("channel", c.id, "code", c.code, "topic", c.topic);
    }

    private Object privateChannel(User u, Map<String, Object> d) {
        User r = users.get(J.i(d, "receiver", -1));
        if (r == null) {
            throw new ApiError(E_NOT_FOUND, "no user " + d.get("receiver"));
        }
        if (r.id == u.id) {
            throw new ApiError(E_DATA, "cannot talk to yourself");
        }
        for (Channel c : channels.values()) {
            if (c.type.equals("pr") && c.members.contains(u.id) && c.members.contains(r.id)) {
                return J.o("channel", c.id);
            }
        }
        return J.o("channel", newChannel("pr", "", u.id, r.id).id);
    }

    private Object consultAgent(User u, Map<String, Object> d) {
        Seed.Product p = Seed.product(J.i(d, "product", -1));
        if (p == null) {
            throw new ApiError(E_NOT_FOUND, "no product " + d.get("product"));
        }
        Seed.Agent a = Seed.agent(p.agentId);
        for (Channel c : channels.values()) {
            if (c.consultProduct == p.id && c.members.contains(u.id)) {
                return J.o("channel", c.id, "code", c.code, "topic", c.topic);
            }
        }
        Channel c = newChannel("cr", p.name, u.id, a.contactId);
        c.consultProduct = p.id;
        postMessage(c, a.contactId, "您好，我是" + a.name + "的客服，关于「" + p.name + "」有什么可以帮您？");
        postMessage(c, a.contactId, productCard(newSnapshot(p.id, "咨询报价")));
        return J.o("channel", c.id, "code", c.code, "topic", c.topic);
    }

    // ------------------------------------------------------------------ catalogue details
    private Object agentDetails(Map<String, Object> d) {
        Seed.Agent a = Seed.agent(J.i(d, "agent", -1));
        if (a == null) {
            throw new ApiError(E_NOT_FOUND, "no agent " + d.get("agent"));
        }
        User contact = users.get(a.contactId);
        return J.o("id", a.id, "code", a.code, "name_zh_CN", a.name, "intro", a.intro, "contact_id", contact.id,
                "contact_name", contact.nickname);
    }

    private Object tourDetails(Map<String, Object> d) {
        Seed.Product p = Seed.product(J.i(d, "id", -1));
        if (p == null) {
            throw new ApiError(E_NOT_FOUND, "no tour " + d.get("id"));
        }
        views.put(p.id, views.get(p.id) + 1);
        return productDetails(p);
    }

    private Object snapshot(Map<String, Object> d) {
        Snapshot s = snapshots.get(J.i(d, "id", -1));
        if (s == null) {
            throw new ApiError(E_NOT_FOUND, "no snapshot " + d.get("id"));
        }
        return snapshotJson(s);
    }

    private Object themeProducts(Map<String, Object> d) {
        Seed.Theme t = Seed.theme(J.i(d, "theme", -1));
        if (t == null) {
            throw new ApiError(E_NOT_FOUND, "no theme " + d.get("theme"));
        }
        return J.o("theme", t.id, "products", new ArrayList<Object>(t.products));
    }

    /** Ratings of a product, an agent or an order, newest first, pages of 10 from offset. */
    private Object tourRatings(Map<String, Object> d) {
        int offset = Math.max(0, J.i(d, "offset", 0));
        List<Rating> hits = new ArrayList<Rating>();
        if (d.containsKey("code")) {
            User u = optionalAuth(d);
            if (u == null) {
                throw new ApiError(E_TOKEN, "order ratings need login");
            }
            Order o = myOrder(u, d);
            for (Rating r : ratings) {
                if (r.orderCode.equals(o.code)) {
                    hits.add(r);
                }
            }
        } else if (d.containsKey("product")) {
            int id = J.i(d, "product", -1);
            if (Seed.product(id) == null) {
                throw new ApiError(E_NOT_FOUND, "no product " + id);
            }
            for (Rating r : ratings) {
                if (r.productId == id) {
                    hits.add(r);
                }
            }
        } else if (d.containsKey("agent")) {
            int id = J.i(d, "agent", -1);
            if (Seed.agent(id) == null) {
                throw new ApiError(E_NOT_FOUND, "no agent " + id);
            }
            for (Rating r : ratings) {
                if (r.agentId == id) {
                    hits.add(r);
                }
            }
        } else {
            throw new ApiError(E_DATA, "product, agent or code needed");
        }
        Collections.sort(hits, new Comparator<Rating>() {
            @Override
            public int compare(Rating a, Rating b) {
                int c = b.dt.compareTo(a.dt);
                return c != 0 ? c : b.id - a.id;
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (int i = offset; i < hits.size() && i < offset + 10; i++) {
            out.add(ratingJson(hits.get(i)));
        }
        return J.o("total", hits.size(), "evaluations", out);
    }

    // ------------------------------------------------------------------ requests and responses
    private Object talkie(User u, Map<String, Object> d, Upload sound) {
        TalkRequest r = new TalkRequest();
        List<int[]> locs = new ArrayList<int[]>();
        for (Object o : J.l(d, "locations")) {
            String[] parts = o.toString().split("-");
            try {
                int up = Integer.parseInt(parts[0]);
                int low = Integer.parseInt(parts[1]);
                Seed.Division div = Seed.division(up, low);
                if (div != null) {
                    locs.add(new int[] {up, low});
                    r.destinations.add(div.zhCN);
                }
            } catch (RuntimeException e) {
                throw new ApiError(E_DATA, "bad location " + o);
            }
        }
        List<Integer> spots = new ArrayList<Integer>();
        for (Object o : J.l(d, "spots")) {
            Seed.Spot s = Seed.spot(J.i(J.o("v", o), "v", -1));
            if (s != null) {
                spots.add(s.id);
                r.destinations.add(s.name);
            }
        }
        if (r.destinations.isEmpty()) {
            throw new ApiError(E_DATA, "no destination");
        }
        r.id = nextRequest++;
        r.userId = u.id;
        r.createDt = now();
        r.departure = J.s(d, "departure", "");
        String days = J.s(d, "num_days", "").trim();
        r.numDays = days.isEmpty() ? "-1" : days;
        r.status = 0;
        if (sound != null) {
            r.source = "sound";
            r.soundCat = J.s(d, "cat", "request");
            r.soundKey = store(u, r.soundCat, sound);
            r.details = J.o("customer_name", u.nickname, "num_people", "", "include_hotel", "0", "desc_hotel", "",
                    "include_car", "0", "desc_car", "", "include_guide", "0", "desc_guide", "", "include_ticket", "0",
                    "desc_ticket", "", "include_shopping", "0", "desc_shopping", "", "include_meal", "0", "desc_meal",
                    "", "remarks", "");
        } else {
            String name = need(d, "name");
            String people = need(d, "num_people");
            r.source = "form";
            r.details = J.o("customer_name", name, "num_people", people,
                    "include_hotel", J.b(d, "check_hotel") ? "1" : "0", "desc_hotel", J.s(d, "desc_hotel", ""),
                    "include_car", J.b(d, "check_car") ? "1" : "0", "desc_car", J.s(d, "desc_car", ""),
                    "include_guide", J.b(d, "check_guider") ? "1" : "0", "desc_guide", J.s(d, "desc_guider", ""),
                    "include_ticket", J.b(d, "check_ticket") ? "1" : "0", "desc_ticket", J.s(d, "desc_ticket", ""),
                    "include_shopping", J.b(d, "check_shopping") ? "1" : "0", "desc_shopping",
                    J.s(d, "desc_shopping", ""),
                    "include_meal", J.b(d, "check_meal") ? "1" : "0", "desc_meal", J.s(d, "desc_meal", ""),
                    "remarks", J.s(d, "remarks", ""));
        }
        requests.put(r.id, r);
        log("request " + r.id + " (" + r.source + ") of user " + u.id + " to " + r.destinations);
        autoRespond(r, locs, spots);
        return J.o("id", r.id);
    }

    /** The agents whose tours cover the requested places answer at once with their best matching tour. */
    private void autoRespond(TalkRequest r, List<int[]> locs, List<Integer> spots) {
        Map<Integer, Seed.Product> best = new LinkedHashMap<Integer, Seed.Product>();
        boolean outbound = false;
        for (int[] l : locs) {
            outbound |= (l[0] >> 16) != 0x0030;
        }
        for (Seed.Product p : Seed.PRODUCTS) {
            boolean match = false;
            for (int[] pd : p.divisionPairs()) {
                for (int[] l : locs) {
                    match |= pd[0] == l[0] && pd[1] == l[1];
                }
            }
            for (int s : spots) {
                match |= p.spots.contains(s);
            }
            if (match && (!best.containsKey(p.agentId) || best.get(p.agentId).priority < p.priority)) {
                best.put(p.agentId, p);
            }
        }
        if (best.isEmpty()) {
            for (Seed.Product p : Seed.PRODUCTS) {
                if (p.boundType.equals(outbound ? "outbound" : "inbound")
                        && (!best.containsKey(p.agentId) || best.get(p.agentId).priority < p.priority)) {
                    best.put(p.agentId, p);
                }
            }
        }
        for (Seed.Product p : best.values()) {
            addResponse(r, p.agentId, p.id, "您好！根据您的需求，" + p.agentName() + "推荐「" + p.name + "」，" + p.numDays
                    + "天行程，" + money(unitPrice(p)) + "元/人起，可按您的日期调整。");
        }
    }

    private Response addResponse(TalkRequest r, int agentId, int productId, String text) {
        Response x = new Response();
        x.id = nextResponse++;
        x.requestId = r.id;
        x.agentId = agentId;
        x.text = text;
        x.snapshotId = newSnapshot(productId, "回复需求 #" + r.id).id;
        responses.put(x.id, x);
        if (r.status == 0) {
            r.status = 1;
        }
        return x;
    }

    private Object responseList(User u, Map<String, Object> d) {
        TalkRequest r = requests.get(J.i(d, "request", -1));
        if (r == null) {
            throw new ApiError(E_NOT_FOUND, "no request " + d.get("request"));
        }
        if (r.userId != u.id) {
            throw new ApiError(E_FORBIDDEN, "request " + r.id + " is not yours");
        }
        Map<Integer, List<Object>> byAgent = new LinkedHashMap<Integer, List<Object>>();
        for (Response x : responses.values()) {
            if (x.requestId == r.id) {
                if (!byAgent.containsKey(x.agentId)) {
                    byAgent.put(x.agentId, new ArrayList<Object>());
                }
                byAgent.get(x.agentId).add(J.o("id", x.id, "response_txt", x.text, "accepted", x.channelId > 0 ? 1 : 0,
                        "snapshot", snapshotJson(snapshots.get(x.snapshotId))));
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<Integer, List<Object>> e : byAgent.entrySet()) {
            Seed.Agent a = Seed.agent(e.getKey());
            out.add(J.o("agent", J.o("id", a.id, "code", a.code, "name_zh_CN", a.name), "responses", e.getValue()));
        }
        return out;
    }

    private Object acceptResponse(User u, Map<String, Object> d) {
        Response x = responses.get(J.i(d, "response", -1));
        if (x == null) {
            throw new ApiError(E_NOT_FOUND, "no response " + d.get("response"));
        }
        TalkRequest r = requests.get(x.requestId);
        if (r.userId != u.id) {
            throw new ApiError(E_FORBIDDEN, "response " + x.id + " is not to your request");
        }
        Seed.Agent a = Seed.agent(x.agentId);
        Channel c = channels.get(x.channelId);
        if (c == null) {
            Snapshot s = snapshots.get(x.snapshotId);
            c = newChannel("cr", a.name + "：" + Seed.product(s.productId).name, u.id, a.contactId);
            x.channelId = c.id;
            postMessage(c, a.contactId, x.text);
            postMessage(c, a.contactId, productCard(s));
        }
        c.members.add(u.id);
        r.status = 2;
        return J.o("channel", c.id, "code", c.code, "topic", c.topic);
    }

    // ------------------------------------------------------------------ orders
    private Object channelOrders(User u, Map<String, Object> d) {
        Channel c = memberChannel(u, J.i(d, "channel", -1));
        Map<Integer, List<Object>> byAgent = new LinkedHashMap<Integer, List<Object>>();
        for (Order o : orders.values()) {
            if (o.channelId == c.id) {
                if (!byAgent.containsKey(o.agentId)) {
                    byAgent.put(o.agentId, new ArrayList<Object>());
                }
                byAgent.get(o.agentId).add(orderJson(o));
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<Integer, List<Object>> e : byAgent.entrySet()) {
            Seed.Agent a = Seed.agent(e.getKey());
            out.add(J.o("agent", J.o("id", a.id, "name_zh_CN", a.name), "orders", e.getValue()));
        }
        return out;
    }

    private Object pickInsurance(User u, Map<String, Object> d) {
        Order o = myOrder(u, d);
        Set<Integer> picked = new LinkedHashSet<Integer>();
        for (Object x : J.l(d, "insurances")) {
            Seed.InsurancePlan p = Seed.insurance(J.i(J.o("v", x), "v", -1));
            if (p == null || !p.boundType.equals(Seed.product(o.productId).boundType)) {
                throw new ApiError(E_DATA, "no insurance option " + x + " for this order");
            }
            picked.add(p.optionId);
        }
        o.insurance.clear();
        o.insurance.addAll(picked);
        return orderJson(o);
    }

    private Object uploadTravellers(User u, Map<String, Object> d) {
        Order o = myOrder(u, d);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Object x : J.l(d, "travelers")) {
            if (!(x instanceof Map)) {
                throw new ApiError(E_DATA, "bad traveller " + x);
            }
            Map<?, ?> t = (Map<?, ?>) x;
            String first = J.s(t, "firstname", "");
            String last = J.s(t, "lastname", "");
            if (first.isEmpty() && last.isEmpty()) {
                throw new ApiError(E_DATA, "traveller without a name");
            }
            // the upload names the picture id_img_key, the order details give it back as id_imgkey
            String img = J.s(t, "id_img_key", J.s(t, "id_imgkey", ""));
            list.add(traveller(first, last, J.s(t, "gender", ""), J.s(t, "dob", ""), J.s(t, "id_type", ""),
                    J.s(t, "id_no", ""), img, J.s(t, "contact", "")));
        }
        o.travellers = list;
        return orderJson(o);
    }

    private Object rateOrder(User u, Map<String, Object> d) {
        Order o = myOrder(u, d);
        if (o.status != 600) {
            throw new ApiError(E_STATE, "order " + o.code + " is not waiting for a rating (status " + o.status + ")");
        }
        List<?> scores = J.l(d, "rating");
        if (scores.size() != 5) {
            throw new ApiError(E_DATA, "five scores needed");
        }
        int[] s = new int[5];
        for (int i = 0; i < 5; i++) {
            s[i] = J.i(J.o("v", scores.get(i)), "v", 0);
            if (s[i] < 1 || s[i] > 5) {
                throw new ApiError(E_DATA, "score out of 1..5");
            }
        }
        Rating r = new Rating();
        r.id = nextRating++;
        r.productId = o.productId;
        r.agentId = o.agentId;
        r.userId = u.id;
        r.orderCode = o.code;
        r.scores = s;
        r.dt = now();
        List<?> comments = J.l(d, "comments");
        for (int i = 0; i < 5; i++) {
            r.comments.add(i < comments.size() && comments.get(i) != null ? comments.get(i).toString() : "");
        }
        for (Object k : J.l(d, "img_keys")) {
            r.imageKeys.add(k.toString());
        }
        ratings.add(r);
        o.status = 700;
        return ratingJson(r);
    }

    // ------------------------------------------------------------------ files and images
    /** A static file under the file root: version file, tour statistics, redeem and ad pages, insurance pages. */
    Blob file(String path) {
        synchronized (lock) {
            if (path.equals("version.json")) {
                return json(J.o("android", J.o("min_version", minVersion, "current_version", currentVersion)));
            }
            if (path.matches("stat/tour_\\d+\\.json")) {
                int id = Integer.parseInt(path.replaceAll("\\D", ""));
                if (Seed.product(id) == null) {
                    return null;
                }
                int deals = 0;
                for (Order o : orders.values()) {
                    if (o.productId == id) {
                        deals++;
                    }
                }
                return json(J.o("id", id, "view_cnt", views.get(id), "deal_cnt", deals));
            }
            if (path.equals("redeem.html")) {
                return html("积分商城", "使用积分兑换旅行优惠券。");
            }
            for (String[] a : Seed.ADS) {
                if (path.equals(a[2])) {
                    return html(a[3], a[3]);
                }
            }
            if (path.matches("insurance/\\d+_(coverage|spec)\\.html")) {
                Seed.InsurancePlan p = Seed.insurance(Integer.parseInt(path.replaceAll("\\D", "")));
                if (p == null) {
                    return null;
                }
                return html(p.planName, path.contains("coverage")
                        ? p.planName + "：保障范围包括意外身故、意外医疗与紧急救援。"
                        : p.planName + "：保险条款，每人" + money(p.price) + "元。");
            }
            return null;
        }
    }

    /** An image (cat/key): an upload, or a picture drawn for a catalogue item. */
    Blob image(String cat, String key) {
        synchronized (lock) {
            if (cat.equals("traveldoc")) {
                return null; // travel documents only through the authorised HTTPS path
            }
            Blob b = uploads.get(cat + "/" + key);
            if (b != null) {
                return b;
            }
            if (catalogueImageLabel(cat, key) == null) {
                return null;
            }
            String id = cat + "/" + key;
            if (!generated.containsKey(id)) {
                generated.put(id, new Blob(draw(Math.abs(id.hashCode())), "image/png"));
            }
            return generated.get(id);
        }
    }

    /** A sound (cat/key) uploaded with a voice request. */
    Blob sound(String cat, String key) {
        synchronized (lock) {
            return uploads.get(cat + "/" + key);
        }
    }

    /** A travel-document picture, for its owner only: the path ends in "/<user id>-<first 10 token characters>". */
    Blob travelDocument(String key, String idAndToken) {
        synchronized (lock) {
            Integer owner = uploadOwners.get("traveldoc/" + key);
            if (owner == null) {
                return null;
            }
            User u = users.get(owner);
            String expect = u.id + "-" + (u.token == null || u.token.length() < 10 ? "" : u.token.substring(0, 10));
            return expect.equals(idAndToken) ? uploads.get("traveldoc/" + key) : null;
        }
    }

    private String catalogueImageLabel(String cat, String key) {
        if (cat.equals("product")) {
            for (Seed.Product p : Seed.PRODUCTS) {
                if (key.equals(p.thumbKey()) || key.equals("p" + p.id + "_1.png") || key.equals("p" + p.id + "_2.png")) {
                    return p.name;
                }
            }
        } else if (cat.equals("theme")) {
            for (Seed.Theme t : Seed.THEMES) {
                if (key.equals(t.bannerKey)) {
                    return t.zhCN;
                }
            }
        } else if (cat.equals("ad")) {
            for (String[] a : Seed.ADS) {
                if (key.equals(a[1])) {
                    return a[3];
                }
            }
        } else if (cat.equals("banner") && key.equals(Seed.MONTH_BANNER_KEY)) {
            return "本月推荐";
        }
        return null;
    }

    /** A plain placeholder picture: one solid colour, told apart by the image's id. */
    private static byte[] draw(int seed) {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(60 + seed % 150, 90 + (seed / 7) % 120, 120 + (seed / 13) % 120));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Blob json(Object o) {
        return new Blob(J.str(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Blob html(String title, String body) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>";
        return new Blob(s.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
