/*
 * Binds chat messages into list rows as either text bubbles or voice clips, laid out left or right
 * by isMine, and plays one voice clip at a time. For a voice row, getView installs a click
 * listener that stores the row index in the position field and calls playVoice. playVoice saves
 * the music volume, switches the audio to speaker and in-call mode, builds a new player through
 * createMediaPlayer and prepares the clip asynchronously. A prepared clip starts the row's
 * animation and playback. When the clip completes, stopVoice releases the player and the saved
 * audio settings are put back. The player, animation, playing view and side, saved volume and
 * position fields are shared between these steps, and each new click replaces the previous player.
 * prependMessages puts a new batch of messages in front of the current list.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.ChatingMsgModel;
import com.calnedor.services.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChatingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ChatingMsgModel> messages;
    /**
     * Created in the constructor, replaced by each playVoice call and set to null by stopVoice, so
     * it is null between clips.
     */
    private MediaPlayer player;
    /**
     * Taken from the row's background in onPrepared; stopVoice stops it.
     */
    private AnimationDrawable animation;
    /**
     * Together with playingRight, these record the row that is playing, so a click on another row
     * can stop the running clip and restore that row's icon.
     */
    private ImageView playingView;
    private boolean playingRight;
    /** The music volume from before the clip was played, set back when it ends. */
    private int musicVolume;
    /**
     * The index of the row whose clip playVoice should play; the click listener writes it just
     * before calling playVoice.
     */
    private int position;

    public ChatingAdapter(Context context, List<ChatingMsgModel> messages) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.messages = messages;
        player = new MediaPlayer();
    }

    /**
     * Creates a MediaPlayer and, on API 19 and above, attaches a SubtitleController to it via reflection.
     * @return        MediaPlayer
     */
    static MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Below API 19 a plain MediaPlayer is returned with no subtitle controller.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            try {
                // These classes aren't in the public SDK, so they are looked up by name. A missing
                // class raises ClassNotFoundException, which the outer catch swallows, and the
                // plain player is returned.
                Class<?> cMediaTimeProvider= Class.forName("android.media.MediaTimeProvider");
                Class<?> cSubtitleController=Class.forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor=Class.forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener=Class.forName("android.media.SubtitleController$Listener");

                // Looks up the constructor (Context, MediaTimeProvider,
                // SubtitleController.Listener). The call below passes null for both the provider
                // and the listener.
                Constructor constructor=cSubtitleController.getConstructor(new Class[]{Context.class,cMediaTimeProvider,iSubtitleControllerListener});

                Object subtitleInstance=constructor.newInstance(context,null,null);
                // new Handler() binds to the calling thread's Looper. On a thread without one it
                // throws, the outer catch swallows the exception, and the player comes back
                // without a controller.
                Field f=cSubtitleController.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                }
                catch (IllegalAccessException e) {return mediaPlayer;}
                finally {
                    // The finally block makes the field inaccessible again whether set succeeded
                    // or not, including on the early return.
                    f.setAccessible(false);
                }

                // Invokes the player's setSubtitleAnchor with the new controller and a null
                // anchor.
                Method setsubtitleanchor=mediaPlayer.getClass().getMethod("setSubtitleAnchor",cSubtitleController,iSubtitleControllerAnchor);
                setsubtitleanchor.invoke(mediaPlayer,subtitleInstance,null);
            }
            catch (Exception e) {
            }
        }
        // Every reflection failure still ends here with a usable player, only without a subtitle
        // controller.
        return mediaPlayer;
    }
    
    /**
     * Voice play
     */
    private void playVoice(final ImageView imageView, final boolean isRight) {

        // Enables the speakerphone, in-call mode and the maximum music-stream volume. These are
        // device-wide settings: the completion listener sets them back when the clip ends.
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // A clip that is still playing has already raised the volume.
        if (player == null || !player.isPlaying())
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);
        // The clip is stopped through the stored view and side, so the row that was playing gets
        // its static icon back, not the row just clicked.
        if (player != null && player.isPlaying()) {
            this.stopVoice(playingView, playingRight);
        }
        // After stopVoice the player is already null. A player is released here only when it
        // exists but is not playing, such as the one made in the constructor.
        if (player != null)
            player.release();
        // A new player for each clip, so listeners from earlier clips stay tied to players that
        // are no longer current.
        player = createMediaPlayer(this.context);
        playingView = imageView;
        playingRight = isRight;
        // The voice URL is taken from the voiceUrl field of the row in position, which the caller
        // must set first.
        String voiceUrl = this.messages.get(position).getVoiceUrl();
        try {
            player.setDataSource(voiceUrl);
            // prepareAsync() returns at once and onPrepared starts playback. On IOException the
            // error is only logged and nothing plays.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Comparing with the current player ignores a late onPrepared from a player
                    // that a newer click has already replaced.
                    if (mp == player) {
                        if (isRight)
                            imageView.setBackgroundResource(R.drawable.chatting_right_anim);
                        else
                            imageView.setBackgroundResource(R.drawable.chatting_left_anim);
                        // The background set just above must be an AnimationDrawable, or this cast
                        // fails.
                        animation = (AnimationDrawable)imageView.getBackground();
                        animation.start();
                        player.start();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When a clip finishes, the player is released, the row's static icon comes
                    // back and the audio settings are as they were before the clip.
                    stopVoice(imageView, isRight);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                }
            });
        } catch (IOException e) {
            // The dropped IOException leaves the speaker, in-call mode and raised volume in place,
            // because only the completion listener restores them.
            e.printStackTrace();
        }
    }

    /**
     * Stop audio
     */
    private void stopVoice(ImageView imageView, boolean isRight) {
        // The null check makes a second call do nothing, for example when the clip has already
        // finished and the player was cleared.
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            // The icon is chosen by isRight. Because a row with isMine false passes true, these
            // calls pick the opposite mipmap from the one getView uses.
            animation.stop();
            if (isRight)
                imageView.setBackgroundResource(R.mipmap.voice_item_left);
            else
                imageView.setBackgroundResource(R.mipmap.voice_item_right);
        }
    }

    /**
     * Returns the current player, which is null after a clip has stopped or finished.
     */
    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Builds a new list with dataset first and the old messages after it. For example, old [c, d]
     * and dataset [a, b] give [a, b, c, d], which moves every existing row's index up by the size
     * of dataset.
     */
    public void prependMessages(List<ChatingMsgModel> dataset) {
        List<ChatingMsgModel> oldMessages = this.messages;
        this.messages = new ArrayList<ChatingMsgModel>();
        this.messages.addAll(dataset);
        this.messages.addAll(oldMessages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so each branch below sets the visibility of every avatar,
        // layout and text view again.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.chating_list_item, parent, false);
        ImageView sImage1 = (ImageView)convertView.findViewById(R.id.chating_list_item_character1);
        ImageView sImage2 = (ImageView)convertView.findViewById(R.id.chating_list_item_character2);
        LinearLayout rlyaout = (LinearLayout)convertView.findViewById(R.id.chating_item_left_lay);
        LinearLayout rRlyaout = (LinearLayout)convertView.findViewById(R.id.chating_item_right_lay);
        TextView sName = (TextView)convertView.findViewById(R.id.chating_list_item_name1);

        TextView tvMsg = (TextView)convertView.findViewById(R.id.chating_list_item_contents);
        // The content text is set for every message, but voice rows hide it just below.
        tvMsg.setText(this.messages.get(position).getContent());
        // Voice message layout
        LinearLayout llLayout = (LinearLayout)convertView.findViewById(R.id.chatting_voice_layout);
        TextView tvTime1 = (TextView)convertView.findViewById(R.id.chatting_voice_time_left);
        TextView tvTime2 = (TextView)convertView.findViewById(R.id.chatting_voice_time_right);
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.chatting_voice_img);

        // Not audio message
        if (!this.messages.get(position).isVoice()) {
            llLayout.setVisibility(View.GONE);
            tvMsg.setVisibility(View.VISIBLE);
            // A row where isMine is false uses sImage1, the visible name and the chating_left
            // bubble. Otherwise the row uses sImage2 and chating_right.
            if (!this.messages.get(position).isMine()) {
                sImage1.setVisibility(View.VISIBLE);
                sName.setVisibility(View.VISIBLE);
                sImage2.setVisibility(View.GONE);
                rRlyaout.setVisibility(View.VISIBLE);
                rlyaout.setVisibility(View.GONE);
                // When the avatar URL is null nothing is loaded, so a recycled ImageView keeps its
                // previous picture. A failed load shows my_profile1, cropped by CircleTransform.
                if (this.messages.get(position).getAvatarUrl() != null)
                    Picasso.with(this.context).load(this.messages.get(position).getAvatarUrl()).error(R.mipmap.my_profile1).transform(new CircleTransform()).into(sImage1);
                // The name view shows the message time, not a name.
                sName.setText(this.messages.get(position).getTime());
                tvMsg.setBackgroundResource(R.drawable.chating_left);
            } else {
                sImage2.setVisibility(View.VISIBLE);
                sImage1.setVisibility(View.GONE);
                rRlyaout.setVisibility(View.GONE);
                rlyaout.setVisibility(View.VISIBLE);
                if (this.messages.get(position).getAvatarUrl() != null)
                    Picasso.with(this.context).load(this.messages.get(position).getAvatarUrl()).error(R.mipmap.my_profile1).transform(new CircleTransform()).into(sImage2);
                sName.setText(this.messages.get(position).getTime());
                tvMsg.setBackgroundResource(R.drawable.chating_right);
            }
        } else {
            // Voice message
            tvMsg.setVisibility(View.GONE);
            llLayout.setVisibility(View.VISIBLE);
            if (!this.messages.get(position).isMine()) {
                sImage1.setVisibility(View.VISIBLE);
                sName.setVisibility(View.VISIBLE);
                sImage2.setVisibility(View.GONE);
                rRlyaout.setVisibility(View.VISIBLE);
                rlyaout.setVisibility(View.GONE);
                if (this.messages.get(position).getAvatarUrl() != null)
                    Picasso.with(this.context).load(this.messages.get(position).getAvatarUrl()).error(R.mipmap.my_profile1).transform(new CircleTransform()).into(sImage1);
                sName.setText(this.messages.get(position).getTime());
                imageView.setBackgroundResource(R.mipmap.voice_item_left);
                // Both duration views are set GONE here, so the duration text written below is
                // stored but not shown.
                tvTime1.setVisibility(View.GONE);
                tvTime2.setVisibility(View.GONE);
                // When the duration is null, the empty string is written and then replaced right
                // away by the setText that follows.
                if (this.messages.get(position).getDuration() == null)
                    tvTime2.setText("");
                tvTime2.setText(this.messages.get(position).getDuration());
            } else {
                sImage2.setVisibility(View.VISIBLE);
                sImage1.setVisibility(View.GONE);
                rRlyaout.setVisibility(View.GONE);
                rlyaout.setVisibility(View.VISIBLE);
                if (this.messages.get(position).getAvatarUrl() != null)
                    Picasso.with(this.context).load(this.messages.get(position).getAvatarUrl()).error(R.mipmap.my_profile1).transform(new CircleTransform()).into(sImage2);
                sName.setText(this.messages.get(position).getTime());
                imageView.setBackgroundResource(R.mipmap.voice_item_right);
                tvTime1.setVisibility(View.GONE);
                tvTime2.setVisibility(View.GONE);
                if (this.messages.get(position).getDuration() == null)
                    tvTime1.setText("");
                tvTime1.setText(this.messages.get(position).getDuration());
            }
            // Captures this row's position for playVoice. Negating isMine gives isRight, so rows
            // where isMine is false pass true.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is written before playVoice reads it, so the URL played belongs to
                    // the clicked row even though the listener is shared across recycled views.
                    ChatingAdapter.this.position = position;
                    playVoice((ImageView)v, !messages.get(position).isMine());
                }
            });
        }
        return convertView;
    }
}
