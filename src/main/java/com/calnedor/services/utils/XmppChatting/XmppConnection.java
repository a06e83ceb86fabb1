/*
 * Keeps one shared XMPP chat connection and routes incoming chat messages to whichever chat screen
 * is active. connect builds a new TCP connection on a background thread, logs in with the stored
 * chat credentials, announces availability, publishes the connection to
 * Applications.xmppConnection and registers the message listener. Each message with a body is sent
 * either to the open conversation (refreshMsgData) or to the user list (refreshUserData),
 * depending on the flag set by setIsmsg. Screen updates are posted through mHandler. A closed
 * connection is rebuilt while Applications.chatLoggedIn is true.
 */
package com.calnedor.services.utils.XmppChatting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.calnedor.services.R;
import com.calnedor.services.activity.chatting.ChatingMsgActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ChatingMsgModel;
import com.calnedor.services.model.ChatingUserModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Shared holder for the chat connection. Get it through getInstance so that every caller sees the
 * same connection, screen references and flag.
 */
public class XmppConnection extends Exception {
    /**
     * Replaced by every connect call. It is copied to Applications.xmppConnection only after login
     * has succeeded.
     */
    private AbstractXMPPConnection connection;
    private ChattingUserActivity user_act;
    private ChatingMsgActivity msg_act;
    /**
     * False routes incoming messages to the user list and true routes them to the open
     * conversation. It is set together with the matching screen reference in setIsmsg.
     */
    private boolean ismsg;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * instance, so getInstance must first run on a thread that has a Looper, normally the main
     * thread.
     */
    private Handler mHandler = new Handler();
    private static XmppConnection instance;

    /**
     * Creates the instance lazily on the first call and returns the same object after that.
     */
    public static XmppConnection getInstance(){
        if(instance == null)
            instance = new XmppConnection();

        return instance;
    }

