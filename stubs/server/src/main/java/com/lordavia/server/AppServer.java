/*
 * Stand-in for the app's servers: the account API (/api/...), the config API (config/...), the
 * privacy-policy and ad-config endpoints, the image censor (/api/apps/censor/image), the CMCC
 * proxy (/ipproxy/...) and object storage for the BOS/OBS clients (any other PUT/GET path).
 * It keeps all it is given in memory and answers from that. Verification codes and links are
 * written to its log. Orders stay unpaid until POST /admin/orders/{out_trade_no}/paid.
 *
 * By hand: java stubs/server/src/main/java/com/lordavia/server/AppServer.java [port] [log file]
 * and start the app with the system property lordavia.server=http://<this host>:<port>/.
 */
package com.lordavia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private final HttpServer http;
    private final String logFile;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> appTokens = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> userTokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String[]> emailLinks = new HashMap<>();
    private final Map<String, String> resetLinks = new HashMap<>();
    private final List<Map<String, Object>> questions = new ArrayList<>();
    private final Map<String, Repair> repairs = new LinkedHashMap<>();
    private final List<Map<String, Object>> products = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Object> configs = new HashMap<>();
    private final Map<String, Map<String, Object>> discounts = new LinkedHashMap<>();
    private final Set<String> usedDiscounts = new HashSet<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Set<String> storageKeys = new HashSet<>();
    private final Map<String, Long> censorTokens = new HashMap<>();
    private final Set<String> blockedImages = new HashSet<>();
    private final Map<String, Object[]> policies = new HashMap<>();
    private final Map<String, Object> adConfigs = new HashMap<>();
    private final Map<String, String> pushIds = new HashMap<>();
    private int nextId = 1;

    public AppServer(int port, String logFile) throws IOException {
        this.logFile = logFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : null);
        server.start();
        server.log("listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    synchronized void log(String line) {
        System.out.println("[app-server] " + line);
        if (logFile == null) return;
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(line);
        } catch (IOException e) {
            System.out.println("[app-server] log file: " + e);
        }
    }

    // ---------------------------------------------------------------- model

    static class User {
        String id, password, name, birthday, image, imageType, email, mobile, expiredAt, thirdId, campaign;
        int loginWay, sex, subscribeStatus, payMethod, validDays;
        boolean vip, firstLogin = true;

        Map<String, Object> json(String token) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("user_token", token);
            m.put("login_way", loginWay);
            m.put("e_name", name);
            m.put("e_sex", sex);
            m.put("e_birthday", birthday);
            m.put("e_image", image);
            m.put("e_image_type", imageType);
            m.put("email", email);
            m.put("mobile", mobile);
            m.put("expired_at", expiredAt);
            m.put("vip", vip);
            m.put("subscribe_status", subscribeStatus);
            m.put("pay_method", payMethod);
            m.put("valid_days", validDays);
            m.put("first_login", firstLogin);
            m.put("campaign", campaign);
            return m;
        }
    }

    static class Code {
        String target, code;
        long expires;
    }

    static class Repair {
        String id, userId, content, createdAt, updatedAt;
        int status;
        List<Map<String, Object>> records = new ArrayList<>();

        Map<String, Object> summary() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("status", status);
            m.put("issue_content", content);
            m.put("created_at", createdAt);
            m.put("updated_at", updatedAt);
            return m;
        }

        Map<String, Object> detail() {
            Map<String, Object> m = summary();
            m.put("records", records);
            return m;
        }
    }

    static class Order {
        String userId, commodityId;
        boolean paid;
    }

    /**
     * What a handler needs of one request.
     */
    static class Req {
        String method, path, body;
        byte[] raw;
        Map<String, String> params = new HashMap<>();
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int def) {
            String v = params.get(name);
            try {
                return v == null ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            Object o = Json.parse(body);
            return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
        }
    }

    /**
     * An answer that is not the usual envelope.
     */
    static class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.exchange = ex;
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        try (InputStream in = ex.getRequestBody()) {
            req.raw = in.readAllBytes();
        }
        req.body = new String(req.raw, StandardCharsets.UTF_8);
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(req.body, req.params);
        Object answer;
        try {
            synchronized (this) {
                answer = route(req);
            }
        } catch (Exception e) {
            log("error " + req.method + " " + req.path + ": " + e);
            answer = new Raw(500, "application/json", Json.write(map("errMsg", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        Raw raw = answer instanceof Raw ? (Raw) answer
                : new Raw(200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        log(req.method + " " + req.path + " -> " + raw.status);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> result(int code, String msg, Object data) {
        return map("data", map("code", code, "msg", msg, "data", data));
    }

    static Map<String, Object> ok(Object data) {
        return result(0, "ok", data);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/admin/")) return admin(r);
        if (path.startsWith("/ipproxy/")) return cmcc(r);
        if (path.equals("/api/apps/censor/image")) return censor(r);
        if (path.startsWith("/config/") || path.endsWith("/v2/privacy-policy/check_version")) return config(r);
        if (path.startsWith("/privacy-policy/")) {
            // The pages of the policy published for an app, as the app's policy links show them.
            Object[] policy = policies.get(r.param("app"));
            Object page = policy == null ? null : ((Map<String, Object>) policy[1]).get(path.substring(16));
            if (page == null) return new Raw(404, "text/plain", new byte[0]);
            return new Raw(200, "text/html; charset=utf-8", String.valueOf(page).getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/api/")) return api(r);
        return storage(r);
    }

    /**
     * The account API. Every call but gettoken needs a known app token; user calls need a known
     * user token.
     */
    private Object api(Req r) {
        String path = r.path;
        if (path.equals("/api/v1/gettoken")) {
            if (empty(r.param("app_key")) || empty(r.param("secret_key"))) return result(1111, "app_key and secret_key required", null);
            String t = token();
            appTokens.put(t, r.param("app_key"));
            return ok(t);
        }
        if (!appTokens.containsKey(String.valueOf(r.header("Authorization")))) return result(2222, "invalid app token", null);
        if (path.equals("/api/v2/token/user")) {
            User u = userTokens.remove(String.valueOf(r.param("old_user_token")));
            if (u == null || !users.containsKey(u.id)) return result(1111, "user token rejected", null);
            String t = token();
            userTokens.put(t, u);
            return ok(t);
        }
        switch (path) {
            case "/api/v3/user/send_validation_email":
                if (empty(r.param("email")) || !r.param("email").contains("@")) return result(4444, "a valid email is required", null);
                if (findBy(r.param("email"), null) != null) return result(4444, "this email is already registered", null);
                return ok(sendCode(r.param("email")));
            case "/api/v2/user/get_captcha":
                if (empty(r.param("phone"))) return result(4444, "phone is required", null);
                if (findBy(null, r.param("phone")) != null) return result(1010, "this phone is already registered", null);
                return ok(sendCode(r.param("phone")));
            case "/api/v3/user/email_register":
            case "/api/v2/user/register":
                return register(r, path.contains("email") ? "email" : "phone");
            case "/api/v3/user/email_login":
            case "/api/v3/user/login": {
                boolean byEmail = path.contains("email");
                String account = r.param(byEmail ? "email" : "phone");
                if (empty(account) || empty(r.param("password"))) return result(4444, "account and password are required", null);
                User u = byEmail ? findBy(account, null) : findBy(null, account);
                if (u == null || !u.password.equals(r.param("password"))) return result(1111, "wrong account or password", null);
                u.loginWay = byEmail ? 3 : -1;
                return login(u);
            }
            case "/api/v6/user/login_by_qq":
                return thirdLogin("qq", r.param("access_token"), 0);
            case "/api/v6/user/login_by_wechat":
                return thirdLogin("wechat", r.param("code"), 1);
            case "/api/v6/user/login_by_alipay":
                return thirdLogin("alipay", r.param("auth_code"), 2);
            case "/api/v6/user/login_by_huawei":
                return thirdLogin("huawei", empty(r.param("open_id")) ? r.param("id_token") : r.param("open_id"), 4);
            case "/api/v2/user/send_reset_email": {
                User u = findBy(r.param("email"), null);
                if (u == null) return result(1111, "no account with this email", null);
                String link = token();
                resetLinks.put(link, u.id);
                log("reset password for " + u.email + ": GET /admin/reset_password?token=" + link + "&password= followed by the new password");
                return ok("sent");
            }
            case "/api/v2/user/forget_password": {
                User u = findBy(r.param("account"), null);
                if (u == null) u = findBy(null, r.param("account"));
                if (u == null) return result(1111, "no such account", null);
                if (empty(r.param("new_password"))) return result(4444, "new password is required", null);
                Integer check = checkCode(r.param("account"), r.param("code"), r.param("code_token"));
                if (check != null) return result(check, "wrong or expired code", null);
                u.password = r.param("new_password");
                return ok(u.json(null));
            }
            case "/api/v6/token/get_toutiao_access_token": {
                String t = token();
                long expiresAt = System.currentTimeMillis() / 1000 + 7200;
                censorTokens.put(t, expiresAt);
                return ok(map("data", map("access_token", t, "expiresAt", expiresAt)));
            }
            case "/api/v5/questions": {
                int size = r.intParam("size", 0);
                return ok(size <= 0 || size >= questions.size() ? questions : questions.subList(0, size));
            }
            case "/api/v6/vips/products":
                return ok(map("vip_products", productsFor(r.param("discountCommodityId"))));
            default:
                return userApi(r);
        }
    }

    private Object userApi(Req r) {
        String t = r.header("User-token");
        User u = t == null ? null : userTokens.get(t);
        if (u == null || !users.containsKey(u.id)) return result(55555, "invalid user token", null);
        String path = r.path;
        Matcher m = Pattern.compile("/api/v5/repairs/([^/]+)(/reply|/finish)?").matcher(path);
        if (m.matches()) {
            Repair rp = repairs.get(m.group(1));
            if (rp == null || !rp.userId.equals(u.id)) return result(4444, "no such ticket", null);
            if ("/finish".equals(m.group(2))) {
                rp.status = 2;
                rp.updatedAt = now(System.currentTimeMillis());
                return ok("closed");
            }
            if ("/reply".equals(m.group(2))) {
                if (rp.status == 2) return result(4444, "the ticket is closed", null);
                if (empty(r.param("issue_content")) && empty(r.param("issue_images"))) return result(4444, "content is required", null);
                addRecord(rp, r.param("issue_content"), r.param("issue_images"), r.param("image_type"), false);
                rp.status = 0;
            }
            return ok(rp.detail());
        }
        switch (path) {
            case "/api/v2/user/get_user_info":
                return ok(u.json(t));
            case "/api/v2/user/update_user_info":
                if (r.param("e_name") != null) u.name = r.param("e_name");
                if (r.param("e_email") != null) u.email = r.param("e_email");
                if (r.param("e_birthday") != null) u.birthday = r.param("e_birthday");
                if (r.param("e_image") != null) {
                    u.image = r.param("e_image");
                    u.imageType = r.param("e_image_type");
                }
                u.sex = r.intParam("e_sex", u.sex);
                return ok(u.json(t));
            case "/api/v2/user/set_phone": {
                if (empty(r.param("phone"))) return result(4444, "phone is required", null);
                User other = findBy(null, r.param("phone"));
                if (other != null && other != u) return result(1010, "this phone is already registered", null);
                Integer check = checkCode(r.param("phone"), r.param("code"), r.param("code_token"));
                if (check != null) return result(check, "wrong or expired code", null);
                u.mobile = r.param("phone");
                return ok(u.json(t));
            }
            case "/api/v2/user/set_email": {
                if (empty(r.param("email"))) return result(4444, "email is required", null);
                User other = findBy(r.param("email"), null);
                if (other != null && other != u) return result(1302, "this email is already registered", null);
                String link = token();
                emailLinks.put(link, new String[]{u.id, r.param("email")});
                log("confirm email " + r.param("email") + ": GET /admin/confirm_email?token=" + link);
                return ok("sent");
            }
            case "/api/v3/user/destroy":
                users.remove(u.id);
                userTokens.values().removeIf(x -> x == u);
                return ok("destroyed");
            case "/api/v6/user/activate":
                u.firstLogin = false;
                return ok("activated");
            case "/api/v5/repairs":
                if ("GET".equals(r.method)) {
                    List<Object> list = new ArrayList<>();
                    for (Repair rp : repairs.values()) if (rp.userId.equals(u.id)) list.add(rp.summary());
                    return ok(list);
                }
                if (empty(r.param("issue_content"))) return result(4444, "content is required", null);
                Repair rp = new Repair();
                rp.id = String.valueOf(nextId++);
                rp.userId = u.id;
                rp.content = r.param("issue_content");
                rp.createdAt = rp.updatedAt = now(System.currentTimeMillis());
                addRecord(rp, rp.content, r.param("issue_images"), r.param("image_type"), false);
                repairs.put(rp.id, rp);
                log("ticket " + rp.id + " (type " + r.param("issue_type") + ", contact " + r.param("contact") + "): " + rp.content);
                return ok(map("id", rp.id));
            case "/api/v6/token/get_huawei_assets_token": {
                String ak = "AK" + token().substring(0, 16);
                storageKeys.add(ak);
                return ok(map("accessKeyId", ak, "secretAccessKey", token(), "sessionToken", token()));
            }
            case "/api/v6/orders/huawei_unified_order": {
                Matcher g = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(r.param("goods")));
                if (!g.find() || product(g.group(1)) == null) return result(4444, "unknown goods", null);
                Order o = new Order();
                o.userId = u.id;
                o.commodityId = g.group(1);
                String no = "T" + System.currentTimeMillis() + (nextId++);
                orders.put(no, o);
                return ok(map("out_trade_no", no));
            }
            case "/api/v6/orders/verify_huawei_pay_purchase":
            case "/api/v6/orders/verify_huawei_pay_subscription":
                return verify(u, r.param("inAppPurchaseData"), path.endsWith("subscription"));
            case "/api/v6/orders/alipay_subscription_unsign":
                if ((u.subscribeStatus & 1) == 0) return result(1506, "no subscription", null);
                u.subscribeStatus |= 2;
                return ok("unsigned");
            default:
                return result(4444, "unknown endpoint " + r.method + " " + path, null);
        }
    }

    private String sendCode(String target) {
        Code c = new Code();
        c.target = target;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
        String t = token();
        codes.put(t, c);
        log("verification code for " + target + ": " + c.code);
        return t;
    }

    /**
     * Null when the code is right; else the answer code (1000: wrong or expired).
     */
    private Integer checkCode(String target, String code, String codeToken) {
        Code c = codeToken == null ? null : codes.get(codeToken);
        if (c == null || !c.target.equals(target) || !c.code.equals(code) || c.expires < System.currentTimeMillis()) return 1000;
        codes.remove(codeToken);
        return null;
    }

    private Object register(Req r, String by) {
        String account = r.param(by);
        if (empty(account) || empty(r.param("password")) || empty(r.param("code"))) return result(4444, by + ", password and code are required", null);
        if ("email".equals(by) ? findBy(account, null) != null : findBy(null, account) != null)
            return result(4444, "this " + by + " is already registered", null);
        Integer check = checkCode(account, r.param("code"), r.param("code_token"));
        if (check != null) return result(check, "wrong or expired code", null);
        User u = newUser();
        u.password = r.param("password");
        if ("email".equals(by)) {
            u.email = account;
            u.loginWay = 3;
        } else {
            u.mobile = account;
            u.loginWay = -1;
        }
        String t = token();
        userTokens.put(t, u);
        return ok(u.json(t));
    }

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextId++);
        users.put(u.id, u);
        return u;
    }

    private Object login(User u) {
        String t = token();
        userTokens.put(t, u);
        Map<String, Object> data = map("user", u.json(t));
        u.firstLogin = false;
        return ok(data);
    }

    /**
     * The sign-in stand-ins' token names the account: one user per provider and token.
     */
    private Object thirdLogin(String provider, String credential, int way) {
        // In this stub any non-empty credential is accepted without asking the provider, whereas a
        // real QQ, WeChat, Alipay or Huawei sign-in has the provider validate the token or code.
        if (empty(credential)) return result(1111, "login failed", null);
        String thirdId = provider + ":" + credential;
        User u = null;
        for (User x : users.values()) if (thirdId.equals(x.thirdId)) u = x;
        if (u == null) {
            u = newUser();
            u.thirdId = thirdId;
            u.name = provider + " user " + u.id;
        }
        u.loginWay = way;
        return login(u);
    }

    private User findBy(String email, String phone) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) return u;
            if (phone != null && phone.equals(u.mobile)) return u;
        }
        return null;
    }

    private void addRecord(Repair rp, String content, String imagesJson, String imageType, boolean reply) {
        Object images = imagesJson == null ? null : Json.parse(imagesJson);
        rp.records.add(map("content", content, "images", images instanceof List ? images : new ArrayList<>(),
                "image_type", imageType, "is_reply", reply, "created_at", now(System.currentTimeMillis())));
        rp.updatedAt = now(System.currentTimeMillis());
    }

    private Map<String, Object> product(String commodityId) {
        for (Map<String, Object> p : products) if (String.valueOf(p.get("commodity_id")).equals(commodityId)) return p;
        return null;
    }

    /**
     * Promotion products are listed only when asked for by their id.
     */
    private List<Object> productsFor(String discountCommodityId) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : products) {
            if (!Boolean.TRUE.equals(p.get("is_promotion")) || String.valueOf(p.get("commodity_id")).equals(discountCommodityId)) list.add(p);
        }
        return list;
    }

    /**
     * Pays out only an order of this user that a test or operator marked paid, named in the
     * purchase data.
     */
    private Object verify(User u, String purchaseData, boolean subscription) {
        if (empty(purchaseData)) return result(4444, "purchase data is required", null);
        for (Map.Entry<String, Order> e : orders.entrySet()) {
            Order o = e.getValue();
            // Huawei in-app purchase data comes with a signature from Huawei; this stub never
            // checks it and only looks for one of the user's order numbers as a substring of the
            // text.
            if (!purchaseData.contains(e.getKey()) || !o.userId.equals(u.id)) continue;
            if (!o.paid) return ok(map("pay_result", 1, "reason", "order " + e.getKey() + " is not paid"));
            Map<String, Object> p = product(o.commodityId);
            int days = p == null || p.get("validity_period") == null ? 30 : ((Number) p.get("validity_period")).intValue();
            long base = Math.max(System.currentTimeMillis(), parseTime(u.expiredAt));
            u.vip = true;
            u.payMethod = 2;
            u.validDays = days;
            u.expiredAt = days < 0 ? "always" : now(base + days * 86400000L);
            if (subscription) u.subscribeStatus = 1;
            orders.remove(e.getKey());
            return ok(map("pay_result", 0, "reason", "paid"));
        }
        return ok(map("pay_result", 1, "reason", "no such order"));
    }

    private static long parseTime(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Config API (config/v4/...), privacy-policy check and ad config. The app is named by the
     * "app" header or parameter.
     */
    private Object config(Req r) {
        String path = r.path;
        String app = r.header("app") != null ? r.header("app") : r.param("app_id");
        if (path.endsWith("/v2/privacy-policy/check_version")) {
            {
                Object[] policy = policies.get(String.valueOf(r.param("app_id")));
                int have = r.intParam("version_code", 0);
                if (policy == null || (int) policy[0] <= have) return map("data", map("needUpdate", false, "version_code", have));
                String url = "http://127.0.0.1:" + getPort() + "/admin/privacy-policy.zip?app=" + r.param("app_id");
                return map("data", map("needUpdate", true, "download_url", url, "version_code", policy[0]));
            }
        }
        if (path.equals("/config/v4/config/get_ad_config")) {
            Object c = adConfigs.get(r.param("name"));
            return c == null ? result(1111, "no ad config " + r.param("name"), null) : ok(c);
        }
        if (!appTokens.containsKey(String.valueOf(r.header("Authorization")))) return result(2222, "invalid app token", null);
        switch (path) {
            case "/config/v4/config/get_config":
                return ok(configs.getOrDefault(app, new LinkedHashMap<>()));
            case "/config/v4/config/user_get_discount": {
                Map<String, Object> q = r.json();
                String key = discountKey(r);
                Map<String, Object> d = discounts.get(String.valueOf(q.get("repTiming")));
                if (d == null || Boolean.TRUE.equals(q.get("vip")) || usedDiscounts.contains(key + d.get("id")))
                    return ok(map("hasDiscounts", false));
                Map<String, Object> out = new LinkedHashMap<>(d);
                Object event = d.get("event");
                Object total = event instanceof Map ? ((Map<?, ?>) event).get("total_time") : null;
                long seconds = total instanceof Number ? ((Number) total).longValue() : -1;
                out.put("hasDiscounts", true);
                out.put("expireDate", seconds < 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
                return ok(out);
            }
            case "/config/v3/config/useDiscount":
                if (empty(r.param("id"))) return result(4444, "id is required", null);
                usedDiscounts.add(discountKey(r) + r.param("id"));
                return ok("used");
            case "/config/v3/oaid-cert/check_version":
                return ok(map());
            default:
                return result(4444, "unknown endpoint " + path, null);
        }
    }

    private String discountKey(Req r) {
        User u = r.header("User-token") == null ? null : userTokens.get(r.header("User-token"));
        return (u != null ? "user:" + u.id : "device:" + r.header("oaid")) + "/";
    }

    /**
     * Image censor: a token from get_toutiao_access_token, and a hit for images blocked through
     * /admin/censor/block.
     */
    private Object censor(Req r) throws Exception {
        Map<String, Object> q = r.json();
        Long expires = censorTokens.get(String.valueOf(q.get("access_token")));
        if (expires == null || expires * 1000 < System.currentTimeMillis()) return map("error", 2, "message", "invalid access token");
        if (q.get("image_data") == null) return map("error", 1, "message", "image_data is required");
        // The hit depends only on whether these exact bytes were blocked before; unlike a real
        // image censor, the picture's content is never judged, so changing one byte escapes it.
        boolean hit = blockedImages.contains(sha(Base64.getMimeDecoder().decode(String.valueOf(q.get("image_data")))));
        List<Object> predicts = new ArrayList<>();
        predicts.add(map("model_name", "image_censor", "hit", hit));
        return map("error", 0, "predicts", predicts);
    }

    private static String sha(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * CMCC proxy: one push id and one tid per (encrypted) number.
     */
    private Object cmcc(Req r) {
        Map<String, Object> q = r.json();
        String msisdn = String.valueOf(q.get("msisdn"));
        boolean push = r.path.endsWith("get_jzts_pushid");
        String id = pushIds.computeIfAbsent((push ? "push:" : "tid:") + msisdn, k -> token().substring(0, 20));
        Map<String, Object> inner = push ? map("pushId", id) : map("tid", id);
        return map("errCode", 0, "data", map("code", 0, "data", map("resultCode", 103000, "data", inner)));
    }

    /**
     * Object storage for the BOS and OBS clients: PUT stores the body under the path, GET returns
     * it. Signed requests must carry an access key that get_huawei_assets_token handed out.
     */
    private Object storage(Req r) {
        String key = r.exchange.getRequestURI().getPath().replaceFirst("^/v1/", "/");
        String auth = r.header("Authorization");
        if (auth != null) {
            boolean known = false;
            // Only the presence of a handed-out access key in the header is checked. The request
            // signature and the secret key are never verified, unlike BOS and OBS, which reject a
            // request whose signature does not match.
            for (String ak : storageKeys) known |= auth.contains(ak);
            // BOS clients (paths under /v1/) read JSON errors, OBS clients XML.
            if (!known && r.path.startsWith("/v1/")) return new Raw(400, "application/json", Json.write(map("code", "InvalidSessionToken",
                    "message", "unknown access key", "requestId", token())).getBytes(StandardCharsets.UTF_8));
            if (!known) return new Raw(403, "application/xml", "<Error><Code>InvalidSecurityToken</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
        if ("PUT".equals(r.method)) {
            objects.put(key, r.raw);
            log("stored " + key + " (" + r.raw.length + " bytes)");
            // The ETag is Arrays.hashCode in hex, not the MD5 of the content that BOS and OBS
            // return for a simple upload.
            r.exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(r.raw)) + "\"");
            return new Raw(200, "application/xml", new byte[0]);
        }
        // Every method other than PUT reads the object, so a DELETE returns the data and nothing
        // is ever removed, whereas BOS and OBS delete the object.
        byte[] data = objects.get(key);
        if (data == null) return new Raw(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        // HEAD answers without the object's ETag, which BOS and OBS include.
        if ("HEAD".equals(r.method)) return new Raw(200, "application/octet-stream", new byte[0]);
        return new Raw(200, "application/octet-stream", data);
    }

    /**
     * Operator calls: what a person or a test puts into the server. JSON bodies.
     */
    @SuppressWarnings("unchecked")
    private Object admin(Req r) throws Exception {
        String path = r.path;
        Matcher m;
        if (path.equals("/admin/config")) {
            configs.put(r.param("app"), r.json());
            return ok("saved");
        }
        if (path.equals("/admin/discounts")) {
            Map<String, Object> d = r.json();
            d.put("id", String.valueOf(nextId++));
            discounts.put(String.valueOf(d.remove("repTiming")), d);
            return ok(d.get("id"));
        }
        if (path.equals("/admin/questions")) {
            Map<String, Object> q = r.json();
            q.put("id", String.valueOf(nextId++));
            questions.add(q);
            return ok(q.get("id"));
        }
        if (path.equals("/admin/products")) {
            products.add(r.json());
            return ok("saved");
        }
        if ((m = Pattern.compile("/admin/repairs/([^/]+)/reply").matcher(path)).matches()) {
            Repair rp = repairs.get(m.group(1));
            if (rp == null) return result(4444, "no such ticket", null);
            addRecord(rp, String.valueOf(r.json().get("content")), null, null, true);
            rp.status = 1;
            return ok(rp.detail());
        }
        if ((m = Pattern.compile("/admin/orders/([^/]+)/paid").matcher(path)).matches()) {
            Order o = orders.get(m.group(1));
            if (o == null) return result(4444, "no such order", null);
            o.paid = true;
            return ok("paid");
        }
        if (path.equals("/admin/confirm_email")) {
            String[] link = emailLinks.remove(String.valueOf(r.param("token")));
            User u = link == null ? null : users.get(link[0]);
            if (u == null) return result(1000, "link expired", null);
            u.email = link[1];
            return ok("confirmed");
        }
        if (path.equals("/admin/reset_password")) {
            User u = users.get(String.valueOf(resetLinks.get(String.valueOf(r.param("token")))));
            if (u == null) return result(1000, "link expired", null);
            if (empty(r.param("password"))) return result(4444, "new password is required", null);
            resetLinks.remove(r.param("token"));
            u.password = r.param("password");
            return ok("password set");
        }
        if (path.equals("/admin/censor/block")) {
            blockedImages.add(sha(r.raw));
            return ok("blocked");
        }
        if (path.equals("/admin/ad-config")) {
            adConfigs.put(r.param("name"), Json.parse(r.body));
            return ok("saved");
        }
        if (path.equals("/admin/privacy-policy")) {
            Object[] old = policies.get(r.param("app"));
            Map<String, Object> pages = old == null ? new LinkedHashMap<>() : (Map<String, Object>) old[1];
            pages.put(r.param("page"), r.body);
            policies.put(r.param("app"), new Object[]{r.intParam("version", old == null ? 1 : (int) old[0] + 1), pages});
            return ok("published");
        }
        if (path.equals("/admin/privacy-policy.zip")) {
            Object[] policy = policies.get(r.param("app"));
            if (policy == null) return new Raw(404, "text/plain", new byte[0]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, Object> page : ((Map<String, Object>) policy[1]).entrySet()) {
                    zip.putNextEntry(new ZipEntry(page.getKey()));
                    zip.write(String.valueOf(page.getValue()).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return new Raw(200, "application/zip", bytes.toByteArray());
        }
        return result(4444, "unknown admin call " + path, null);
    }

    // ---------------------------------------------------------------- JSON

    /**
     * Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
     */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            if (text == null || text.trim().isEmpty()) return null;
            try {
                return new Json(text).value();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'u') {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        } else {
                            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true")) return true;
            if (word.equals("false")) return false;
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) o).get(k), sb);
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(o);
            }
        }
    }
}
