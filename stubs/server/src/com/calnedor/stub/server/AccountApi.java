package com.calnedor.stub.server;

import com.calnedor.stub.server.Backend.Fail;
import com.calnedor.stub.server.Backend.Req;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.calnedor.stub.server.Backend.ok;
import static com.calnedor.stub.server.Backend.table;

/**
 * STAND-IN backend, account requests: register, login, uid login, SMS verify code, change
 * password, phone regions. Registering creates the chat account wc&lt;uid&gt;@localhost on the
 * project's prosody (stubs/prosody.cfg.lua) with the user's password; changing the password
 * changes it there too.
 *
 * A user is a row of table "users" under its uid, with the keys of url_reg_infor_view's data
 * (uname, uname1, area, areaN, city, cityN, country, countryN, flag (int), gender (int), langs,
 * phone, phone1, curl; "--" = empty) plus uid, dial (dial code), pass, mqpass. Other areas update
 * these keys; {@link #info} turns a user into the login reply's "info".
 * SMS codes go to {@link #outbox} (and stdout); {@link #lastCode} reads the last one of a phone.
 */
public final class AccountApi {

    /** Sent SMS: maps with phone, code, text. */
    public static final List<Map<String, String>> outbox = new ArrayList<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final String CHAT_HOST = "localhost";
    public static final String MQ_HOST = "127.0.0.1";

    static void register(Backend b) {
        b.on("register", AccountApi::registerUser);
        b.on("login", AccountApi::login);
        b.on("uid_login", AccountApi::uidLogin);
        b.on("get_verify_code", AccountApi::verifyCode);
        b.on("change_pass", AccountApi::changePass);
        b.on("phone_region", AccountApi::phoneRegion);
    }

    static Map<String, Object> registerUser(Req r) {
        String phone = r.str("phone", "");
        String pass = r.str("pass", "");
        if (phone.isEmpty() || pass.isEmpty()) throw new Fail("手机号和密码不能为空");
        checkCode(phone, r.str("code"));
        Map<String, Object> country = country(r.str("acode"));
        if (country == null) throw new Fail("地区不存在");
        String uid = createUser((String) country.get("code"), phone, pass);
        Map<String, Object> u = table("users").find(uid);
        u.put("country", country.get("id"));
        u.put("countryN", country.get("name"));
        return ok("uid", uid);
    }

    /**
     * Creates a user (and its chat account) without a verify code; used by registerUser and by
     * tests. The phone must be new.
     */
    public static synchronized String createUser(String dial, String phone, String pass) {
        if (!table("users").where("phone", phone).isEmpty()) throw new Fail("该手机号已注册");
        String uid = String.valueOf(10000 + table("users").nextId());
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("uid", uid);
        u.put("dial", dial);
        u.put("phone", phone);
        u.put("pass", pass);
        u.put("mqpass", Long.toHexString(RANDOM.nextLong()));
        for (String k : new String[]{"uname", "uname1", "area", "areaN", "city", "cityN", "country", "countryN",
                "langs", "phone1", "curl"})
            u.put(k, "--");
        u.put("flag", 2);
        u.put("gender", 1);
        table("users").put(uid, u);
        chatAccount(uid, pass);
        return uid;
    }

    static Map<String, Object> login(Req r) {
        String phone = r.str("pm", "");
        for (Map<String, Object> u : table("users").where("phone", phone)) {
            if (u.get("dial").equals(r.str("acode")) && u.get("pass").equals(r.str("pass")))
                return ok("info", info(u));
        }
        throw new Fail("手机号或密码错误");
    }

    static Map<String, Object> uidLogin(Req r) {
        return ok("info", info(r.user()));
    }

    static Map<String, Object> verifyCode(Req r) {
        String phone = r.str("phone", "");
        if (phone.isEmpty()) throw new Fail("手机号不能为空");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(phone, code);
        String text = "验证码 " + code;
        Map<String, String> sms = new LinkedHashMap<>();
        sms.put("phone", phone);
        sms.put("code", code);
        sms.put("text", text);
        synchronized (outbox) {
            outbox.add(sms);
        }
        System.out.println("SMS to +" + r.str("code", "") + " " + phone + ": " + text);
        Map<String, Object> reply = ok();
        reply.put("return_msg", "验证码已发送");
        return reply;
    }

