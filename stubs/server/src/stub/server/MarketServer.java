// Stand-in for the app's market server (and for WeChat's token exchange, a sign-in service), written for tests and runs.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory market server: users (phone/email/social sign-in), delivery addresses, regions, QR codes,
 * avatars and reviews under /api/v1/, WeChat's token exchange at /sns/oauth2/access_token.
 * SMS codes and password-reset mails are printed on the console instead of being sent.
 */
public class MarketServer {

    private static final String API = "/api/v1/";
    private static final String MISSING_AVATAR = "/avatars/normal/missing.png";
    private static final String[] DELIVERY_FIELDS =
            {"address", "suburb", "city", "state", "postcode", "receiver_name", "phone"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final class User {
        String id, token, fullname, avatarUrl = MISSING_AVATAR, phone, email, password;
        final Map<String, String> openids = new HashMap<>(); // provider ("wechat"/"qq") -> openid
    }

    private static final class DeliveryInfo {
        String id, userId;
        final Map<String, String> fields = new HashMap<>(); // suburb/city/state hold region ids
        boolean defaultInfo;
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final PrintStream console;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "market-server");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final JsonArray regions;
    private final JsonObject qrCodes;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, DeliveryInfo> deliveryInfos = new LinkedHashMap<>(); // creation order
    private final Map<String, String> messageCodes = new HashMap<>();             // phone -> last code
    private final Map<String, Reply> avatars = new HashMap<>();                   // path -> image
    private final List<Map<String, String>> reviews = new ArrayList<>();
    private int nextUserId = 1, nextDeliveryId = 1, nextAvatar = 1;

    /** Data tables from stubs/server/data (relative to the project root, the working directory). */
    public MarketServer(int port, PrintStream console) {
        File dataDir = new File("stubs/server/data");
        this.console = console;
        this.regions = readJson(new File(dataDir, "regions.json")).getAsJsonArray();
        this.qrCodes = readJson(new File(dataDir, "qr_codes.json")).getAsJsonObject();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        MarketServer s = new MarketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out);
        s.start();
        System.out.println("Market server on http://127.0.0.1:" + s.getPort() + "/api/v1/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            Request req = new Request(exchange);
            synchronized (this) {
                reply = route(req);
            }
        } catch (ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = error(400, "bad request");
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "internal error");
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            exchange.close();
        }
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return Reply.json(status, o);
    }

    private Reply route(Request req) {
        String path = req.path;
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (req.method.equals("GET") && path.equals("/sns/oauth2/access_token")) return wechatAccessToken(req);
        if (req.method.equals("GET") && avatars.containsKey(path)) return avatars.get(path);
        if (!path.startsWith(API)) throw new ApiError(404, "not found");
        switch (req.method + " " + path.substring(API.length())) {
            case "GET user/get-message-code": return messageCode(req);
            case "POST user/sign-up-phone": return signUpPhone(req);
            case "POST user/sign-up-email": return signUpEmail(req);
            case "POST user/sign-in": return signIn(req);
            case "POST user/wechat-login": return socialLogin(req, "wechat");
            case "POST user/qq-login": return socialLogin(req, "qq");
            case "POST user/forgot-password/email": return forgotPasswordEmail(req);
            case "POST user/forgot-password/phone": return forgotPasswordPhone(req);
            case "GET user": return userReply(auth(req));
            case "PUT user": return updateUser(req);
            case "POST user/avatar": return uploadAvatar(req);
            case "POST delivery-info": return saveDeliveryInfo(req, null);
            case "PUT delivery-info": return saveDeliveryInfo(req, req.param("id"));
            case "DELETE delivery-info": return deleteDeliveryInfo(req);
            case "GET regions": return regions(req);
            case "GET qr_code": return qrCode(req);
            case "POST review": return review(req);
            default: throw new ApiError(404, "not found");
        }
    }

    // ---------------------------------------------------------------- users

    private Reply messageCode(Request req) {
        String phone = trim(req.param("user[phone]"));
        if (phone.isEmpty()) throw new ApiError(422, "手机号不能为空");
        String code = String.format("%06d", random.nextInt(1000000));
        messageCodes.put(phone, code);
        console.println("SMS to " + phone + ": code " + code);
        console.flush();
        return ok();
    }

    private Reply signUpPhone(Request req) {
        String phone = trim(req.param("user[phone]"));
        checkMessageCode(phone, req.param("user[message_code]"));
        String password = checkPasswords(req.param("user[password]"), req.param("user[password_confirmation]"));
        if (findByPhone(phone) != null) throw new ApiError(422, "该手机号已注册");
        messageCodes.remove(phone);
        User user = newUser();
        user.phone = phone;
        user.password = password;
        return signedIn(user);
    }

    private Reply signUpEmail(Request req) {
        String email = trim(req.param("user[email]")).toLowerCase();
        if (!email.contains("@")) throw new ApiError(422, "邮箱格式不正确");
        if (findByEmail(email) != null) throw new ApiError(422, "该邮箱已注册");
        String password = checkPasswords(req.param("user[password]"), req.param("user[password_confirmation]"));
        User user = newUser();
        user.email = email;
        user.password = password;
        return signedIn(user);
    }

    private Reply signIn(Request req) {
        String account = trim(req.param("account"));
        User user = account.contains("@") ? findByEmail(account.toLowerCase()) : findByPhone(account);
        if (user == null || account.isEmpty() || !user.password.equals(req.param("password"))) {
            throw new ApiError(401, "账号或密码错误");
        }
        return signedIn(user);
    }

    private Reply socialLogin(Request req, String provider) {
        String openid = trim(req.param("openid"));
        if (openid.isEmpty()) throw new ApiError(422, "openid不能为空");
        for (User u : users.values()) {
            if (openid.equals(u.openids.get(provider))) return signedIn(u);
        }
        User user = newUser();
        user.openids.put(provider, openid);
        return signedIn(user);
    }

    private Reply forgotPasswordEmail(Request req) {
        String email = trim(req.param("email")).toLowerCase();
        if (email.isEmpty() || findByEmail(email) == null) throw new ApiError(404, "该邮箱未注册");
        console.println("Mail to " + email + ": reset your password at http://127.0.0.1:" + getPort() + "/reset/" + randomHex(16));
        console.flush();
        return ok();
    }

    private Reply forgotPasswordPhone(Request req) {
        String phone = trim(req.param("user[phone]"));
        checkMessageCode(phone, req.param("message_code"));
        User user = findByPhone(phone);
        if (user == null) throw new ApiError(404, "该手机号未注册");
        user.password = checkPasswords(req.param("user[password]"), req.param("user[password_confirmation]"));
        messageCodes.remove(phone);
        return ok();
    }

    private Reply updateUser(Request req) {
        User user = auth(req);
        String fullname = req.param("user[fullname]");
        String password = req.param("user[password]");
        if (fullname != null && fullname.trim().isEmpty()) throw new ApiError(422, "昵称不能为空");
        if (password != null && password.trim().isEmpty()) throw new ApiError(422, "密码不能为空");
        if (fullname != null) user.fullname = fullname;
        if (password != null) user.password = password;
        return userReply(user);
    }

    private Reply uploadAvatar(Request req) {
        User user = auth(req);
        Request.Part part = req.part("avatar");
        if (part == null) throw new ApiError(422, "头像不能为空");
        String name = part.filename == null ? "" : part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.matches("\\.+")) name = "avatar.jpg";
        String path = "/avatars/" + user.id + "/" + (nextAvatar++) + "/" + name;
        String type = part.contentType == null || part.contentType.isEmpty() ? "image/jpeg" : part.contentType;
        avatars.put(path, new Reply(200, type, part.data));
        user.avatarUrl = "http://127.0.0.1:" + getPort() + path;
        return userReply(user);
    }

    private User auth(Request req) {
        String id = req.header("X-USER-ID"), token = req.header("X-AUTH-TOKEN");
        User user = id == null ? null : users.get(id);
        if (user == null || token == null || !token.equals(user.token)) throw new ApiError(401, "请先登录");
        return user;
    }

    private void checkMessageCode(String phone, String code) {
        String expected = messageCodes.get(phone);
        if (expected == null || !expected.equals(trim(code))) throw new ApiError(422, "验证码错误");
    }

    private static String checkPasswords(String password, String confirmation) {
        if (password == null || password.trim().isEmpty()) throw new ApiError(422, "密码不能为空");
        if (!password.equals(confirmation)) throw new ApiError(422, "两次输入的密码不一致");
        return password;
    }

    private User newUser() {
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        users.put(user.id, user);
        return user;
    }

    private User findByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private User findByEmail(String email) {
        for (User u : users.values()) if (email.equals(u.email)) return u;
        return null;
    }

    private Reply signedIn(User user) {
        user.token = randomHex(16);
        return userReply(user);
    }

    private Reply userReply(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("access_token", user.token);
        o.addProperty("fullname", user.fullname);
        o.addProperty("avatar_url", user.avatarUrl);
        JsonArray infos = new JsonArray();
        for (DeliveryInfo d : deliveryInfos.values()) if (d.userId.equals(user.id)) infos.add(deliveryJson(d));
        o.add("delivery_infos", infos);
        return wrap("user", o);
    }

    // ---------------------------------------------------------------- delivery infos, regions, QR codes, reviews

    private Reply saveDeliveryInfo(Request req, String id) {
        User user = auth(req);
        DeliveryInfo info;
        if (id == null) {
            info = new DeliveryInfo();
            info.id = String.valueOf(nextDeliveryId++);
            info.userId = user.id;
        } else {
            info = deliveryInfos.get(id);
            if (info == null || !info.userId.equals(user.id)) throw new ApiError(404, "收货地址不存在");
        }
        for (String field : DELIVERY_FIELDS) {
            String key = "delivery_info[" + field + "]";
            if (req.has(key)) info.fields.put(field, req.param(key));
        }
        if (req.has("delivery_info[default_info]")) {
            info.defaultInfo = "true".equalsIgnoreCase(trim(req.param("delivery_info[default_info]")));
        }
        deliveryInfos.put(info.id, info);
        if (info.defaultInfo) {
            for (DeliveryInfo other : deliveryInfos.values()) {
                if (other != info && other.userId.equals(user.id)) other.defaultInfo = false;
            }
        }
        return wrap("delivery_info", deliveryJson(info));
    }

    private Reply deleteDeliveryInfo(Request req) {
        User user = auth(req);
        DeliveryInfo info = deliveryInfos.get(trim(req.param("id")));
        if (info == null || !info.userId.equals(user.id)) throw new ApiError(404, "收货地址不存在");
        deliveryInfos.remove(info.id);
        return ok();
    }

    private JsonObject deliveryJson(DeliveryInfo d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        for (String field : DELIVERY_FIELDS) {
            String value = d.fields.get(field);
            boolean region = field.equals("suburb") || field.equals("city") || field.equals("state");
            o.addProperty(field, region ? regionName(value) : value);
        }
        o.addProperty("default_info", d.defaultInfo);
        return o;
    }

    private String regionName(String id) {
        for (JsonElement e : regions) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("id").getAsString().equals(id)) return r.get("name").getAsString();
        }
        return null;
    }

    private Reply regions(Request req) {
        String parent = trim(req.param("parent_code"));
        JsonArray out = new JsonArray();
        for (JsonElement e : regions) {
            JsonElement p = e.getAsJsonObject().get("parent_code");
            String regionParent = p == null || p.isJsonNull() ? "" : p.getAsString();
            if (regionParent.equals(parent)) out.add(e);
        }
        return Reply.json(200, out);
    }

    private Reply qrCode(Request req) {
        JsonElement found = qrCodes.get(trim(req.param("code")));
        if (found == null) throw new ApiError(404, "二维码不存在");
        return Reply.json(200, found);
    }

    private Reply review(Request req) {
        Map<String, String> review = new LinkedHashMap<>(req.query);
        review.putAll(req.form);
        reviews.add(review);
        return ok();
    }

    // ---------------------------------------------------------------- WeChat token exchange (host root)

    private Reply wechatAccessToken(Request req) {
        // Only code is read: appid, secret and grant_type are ignored, though WeChat's endpoint
        // checks them, and a code may be used again here, while WeChat accepts each code once.
        String code = trim(req.param("code"));
        JsonObject o = new JsonObject();
        if (code.isEmpty()) {
            o.addProperty("errcode", 40029);
            o.addProperty("errmsg", "invalid code");
        } else {
            // The same code always gives the same openid here; WeChat's openid stays fixed for a
            // user and app whatever code was issued.
            o.addProperty("openid", "wx" + sha1Hex(code).substring(0, 24));
            o.addProperty("access_token", randomHex(16));
            // WeChat's reply also carries refresh_token and scope, which this stub leaves out.
            o.addProperty("expires_in", 7200);
        }
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok() {
        return Reply.json(200, new JsonObject());
    }

    private static Reply wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return Reply.json(200, o);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String sha1Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static JsonElement readJson(File file) {
        try {
            return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }
}
