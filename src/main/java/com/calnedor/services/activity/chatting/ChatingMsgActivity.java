/*
 * Runs a one-to-one chat screen: it loads stored history from a REST endpoint into a
 * pull-to-refresh list and saves each outgoing text or voice message to the server before pushing
 * it over XMPP and echoing it locally. A voice message is recorded to an AMR file while the voice
 * button is held, and a one-second timer tracks its length. On release the file is uploaded, and
 * the upload callback feeds the returned URL into the same save-then-send path. The fetch, send
 * and local-echo paths share the messages and messageAdapter fields, which the first history load
 * replaces together.
 */
package com.calnedor.services.activity.chatting;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ChatingAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ChatingMsgModel;
import com.calnedor.services.model.ChatingUserModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.XmppChatting.XmppConnection;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.pullToRefresh.PullToRefreshListView;
import com.calnedor.services.utils.upload.SimpleUploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ChatingMsgActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, SimpleUploadTask.ResultCallback, PullToRefreshListView.OnRefreshListener {
    /**
     * Static handle to the screen that is showing; set in onCreate and cleared in onDestroy only
     * while it still points at that instance.
     */
    public static Activity activity = null;
    private TextView titleText;
    private EditText messageInput;
    private Button voiceButton;
    private PullToRefreshListView messageList;
    private ImageView switchImage, voiceAlarmImage;
    private ChatingAdapter messageAdapter;
    private List<ChatingMsgModel> messages;
    private ChatingUserModel chatUser;
    /**
     * Sent as "start" with the history request: 0 for the first load, and one higher after each
     * pull.
     */
    private int pageStart = 0;
    /**
     * isLoadingMore decides whether a fetch replaces the list behind a loading dialog or prepends
     * older rows; after the first pull it stays true. isTextMode is true while the voice button is
     * shown instead of the text field.
     */
    private boolean isLoadingMore = false, isTextMode = false;
    /**
     * voiceUrl is set by onResult and read by buildContent and sendChatMessage. elapsedTime is
     * written once a second by timerTask and read when a voice message is echoed.
     */
    private String myAvatarUrl, myName, voiceUrl, elapsedTime, totalCount;
    private MediaRecorder recorder;
    /**
     * Assigned as a side effect of createRecordPath and read on button release to find the file to
     * upload.
     */
    private File recordFile;
    private Handler handler = new Handler();
    /**
     * Set on each press so that the next timerTask run restarts the count.
     */
    private boolean timerReset = false;

    /**
     * Voice messages are stored as the uploaded URL between two copies of the chatting_file_header
     * string; toChatModels and the user list detect voice entries by that string. Text is returned
     * unchanged.
     */
    private String buildContent(boolean isVoice, String content) {
        return isVoice ? this.getString(R.string.chatting_file_header) + this.voiceUrl +
                this.getString(R.string.chatting_file_header) : content;
    }

    private List<ChatingMsgModel> toChatModels(List<Map> data) {
        List<ChatingMsgModel> res = new ArrayList<>();
        String fileContent;
        // Walks the server rows from last to first, so the result is in reverse order: rows [r2,
        // r1, r0] become [r0, r1, r2].
        for (int i = data.size() - 1; i > -1; i--) {
            Map item = data.get(i);
            ChatingMsgModel message = new ChatingMsgModel();
            // Here time holds the row's time string, avatarUrl an avatar URL, peerId the
            // peer's user id, and voice marks a voice entry.
            message.setTime((String) item.get("time"));
            String content = (String) item.get("msg");
            if (content.contains(getString(R.string.chatting_file_header))) {
                // The URL is taken from index 1 up to the last occurrence of the header. History
                // rows carry no recorded length, so duration is left empty.
                fileContent = content.substring(1,
                        content.lastIndexOf(getString(R.string.chatting_file_header)));
                message.setVoice(true);
                message.setDuration("");
                message.setVoiceUrl(fileContent);
            } else {
                message.setContent(content);
                message.setVoice(false);
            }
            String from = (String) item.get("from"), to = (String) item.get("to");
            // A row sent by the peer is shown on the peer's side, and a row addressed to the peer
            // is shown as mine. A row matching neither keeps the model's default fields.
            if (from.equals(chatUser.getUserId())) {
                message.setPeerId(from);
                message.setMine(false);
                message.setSenderName(chatUser.getNickname());
                message.setAvatarUrl(chatUser.getAvatarUrl());
            } else if (to.equals(chatUser.getUserId())) {
                message.setPeerId(to);
                message.setMine(true);
                message.setSenderName(myName);
                message.setAvatarUrl(myAvatarUrl);
            }
            res.add(message);
        }
        return res;
    }

    /**
     * Sends the already-saved content twice, once to the peer and once to the "wc"-prefixed id.
     * Both stanzas carry the server's chat id as subject. The message is then echoed into the
     * list.
     */
    private void sendChatMessage(String content, boolean isVoice, String chatId) {
        Message msg;
        String targetId = chatUser.getUserId();
        String adminId = "wc" + chatUser.getUserId();
        msg = new Message(targetId, Message.Type.chat);
        msg.setFrom(Applications.chatId);
        msg.setSubject(chatId);
        msg.setBody(content);

        Message admin = new Message(adminId, Message.Type.chat);
        admin.setFrom(Applications.chatId);
        admin.setBody(content);
        admin.setSubject(chatId);

        // The echo is added whenever a connection object exists, even if sending threw
        // NotConnectedException. With no connection object nothing is sent or shown, although the
        // message is already stored on the server.
        if (Applications.xmppConnection != null) {
            try {
                Applications.xmppConnection.sendStanza(msg);
                Applications.xmppConnection.sendStanza(admin);
            } catch (SmackException.NotConnectedException nce) {
                nce.printStackTrace();
            }
            ChatingMsgModel chat = new ChatingMsgModel();
            chat.setSenderName(myName);
            chat.setContent(content);
            chat.setMine(true);
            chat.setAvatarUrl(myAvatarUrl);
            // Uses the default locale and minute precision, e.g. "2024-01-05 09:30" style strings,
            // to match the history rows.
            chat.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm"))
                    .format(new Date()));
            // For voice entries duration carries the recorded duration from elapsedTime, e.g.
            // "00:07".
            if (isVoice) {
                chat.setVoice(true);
                chat.setVoiceUrl(voiceUrl);
                chat.setDuration(elapsedTime);
            } else {
                chat.setVoice(false);
            }
            addMessage(chat);
        }
    }

    /**
     * Saves one message on the server. Only a successful save leads to sendChatMessage, so a
     * message is never pushed over XMPP without a server chat id.
     */
    class SaveMessageTask extends AsyncTask<String, Integer, Map> {
        boolean isVoice;
        String content;

        public SaveMessageTask(boolean isVoice, String content) {
            this.isVoice = isVoice;
            this.content = content;
        }

        protected Map sendInBackground(String... strings) {
            String targetUrl = Applications.buildUrl(getResources().getString(R.string.url_chatting_save_msgs));
            Map<String, Object> params = new HashMap<>();
            Applications.instance.addCommonParams(params);
            // Overwrites the content field so that handleSaveResult sends exactly the wrapped
            // string that was stored.
            this.content = buildContent(this.isVoice, this.content);
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("from", Applications.chatId);
            params.put("to", chatUser.getUserId());
            params.put("content", this.content);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map resultModel = null;
            try {
                // A RestClientException leaves resultModel null, which handleSaveResult treats as
                // a failed save.
                resultModel = template.postForObject(targetUrl, params, Map.class);
            } catch (RestClientException rce) {
            }
            return resultModel;
        }

        protected void handleSaveResult(Map resultModel) {
            // A failed text save puts the text back in the input, which onEditorAction had already
            // cleared. A failed voice save is dropped without notice.
            if (resultModel != null && resultModel.get("return_code").toString().equals("SUCCESS")) {
                sendChatMessage(this.content, isVoice, (String) resultModel.get("chatid"));
            } else if (!isVoice) {
                messageInput.setText(this.content);
            }
        }

        @Override
        protected Map doInBackground(String... strings) {
            return sendInBackground(strings);
        }

        protected void onPostExecute(Map resultModel) {
            handleSaveResult(resultModel);
        }
    }

    /**
     * Requests one page of history. With isLoadingMore false it replaces the list; otherwise it
     * prepends to it.
     */
    class FetchMessagesTask extends AsyncTask<String, Integer, Map> {
        LoadingDialog loadingDialog;

        protected Map fetchInBackground(String... strings) {
            String targetUrl = Applications.buildUrl(getResources().getString(R.string.url_chatting_get_msgs));
            Map<String, Object> params = new HashMap<>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            // Page size of 6 rows per request; pageStart selects which page.
            params.put("count", 6);
            params.put("start", pageStart);
            params.put("target", chatUser.getUserId());
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map resultModel = null;
            try {
                resultModel = template.postForObject(targetUrl, params, Map.class);
            } catch (RestClientException rce) {
            }
            return resultModel;
        }

        protected void handleFetchResult(Map resultModel) {
            // The dialog exists only for the first load, because onPreExecute creates it under the
            // same condition.
            if (!isLoadingMore) {
                loadingDialog.dismiss();
            }
            if (resultModel != null) {
                if (resultModel.get("return_code").toString().equals("SUCCESS")) {
                    totalCount = (String) resultModel.get("total");
                    if (!isLoadingMore) {
                        // Replaces both shared fields so that addMessage appends to the list the
                        // new adapter displays. Selecting position getCount() scrolls to the
                        // newest row.
                        messages = toChatModels((List<Map>) resultModel.get("data"));
                        messageAdapter = new ChatingAdapter(ChatingMsgActivity.this, messages);
                        messageList.setAdapter(messageAdapter);
                        messageList.setSelection(messageAdapter.getCount());
                    } else {
                        // onRefreshComplete is called on every loading-more outcome (success,
                        // error code or null result), so the pull header never stays in its
                        // refreshing state.
                        messageAdapter.prependMessages(toChatModels((List<Map>) resultModel.get("data")));
                        messageList.onRefreshComplete();
                    }
                } else {
                    if (isLoadingMore) {
                        messageList.onRefreshComplete();
                    }
                    Toast.makeText(ChatingMsgActivity.this,
                            resultModel.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            } else if (isLoadingMore) {
                messageList.onRefreshComplete();
            }
        }

        @Override
        protected Map doInBackground(String... strings) {
            return fetchInBackground(strings);
        }

        protected void onPostExecute(Map resultModel) {
            handleFetchResult(resultModel);
        }

        @Override
        protected void onPreExecute() {
            if (!isLoadingMore) {
                loadingDialog = new LoadingDialog(ChatingMsgActivity.this);
                loadingDialog.show();
            }
        }
    }

    /**
     * Drives recording from the voice button. Returning true consumes the events, so the button
     * keeps receiving UP and CANCEL for the press it started.
     */
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    voiceAlarmImage.setVisibility(View.VISIBLE);
                    timerReset = true;
                    // The first tick comes one second after the press; timerReset makes that tick
                    // show "00:01".
                    handler.postDelayed(timerTask, 1000);
                    startRecording();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    voiceAlarmImage.setVisibility(View.GONE);
                    handler.removeCallbacks(timerTask);
                    // recorder is null when prepare failed, so there is nothing to stop.
                    if (recorder != null) {
                        stopRecording();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    voiceAlarmImage.setVisibility(View.GONE);
                    handler.removeCallbacks(timerTask);
                    if (recorder == null) {
                        break;
                    }
                    stopRecording();
                    String filePath = recordFile.getPath();
                    if (filePath != null) {
                        long fileSize = new File(filePath).length();
                        // The limit is 10 × 1024 × 1024 bytes. A larger recording is not uploaded,
                        // and its file stays in the record directory until clearRecordDir runs.
                        if (fileSize > 10485760L) {
                            Toast.makeText(ChatingMsgActivity.this,
                                    getString(R.string.alert_voice_size_exceed), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        SimpleUploadTask task = new SimpleUploadTask(ChatingMsgActivity.this,
                                getString(R.string.url_chatting_upload_file));
                        task.execute(filePath);
                        // The upload result arrives in onResult, which starts the voice save.
                        task.setListener(ChatingMsgActivity.this);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Counts recording time as mm:ss. Trace: after a reset the first run shows "00:01", the 59th
     * shows "00:59", and the 60th finds seconds == 60, so it rolls over to "01:00".
     */
    private Runnable timerTask = new Runnable() {
        int minutes = 0, seconds = 1;

        @Override
        public void run() {
            if (timerReset) {
                minutes = 0;
                seconds = 1;
                timerReset = false;
            }
            if (seconds == 60) {
                minutes++;
                seconds = 0;
            }
            // Values below 10 get a leading zero. Minutes of 10 or more are printed as they are,
            // e.g. minutes 12 and seconds 5 give "12:05".
            if (minutes < 10) {
                if (seconds < 10) {
                    elapsedTime = String.format("0%d:0%d", minutes, seconds);
                } else {
                    elapsedTime = String.format("0%d:%d", minutes, seconds);
                }
            } else {
                if (seconds < 10) {
                    elapsedTime = String.format("%d:0%d", minutes, seconds);
                } else {
                    elapsedTime = String.format("%d:%d", minutes, seconds);
                }
            }
            seconds++;
            // Reschedules itself every second until ACTION_UP or ACTION_CANCEL removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The output format is set before the encoder and the file before prepare, as MediaRecorder
     * requires. If prepare fails, the recorder is released and nulled, and the touch handler then
     * skips stopping it.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        String path = createRecordPath();
        recorder.setOutputFile(path);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
    }

    /**
     * Expects a live recorder; both callers check recorder for null first.
     */
    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    /**
     * Builds a Downloads/DDLX path named "rec_" plus a month-day_hour-minute-second stamp plus
     * ".amr". Two recordings in the same second get the same name. Returns null when the directory
     * can neither be found nor created.
     */
    private String createRecordPath() {
        File cacheDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DDLX");
        String result = null;
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            String timeStr = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault()).
                    format(new Date()), fileName = "rec_" + timeStr + ".amr";
            recordFile = new File(cacheDir.getPath() + File.separator + fileName);
            result = recordFile.getPath();
        }
        return result;
    }

    /**
     * Deletes every file in the record directory and then the directory itself, but only when the
     * listing has at least one entry. An empty directory is left in place.
     */
    private void clearRecordDir() {
        File cacheDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DDLX");
        File[] files = cacheDir.listFiles();
        if (files.length > 0) {
            for (File f : files) {
                f.delete();
            }
            cacheDir.delete();
        }
    }

    @Override
    public void onRefresh() {
        isLoadingMore = true;
        pageStart = pageStart + 1;
        new FetchMessagesTask().execute();
    }

    /**
     * Appends to the same list the adapter displays, then scrolls to the end so the new message is
     * visible.
     */
    public void addMessage(ChatingMsgModel msg) {
        messages.add(msg);
        messageAdapter.notifyDataSetChanged();
        messageList.setSelection(messageAdapter.getCount());
    }

    @Override
    public void onResult(String resultUrl) {
        if (resultUrl != null && !resultUrl.isEmpty()) {
            this.voiceUrl = resultUrl;
            new SaveMessageTask(true, "").execute();
        }
    }

    public String getTargetUserId() {
        // Returns the part of the peer id before "@", e.g. "u123@host" gives "u123". The id must
        // contain "@", because indexOf returning -1 makes substring throw.
        return chatUser.getUserId().substring(0, chatUser.getUserId().indexOf("@"));
    }

    public String getTargetName() {
        return chatUser.getNickname();
    }

    public String getTargetAvatar() {
        return chatUser.getAvatarUrl();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chatting_msg_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.chatting_key_switch_img:
                // Toggles between the text field and the voice button and loads the icon for the
                // other mode.
                if (isTextMode) {
                    isTextMode = false;
                    messageInput.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.GONE);
                    Picasso.with(this).load(R.mipmap.chatting_voice).into(switchImage);
                } else {
                    isTextMode = true;
                    messageInput.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                    Picasso.with(this).load(R.mipmap.chatting_key).into(switchImage);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chatting_list);
        activity = this;
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.chatting_msg_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);
        chatUser = (ChatingUserModel) getIntent().getSerializableExtra("model");
        UserModel user = (UserModel) Applications.preferenceStore.get("usermodel");
        myAvatarUrl = user.getEmail();
        myName = user.getNickname();
        messages = new ArrayList<>();
        titleText = (TextView) findViewById(R.id.chatting_msg_title);
        messageInput = (EditText) findViewById(R.id.chatET);
        messageInput.setOnEditorActionListener(this);
        messageList = (PullToRefreshListView) findViewById(R.id.listMessages);
        messageList.setDivider(null);
        messageList.setDividerHeight(ImageUtils.dipToPx(this, 15));
        messageAdapter = new ChatingAdapter(this, messages);
        messageList.setAdapter(messageAdapter);
        messageList.setSelection(messageAdapter.getCount());
        messageList.setOnRefreshListener(this);
        titleText.setText(chatUser.getNickname());
        voiceAlarmImage = (ImageView) findViewById(R.id.voice_alam);
        switchImage = (ImageView) findViewById(R.id.chatting_key_switch_img);
        switchImage.setOnClickListener(this);
        voiceButton = (Button) findViewById(R.id.chatting_voice_btn);
        voiceButton.setOnTouchListener(voiceTouchListener);
        ImageView backImage = (ImageView) findViewById(R.id.chatting_msg_back);
        backImage.setOnClickListener(this);
        XmppConnection.getInstance().setIsmsg(true);
        // Connects when there is no connection object or the existing one is disconnected, after
        // marking the shared connection with setIsmsg(true).
        if ((Applications.xmppConnection == null) || (Applications.xmppConnection != null && !Applications.xmppConnection.isConnected())) {
            XmppConnection.getInstance().connect(this);
        }
        new FetchMessagesTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activity == this) {
            activity = null;
        }
        // The player is stopped and released only while it is playing. Any exception from this
        // cleanup is swallowed so destroy continues.
        try {
            MediaPlayer player = messageAdapter.getPlayer();
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
            }
            clearRecordDir();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean state = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Blank input is not sent, but the send action is still reported as handled. The field
            // is cleared at once, and handleSaveResult refills it if the save fails.
            if (messageInput.getText().toString() != null && !messageInput.getText().toString().isEmpty()) {
                new SaveMessageTask(false, messageInput.getText().toString()).execute();
                messageInput.setText("");
            }
            state = true;
        }
        return state;
    }
}
