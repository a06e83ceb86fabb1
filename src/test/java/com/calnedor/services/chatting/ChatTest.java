/*
 * Drives the chat screens under Robolectric against a backend reached over HTTP and a local XMPP
 * server on port 5222, with a second, real Smack connection acting as the peer. Each test logs
 * users in, adds the friend through the backend and builds the list or message activity. It then
 * alternates between posting to the backend, sending stanzas from the peer and pumping the main
 * looper until the app's background work becomes visible. Because the app keeps its connection in
 * static fields of Applications, closeChat tears down the activities, both XMPP connections and
 * those statics after every test.
 */
package com.calnedor.services.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.chatting.ChatingMsgActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ChatingMsgModel;
import com.calnedor.services.model.ChatingUserModel;
import com.calnedor.services.utils.XmppChatting.XmppConnection;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.ChatApi;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/** Chat, against the backend stand-in and the project's prosody (stubs/services.sh start). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TestSupport {
    /**
     * Held as fields so closeChat can destroy whichever of these a test created; each stays null
     * when a test never builds it.
     */
    private ActivityController<ChattingUserActivity> users;
    private ActivityController<ChatingMsgActivity> chat;
    private XMPPTCPConnection peerClient;

    @After
    public void closeChat() {
        if (chat != null) chat.destroy();
        if (users != null) users.destroy();
        if (peerClient != null) peerClient.disconnect();
        // The list's onDestroy closes the app's connection; a chat opened alone leaves it open.
        Applications.chatLoggedIn = false;
        if (Applications.xmppConnection != null) Applications.xmppConnection.disconnect();
        // The XMPP connection class and both activity classes go to zero only after every
        // connection above is closed.
        zero(XmppConnection.class, ChattingUserActivity.class, ChatingMsgActivity.class);
    }

    @Test
    public void twoUsersChatByTextAndVoice() throws Exception {
        // The value login returns is used as the backend user id, and ChatApi.jid turns it into
        // the XMPP address; the name put on the row gives the peer something to display.
        String peer = login("13900000002", "peerpass");
        Backend.table("users").find(peer).put("uname", "Li");
        String me = login("13900000001", "mypass");
        // The booking and task screens add the friend before they open the list with its chat id.
        post("chatting_add_friends", "uid", me, "jid", ChatApi.jid(peer));
        // The peer's XMPP account is the uid prefixed with wc, matching the from field posted for
        // its messages. The collector exists before the user sends anything, so every chat stanza
        // the user sends to the peer is queued for nextResult.
        peerClient = client("wc" + peer, "peerpass");
        PacketCollector peerInbox = peerClient.createPacketCollector(MessageTypeFilter.CHAT);

        // The chat_id extra opens the list for this friend, and the screen logs the app in to XMPP
        // in the background; the await below holds the peer back until that session is
        // authenticated.
        users = Robolectric.buildActivity(ChattingUserActivity.class,
                new Intent().putExtra("chat_id", ChatApi.jid(peer))).setup();
        runTasks();
        ListView list = users.get().findViewById(R.id.chating_user_list);
        // Exactly one friend was added, so the list shows exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        await(() -> Applications.xmppConnection != null && Applications.xmppConnection.isAuthenticated());

        // The peer's app saves its message and sends it to both of the user's addresses.
        String chatId = (String) post("chatting_save_msgs", "uid", peer, "from", "wc" + peer + "@localhost",
                "to", ChatApi.jid(me), "content", "你好").get("chatid");
        // The message goes to both of the user's addresses, yet the unread count must reach only
        // 1.
        sendFromPeer(me, "你好", chatId);
        await(() -> ((ChatingUserModel) list.getAdapter().getItem(0)).getUnreadCount() == 1);
        assertEquals("你好", ((ChatingUserModel) list.getAdapter().getItem(0)).getLastMessage());

        // Robolectric only records the activity the click starts, so the test builds the chat
        // screen itself from that recorded intent.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(users.get()).getNextStartedActivity();
        chat = Robolectric.buildActivity(ChatingMsgActivity.class, open).setup();
        runTasks();
        ListView messages = chat.get().findViewById(R.id.listMessages);
        assertEquals("你好", message(messages, 0).getContent());
        assertFalse(message(messages, 0).isMine());
        // Opening the chat marks the peer's saved message with state 1 in the chat_msgs table.
        assertEquals(1, Backend.table("chat_msgs").find(chatId).get("state"));

        // An empty text is not sent; a text goes to the server, then over XMPP to the peer.
        EditText input = chat.get().findViewById(R.id.chatET);
        // With the field empty, the send action must save nothing: the table still holds only the
        // peer's one message.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        runTasks();
        assertEquals(1, Backend.table("chat_msgs").size());
        input.setText("明天见");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        runTasks();
        // nextResult blocks for up to 10 seconds for a stanza to reach the peer's collector.
        assertEquals("明天见", peerInbox.<Message>nextResult(10000).getBody());
        assertEquals("明天见", message(messages, 1).getContent());

        // The peer, still in the chat, answers; the message is shown and marked read.
        String reply = (String) post("chatting_save_msgs", "uid", peer, "from", "wc" + peer + "@localhost",
                "to", ChatApi.jid(me), "content", "好的").get("chatid");
        sendFromPeer(me, "好的", reply);
        // A count of 4 is the header row plus three messages: the peer's first, the user's text
        // and this reply.
        await(() -> messages.getAdapter().getCount() == 4);
        runTasks();
        assertEquals("好的", message(messages, 2).getContent());
        // The reply arrives while the chat is open, so it is marked read right away.
        assertEquals(1, Backend.table("chat_msgs").find(reply).get("state"));

        // A voice message is uploaded, saved as header + URL + header and sent.
        File recording = record(chat.get(), 2000);
        runTasks();
        String header = chat.get().getString(R.string.chatting_file_header);
        String voice = peerInbox.<Message>nextResult(10000).getBody();
        // Stripping one character from each end, and then asserting header + url + header equals
        // the body, holds only when the file header is a single character.
        String url = voice.substring(1, voice.length() - 1);
        assertEquals(header + url + header, voice);
        // The uploaded clip is fetched from its URL, and its byte count must equal the 2000 bytes
        // of the recording.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(recording.length(), in.readAllBytes().length);
        }
        assertEquals(url, message(messages, 3).getVoiceUrl());

        // The saved history reads back, oldest first.
        chat.destroy();
        // The activity is rebuilt from the same intent, so its messages can only come from the
        // saved history.
        chat = Robolectric.buildActivity(ChatingMsgActivity.class, open).setup();
        runTasks();
        ListView history = chat.get().findViewById(R.id.listMessages);
        // Five rows are the header plus four messages: the peer's text, the user's text, the reply
        // and the voice clip.
        assertEquals(5, history.getAdapter().getCount());
        assertEquals("明天见", message(history, 1).getContent());
        assertTrue(message(history, 3).isVoice());

        // The clip plays on the speaker at full volume; once it ends the phone's audio is as before.
        AudioManager audio = (AudioManager) chat.get().getSystemService(Context.AUDIO_SERVICE);
        // A volume of 3 is set first, so the check after playback shows that the earlier level is
        // restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The shadow player is told the clip lasts 500 ms with no preparation delay, so playback
        // can run to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The adapter position is 3 + 1 because the pull-to-refresh header takes position 0 ahead
        // of the voice message at index 3.
        history.getAdapter().getView(3 + 1, null, history).findViewById(R.id.chatting_voice_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // Advancing one second moves the clock past the 500 ms clip, which triggers completion and
        // the restoring of audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aVoiceRecordingOver10MbIsNotUploaded() throws Exception {
        String peer = login("13900000002", "peerpass");
        String me = login("13900000001", "mypass");
        post("chatting_add_friends", "uid", me, "jid", ChatApi.jid(peer));
        // This test opens the chat directly with a model rather than through the list, so no list
        // onDestroy ever runs.
        ChatingUserModel model = new ChatingUserModel();
        model.setUserId(ChatApi.jid(peer));
        chat = Robolectric.buildActivity(ChatingMsgActivity.class, new Intent().putExtra("model", model)).setup();
        runTasks();
        // The screen logs in to chat in the background: wait, so that closeChat ends that session.
        await(() -> Applications.xmppConnection != null && Applications.xmppConnection.isAuthenticated());
        // 10485761 bytes is 10 × 1024 × 1024 + 1, one byte past 10 MiB.
        record(chat.get(), 10485761L);
        runTasks();
        assertEquals(chat.get().getString(R.string.alert_voice_size_exceed), ShadowToast.getTextOfLatestToast());
        // The rejected clip is neither saved nor uploaded, so the table stays empty.
        assertEquals(0, Backend.table("chat_msgs").size());
    }

    /** Presses the voice button, lets the recording have the given size, and releases it. */
    private static File record(ChatingMsgActivity activity, long size) throws Exception {
        // The switch icon turns the keyboard into the hold-to-talk button.
        activity.findViewById(R.id.chatting_key_switch_img).performClick();
        TextView button = activity.findViewById(R.id.chatting_voice_btn);
        long t = SystemClock.uptimeMillis();
        // Pressing the button creates the activity's recordFile, which the test then reads through
        // reflection because the field is private.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Field f = ChatingMsgActivity.class.getDeclaredField("recordFile");
        f.setAccessible(true);
        File file = (File) f.get(activity);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes the file exactly the requested size without writing any data, so a
            // size over 10 MiB costs nothing.
            out.setLength(size);
        }
        // The release is dated 2000 ms after the press, so the recording counts as two seconds
        // long.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 0, 0, 0));
        return file;
    }

    private static ChatingMsgModel message(ListView list, int i) {
        // The pull-to-refresh list has a header row before the messages.
        return (ChatingMsgModel) list.getAdapter().getItem(i + 1);
    }

    private void sendFromPeer(String me, String body, String chatId) throws Exception {
        // Each message goes both to the user's plain address and to the wc-prefixed one; the
        // subject carries the backend chat id, so the app can match the stanza to its saved
        // message.
        for (String to : new String[]{ChatApi.jid(me), "wc" + ChatApi.jid(me)}) {
            Message m = new Message(to, Message.Type.chat);
            m.setSubject(chatId);
            m.setBody(body);
            peerClient.sendStanza(m);
        }
    }

    private static XMPPTCPConnection client(String user, String pass) throws Exception {
        // Connects to localhost on port 5222 with TLS required, logging in as the given user.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setPort(5222).setServiceName("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(user, pass).build());
        c.connect();
        c.login();
        return c;
    }

    /**
     * Checks the condition up to 200 times, 100 ms apart, which is about 20 seconds. Idling the
     * main looper between checks runs callbacks posted from background threads, and the last
     * assert fails if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * kv alternates key and value, so an odd count throws on kv[i + 1]. The Jackson converter
     * sends the map as JSON and parses the reply into a Map. Any return_code other than SUCCESS
     * fails the test, with the whole reply as the message.
     */
    private static Map post(String path, String... kv) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) body.put(kv[i], kv[i + 1]);
        RestTemplate t = new RestTemplate();
        t.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        Map reply = t.postForObject(Backend.baseUrl() + path, body, Map.class);
        assertEquals(reply.toString(), "SUCCESS", reply.get("return_code"));
        return reply;
    }
}