    static Map<String, Object> changePass(Req r) {
        String phone = r.str("phone", "");
        String pass = r.str("pass", "");
        List<Map<String, Object>> users = table("users").where("phone", phone);
        if (users.isEmpty()) throw new Fail("该手机号未注册");
        if (pass.isEmpty()) throw new Fail("密码不能为空");
        checkCode(phone, r.str("code"));
        Map<String, Object> u = users.get(0);
        u.put("pass", pass);
        chatAccount((String) u.get("uid"), pass);
        Map<String, Object> reply = ok();
        reply.put("return_msg", "密码已修改");
        return reply;
    }

    /** level "--": the countries {id, name, code}; a country id: its cities {id, name, code}. */
    static Map<String, Object> phoneRegion(Req r) {
        String level = r.str("level", "--");
        List<Map<String, Object>> out = new ArrayList<>();
        if (level.equals("--")) {
            for (Map<String, Object> c : countries()) out.add(entry(c.get("id"), c.get("name"), c.get("code")));
        } else {
            Map<String, Object> c = country(level);
            if (c == null) throw new Fail("地区不存在");
            for (Map<String, Object> city : cities(c)) out.add(entry(city.get("id"), city.get("name"), c.get("code")));
        }
        return ok("data", out);
    }

    /** The login reply's "info" for a stored user. */
    public static Map<String, Object> info(Map<String, Object> u) {
        String uid = (String) u.get("uid");
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("uid", uid);
        i.put("uname", u.get("uname"));
        i.put("unameEn", u.get("uname1"));
        i.put("pm", u.get("dial") + "-" + u.get("phone")); // "region-phone", as log-out splits it
        i.put("country", u.get("country"));
        i.put("countryN", u.get("countryN"));
        i.put("city", u.get("city"));
        i.put("cityN", u.get("cityN"));
        i.put("acode", u.get("area"));
        i.put("acodeN", u.get("areaN"));
        i.put("character", u.get("curl"));
        i.put("flag", u.get("flag"));
        i.put("sl", uid);
        i.put("pdate", "2");
        i.put("chatid", chatId(uid));
        i.put("topic", encodeTopic(MQ_HOST + "/wc" + uid + "/" + u.get("mqpass") + "/" + topicOf(uid)));
        return i;
    }

    public static String chatId(String uid) {
        return "wc" + uid + "@" + CHAT_HOST;
    }

    /** The MQTT topic a user's NotificationService subscribes to. */
    public static String topicOf(String uid) {
        return "calnedor-" + uid;
    }

    /** The encoding that Applications' topic decoder reverses. */
    static String encodeTopic(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** The last SMS code sent to a phone, or null. */
    public static String lastCode(String phone) {
        return codes.get(phone);
    }

    static void clear() {
        synchronized (outbox) {
            outbox.clear();
        }
        codes.clear();
    }

    private static void checkCode(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone))) throw new Fail("验证码错误");
        codes.remove(phone);
    }

    /** A country by id or dial code. */
    static Map<String, Object> country(String key) {
        for (Map<String, Object> c : countries())
            if (c.get("id").equals(key) || c.get("code").equals(key)) return c;
        return null;
    }

    static List<Map<String, Object>> countries() {
        return Backend.data("countries");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> cities(Map<String, Object> country) {
        return (List<Map<String, Object>>) country.get("cities");
    }

    private static Map<String, Object> entry(Object id, Object name, Object code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("code", code);
        return m;
    }

    /**
     * Creates the chat account wc&lt;uid&gt; or sets its password (prosodyctl register overwrites).
     * Without prosody (or its config) it only warns: then the user has no chat.
     */
    static void chatAccount(String uid, String pass) {
        File cfg = new File(System.getProperty("stub.prosody.cfg", new File(Backend.root(), "../prosody.cfg.lua").getPath()));
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", cfg.getCanonicalPath(), "register", "wc" + uid, CHAT_HOST, pass)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0)
                System.err.println("backend stand-in: no chat account wc" + uid + ": " + out.trim());
        } catch (Exception e) {
            System.err.println("backend stand-in: no chat account wc" + uid + ": " + e);
        }
    }
}