    /**
     * Called only after connect has logged in. Each new connection therefore gets exactly one
     * listener for Message stanzas, and its callback runs on a Smack thread rather than the UI
     * thread.
     */
    private void setConnection(final Context context) {
        if (connection != null) {
            StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
            StanzaListener packetListener = new StanzaListener() {
                public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
                    Message message = (Message) stanza;
                    // Messages without a body are dropped, and so is everything received while the
                    // chat login flag is off.
                    if (message.getBody() != null) {
                        if (Applications.chatLoggedIn) {
                            String fromName = message.getFrom();
                            // Keeps the part of the sender address before '@', so the sender must
                            // contain '@'. For example, "wc42@host/res" becomes "wc42" and then,
                            // after the next line, "42".
                            fromName = fromName.substring(0, fromName.indexOf("@"));
                            // drop the "wc" prefix of the account name
                            if (fromName.contains("wc")) fromName = fromName.substring(2);
                            // The choice between screens is made per message, so a call to
                            // setIsmsg takes effect for the next message that arrives.
                            if (! ismsg)
                                refreshUserData(context, fromName, message.getBody());
                            else refreshMsgData(context, message, fromName);
                        }
                    }
                }
            };
            connection.addAsyncStanzaListener(packetListener, filter);
        }
    }

    /**
     * Runs on a new thread because connecting and logging in block. Every call makes a new
     * connection object instead of reusing the old one.
     */
    public void connect(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server host is also used as the service name. The port is fixed at 5222, and
                // TLS is required, so a server without TLS fails to connect.
                XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                        .setHost(Applications.chatServer).setPort(5222).setServiceName(Applications.chatServer)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setDebuggerEnabled(false).build();
                connection = new XMPPTCPConnection(conf);

                ConnectionListener listener = new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection xmppConnection) {
                        Log.e("Chat_connected", "Chat_connected");
                    }
                    @Override
                    public void authenticated(XMPPConnection xmppConnection, boolean b) {
                    }
                    @Override
                    public void connectionClosed() {
                        Log.e("Chat_connectionClosed", "Chat_connectionClosed");
                        // Reconnection here means calling connect again, which builds a whole new
                        // connection with its own listeners.
                        if (Applications.chatLoggedIn) connect(context);
                    }
                    @Override
                    public void connectionClosedOnError(Exception e) {
                        Log.e("Chat_con_Closed_Error", "Chat_connectionClosedOnError");
                        if (Applications.chatLoggedIn) connect(context);
                    }
                    @Override
                    public void reconnectingIn(int i) {
                        Log.e("Chat_reconnectingIn", "Chat_reconnectingIn");
                    }
                    @Override
                    public void reconnectionSuccessful() {
                        Log.e("Chat_reconn_Successful", "Chat_reconnectionSuccessful");
                    }
                    @Override
                    public void reconnectionFailed(Exception e) {
                        Log.e("Chat_reconn_Failed", "Chat_reconnectionFailed");
                    }
                };
                connection.addConnectionListener(listener);

                try {
                    connection.connect();
                    // The password is read from the preference store under "ch_pass", and login
                    // needs connect to have succeeded first.
                    connection.login(Applications.chatUser, (String) Applications.preferenceStore.get("ch_pass"));

                    Presence presence = new Presence(Presence.Type.available);
                    presence.setMode(Presence.Mode.available);
                    // Sends an available presence with priority 120, so the server treats this
                    // session as reachable for incoming messages.
                    presence.setPriority(120);
                    connection.sendStanza(presence);

                    // The connection is published before the message listener is added. Any
                    // failure above only prints the stack trace, so neither step happens and the
                    // previous published value stays.
                    Applications.xmppConnection = connection;
                    setConnection(context);
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (SmackException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void disconnect() {
        // Needs connect to have assigned the connection first.
        if (connection.isConnected()) connection.disconnect();
    }

    /**
     * Handles a message only if it comes from the user whose conversation is open. For such a
     * message it marks the chat read on the server, using the message subject as the chat id, and
     * then appends a received-message model to the screen.
     */
    public void refreshMsgData(Context context, Message message, String from_name) {
        String extra = null;
        if (msg_act.getTargetUserId().equals(from_name)) {
            new MarkReadTask(context).execute(message.getSubject());
            final ChatingMsgModel model = new ChatingMsgModel();
            model.setPeerId(message.getFrom());
            model.setSenderName(msg_act.getTargetName());
            model.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            model.setMine(false);
            model.setAvatarUrl(msg_act.getTargetAvatar());

            String voice = message.getBody();
            if (voice.contains(context.getString(R.string.chatting_file_header))) {
                // For a voice message, the URL is the text from the second character up to the
                // last occurrence of the file header, so the first character is dropped. The full
                // body is still stored as the content.
                extra = voice.substring(1, voice.lastIndexOf(context.getString(R.string.chatting_file_header)));
                model.setVoice(true);
                model.setDuration("");
                model.setVoiceUrl(extra);
            } else {
                model.setVoice(false);
            }
            model.setContent(voice);
            // The model is built on the listener thread and added to the screen on the handler's
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    msg_act.addMessage(model);
                }
            });
        }
    }

    /**
     * Runs on the listener thread. Every user whose id local part matches the sender has
     * unreadCount raised by one per message. The list is re-sorted and redrawn even when no user
     * matched.
     */
    public void refreshUserData(Context context, final String from_name, String content) {
        // If the list is null or empty, nothing is updated or posted.
        final List<ChatingUserModel> users = user_act.getUsers();
        if (users != null && users.size() > 0) {
            for (int i = 0; i < users.size(); i ++) {
                // Compares the part of each stored user id before '@' with the cleaned sender
                // name. A voice message shows the voice placeholder text instead of its raw body.
                if (users.get(i).getUserId().substring(0, users.get(i).getUserId().indexOf("@")).equals(from_name)) {
                    users.get(i).setUnreadCount(users.get(i).getUnreadCount() + 1);
                    if (content.contains(context.getString(R.string.chatting_file_header)))
                        users.get(i).setLastMessage(context.getString(R.string.chatting_voice_msg));
                    else users.get(i).setLastMessage(content);
                }
            }
            // The same list object that was changed above is handed back, then sorted and redrawn
            // on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    user_act.setUsers(users);
                    user_act.sortAndShow();
                }
            });
        }
    }

    /**
     * Reads the static activity field of the chosen screen at call time. Call it while that screen
     * exists and before messages for it arrive, because the handlers dereference the stored
     * reference.
     */
    public void setIsmsg(boolean ismsg) {
        this.ismsg = ismsg;
        if (ismsg) msg_act = (ChatingMsgActivity) ChatingMsgActivity.activity;
        else user_act = (ChattingUserActivity) ChattingUserActivity.activity;
    }

    /**
     * Fire-and-forget call that tells the server one chat message is read. The result map is not
     * used by any shown code.
     */
    class MarkReadTask extends AsyncTask<String, Void, Map> {
        Context context;
        public MarkReadTask(Context context) {
            this.context = context;
        }
        @Override
        protected Map doInBackground(String... strings) {
            return markRead(strings);
        }
        /**
         * Posts the common parameters plus chatid (params[0], taken from the message subject) and
         * state 1, with JSON and form converters added. A RestClientException leaves the result
         * null.
         */
        protected Map markRead(String... params) {
            String url = Applications.buildUrl(context.getResources().getString(R.string.url_chatting_chage_msgs));
            Map result = null;
            Map<String, Object> postParam = new HashMap<>();
            Applications.instance.addCommonParams(postParam);
            postParam.put("chatid", params[0]);
            postParam.put("state", 1);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                result = restTemplate.postForObject(url, postParam, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }
    }
}
