/*
 * Builds the media notification for RadioService and posts it through startForeground. The
 * notification shows the station title, a live-broadcast line, a play or pause button and a stop
 * button, and both buttons send action intents back to RadioService. The constructor caches the
 * service, its resources and two strings. startNotify rebuilds the whole notification on every
 * call, and cancelNotify ends foreground state. startNotify needs RadioService's media session,
 * whose token is attached to the media style.
 */
package com.allania.fmradio.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.allania.fmradio.R;
import com.allania.fmradio.activity.MainActivity;

public class MediaNotificationManager {

    /**
     * One fixed id is shared by cancel and startForeground, so each call replaces the same
     * notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 555;

    private NotificationManagerCompat notificationManager;
    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";
    private Resources resources;
    private RadioService service;

    private String strAppName;
    private String strLiveBroadcast;


    public MediaNotificationManager(RadioService service) {
        this.service = service;
        resources = service.getResources();
        strAppName = resources.getString(R.string.app_name);
        strLiveBroadcast = resources.getString(R.string.live_broadcast);


        notificationManager = NotificationManagerCompat.from(service);
    }

    /**
     * playbackStatus must be non-null, since equals is called on it; radioImage is handed to
     * Picasso as is.
     */
    public void startNotify(String playbackStatus, final String radioTitle, String radioImage) {
        int icon = R.drawable.ic_pause_white;
        Intent playPauseIntent = new Intent(service, RadioService.class);
        playPauseIntent.setAction(RadioService.ACTION_PAUSE);
        PendingIntent pendingIntent = PendingIntent.getService(service, 1, playPauseIntent, 0);

        // Only PAUSED switches to the play icon and ACTION_PLAY under request code 2. Any other
        // status, such as PLAYING or LOADING, keeps the pause setup under request code 1.
        if (playbackStatus.equals(PlaybackStatus.PAUSED)) {
            icon = R.drawable.ic_play_white;
            playPauseIntent.setAction(RadioService.ACTION_PLAY);
            pendingIntent = PendingIntent.getService(service, 2, playPauseIntent, 0);
        }

        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction(RadioService.ACTION_STOP);
        // The same stop PendingIntent serves both the stop action and the media style's cancel
        // button.
        PendingIntent stopPendingIntent = PendingIntent.getService(service, 3, stopIntent, 0);

        Intent notificationIntent = new Intent(service, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body launches MainActivity the way the launcher does.
        PendingIntent intent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

        notificationManager.cancel(NOTIFICATION_ID);

        // Channels exist only from Android O on. Creating a channel whose id already exists is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }

        // setShowActionsInCompactView(0, 1) indexes the addAction calls in order, so 0 is play or
        // pause and 1 is stop. Reordering the actions changes the compact view.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL)
                .setAutoCancel(false)
                .setContentTitle(radioTitle)
                .setContentText(strLiveBroadcast)
                .setContentIntent(intent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(android.R.drawable.stat_sys_headset)
                .addAction(icon, "pause", pendingIntent)
                .addAction(R.drawable.ic_stop_white, "stop", stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopPendingIntent));

        // The large icon is set on the builder only when Picasso delivers the station image; a
        // failed load leaves the builder unchanged.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                notificationBuilder.setLargeIcon(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        Picasso.get().load(radioImage)
                .into(target);

        // startForeground both posts the notification and puts RadioService in the foreground.
        service.startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Passing true also removes the notification.
     */
    public void cancelNotify() {
        service.stopForeground(true);
    }
}
