// Stand-in for the app's REST backend, which cannot be had here (test and local runs only, not part
// of the app). A small HTTP server on the JDK's com.sun.net.httpserver with Gson: it answers every
// path the app's net/module interfaces declare under /app/, keeps its state in memory (Store) and
// takes the catalogue, firmware and app versions from seed.json beside it. It also serves the
// placeholder images (/img/<rrggbb>.png), uploaded avatars (/avatar/...) and firmware files (/fw/...).
// Start: BackendStandIn.start(0) in a test, or from the project root:
//   mvn -q -B test-compile exec:java -Dexec.mainClass=standin.server.BackendStandIn -Dexec.classpathScope=test -Dexec.arguments=8080
// (exec.arguments, not exec.args: exec.args would also replace the arguments of the pom's aapt exec step.)
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendStandIn {

    static final String HOST = "{host}";
    static final String SEED = "stubs/server/standin/server/seed.json";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-M-d");
    static final DateTimeFormatter DAY_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> PUBLIC = Set.of("app_user_client/do_email_register_or_login", "app_user_client/get_email_code",
            "app_user_client/do_reset_pwd", "app_user_client/do_phone_login", "app_user_client/get_login_sms",
            "app_user_client/user_phone_for_one_signin", "app_user_client/update_wxuser_phone",
            "app_user_client/do_app_wx_login", "app_user_client/do_reset_pwd_with_phone");

    private final HttpServer http;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<Map<String, String>>> calls = new HashMap<>();
    /** Paths (e.g. "/app/app_device_client/upload_bra_app_data") answered with HTTP 503, as by a server in trouble. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();

    private BackendStandIn(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts the server on the given port (0 = any free port). */
    public static BackendStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        BackendStandIn server = new BackendStandIn(http, new Store(loadSeed()));
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stand-in backend] listening at " + server.baseUrl() + " (the app calls " + server.baseUrl() + "app/)");
        Thread.currentThread().join();
    }

    /** The base URL for NetHelper.BASE_URL, e.g. http://127.0.0.1:PORT/ (the app appends app/). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last one-time code "sent" to this phone number or e-mail address, or null. */
    public String lastCode(String phoneOrEmail) {
        synchronized (store) {
            return store.codes.get(phoneOrEmail.toLowerCase(Locale.ROOT));
        }
    }

    /** The URL query of each call made to this app path (e.g. "app_user_client/heartbeat"), oldest first; form-body values are not in it. */
    public List<Map<String, String>> calls(String path) {
        synchronized (store) {
            return new ArrayList<>(calls.getOrDefault(path, List.of()));
        }
    }

    /** The usage reports received so far, in order; each names its path under "report". */
    public List<JsonObject> reports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    /** Offers a firmware version, written as in seed.json, until the returned Runnable takes it back. */
    public Runnable offerFirmware(String json) {
        JsonObject version = JsonParser.parseString(json).getAsJsonObject();
        synchronized (store) {
            store.list("firmware").add(version);
        }
        return () -> {
            synchronized (store) {
                store.list("firmware").remove(version);
            }
        };
    }

    public void stop() {
        http.stop(0);
    }

    private static JsonObject loadSeed() throws IOException {
        // Relative to the project root, the working directory of surefire and of exec:java.
        try (Reader r = Files.newBufferedReader(Path.of(SEED), UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + http.getAddress().getPort());
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // A path listed in down gets HTTP 503 before any routing, for app and file paths
            // alike; the request body has already been read by then.
            if (down.contains(path)) {
                send(ex, 503, "text/plain", "unavailable".getBytes(UTF_8));
                return;
            }
            if (path.startsWith("/app/")) {
                Map<String, Object> reply;
                synchronized (store) {
                    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                    calls.computeIfAbsent(path.substring(5), k -> new ArrayList<>()).add(new HashMap<>(q));
                    // form-encoded body values (the passwords) join the query's, which take precedence
                    if (Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "").startsWith("application/x-www-form-urlencoded")) query(new String(body, UTF_8)).forEach(q::putIfAbsent);
                    reply = route(path.substring(5), q, body, ex.getRequestHeaders());
                }
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(reply).replace(HOST, host).getBytes(UTF_8));
                return;
            }
            byte[] file;
            synchronized (store) {
                file = file(path);
            }
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            } else {
                send(ex, 200, path.endsWith(".png") ? "image/png" : path.startsWith("/avatar/") ? "image/jpeg" : "application/octet-stream", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json;charset=utf-8", GSON.toJson(fail(500, "服务器内部错误")).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    private byte[] file(String path) {
        if (path.matches("/img/[0-9a-fA-F]{6}\\.png")) {
            return images.computeIfAbsent(path, p -> png(Integer.parseInt(p.substring(5, 11), 16)));
        }
        if (path.startsWith("/avatar/")) return store.avatars.get(path);
        for (JsonElement v : store.list("firmware")) {
            for (JsonElement f : v.getAsJsonObject().getAsJsonArray("files")) {
                if (path.equals(firmwarePath(v.getAsJsonObject(), f.getAsJsonObject()))) return firmware(f.getAsJsonObject());
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- envelope

    private static Map<String, Object> ok(String msg, Object datas) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", msg);
        m.put("datas", datas);
        return m;
    }

    private static Map<String, Object> ok(Object datas) {
        return ok("成功", datas);
    }

    private static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    /** A refusal; code 1 is kept for bindEmail's "already bound", which the app saves as bound. */
    private static Map<String, Object> fail(String msg) {
        return fail(2, msg);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- routes

    private Map<String, Object> route(String r, Map<String, String> q, byte[] body, Headers headers) {
        String token = q.getOrDefault("token", "");
        if (token.isEmpty()) token = Objects.toString(headers.getFirst("token"), "");
        Integer uid = store.tokens.get(token);
        Store.User me = uid == null ? null : store.users.get(uid);
        boolean open = PUBLIC.contains(r) || r.startsWith("common/") || r.startsWith("search/") || r.startsWith("app_product_client/")
                || r.startsWith("app_brand_client/") || r.startsWith("app_company_client/") || r.startsWith("app_article_client/");
        // Any route outside PUBLIC and the open prefixes needs a token that login() issued in this
        // process, taken from the query or else from a token header; without one the answer is
        // code 401 inside an HTTP 200 envelope.
        if (me == null && !open) return fail(401, "登录已失效，请重新登录");
        String phone = q.get("phone"), email = q.get("email");
        switch (r) {
            // ---- account (LoginModule)
            case "app_user_client/get_login_sms":
                return isPhone(phone) ? sendCode(phone) : fail("请输入正确的手机号");
            case "app_user_client/do_phone_login": {
                if (!isPhone(phone)) return fail("请输入正确的手机号");
                if (!checkCode(phone, q.get("code"))) return fail("验证码错误");
                Store.User u = store.userBy("phone", phone);
                if (u == null) {
                    u = newUser();
                    u.phone = phone;
                }
                return login(u);
            }
            case "app_user_client/do_email_register_or_login": {
                String password = q.get("password");
                if (!isEmail(email)) return fail("请输入正确的邮箱");
                if (password == null || password.isEmpty()) return fail("请输入密码");
                Store.User u = store.userBy("email", email);
                if (u == null) {
                    u = newUser();
                    u.email = email;
                    u.password = password;
                } else if (u.password == null) {
                    return fail("该邮箱尚未设置密码，请先找回密码");
                } else if (!u.password.equals(password)) {
                    return fail("密码错误");
                }
                return u.phone == null ? userReply(u, null) : login(u);
            }
            case "app_user_client/get_email_code":
                return store.userBy("email", email) == null ? fail("该邮箱未注册") : sendCode(email);
            case "app_user_client/do_reset_pwd": {
                Store.User u = store.userBy("email", email);
                if (u == null) return fail("该邮箱未注册");
                return resetPassword(u, email, q.get("code"), q.get("newPassword"));
            }
            case "app_user_client/do_reset_pwd_with_phone": {
                Store.User u = store.userBy("phone", phone);
                if (u == null) return fail("该手机号未注册");
                // The code checked on the security step, sent to the phone or to the account's e-mail.
                String target = u.email != null && codeMatches(u.email, q.get("code")) ? u.email : phone;
                return resetPassword(u, target, q.get("code"), q.get("newPassword"));
            }
            case "app_user_client/update_wxuser_phone": {
                Store.User u = email != null ? store.userBy("email", email) : store.userBy("unionId", q.get("unionId"));
                if (u == null) return fail("账号不存在");
                if (!isPhone(phone)) return fail("请输入正确的手机号");
                if (taken("phone", phone, u)) return fail("该手机号已被其他账号使用");
                if (!checkCode(phone, q.get("smsCode"))) return fail("验证码错误");
                u.phone = phone;
                return login(u);
            }
            case "app_user_client/user_phone_for_one_signin":
            case "app_user_client/do_app_wx_login":
                // These two sign-in routes always give the same refusal and ignore every
                // parameter, so only the code-based logins can create or reach an account here.
                return fail("该登录方式暂不可用，请使用验证码登录");
            case "app_user_client/sendSmsByUpdate":
                return me.phone == null ? fail("未绑定手机号") : sendCode(me.phone);
            case "app_user_client/affirmEmailCode":
                return me.email == null ? fail("未绑定邮箱") : sendCode(me.email);
            case "app_user_client/validateSmsCode":
                return me.phone != null && codeMatches(me.phone, q.get("code")) ? ok("验证成功", null) : fail("验证码错误");
            case "app_user_client/validateCode":
                return me.email != null && codeMatches(me.email, q.get("code")) ? ok("验证成功", null) : fail("验证码错误");
            case "app_user_client/sendSmsNewPhone":
                if (!isPhone(phone)) return fail("请输入正确的手机号");
                return taken("phone", phone, me) ? fail("该手机号已被其他账号使用") : sendCode(phone);
            case "app_user_client/updatePhone":
                if (!isPhone(phone)) return fail("请输入正确的手机号");
                if (taken("phone", phone, me)) return fail("该手机号已被其他账号使用");
                if (!checkCode(phone, q.get("code"))) return fail("验证码错误");
                me.phone = phone;
                return ok("手机号修改成功", null);
            case "app_user_client/sendBindEmailCode":
                if (!isEmail(email)) return fail("请输入正确的邮箱");
                return taken("email", email, me) ? fail("该邮箱已被其他账号绑定") : sendCode(email);
            case "app_user_client/bindEmail":
                if (!isEmail(email)) return fail("请输入正确的邮箱");
                if (email.equalsIgnoreCase(me.email)) return fail(1, "该邮箱已绑定");
                if (taken("email", email, me)) return fail("该邮箱已被其他账号绑定");
                if (!checkCode(email, q.get("code"))) return fail("验证码错误");
                me.email = email;
                return ok("邮箱绑定成功", null);
            case "common/aboutUs":
                return ok(store.seed.get("aboutUs"));
            case "common/latest": {
                JsonObject latest = null;
                for (JsonElement v : store.list("appVersions")) {
                    JsonObject o = v.getAsJsonObject();
                    if (o.get("type").getAsString().equals(q.get("type")) && (latest == null || o.get("tableId").getAsInt() > latest.get("tableId").getAsInt())) latest = o;
                }
                return ok(latest);
            }

            // ---- profile (PersonalDataModule) and user (UserModule)
            case "app_user_client/edit_user_info": {
                String nick = q.get("nickName");
                if (nick == null || nick.trim().isEmpty()) return fail("昵称不能为空");
                if (q.get("gender") == null || !q.get("gender").matches("[0-2]")) return fail("性别参数错误");
                me.nickName = nick.trim();
                me.gender = Integer.parseInt(q.get("gender"));
                return ok("修改成功", userInfo(me));
            }
            case "app_user_client/upload_avatar": {
                byte[] image = part(headers, body, "file");
                if (image == null || image.length == 0) return fail("头像上传失败");
                String path = "/avatar/" + me.id + "-" + store.nextId++ + ".jpg";
                store.avatars.put(path, image);
                me.avatarUrl = "http://" + HOST + path;
                return ok("上传成功", userInfo(me));
            }
            case "app_user_client/heartbeat":
                me.lastSeen = LocalDateTime.now();
                return ok(null);
            case "app_user_client/setRegId":
                me.regId = q.get("regId");
                return ok(null);
            case "app_user_client/get_calendar_status2": {
                LocalDate from = date(q.get("startDate")), to = date(q.get("endDate"));
                if (from == null || to == null) return fail("日期格式错误");
                List<Object> list = new ArrayList<>();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    double mean = mean(framesOf(me, d, d), 0, 30);
                    list.add(map("date", d.format(DAY_OUT), "daytemp", mean < 0 ? 0 : x10000(mean),
                            "result", mean < 0 ? -10000 : (int) Math.round(Math.max(0, Math.min(1, (mean - 36) / 6)) * 10000)));
                }
                return ok(list);
            }
            case "app_user_client/get_all_temperature_datas": {
                LocalDateTime from = time(q.get("startTime")), to = time(q.get("endTime"));
                List<Store.Frame> all = new ArrayList<>();
                for (Store.Frame f : store.frames(me)) {
                    if ((from == null || !f.time.isBefore(from)) && (to == null || !f.time.isAfter(to))) all.add(f);
                }
                all.sort(Comparator.comparing((Store.Frame f) -> f.time));
                List<Object> list = new ArrayList<>();
                for (Store.Frame f : page(all, parseInt(q.get("pageIndex"), 0) + 1, 100)) {
                    list.add(map("dataTime", f.time.format(TIME), "deviceTemperatureData", f.temps, "macAddress", f.mac, "battery", f.battery));
                }
                return ok(list);
            }
            case "app_user_client/get_day_evaluate_temp": {
                LocalDate from = date(q.get("startDate")), to = date(q.get("endDate"));
                if (from == null || to == null) return fail("日期格式错误");
                List<Object> list = new ArrayList<>();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    List<Store.Frame> day = framesOf(me, d, d);
                    list.add(map("dayString", d.format(DAY_OUT), "leftAvg", x10000(Math.max(0, mean(day, 0, 15))),
                            "rightAvg", x10000(Math.max(0, mean(day, 15, 30)))));
                }
                return ok(list);
            }

            // ---- devices (DeviceModule, DeviceUpDataModule)
            case "app_device_client/app_bind_device": {
                String mac = q.get("macAddress");
                if (mac == null || mac.isEmpty()) return fail("设备地址不能为空");
                Store.Device d = store.devices.get(mac.toUpperCase(Locale.ROOT));
                if ("2".equals(q.get("bindType"))) {
                    if (d == null || d.userId != me.id) return fail("设备未绑定");
                    store.devices.remove(d.mac.toUpperCase(Locale.ROOT));
                    return ok("解绑成功", null);
                }
                if (!"1".equals(q.get("bindType"))) return fail("参数错误");
                JsonObject product = productForMac(mac);
                if (product == null) return fail("无法识别的设备");
                if (d != null) return fail(d.userId == me.id ? "该设备已绑定" : "该设备已被其他账号绑定");
                d = new Store.Device();
                d.mac = mac;
                d.userId = me.id;
                d.productId = product.get("tableId").getAsInt();
                d.remarkName = product.get("productName").getAsString();
                d.weight = myDevices(me).stream().mapToInt(x -> x.weight).max().orElse(0) + 1;
                store.devices.put(mac.toUpperCase(Locale.ROOT), d);
                return ok("绑定成功", null);
            }
            case "app_device_client/get_app_user_device_list": {
                List<Object> list = new ArrayList<>();
                for (Store.Device d : myDevices(me)) list.add(device(d));
                return ok(list);
            }
            case "app_device_client/setDeviceName": {
                Store.Device d = myDevice(me, q.get("macAddress"));
                if (d == null) return fail("设备未绑定");
                String name = q.get("deviceRemarkName");
                if (name == null || name.trim().isEmpty()) return fail("名称不能为空");
                d.remarkName = name.trim();
                return ok("修改成功", null);
            }
            case "app_device_client/setWeight":
                for (JsonElement e : json(body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    Store.Device d = myDevice(me, o.has("macAddress") ? o.get("macAddress").getAsString() : null);
                    if (d != null) d.weight = o.has("weight") ? o.get("weight").getAsInt() : 0;
                }
                return ok("排序已保存", null);
            case "app_device_client/upload_bra_app_data": {
                String data = q.get("deviceData");
                int n = 0;
                for (String frame : data == null ? new String[0] : data.split("_")) n += addFrame(me, q.get("macAddress"), frame) ? 1 : 0;
                return n == 0 ? fail("数据格式错误") : ok("上传成功", null);
            }
            case "app_device_client/get_record_day_count":
                return ok(map("dayCount", recordedDays(me).size()));
            case "app_device_client/get_ai_pass_15day_point_avg": {
                LocalDate today = LocalDate.now();
                List<Store.Frame> recent = framesOf(me, today.minusDays(14), today);
                List<Integer> points = new ArrayList<>();
                for (int i = 0; i < 30; i++) points.add(x10000(Math.max(0, mean(recent, i, i + 1))));
                return ok(map("dayCount", Math.max(0, 15 - recordedDays(me).size()), "avgPoints", points));
            }
            case "device/version/latest": {
                JsonObject latest = null;
                for (JsonElement v : store.list("firmware")) {
                    JsonObject o = v.getAsJsonObject();
                    boolean chip = q.get("chipType") == null || q.get("chipType").equals(o.get("chipType").getAsString());
                    if (chip && o.get("deviceType").getAsString().equals(q.get("deviceType"))
                            && (latest == null || o.get("tableId").getAsInt() > latest.get("tableId").getAsInt())) latest = o;
                }
                String mac = Objects.toString(q.get("macAddress"), "").toUpperCase(Locale.ROOT);
                // The installed version of a device is known only from device/version/callback
                // calls kept in memory, so a device that never reported is always offered the
                // highest tableId for its type.
                if (latest == null || Objects.equals(store.firmwareByMac.get(mac), latest.get("tableId").getAsInt())) return ok("已是最新版本", null);
                JsonObject out = latest.deepCopy();
                List<String> paths = new ArrayList<>();
                for (JsonElement f : out.remove("files").getAsJsonArray()) paths.add(HOST + firmwarePath(latest, f.getAsJsonObject()));
                out.addProperty("path", String.join(",", paths));
                return ok(out);
            }
            case "device/version/callback":
                store.firmwareByMac.put(Objects.toString(q.get("macAddress"), "").toUpperCase(Locale.ROOT), parseInt(q.get("versionId"), 0));
                return ok(null);

            // ---- rules (RuleListModule)
            case "device/rule/list": {
                List<Store.Rule> mine = new ArrayList<>();
                for (Store.Rule rule : store.rules.values()) {
                    if (rule.userId == me.id && (q.get("macAddress") == null || q.get("macAddress").equalsIgnoreCase(rule.macAddress))) mine.add(rule);
                }
                return ok(page(mine, parseInt(q.get("pageIndex"), 1), parseInt(q.get("pageSize"), 10)));
            }
            case "device/rule/get": {
                Store.Rule rule = store.rules.get(parseInt(q.get("id"), 0));
                return rule == null || rule.userId != me.id ? fail("规则不存在") : ok(rule);
            }
            case "device/rule/edit": {
                Store.Rule rule = GSON.fromJson(new String(body, UTF_8), Store.Rule.class);
                Store.Rule old = store.rules.get(rule.tableid);
                if (rule.tableid != 0 && (old == null || old.userId != me.id)) return fail("规则不存在");
                rule.userId = me.id;
                if (rule.tableid == 0) {
                    rule.tableid = store.nextId++;
                    message(me, "定时规则已添加", String.format(Locale.ROOT, "设备「%s」的规则「%s」将在 %02d:%02d 启动，工作 %d 分钟。",
                            rule.deviceName, rule.ruleName, rule.hour, rule.minute, rule.workHours), rule.macAddress);
                }
                store.rules.put(rule.tableid, rule);
                return ok("保存成功", null);
            }
            case "device/rule/del":
                for (JsonElement e : json(body).getAsJsonArray()) {
                    Store.Rule rule = store.rules.get(e.getAsInt());
                    if (rule != null && rule.userId == me.id) store.rules.remove(rule.tableid);
                }
                return ok("删除成功", null);

            // ---- catalogue (ProductModule, BrandModule, CompanyModule, ArticleModule)
            case "app_product_client/get_all_ads_info":
                return ok(store.seed.get("ads"));
            case "app_product_client/get_all_product": {
                String sellType = q.get("sellType");
                List<Object> products = new ArrayList<>();
                for (JsonElement p : store.list("products")) {
                    if (sellType == null || sellType.isEmpty() || sellType.equals(p.getAsJsonObject().get("sellType").getAsString())) products.add(product(p.getAsJsonObject()));
                }
                return ok(map("productInfos", products, "sellTypes", store.seed.get("sellTypes")));
            }
            case "app_product_client/get_all_by_brand":
            case "app_product_client/get_all_by_company": {
                String key = r.endsWith("brand") ? "brandId" : "companyId";
                List<Object> products = new ArrayList<>();
                for (JsonElement p : store.list("products")) {
                    if (p.getAsJsonObject().get(key).getAsString().equals(q.get(key))) products.add(product(p.getAsJsonObject()));
                }
                return ok(products);
            }
            case "app_product_client/get_product_info": {
                JsonObject p = store.find("products", parseInt(q.get("productId"), 0));
                if (p == null) return fail("产品不存在");
                return ok(map("productInfoEntity", product(p),
                        "brandInfoEntity", brand(store.find("brands", p.get("brandId").getAsInt())),
                        "companyInfoEntity", company(store.find("companies", p.get("companyId").getAsInt()), false),
                        "productPhotoCover", map("fileName", p.get("coverImageUrl")),
                        "productPhotoHs", photos(p.getAsJsonArray("photoHs")), "productPhotoVs", photos(p.getAsJsonArray("photoVs"))));
            }
            case "app_brand_client/get_all_brand":
            case "app_brand_client/get_brands_by_company": {
                List<Object> brands = new ArrayList<>();
                for (JsonElement b : store.list("brands")) {
                    if (r.endsWith("all_brand") || b.getAsJsonObject().get("companyId").getAsString().equals(q.get("companyId"))) brands.add(brand(b.getAsJsonObject()));
                }
                return ok(brands);
            }
            case "app_brand_client/get_brand_info": {
                JsonObject b = store.find("brands", parseInt(q.get("brandId"), 0));
                return b == null ? fail("品牌不存在") : ok(brand(b));
            }
            case "app_company_client/get_all_company": {
                List<Object> companies = new ArrayList<>();
                for (JsonElement c : store.list("companies")) companies.add(company(c.getAsJsonObject(), true));
                return ok(companies);
            }
            case "app_company_client/get_company_info": {
                int id = parseInt(q.get("companyId"), 0);
                JsonObject c = id == 0 ? store.list("companies").get(0).getAsJsonObject() : store.find("companies", id);
                return c == null ? fail("公司不存在") : ok(company(c, true));
            }
            case "search/all": {
                String key = Objects.toString(q.get("keyword"), "").trim().toLowerCase(Locale.ROOT);
                int type = parseInt(q.get("type"), 0);
                List<Object> hits = new ArrayList<>();
                for (JsonElement e : type == 2 ? new JsonArray() : store.list("products")) {
                    JsonObject p = e.getAsJsonObject();
                    if (matches(key, p, "productName", "productSimpleDesc")) {
                        hits.add(map("type", 1, "tableid", p.get("tableId"), "name", p.get("productName"), "desc", p.get("productSimpleDesc"),
                                "logo", p.get("coverImageUrl"), "companyName", companyName(p)));
                    }
                }
                for (JsonElement e : type == 1 ? new JsonArray() : store.list("brands")) {
                    JsonObject b = e.getAsJsonObject();
                    if (matches(key, b, "brandName", "brandDesc")) {
                        hits.add(map("type", 2, "tableid", b.get("tableId"), "name", b.get("brandName"), "desc", b.get("brandDesc"),
                                "logo", b.get("logoFileName"), "companyName", companyName(b)));
                    }
                }
                return ok(page(hits, parseInt(q.get("pageIndex"), 1), parseInt(q.get("pageSize"), 10)));
            }
            case "app_article_client/get_article_titles": {
                List<JsonElement> articles = new ArrayList<>();
                store.list("articles").forEach(articles::add);
                return ok(page(articles, parseInt(q.get("pageIndex"), 1), 10));
            }

            // ---- cycle calendar (MenstrualCycleModule)
            case "period/getFirstPageDatas": {
                LocalDate from = date(q.get("start")), to = date(q.get("end"));
                if (from == null || to == null) return fail("日期格式错误");
                TreeMap<LocalDate, Store.Day> days = store.days(me);
                Cycle c = new Cycle(days);
                List<Object> records = new ArrayList<>();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) records.add(record(days, c, d));
                return ok(map("userSettedPeriod", !c.starts.isEmpty(), "leftTopString", c.starts.isEmpty() ? null : c.prompt(LocalDate.now()),
                        "records", records));
            }
            case "period/getWxUserPeriodInfo": {
                LocalDate from = date(q.get("start")), to = date(q.get("end"));
                if (from == null || to == null) return fail("日期格式错误");
                TreeMap<LocalDate, Store.Day> days = store.days(me);
                Cycle c = new Cycle(days);
                List<Object> rows = new ArrayList<>();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    // the daily list shows the temperature as typed, with the four characters it cuts off
                    Map<String, Object> row = record(days, c, d);
                    Store.Day day = days.get(d);
                    if (day != null && day.temperature != null) row.put("bodyTemperatureStr", oneDecimal(day.temperature) + "0000");
                    rows.add(row);
                }
                return ok(rows);
            }
            case "period/setPeriodOrOvulation":
            case "period/cancelPeriodOrOvulation": {
                LocalDate d = date(q.get("dayDate"));
                String status = q.get("dayStatus");
                if (d == null) return fail("日期格式错误");
                if (!"1".equals(status) && !"4".equals(status)) return fail("状态参数错误");
                boolean set = r.endsWith("setPeriodOrOvulation");
                Store.Day day = store.days(me).computeIfAbsent(d, k -> new Store.Day());
                if (status.equals("1")) {
                    day.period = set;
                } else {
                    day.ovulation = set;
                    day.ovuWay = set ? Objects.toString(q.get("ovulationWay"), "") : null;
                }
                return ok(set ? "设置成功" : "已取消", null);
            }
            case "period/periodList": {
                LocalDate from = date(q.get("start")), to = date(q.get("end"));
                if (from == null || to == null) return fail("日期格式错误");
                List<Object> list = new ArrayList<>();
                for (Map.Entry<LocalDate, Store.Day> e : store.days(me).subMap(from, true, to, true).entrySet()) {
                    if (e.getValue().period || e.getValue().ovulation) {
                        list.add(map("date", e.getKey().format(DAY_OUT), "dayStatus", e.getValue().period ? "1" : "4"));
                    }
                }
                return ok(list);
            }
            case "period/getIsUserSettedPeriod":
                return ok(map("userSettedPeriod", !new Cycle(store.days(me)).starts.isEmpty()));
            case "period/setWxUserPeriodInfo": {
                LocalDate d = date(q.get("dayDate"));
                if (d == null) return fail("日期格式错误");
                Double temperature = null, weight = null;
                try {
                    if (q.get("bodyTemperature") != null) temperature = new BigDecimal(q.get("bodyTemperature").trim().replace(',', '.')).doubleValue();
                    if (q.get("weight") != null) weight = new BigDecimal(q.get("weight").trim().replace(',', '.')).doubleValue();
                } catch (NumberFormatException e) {
                    return fail("请输入正确的数值");
                }
                Store.Day day = store.days(me).computeIfAbsent(d, k -> new Store.Day());
                if (temperature != null) day.temperature = temperature;
                if (weight != null) day.weight = weight;
                if (q.get("memo") != null) day.memo = q.get("memo");
                if (q.get("bodyStatus") != null) {
                    day.symptoms.clear();
                    for (String s : q.get("bodyStatus").split(",")) if (s.trim().matches("\\d+")) day.symptoms.add(Integer.parseInt(s.trim()));
                }
                return ok("保存成功", null);
            }
            case "period/getBodyStatus": {
                LocalDate d = date(q.get("date"));
                if (d == null) return fail("日期格式错误");
                Store.Day day = store.days(me).get(d);
                List<Object> groups = new ArrayList<>();
                int position = 0;
                for (JsonElement g : store.list("bodyStatus")) {
                    List<Object> group = new ArrayList<>();
                    for (JsonElement name : g.getAsJsonArray()) {
                        group.add(map("hName", name.getAsString(), "position", String.valueOf(position),
                                "isSelected", day != null && day.symptoms.contains(position)));
                        position++;
                    }
                    groups.add(group);
                }
                return ok(map("bodyStatus", groups));
            }
            case "period/setBodyStatus": {
                JsonObject o = json(body).getAsJsonObject();
                LocalDate d = date(o.has("date") ? o.get("date").getAsString() : null);
                if (d == null) return fail("日期格式错误");
                Store.Day day = store.days(me).computeIfAbsent(d, k -> new Store.Day());
                day.symptoms.clear();
                for (JsonElement e : o.has("bodyStatus") ? o.getAsJsonArray("bodyStatus") : new JsonArray()) {
                    JsonObject s = e.getAsJsonObject();
                    if (s.has("isSelected") && s.get("isSelected").getAsBoolean()) day.symptoms.add(s.get("position").getAsInt());
                }
                return ok("保存成功", null);
            }
            case "period/graph": {
                TreeMap<LocalDate, Store.Day> days = store.days(me);
                Cycle c = new Cycle(days);
                List<Object> list = new ArrayList<>();
                for (Map.Entry<LocalDate, Store.Day> e : days.entrySet()) {
                    if (e.getValue().temperature != null) {
                        list.add(map("recordDate", e.getKey().format(DAY_OUT), "bodytemperature", String.valueOf(x10000(e.getValue().temperature)),
                                "dayStatus", c.status(e.getKey())));
                    }
                }
                return ok(list);
            }
            case "period/getWxHelperPageData": {
                TreeMap<LocalDate, Store.Day> days = store.days(me);
                Cycle c = new Cycle(days);
                LocalDate today = LocalDate.now();
                LocalDate start = c.starts.isEmpty() ? null : c.window(today)[0];
                if (start == null) {
                    start = today;
                    for (Map.Entry<LocalDate, Store.Day> e : days.entrySet()) {
                        if (e.getValue().temperature != null) {
                            start = e.getKey().isBefore(today) ? e.getKey() : today;
                            break;
                        }
                    }
                }
                List<Double> temps = new ArrayList<>();
                for (Store.Day day : days.subMap(start, true, today, true).values()) if (day.temperature != null) temps.add(day.temperature);
                long abnormal = temps.stream().filter(t -> t < 36.0 || t > 37.3).count();
                return ok(map("startDate", start.format(DAY_OUT), "measureCount", temps.size(), "unnormalCount", (int) abnormal,
                        "max", temps.isEmpty() ? "--" : oneDecimal(temps.stream().mapToDouble(t -> t).max().getAsDouble()),
                        "min", temps.isEmpty() ? "--" : oneDecimal(temps.stream().mapToDouble(t -> t).min().getAsDouble()),
                        "avg", temps.isEmpty() ? "--" : oneDecimal(temps.stream().mapToDouble(t -> t).average().getAsDouble())));
            }

            // ---- messages (MessageModule)
            case "user/msg/unreadCnt":
                return ok(map("unreadCnt", (int) myMessages(me).stream().filter(m -> !m.read).count()));
            case "user/msg/list": {
                List<Object> list = new ArrayList<>();
                for (Store.Message m : page(myMessages(me), parseInt(q.get("pageIndex"), 1), parseInt(q.get("pageSize"), 10))) {
                    list.add(map("tableId", m.id, "title", m.title, "insertDate", m.insertDate, "isRead", m.read, "read", m.read));
                }
                return ok(list);
            }
            case "user/msg/detail": {
                int id = parseInt(q.get("id"), 0);
                Store.Message m = myMessages(me).stream().filter(x -> x.id == id).findFirst().orElse(null);
                if (m == null) return fail("消息不存在");
                m.read = true;
                return ok(map("tableId", m.id, "title", m.title, "message", m.text, "insertDate", m.insertDate, "isRead", true, "read", true,
                        "userId", me.id, "extrasMap", map("type", m.mac == null ? "system" : "rule", "macAddress", m.mac,
                                "productId", "", "msgId", String.valueOf(m.id))));
            }
            case "user/msg/isRead":
            case "user/msg/del": {
                Set<Integer> ids = new TreeSet<>();
                for (JsonElement e : json(body).getAsJsonArray()) ids.add(e.getAsInt());
                for (Store.Message m : myMessages(me)) {
                    if (ids.contains(m.id)) {
                        if (r.endsWith("del")) store.messages.remove(m);
                        else m.read = true;
                    }
                }
                return ok(r.endsWith("del") ? "删除成功" : "已标记为已读", null);
            }

            // ---- usage reports (StatisticsModule)
            case "report/electr/startReport":
            case "report/qbra/report":
            case "report/shake/report": {
                JsonObject report = json(body).getAsJsonObject();
                report.addProperty("report", r);
                report.addProperty("reportUserId", me.id);
                store.reports.add(report);
                return ok(null);
            }
            default:
                // An unknown route still comes back as HTTP 200, with code 404 in the JSON
                // envelope.
                return fail(404, "接口不存在: " + r);
        }
    }

    // ---------------------------------------------------------------- accounts

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private boolean taken(String field, String value, Store.User me) {
        Store.User other = store.userBy(field, value);
        return other != null && other != me;
    }

    private Map<String, Object> sendCode(String target) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.codes.put(target.toLowerCase(Locale.ROOT), code);
        // Nothing is delivered to the phone or mailbox: the six-digit code is only printed to
        // standard output and stored under the lower-cased target, where lastCode() and the check
        // routes find it.
        System.out.println("[stand-in backend] 验证码 " + code + " 已发送至 " + target);
        return ok("验证码已发送", null);
    }

    /** True when code is the last one sent to target; a matched code is used up. */
    private boolean checkCode(String target, String code) {
        if (!codeMatches(target, code)) return false;
        store.codes.remove(target.toLowerCase(Locale.ROOT));
        return true;
    }

    /** As checkCode, but the code stays valid: the security step checks the code the change then uses. */
    private boolean codeMatches(String target, String code) {
        return target != null && code != null && code.trim().equals(store.codes.get(target.toLowerCase(Locale.ROOT)));
    }

    private Map<String, Object> resetPassword(Store.User u, String target, String code, String newPassword) {
        if (newPassword == null || newPassword.length() < 6) return fail("密码长度不能少于6位");
        if (!checkCode(target, code)) return fail("验证码错误");
        u.password = newPassword;
        return ok("密码修改成功", null);
    }

    private Store.User newUser() {
        Store.User u = new Store.User();
        u.id = store.nextId++;
        u.avatarUrl = "http://" + HOST + "/img/bdbdbd.png";
        store.users.put(u.id, u);
        message(u, "欢迎加入", "欢迎使用！绑定设备后即可查看体温、记录周期和使用按摩功能。", null);
        return u;
    }

    private Map<String, Object> login(Store.User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, u.id);
        return userReply(u, token);
    }

    /** A login answer: wxUserEntity inside datas and, as WXUpdatePhoneActivity reads it, at the top level. */
    private static Map<String, Object> userReply(Store.User u, String token) {
        Map<String, Object> entity = map("tableId", u.id, "token", token, "phone", u.phone, "email", u.email, "nickName", u.nickName,
                "avatarUrl", u.avatarUrl, "gender", u.gender, "unionId", u.unionId);
        Map<String, Object> reply = ok(token == null ? "请绑定手机号" : "登录成功", map("wxUserEntity", entity));
        reply.put("wxUserEntity", entity);
        return reply;
    }

    private static Map<String, Object> userInfo(Store.User u) {
        return map("nickName", u.nickName, "gender", u.gender, "avatarUrl", u.avatarUrl, "phone", u.phone, "email", u.email);
    }

    private void message(Store.User u, String title, String text, String mac) {
        Store.Message m = new Store.Message();
        m.id = store.nextId++;
        m.userId = u.id;
        m.title = title;
        m.text = text;
        m.mac = mac;
        m.insertDate = LocalDateTime.now().format(TIME);
        store.messages.add(m);
    }

    private List<Store.Message> myMessages(Store.User me) {
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : store.messages) if (m.userId == me.id) list.add(0, m);
        return list;
    }

    // ---------------------------------------------------------------- devices and bra frames

    private JsonObject productForMac(String mac) {
        for (JsonElement e : store.list("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("macPrefix") && mac.toUpperCase(Locale.ROOT).startsWith(p.get("macPrefix").getAsString().toUpperCase(Locale.ROOT))) return p;
        }
        return null;
    }

    private List<Store.Device> myDevices(Store.User me) {
        List<Store.Device> list = new ArrayList<>();
        for (Store.Device d : store.devices.values()) if (d.userId == me.id) list.add(d);
        list.sort(Comparator.comparingInt((Store.Device d) -> d.weight).reversed());
        return list;
    }

    private Store.Device myDevice(Store.User me, String mac) {
        Store.Device d = mac == null ? null : store.devices.get(mac.toUpperCase(Locale.ROOT));
        return d != null && d.userId == me.id ? d : null;
    }

    private Map<String, Object> device(Store.Device d) {
        JsonObject p = store.find("products", d.productId);
        JsonObject b = store.find("brands", p.get("brandId").getAsInt());
        return map("macAddress", d.mac, "deviceRemarkName", d.remarkName, "deviceTitle", p.get("productName"), "productId", d.productId,
                "deviceType", p.get("productType"), "brandId", b.get("tableId"), "brandName", b.get("brandName"),
                "brandLogoUrl", b.get("logoFileName"), "companyId", b.get("companyId"), "companyName", companyName(b));
    }

    /** Parses one uploaded frame "yyyy-MM-dd HH:mm:ss!@#battery!@#t1,...,t30"; false when it is not one. */
    private boolean addFrame(Store.User me, String mac, String text) {
        String[] parts = text.split("!@#");
        if (parts.length != 3) return false;
        Store.Frame f = new Store.Frame();
        f.time = time(parts[0]);
        String[] t = parts[2].split(",");
        f.values = new float[t.length];
        try {
            for (int i = 0; i < t.length; i++) f.values[i] = Float.parseFloat(t[i].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (f.time == null) return false;
        f.mac = mac;
        f.battery = parts[1].trim();
        f.temps = parts[2].trim();
        List<Store.Frame> frames = store.frames(me);
        frames.removeIf(o -> o.time.equals(f.time) && Objects.equals(o.mac, f.mac));
        frames.add(f);
        return true;
    }

    private List<Store.Frame> framesOf(Store.User me, LocalDate from, LocalDate to) {
        List<Store.Frame> list = new ArrayList<>();
        for (Store.Frame f : store.frames(me)) {
            LocalDate d = f.time.toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to)) list.add(f);
        }
        return list;
    }

    private Set<LocalDate> recordedDays(Store.User me) {
        Set<LocalDate> days = new TreeSet<>();
        for (Store.Frame f : store.frames(me)) days.add(f.time.toLocalDate());
        return days;
    }

    /** Mean of points [from, to) over the frames, or -1 without any value. */
    private static double mean(List<Store.Frame> frames, int from, int to) {
        double sum = 0;
        int n = 0;
        for (Store.Frame f : frames) {
            for (int i = from; i < to && i < f.values.length; i++) {
                sum += f.values[i];
                n++;
            }
        }
        return n == 0 ? -1 : sum / n;
    }

    private static int x10000(double v) {
        return (int) Math.round(v * 10000);
    }

    private static String oneDecimal(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    // ---------------------------------------------------------------- cycle calendar

    private Map<String, Object> record(TreeMap<LocalDate, Store.Day> days, Cycle c, LocalDate d) {
        Store.Day day = days.get(d);
        Map<String, Object> m = map("recordDate", d.format(DAY_OUT), "dayStatus", c.status(d));
        if (day != null) {
            m.put("bodyTemperatureStr", day.temperature == null ? null : String.valueOf(x10000(day.temperature)));
            m.put("weightStr", day.weight == null ? null : String.valueOf(x10000(day.weight)));
            m.put("memo", day.memo);
            m.put("ovuWay", day.ovulation ? day.ovuWay : null);
            m.put("bodyStatus", day.symptoms.isEmpty() ? null : String.join(",", day.symptoms.stream().map(String::valueOf).toList()));
        }
        return m;
    }

    /**
     * The cycle worked out from the days a user marked as period days: each run of marked days starts
     * a cycle; the cycle length is the mean gap between starts (28 days without one), the period
     * length that of the last run (5 days when only its first day is marked). Ovulation falls 14 days
     * before the next start, with a fertile window from 5 days before to 4 days after it.
     */
    static final class Cycle {
        final TreeMap<LocalDate, Store.Day> days;
        final List<LocalDate> starts = new ArrayList<>();
        final int length, periodDays, lastRun;

        Cycle(TreeMap<LocalDate, Store.Day> days) {
            this.days = days;
            int run = 0;
            for (Map.Entry<LocalDate, Store.Day> e : days.entrySet()) {
                if (!e.getValue().period) continue;
                Store.Day before = days.get(e.getKey().minusDays(1));
                if (before == null || !before.period) {
                    starts.add(e.getKey());
                    run = 0;
                }
                run++;
            }
            long sum = 0;
            int gaps = 0;
            for (int i = 1; i < starts.size(); i++) {
                long gap = ChronoUnit.DAYS.between(starts.get(i - 1), starts.get(i));
                if (gap >= 20 && gap <= 45) {
                    sum += gap;
                    gaps++;
                }
            }
            length = gaps == 0 ? 28 : (int) Math.round((double) sum / gaps);
            lastRun = run;
            periodDays = run > 1 ? run : 5;
        }

        /** {start of the cycle holding d (null before the first), start of the next one}. */
        LocalDate[] window(LocalDate d) {
            int i = starts.size() - 1;
            while (i >= 0 && starts.get(i).isAfter(d)) i--;
            if (i < 0) return new LocalDate[]{null, starts.get(0)};
            if (i < starts.size() - 1) return new LocalDate[]{starts.get(i), starts.get(i + 1)};
            LocalDate s = starts.get(i).plusDays(ChronoUnit.DAYS.between(starts.get(i), d) / length * length);
            return new LocalDate[]{s, s.plusDays(length)};
        }

        /** "0" unknown, "1" period, "2" safe, "3" fertile, "4" marked ovulation. */
        String status(LocalDate d) {
            Store.Day day = days.get(d);
            if (day != null && day.ovulation) return "4";
            if (day != null && day.period) return "1";
            if (starts.isEmpty()) return "0";
            LocalDate[] w = window(d);
            if (w[0] == null) return "0";
            boolean predicted = !starts.contains(w[0]) || (lastRun == 1 && w[0].equals(starts.get(starts.size() - 1)));
            if (predicted && ChronoUnit.DAYS.between(w[0], d) < periodDays) return "1";
            long fromOvulation = ChronoUnit.DAYS.between(w[1].minusDays(14), d);
            return fromOvulation >= -5 && fromOvulation <= 4 ? "3" : "2";
        }

        /** The two-line prompt of the calendar header, split by the app at the first comma. */
        String prompt(LocalDate today) {
            LocalDate[] w = window(today);
            if (status(today).equals("1") && w[0] != null) {
                return "经期第" + (ChronoUnit.DAYS.between(w[0], today) + 1) + "天,注意保暖，避免劳累";
            }
            long fromOvulation = ChronoUnit.DAYS.between(w[1].minusDays(14), today);
            String fertile = fromOvulation < -5 ? "距离易孕期还有" + (-5 - fromOvulation) + "天"
                    : fromOvulation <= 4 ? "今天处于易孕期" : "当前处于安全期";
            return "距离下次月经还有" + ChronoUnit.DAYS.between(today, w[1]) + "天," + fertile;
        }
    }

    // ---------------------------------------------------------------- catalogue

    private static JsonObject product(JsonObject p) {
        JsonObject out = p.deepCopy();
        for (String k : new String[]{"photoHs", "photoVs", "macPrefix", "sellType"}) out.remove(k);
        return out;
    }

    private JsonObject brand(JsonObject b) {
        JsonObject out = b.deepCopy();
        out.add("companyName", companyName(b));
        return out;
    }

    private JsonObject company(JsonObject c, boolean withBrands) {
        JsonObject out = c.deepCopy();
        if (withBrands) {
            JsonArray brands = new JsonArray();
            for (JsonElement b : store.list("brands")) {
                if (b.getAsJsonObject().get("companyId").getAsInt() == c.get("tableId").getAsInt()) brands.add(brand(b.getAsJsonObject()));
            }
            out.add("brands", brands);
        }
        return out;
    }

    private JsonElement companyName(JsonObject withCompanyId) {
        return store.find("companies", withCompanyId.get("companyId").getAsInt()).get("name");
    }

    private static List<Object> photos(JsonArray urls) {
        List<Object> list = new ArrayList<>();
        for (JsonElement u : urls) list.add(map("fileName", u));
        return list;
    }

    private static boolean matches(String key, JsonObject o, String... fields) {
        for (String f : fields) if (o.get(f).getAsString().toLowerCase(Locale.ROOT).contains(key)) return true;
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private static <T> List<T> page(List<T> all, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return from >= all.size() || pageSize <= 0 ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A date as yyyy-M-d; a trailing time is ignored. */
    private static LocalDate date(String s) {
        if (s == null) return null;
        try {
            return LocalDate.parse(s.trim().split(" ")[0], DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDateTime time(String s) {
        try {
            return s == null ? null : LocalDateTime.parse(s.trim(), TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, UTF_8));
    }

    /** The content of the multipart part with this name, or null. */
    private static byte[] part(Headers headers, byte[] body, String name) {
        String type = Objects.toString(headers.getFirst("Content-Type"), "");
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        for (String p : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head < 0 || !p.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String content = p.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(ISO_8859_1);
        }
        return null;
    }

    /** A 64x64 PNG filled with one colour. */
    static byte[] png(int rgb) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            rows.write(0);
            for (int x = 0; x < 64; x++) {
                rows.write(rgb >> 16);
                rows.write(rgb >> 8);
                rows.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(rows.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String firmwarePath(JsonObject version, JsonObject file) {
        return "/fw/" + version.get("tableId").getAsInt() + "/" + file.get("name").getAsString();
    }

    /**
     * A firmware image as the OTA library reads it: customer, product, firmware-start and
     * firmware-end versions (4 bytes each), block count, block table (3-byte start and end address
     * at 22 + 8i), "HEAD_END" at 20 + 8n, then the image bytes from 28 + 8n.
     */
    static byte[] firmware(JsonObject file) {
        JsonArray blocks = file.getAsJsonArray("blocks");
        int n = blocks.size(), size = 0;
        for (JsonElement b : blocks) size = Math.max(size, b.getAsJsonArray().get(1).getAsInt() + 1);
        ByteBuffer out = ByteBuffer.allocate(28 + 8 * n + size);
        for (String k : new String[]{"customerVersion", "productVersion", "firmwareStart", "firmwareEnd"}) {
            out.putInt((int) Long.parseLong(file.get(k).getAsString(), 16));
        }
        out.putInt(n);
        for (int i = 0; i < n; i++) {
            out.position(22 + 8 * i);
            for (int k = 0; k < 2; k++) {
                int address = blocks.get(i).getAsJsonArray().get(k).getAsInt();
                out.put((byte) (address >> 16)).put((byte) (address >> 8)).put((byte) address);
            }
        }
        out.position(20 + 8 * n);
        out.put("HEAD_END".getBytes(ISO_8859_1));
        // The image body is a generated byte pattern long enough to cover the highest block end
        // address plus one; only the header fields come from the seed file, parsed as hexadecimal
        // strings.
        for (int i = 0; i < size; i++) out.put((byte) (i * 31 + 7));
        return out.array();
    }
}
