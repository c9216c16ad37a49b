/*
 * Bound service that owns the ExoPlayer and the media session. Activities bind through LocalBinder
 * and call playOrPause, while notification actions arrive through onStartCommand as play, pause or
 * stop intents. Player listener callbacks turn the player's state into PlaybackStatus strings.
 * postStatus shows the MediaNotificationManager notification for PLAYING or PAUSED, cancels it for
 * STOPPED or ERROR, and posts every status on the default EventBus for the screens. The title and
 * image stored by the last new URL feed the notification.
 */
package com.allania.fmradio.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.greenrobot.eventbus.EventBus;

public class RadioService extends Service implements Player.Listener {

    public static final String ACTION_PLAY = "com.sampleuser.radio.player.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.sampleuser.radio.player.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.sampleuser.radio.player.ACTION_STOP";

    /**
     * One binder returned to every client, so all bound activities reach the same service
     * instance.
     */
    private final IBinder binder = new LocalBinder();

    private SimpleExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;

    /**
     * The last requested station; streamUrl decides whether playOrPause toggles or restarts, and
     * the other two label the notification.
     */
    private String streamUrl, radioTitle, radioImage;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // Registered before any media is set, so no state change of this player is missed.
        exoPlayer.addListener(this);
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        mediaSession.setActive(true);
        notificationManager = new MediaNotificationManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            exoPlayer.play();
        } else if (ACTION_PAUSE.equals(action)) {
            exoPlayer.pause();
        } else if (ACTION_STOP.equals(action)) {
            exoPlayer.stop();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is cancelled before the player and the session are released.
        notificationManager.cancelNotify();
        exoPlayer.release();
        mediaSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * A new URL replaces what plays; the current one pauses when playing and resumes when paused.
     * A stopped, ended or failed player starts the URL again.
     */
    public void playOrPause(String streamUrl, String radioTitle, String radioImage) {
        int state = exoPlayer.getPlaybackState();
        // Toggles only for the same URL while the player is buffering or ready. For example,
        // tapping the playing station sets playWhenReady to false, the READY state then maps to
        // PAUSED, and the notification updates. A failed or stopped player is in IDLE or ENDED, so
        // the same URL falls through and starts again.
        if (streamUrl.equals(this.streamUrl) && state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
            return;
        }
        this.streamUrl = streamUrl;
        this.radioTitle = radioTitle;
        this.radioImage = radioImage;
        // Resets the previous stream before the new media item is set and prepared.
        exoPlayer.stop();
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Both callbacks recompute from the player's current state instead of the passed value,
        // since the status depends on playback state and playWhenReady together.
        onPlayerStateChanged();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        onPlayerStateChanged();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        postStatus(PlaybackStatus.ERROR);
    }

    private void onPlayerStateChanged() {
        // IDLE and ENDED both fall to the default and report STOPPED.
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                postStatus(PlaybackStatus.LOADING);
                break;
            case Player.STATE_READY:
                postStatus(exoPlayer.getPlayWhenReady() ? PlaybackStatus.PLAYING : PlaybackStatus.PAUSED);
                break;
            default:
                postStatus(PlaybackStatus.STOPPED);
        }
    }

    private void postStatus(String status) {
        // LOADING neither shows nor cancels the notification, so the last one shown stays, but it
        // is still posted on the bus.
        if (status.equals(PlaybackStatus.PLAYING) || status.equals(PlaybackStatus.PAUSED)) {
            notificationManager.startNotify(status, radioTitle, radioImage);
        } else if (status.equals(PlaybackStatus.STOPPED) || status.equals(PlaybackStatus.ERROR)) {
            notificationManager.cancelNotify();
        }
        EventBus.getDefault().post(status);
    }
}
