package com.calnedor.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.calnedor.stub.server.Backend.ok;
import static com.calnedor.stub.server.Backend.page;
import static com.calnedor.stub.server.Backend.table;

/**
 * STAND-IN backend, chat requests: friends (add, list), messages (save, read a conversation,
 * mark read) and voice file upload.
 *
 * A user's chat id, as screens hand it on (friend "jid", a booking's or task's "chatid"), is
 * {@link #jid} = uid@localhost; the XMPP account behind it is wc&lt;uid&gt; (AccountApi; the app
 * strips the "wc" of a sender and sends every message to the peer and to "wc" + peer). Both forms
 * name the same user here.
 * Table "friends": rows uid, jid (one per direction: adding makes both sides friends).
 * Table "chat_msgs": rows from, to (chat ids), msg, time ("yyyy-MM-dd HH:mm"), state (0 unread,
 * 1 read); the row id is the "chatid" the app sends as the XMPP subject.
 */
public final class ChatApi {

    static void register(Backend b) {
        b.on("chatting_add_friends", ChatApi::addFriend);
        b.on("chatting_get_friends_list", ChatApi::friends);
        b.on("chatting_get_msgs", ChatApi::messages);
        b.on("chatting_save_msgs", ChatApi::save);
        b.on("chatting_chage_msgs", ChatApi::changeState);
        b.on("chatting_upload_file", ChatApi::upload);
    }

    public static String jid(String uid) {
        return uid + "@" + AccountApi.CHAT_HOST;
    }

    /** The uid behind a chat id or account (uid@host, wc&lt;uid&gt;@host[/resource]). */
    static String uidOf(String chatId) {
        if (chatId == null) return null;
        String local = chatId.contains("@") ? chatId.substring(0, chatId.indexOf('@')) : chatId;
        return local.startsWith("wc") ? local.substring(2) : local;
    }

    private static Map<String, Object> userOf(String chatId) {
        Map<String, Object> u = table("users").find(uidOf(chatId));
        if (u == null) throw new Backend.Fail("用户不存在");
        return u;
    }

    static Map<String, Object> addFriend(Backend.Req r) {
        String me = (String) r.user().get("uid");
        String other = (String) userOf(r.str("jid")).get("uid");
        if (me.equals(other)) throw new Backend.Fail("不能和自己聊天");
        link(me, other);
        link(other, me);
        return ok();
    }

    private static void link(String uid, String friend) {
        for (Map<String, Object> f : table("friends").where("uid", uid))
            if (jid(friend).equals(f.get("jid"))) return;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uid", uid);
        row.put("jid", jid(friend));
        table("friends").add(row);
    }

    /** Each friend with the last message of the conversation and the count of unread ones from them. */
    static Map<String, Object> friends(Backend.Req r) {
        String me = jid((String) r.user().get("uid"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> f : table("friends").where("uid", r.uid())) {
            String other = (String) f.get("jid");
            Map<String, Object> u = userOf(other);
            List<Map<String, Object>> conv = conversation(me, other);
            int unread = 0;
            for (Map<String, Object> m : conv)
                if (other.equals(m.get("from")) && Integer.valueOf(0).equals(m.get("state"))) unread++;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("jid", other);
            item.put("uname", u.get("uname"));
            item.put("intro", conv.isEmpty() ? "" : conv.get(conv.size() - 1).get("msg"));
            item.put("curl", "--".equals(u.get("curl")) ? null : u.get("curl"));
            item.put("count", String.valueOf(unread));
            data.add(item);
        }
        return ok("data", data);
    }

    /** Messages between two chat ids, oldest first. */
    private static List<Map<String, Object>> conversation(String a, String b) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : table("chat_msgs").all()) {
            if ((a.equals(m.get("from")) && b.equals(m.get("to"))) || (b.equals(m.get("from")) && a.equals(m.get("to"))))
                out.add(m);
        }
        return out;
    }

    /** One page of the conversation with "target", newest first; what the peer sent is read now. */
    static Map<String, Object> messages(Backend.Req r) {
        String me = jid((String) r.user().get("uid"));
        String other = jid((String) userOf(r.str("target")).get("uid"));
        List<Map<String, Object>> conv = conversation(me, other);
        Collections.reverse(conv);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : page(conv, r)) {
            if (other.equals(m.get("from"))) m.put("state", 1);
            Map<String, Object> item = new LinkedHashMap<>();
            for (String k : new String[]{"time", "msg", "from", "to"}) item.put(k, m.get(k));
            data.add(item);
        }
        return ok("total", String.valueOf(conv.size()), "data", data);
    }

    static Map<String, Object> save(Backend.Req r) {
        String me = (String) r.user().get("uid");
        if (!me.equals(uidOf(r.str("from")))) throw new Backend.Fail("发送者错误");
        String content = r.str("content", "");
        if (content.isEmpty()) throw new Backend.Fail("消息不能为空");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("from", jid(me));
        row.put("to", jid((String) userOf(r.str("to")).get("uid")));
        row.put("msg", content);
        row.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        row.put("state", 0);
        return ok("chatid", table("chat_msgs").add(row));
    }

    static Map<String, Object> changeState(Backend.Req r) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("state", r.num("state", 1));
        if (!table("chat_msgs").update(r.str("chatid"), state)) throw new Backend.Fail("消息不存在");
        return ok();
    }

    /** Keeps the voice file and gives its URL as "view" ("error" 0; 1 without a file). */
    static Map<String, Object> upload(Backend.Req r) {
        r.user();
        Backend.Upload f = r.file("file");
        if (f == null) {
            Map<String, Object> reply = Backend.fail("没有文件");
            reply.put("error", 1);
            return reply;
        }
        return ok("error", 0, "view", f.url);
    }
}
