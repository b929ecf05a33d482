/*
 * Stands in for the app's backend: the HTTP server that service_host_address names and whose paths
 * are the app's *_url strings (login_url -> /login, ...). Plain JDK, state in memory. It also stands
 * in for the SMS gateway: each verification code and invitation is printed on the console and kept
 * (sentCode, sentMessages).
 *
 *   java stubs/backend/StubBackend.java <admin-password> [port]      (port 8680 by default)
 *
 * Tests in the same JVM: StubBackend.start(8680, "pw") ... stop(); reset() empties the data.
 * Replies: {"status":1,"info":"...","data":...}, or status 0 with the reason a rule refuses.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {
    public static final int DEFAULT_PORT = 8680;
    static final String ADMIN_ID = "9999", ADMIN_PHONE = "18200000000", ADMIN_NICK = "闪聚小助手";
    static final int MESS_PAGE = 10, ACT_PAGE = 15;

    /** A rule refused the request; the message goes to the app as info with status 0. */
    static class Refuse extends RuntimeException {
        Refuse(String reason) { super(reason); }
    }

    static class User {
        final String id;
        String phone, pass, nick, email = "", birthday = "", job = "", school = "", desc = "", pic = "";

        User(String id, String phone, String pass, String nick) {
            this.id = id; this.phone = phone; this.pass = pass; this.nick = nick;
        }
    }

    static class Group {
        final String id, owner, name;
        final Set<String> members = new LinkedHashSet<>();
        Group(String id, String owner, String name) { this.id = id; this.owner = owner; this.name = name; }
    }

    static class Act {
        String id, fqr, type, name, address, desc; long time; int state; // 0 open, 1 full, 2 cancelled
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, Long> members = new LinkedHashMap<>(); // user id -> join time, in join order
        final List<Msg> msgs = new ArrayList<>();
    }

    static class Msg {
        String id, user, type, content, contentTime; long time;
    }

    static class Upload {
        final String filename; final byte[] data;
        Upload(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    /** One request: its parameters ("" when absent), uploaded files and the host it was sent to. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        String host;

        String opt(String k) {
            String v = p.get(k);
            return v == null || "null".equals(v) ? "" : v.trim();
        }

        String need(String k) {
            String v = opt(k);
            if (v.isEmpty()) throw new Refuse("缺少参数 " + k);
            return v;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String adminMd5;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> regCodes = new HashMap<>(), resetCodes = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Map<String, Long>> requests = new HashMap<>(); // to -> (from -> time)
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Act> acts = new LinkedHashMap<>();
    private final Map<String, Set<String>> newInvites = new HashMap<>(); // user -> activities not yet seen
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, String> nextReplies = new HashMap<>(); // call -> body to send once
    private int nextUser, nextGroup, nextAct, nextMsg, nextFile;

    private StubBackend(int port, String adminPassword) throws IOException {
        this.port = port;
        this.adminMd5 = md5(adminPassword);
        reset();
        routes.put("login", this::login);
        routes.put("getyzm", this::getyzm);
        routes.put("register", this::register);
        routes.put("forget_pass_getyzm", this::forgetGetyzm);
        routes.put("forget_pass_checkyzm", r -> { checkCode(resetCodes, r.need("phone"), r.need("code")); return ""; });
        routes.put("reset_pass", this::resetPass);
        routes.put("updata_pass", this::updataPass);
        routes.put("updata_user_info", this::updataUserInfo);
        routes.put("get_user_info", r -> profile(user(r, "user_id")));
        routes.put("feedback", this::feedback);
        routes.put("check_tip", this::checkTip);
        routes.put("check_install", this::checkInstall);
        routes.put("invite", this::invite);
        routes.put("add_velvodex", this::addFriend);
        routes.put("accept_velvodex", this::acceptFriend);
        routes.put("del_friend", this::delFriend);
        routes.put("add_velvodex_list", this::addFriendList);
        routes.put("get_all_velvodex", this::allFriends);
        routes.put("get_all_user", this::allUsers);
        routes.put("get_friend_group", this::friendGroups);
        routes.put("add_group", this::addGroup);
        routes.put("del_group", this::delGroup);
        routes.put("get_group_user", this::groupUsers);
        routes.put("add_group_user", this::addGroupUser);
        routes.put("remove_group_user", this::removeGroupUser);
        routes.put("add_act", this::addAct);
        routes.put("get_all_act", this::allActs);
        routes.put("get_join_act", this::joinedActs);
        routes.put("get_act_info", r -> actInfo(act(r.need("act_id"))));
        routes.put("confirm_join_act", this::joinAct);
        routes.put("out_join_act", this::quitAct);
        routes.put("pause_act", this::pauseAct);
        routes.put("stop_act", this::stopAct);
        routes.put("get_mess", this::getMess);
        routes.put("send_mess", this::sendMess);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static StubBackend start(int port, String adminPassword) throws IOException {
        if (adminPassword == null || adminPassword.isEmpty()) {
            throw new IllegalArgumentException("admin password required");
        }
        StubBackend b = new StubBackend(port, adminPassword);
        b.server.start();
        return b;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Forgets everything but the administrator account. */
    public synchronized void reset() {
        users.clear(); regCodes.clear(); resetCodes.clear(); lastCode.clear(); sms.clear(); friends.clear();
        requests.clear(); groups.clear(); acts.clear(); newInvites.clear(); files.clear(); feedback.clear();
        nextReplies.clear();
        nextUser = nextGroup = nextAct = nextMsg = nextFile = 1;
        users.put(ADMIN_ID, new User(ADMIN_ID, ADMIN_PHONE, adminMd5, ADMIN_NICK));
    }

    /** The last verification code the SMS stand-in sent to this phone, or null. */
    public synchronized String sentCode(String phone) {
        return lastCode.get(norm(phone));
    }

    /** Answers the next call of this path (e.g. "get_all_velvodex") with this JSON body instead. */
    public synchronized void replyOnce(String path, String body) {
        nextReplies.put(path, body);
    }

    /** Every SMS text (codes and invitations) sent to this phone, oldest first. */
    public synchronized List<String> sentMessages(String phone) {
        return new ArrayList<>(sms.getOrDefault(norm(phone), Collections.emptyList()));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args[0].isEmpty()) {
            System.err.println("usage: java stubs/backend/StubBackend.java <admin-password> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, args[0]);
        System.out.println("Stand-in backend listening on http://localhost:" + port + "/ (administrator "
                + ADMIN_PHONE + ", user_id " + ADMIN_ID + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) { data = files.get(path.substring(7)); }
                if (data == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(path), data);
                return;
            }
            Function<Req, Object> route = routes.get(path.substring(1));
            if (route == null) {
                send(ex, 404, "text/plain", ("unknown call " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = read(ex);
            String once;
            synchronized (this) { once = nextReplies.remove(path.substring(1)); }
            if (once != null) {
                send(ex, 200, "application/json; charset=utf-8", once.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    Object data = route.apply(r);
                    reply.put("status", 1); reply.put("info", "成功"); reply.put("data", data);
                } catch (Refuse e) {
                    reply.put("status", 0); reply.put("info", e.getMessage()); reply.put("data", "");
                }
            }
            StringBuilder b = new StringBuilder();
            json(b, reply);
            send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".amr")) return "audio/amr";
        return "application/octet-stream";
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host != null ? host : "localhost:" + port;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.startsWith("multipart/") && m.find()) parseMultipart(body, m.group(1), r);
        else parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    /**
     * Pairs as HttpRequestPost writes them: k=v joined by &, values not URL-encoded. A piece that
     * does not start with "name=" belongs to the previous value (a text holding '&').
     */
    static void parseForm(String body, Map<String, String> into) {
        String last = null;
        for (String piece : body.split("&", -1)) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).matches("[A-Za-z_]+")) {
                last = piece.substring(0, eq);
                into.put(last, piece.substring(eq + 1));
            } else if (last != null) {
                into.put(last, into.get(last) + "&" + piece);
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts become parameters, parts with a filename become uploads. */
    static void parseMultipart(byte[] body, String boundary, Req r) {
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int headEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, headEnd);
            if (start < 2 || headEnd < 0 || next < 0) break;
            String head = s.substring(start, headEnd);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (name.find()) {
                if (file.find() && !file.group(1).isEmpty()) {
                    r.files.put(name.group(1), new Upload(file.group(1), data));
                } else {
                    r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    // ---------------------------------------------------------------- JSON

    static void json(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                json(b, String.valueOf(e.getKey()));
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object v : (Collection<?>) o) { b.append(sep); json(b, v); sep = ","; }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }

    /** Reads JSON into Map / List / String (numbers and literals as their text). */
    static class JsonReader {
        private final String s; private int i;
        JsonReader(String s) { this.s = s; }

        Object value() {
            skip();
            if (i >= s.length()) throw new Refuse("JSON 不完整");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    if (peek() != ':') throw new Refuse("JSON 格式错误");
                    i++;
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (more(']'));
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String lit = s.substring(start, i);
            return "null".equals(lit) ? null : lit;
        }

        private String string() {
            if (peek() != '"') throw new Refuse("JSON 格式错误");
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c == '\\') {
                    char e = s.charAt(++i);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            throw new Refuse("JSON 不完整");
        }

        private char peek() { skip(); return i < s.length() ? s.charAt(i) : 0; }

        private boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw new Refuse("JSON 格式错误");
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** Digits only, without a leading 86 country code: "+86 138-0000-0000" -> "13800000000". */
    static String norm(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 13 && d.startsWith("86") ? d.substring(2) : d;
    }

    static String phone(String raw) {
        String p = norm(raw);
        if (!p.matches("1\\d{10}")) throw new Refuse("手机号格式不正确");
        return p;
    }

    static int num(String v, int dflt) {
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Refuse("参数不是数字: " + v);
        }
    }

    static List<String> ids(String list) {
        List<String> l = new ArrayList<>();
        for (String id : list.split(",")) if (!id.trim().isEmpty() && !l.contains(id.trim())) l.add(id.trim());
        return l;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private User user(Req r, String key) {
        User u = users.get(r.need(key));
        if (u == null) throw new Refuse("用户不存在");
        return u;
    }

    private Set<String> friendsOf(String id) { return friends.computeIfAbsent(id, k -> new LinkedHashSet<>()); }

    private Map<String, Long> requestsTo(String id) { return requests.computeIfAbsent(id, k -> new LinkedHashMap<>()); }

    private boolean isFriend(String a, String b) { return friendsOf(a).contains(b); }

    static Map<String, Object> profile(User u) {
        return obj("user_id", u.id, "phone_num", u.phone, "nick", u.nick, "email", u.email, "birthday", u.birthday,
                "job", u.job, "school", u.school, "desc", u.desc, "user_pic", u.pic);
    }

    /** Keeps an uploaded file and gives the URL it is served back at. */
    private String store(Req r, Upload up) {
        int dot = up.filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : up.filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        String name = "f" + nextFile++ + ext;
        files.put(name, up.data);
        return "http://" + r.host + "/files/" + name;
    }

    private void sms(String phone, String text) {
        sms.computeIfAbsent(phone, k -> new ArrayList<>()).add(text);
        System.out.println("[SMS to " + phone + "] " + text);
    }

    private void sendCode(Map<String, String> codes, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        lastCode.put(phone, code);
        sms(phone, "验证码 " + code);
    }

    private static void checkCode(Map<String, String> codes, String phone, String code) {
        String sent = codes.get(norm(phone));
        if (sent == null) throw new Refuse("请先获取验证码");
        if (!sent.equals(code.trim())) throw new Refuse("验证码错误");
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Req r) {
        User u = byPhone(norm(r.need("phone_num")));
        if (u == null) throw new Refuse("手机号未注册");
        if (!u.pass.equalsIgnoreCase(r.need("user_pass"))) throw new Refuse("密码错误");
        return profile(u);
    }

    private Object getyzm(Req r) {
        String phone = phone(r.need("phone"));
        if (byPhone(phone) != null) throw new Refuse("该手机号已注册");
        sendCode(regCodes, phone);
        return "";
    }

    private Object register(Req r) {
        String phone = phone(r.need("phone_num"));
        if (byPhone(phone) != null) throw new Refuse("该手机号已注册");
        checkCode(regCodes, phone, r.need("code"));
        String pass = r.need("user_pass").toLowerCase(Locale.ROOT), nick = r.need("nick");
        User u = new User(String.valueOf(nextUser++), phone, pass, nick);
        regCodes.remove(phone);
        users.put(u.id, u);
        return obj("user_id", u.id);
    }

    private Object forgetGetyzm(Req r) {
        String phone = phone(r.need("phone"));
        if (byPhone(phone) == null) throw new Refuse("该手机号未注册");
        sendCode(resetCodes, phone);
        return "";
    }

    private Object resetPass(Req r) {
        String phone = phone(r.need("phone"));
        User u = byPhone(phone);
        if (u == null) throw new Refuse("该手机号未注册");
        checkCode(resetCodes, phone, r.need("code"));
        u.pass = md5(r.need("user_pass")); // the password arrives as typed
        resetCodes.remove(phone);
        return "";
    }

    private Object updataPass(Req r) {
        User u = user(r, "user_id");
        if (!u.pass.equalsIgnoreCase(r.need("old_pass"))) throw new Refuse("原密码错误");
        u.pass = r.need("new_pass").toLowerCase(Locale.ROOT);
        return "";
    }

    private Object updataUserInfo(Req r) {
        User u = user(r, "user_id");
        String nick = r.need("nick");
        String phone = r.opt("phone_num").isEmpty() ? u.phone : phone(r.opt("phone_num"));
        User other = byPhone(phone);
        if (other != null && other != u) throw new Refuse("该手机号已被使用");
        Upload pic = r.files.get("user_pic");
        u.nick = nick;
        u.phone = phone;
        u.email = r.opt("email");
        u.birthday = r.opt("birthday");
        u.job = r.opt("job");
        u.school = r.opt("school");
        u.desc = r.opt("desc");
        if (pic != null) u.pic = store(r, pic);
        return profile(u);
    }

    private Object feedback(Req r) {
        User u = user(r, "user_id");
        String content = r.need("content");
        feedback.add(new String[] {u.id, content, String.valueOf(now())});
        System.out.println("[feedback from " + u.id + "] " + content);
        return "";
    }

    private Object checkTip(Req r) {
        User u = user(r, "user_id");
        int tip = requestsTo(u.id).isEmpty() ? 0 : 1;
        return tip + (newInvites.getOrDefault(u.id, Collections.emptySet()).isEmpty() ? 0 : 2);
    }

    // ---------------------------------------------------------------- friends

    /** phone_list: [{"phone_num":"..","phone_name":".."}] as Gson writes it. */
    private static List<String[]> contacts(Req r) {
        Object v = new JsonReader(r.need("phone_list")).value();
        if (!(v instanceof List)) throw new Refuse("通讯录格式错误");
        List<String[]> l = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (!(o instanceof Map)) throw new Refuse("通讯录格式错误");
            Map<?, ?> m = (Map<?, ?>) o;
            Object num = m.get("phone_num"), name = m.get("phone_name");
            if (num != null) l.add(new String[] {num.toString(), name == null ? "" : name.toString()});
        }
        return l;
    }

    private Object checkInstall(Req r) {
        List<Object> l = new ArrayList<>();
        for (String[] c : contacts(r)) {
            User u = byPhone(norm(c[0]));
            if (u != null) {
                l.add(obj("user_id", u.id, "phone_num", c[0], "phone_name", c[1], "nick", u.nick, "user_pic", u.pic));
            }
        }
        return l;
    }

    private Object invite(Req r) {
        User u = user(r, "user_id");
        String phone = phone(r.need("phone"));
        if (byPhone(phone) != null) throw new Refuse("该手机号已注册，可直接添加好友");
        sms(phone, u.nick + "(" + u.phone + ") 邀请您注册使用本应用");
        return "";
    }

    private Object addFriend(Req r) {
        User u = user(r, "user_id"), f = user(r, "friend_id");
        if (u == f) throw new Refuse("不能添加自己为好友");
        if (isFriend(u.id, f.id)) throw new Refuse("已经是好友");
        if (requestsTo(f.id).containsKey(u.id)) throw new Refuse("已发送过好友请求");
        if (requestsTo(u.id).containsKey(f.id)) makeFriends(u.id, f.id); // both asked
        else requestsTo(f.id).put(u.id, now());
        return "";
    }

    private Object acceptFriend(Req r) {
        User u = user(r, "user_id"), f = user(r, "friend_id");
        if (!requestsTo(u.id).containsKey(f.id)) throw new Refuse("没有该好友请求");
        makeFriends(u.id, f.id);
        return "";
    }

    private void makeFriends(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
        requestsTo(a).remove(b);
        requestsTo(b).remove(a);
    }

    private Object delFriend(Req r) {
        User u = user(r, "user_id"), f = user(r, "friend_id");
        if (!isFriend(u.id, f.id)) throw new Refuse("不是好友");
        friendsOf(u.id).remove(f.id);
        friendsOf(f.id).remove(u.id);
        for (Group g : groups.values()) {
            if (g.owner.equals(u.id)) g.members.remove(f.id);
            if (g.owner.equals(f.id)) g.members.remove(u.id);
        }
        return "";
    }

    private Object addFriendList(Req r) {
        User u = user(r, "user_id");
        List<Object> check = new ArrayList<>(), newUsers = new ArrayList<>();
        for (Map.Entry<String, Long> e : requestsTo(u.id).entrySet()) {
            User f = users.get(e.getKey());
            check.add(obj("user_id", f.id, "phone_num", f.phone, "nick", f.nick, "user_pic", f.pic,
                    "add_time", String.valueOf(e.getValue())));
        }
        for (String[] c : contacts(r)) {
            User f = byPhone(norm(c[0]));
            if (f == u) continue;
            Map<String, Object> m = obj("phone_num", c[0], "phone_name", c[1]);
            if (f == null) {
                m.put("state", "0");
            } else {
                boolean asked = isFriend(u.id, f.id) || requestsTo(f.id).containsKey(u.id)
                        || requestsTo(u.id).containsKey(f.id);
                m.put("state", asked ? "2" : "1");
                m.put("user_id", f.id);
                m.put("nick", f.nick);
                m.put("user_pic", f.pic);
            }
            newUsers.add(m);
        }
        return obj("checkdata", check, "newuserdata", newUsers);
    }

    /** The user's friends; with f_g_id, those outside that group. The app adds the helper entry itself. */
    private Object allFriends(Req r) {
        User u = user(r, "user_id");
        String gid = r.opt("f_g_id");
        Set<String> outside = gid.isEmpty() ? Collections.emptySet()
                : "0".equals(gid) ? friendsOf(u.id) : group(u, gid).members;
        List<Object> l = new ArrayList<>();
        for (String id : friendsOf(u.id)) {
            if (!id.equals(ADMIN_ID) && !outside.contains(id)) l.add(profile(users.get(id)));
        }
        return l;
    }

    /** Every user but the administrator (its only caller). */
    private Object allUsers(Req r) {
        List<Object> l = new ArrayList<>();
        for (User u : users.values()) if (!u.id.equals(ADMIN_ID)) l.add(profile(u));
        return l;
    }

    // ---------------------------------------------------------------- groups ("0" is every friend)

    private Group group(User owner, String gid) {
        Group g = groups.get(gid);
        if (g == null || !g.owner.equals(owner.id)) throw new Refuse("分组不存在");
        return g;
    }

    private List<String> friendIds(User u, String list) {
        List<String> l = ids(list);
        for (String id : l) if (!isFriend(u.id, id)) throw new Refuse("不是好友: " + id);
        return l;
    }

    private Object friendGroups(Req r) {
        User u = user(r, "user_id");
        List<Object> l = new ArrayList<>();
        l.add(obj("f_g_id", "0", "gname", "全部好友"));
        for (Group g : groups.values()) if (g.owner.equals(u.id)) l.add(obj("f_g_id", g.id, "gname", g.name));
        return l;
    }

    private Object addGroup(Req r) {
        User u = user(r, "user_id");
        String name = r.need("gname");
        List<String> members = friendIds(u, r.opt("group_member"));
        Group g = new Group(String.valueOf(nextGroup++), u.id, name);
        g.members.addAll(members);
        groups.put(g.id, g);
        return obj("f_g_id", g.id);
    }

    private Object delGroup(Req r) {
        User u = user(r, "user_id");
        String gid = r.need("f_g_id");
        if ("0".equals(gid)) throw new Refuse("默认分组不能删除");
        groups.remove(group(u, gid).id);
        return "";
    }

    private Object groupUsers(Req r) {
        User u = user(r, "user_id");
        String gid = r.need("f_g_id");
        Set<String> members = "0".equals(gid) ? friendsOf(u.id) : group(u, gid).members;
        List<Object> l = new ArrayList<>();
        for (String id : members) {
            User f = users.get(id);
            l.add(obj("f_user_id", f.id, "user_pic", f.pic, "phone_num", f.phone, "nick", f.nick));
        }
        return l;
    }

    private Object addGroupUser(Req r) {
        User u = user(r, "user_id");
        String gid = r.need("f_g_id");
        if ("0".equals(gid)) throw new Refuse("默认分组已包含全部好友");
        Group g = group(u, gid);
        g.members.addAll(friendIds(u, r.need("user_list")));
        return "";
    }

    private Object removeGroupUser(Req r) {
        User u = user(r, "user_id");
        String f = r.need("f_user_id");
        if (!group(u, r.need("f_g_id")).members.remove(f)) throw new Refuse("该好友不在分组中");
        return "";
    }

    // ---------------------------------------------------------------- activities

    private Act act(String id) {
        Act a = acts.get(id);
        if (a == null) throw new Refuse("活动不存在");
        return a;
    }

    private static long parseTime(String t) {
        if (t.isEmpty() || "0".equals(t)) return 0;
        try {
            LocalDateTime d = t.length() > 10 ? LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    : LocalDate.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay();
            return d.atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            throw new Refuse("时间格式不正确: " + t);
        }
    }

    /** The activities a user may join: invited, or launched by a friend. */
    private boolean mayJoin(User u, Act a) {
        return a.invited.contains(u.id) || isFriend(u.id, a.fqr);
    }

    private void requireInitiator(User u, Act a) {
        if (!a.fqr.equals(u.id)) throw new Refuse("只有发起人可以操作该活动");
        if (a.state == 2) throw new Refuse("活动已取消");
    }

    /** Launch (no act_id) or edit by the initiator; act_member invites the listed users. */
    private Object addAct(Req r) {
        User u = user(r, "user_id");
        String id = r.opt("act_id");
        Act a = id.isEmpty() ? null : act(id);
        if (a != null) requireInitiator(u, a);
        String name = r.need("act_name"), type = r.opt("act_type");
        // The type may be left empty: it is then "0", as an empty time is.
        if (type.isEmpty()) type = "0";
        if (!type.matches("[0-8]")) throw new Refuse("活动类型不正确");
        long time = parseTime(r.opt("act_time"));
        List<String> fresh = new ArrayList<>();
        for (String m : ids(r.opt("act_member"))) {
            if (m.equals(u.id) || (a != null && a.invited.contains(m))) continue;
            if (!users.containsKey(m)) throw new Refuse("用户不存在: " + m);
            if (!isFriend(u.id, m) && !u.id.equals(ADMIN_ID)) throw new Refuse("不是好友: " + m);
            fresh.add(m);
        }
        if (a != null && a.state != 0 && !fresh.isEmpty()) throw new Refuse("活动成员已满，不能邀请");
        if (a == null) {
            a = new Act();
            a.id = String.valueOf(nextAct++);
            a.fqr = u.id;
            a.members.put(u.id, now());
            acts.put(a.id, a);
        }
        a.type = type;
        a.name = name;
        a.time = time;
        a.address = r.opt("act_address");
        a.desc = r.opt("act_desc");
        for (String m : fresh) {
            a.invited.add(m);
            newInvites.computeIfAbsent(m, k -> new LinkedHashSet<>()).add(a.id);
        }
        return obj("act_id", a.id);
    }

    private Map<String, Object> actItem(Act a) {
        User f = users.get(a.fqr);
        return obj("act_id", a.id, "act_name", a.name, "act_count", String.valueOf(a.members.size()),
                "act_lt_count", String.valueOf(a.msgs.size()), "act_fqr_id", f.id, "act_fqr_nick", f.nick,
                "act_fqr_pic", f.pic, "act_state", String.valueOf(a.state));
    }

    private static <T> List<T> page(List<T> all, Req r, int size) {
        int p = Math.max(1, num(r.opt("p"), 1)), n = Math.max(1, num(r.opt("num"), size));
        int from = (p - 1) * n;
        return from >= all.size() ? new ArrayList<>()
                : new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
    }

    private List<Act> newestFirst() {
        List<Act> l = new ArrayList<>(acts.values());
        Collections.reverse(l);
        return l;
    }

    /** type 1: others' activities the user may join and has not joined; type 2: the user's own. Pages from p=1. */
    private Object allActs(Req r) {
        User u = user(r, "user_id");
        String type = r.need("type");
        if (!type.equals("1") && !type.equals("2")) throw new Refuse("type 不正确");
        List<Act> match = new ArrayList<>();
        for (Act a : newestFirst()) {
            boolean own = a.fqr.equals(u.id);
            if (type.equals("2") ? own : !own && mayJoin(u, a) && !a.members.containsKey(u.id)) match.add(a);
        }
        List<Object> l = new ArrayList<>();
        for (Act a : page(match, r, ACT_PAGE)) {
            l.add(actItem(a));
            if (type.equals("1")) newInvites.getOrDefault(u.id, new HashSet<>()).remove(a.id); // seen now
        }
        return l;
    }

    /** Activities of others the user joined; act_t_u is the latest other member to join ("0" if none). */
    private Object joinedActs(Req r) {
        User u = user(r, "user_id");
        List<Act> match = new ArrayList<>();
        for (Act a : newestFirst()) if (!a.fqr.equals(u.id) && a.members.containsKey(u.id)) match.add(a);
        List<Object> l = new ArrayList<>();
        for (Act a : page(match, r, ACT_PAGE)) {
            User t = null;
            for (String m : a.members.keySet()) if (!m.equals(a.fqr) && !m.equals(u.id)) t = users.get(m);
            Map<String, Object> item = actItem(a);
            item.put("act_t_u_id", t == null ? "0" : t.id);
            item.put("act_t_u_nick", t == null ? "" : t.nick);
            item.put("act_t_u_pic", t == null ? "" : t.pic);
            l.add(item);
        }
        return l;
    }

    /** Details; act_member lists the members (the initiator first, then in join order). */
    private Object actInfo(Act a) {
        User f = users.get(a.fqr);
        List<Object> members = new ArrayList<>();
        for (String id : a.members.keySet()) {
            User m = users.get(id);
            members.add(obj("user_id", m.id, "nick", m.nick, "user_pic", m.pic));
        }
        return obj("act_id", a.id, "act_type", a.type, "act_fqr_id", f.id, "act_fqr_nick", f.nick, "act_name", a.name,
                "act_time", String.valueOf(a.time), "act_address", a.address, "act_desc", a.desc,
                "act_state", String.valueOf(a.state), "act_member", members);
    }

    private Object joinAct(Req r) {
        User u = user(r, "user_id");
        Act a = act(r.need("act_id"));
        if (a.fqr.equals(u.id)) throw new Refuse("发起人已在活动中");
        if (a.members.containsKey(u.id)) throw new Refuse("已参加该活动");
        if (a.state == 1) throw new Refuse("活动成员已满");
        if (a.state == 2) throw new Refuse("活动已取消");
        if (!mayJoin(u, a)) throw new Refuse("未被邀请参加该活动");
        a.members.put(u.id, now());
        newInvites.getOrDefault(u.id, new HashSet<>()).remove(a.id);
        return "";
    }

    private Object quitAct(Req r) {
        User u = user(r, "user_id");
        Act a = act(r.need("act_id"));
        if (a.fqr.equals(u.id)) throw new Refuse("发起人不能退出，请取消活动");
        if (a.members.remove(u.id) == null) throw new Refuse("未参加该活动");
        return "";
    }

    /** Marks the activity full, or with type=1 opens it again. */
    private Object pauseAct(Req r) {
        User u = user(r, "user_id");
        Act a = act(r.need("act_id"));
        requireInitiator(u, a);
        boolean resume = "1".equals(r.opt("type"));
        if (a.state != (resume ? 1 : 0)) throw new Refuse(resume ? "活动未满员" : "活动已满员");
        a.state = resume ? 0 : 1;
        return "";
    }

    private Object stopAct(Req r) {
        User u = user(r, "user_id");
        Act a = act(r.need("act_id"));
        requireInitiator(u, a);
        a.state = 2;
        return "";
    }

    // ---------------------------------------------------------------- discussion

    private Map<String, Object> msgItem(Msg m) {
        User u = users.get(m.user);
        return obj("msg_id", m.id, "user_id", u.id, "user_pic", u.pic, "nick", u.nick, "type", m.type,
                "content", m.content, "content_time", m.contentTime, "add_time", String.valueOf(m.time));
    }

    /** Pages of MESS_PAGE messages, newest first, from p=1. */
    private Object getMess(Req r) {
        Act a = act(r.need("act_id"));
        List<Msg> all = new ArrayList<>(a.msgs);
        Collections.reverse(all);
        List<Object> l = new ArrayList<>();
        for (Msg m : page(all, r, MESS_PAGE)) l.add(msgItem(m));
        return l;
    }

    /** type 0 text in content; 1 picture, 2 voice (content_time seconds) as the file part "content". */
    private Object sendMess(Req r) {
        User u = user(r, "user_id");
        Act a = act(r.need("act_id"));
        if (!a.members.containsKey(u.id) && !mayJoin(u, a)) throw new Refuse("无权参与该活动讨论");
        Msg m = new Msg();
        m.type = r.opt("type").isEmpty() ? "0" : r.opt("type");
        if (m.type.equals("0")) {
            m.content = r.need("content");
        } else if (m.type.equals("1") || m.type.equals("2")) {
            Upload f = r.files.get("content");
            if (f == null) throw new Refuse("缺少文件 content");
            m.content = store(r, f);
        } else {
            throw new Refuse("消息类型不正确");
        }
        m.contentTime = m.type.equals("2") && !r.opt("content_time").isEmpty() ? r.opt("content_time") : "0";
        m.id = String.valueOf(nextMsg++);
        m.user = u.id;
        m.time = now();
        a.msgs.add(m);
        return Collections.singletonList(msgItem(m));
    }
}
