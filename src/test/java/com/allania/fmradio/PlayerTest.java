/*
 * Robolectric tests of the player screen against a local HTTP server that serves a bundled MP3,
 * plus a refused URL on a port left closed. Each test stores a three-station list and a chosen
 * station in preferences, then opens PlayerActivity. It waits by polling the main looper for the
 * status strings RadioService posts on EventBus, which onEvent records. Notification actions are
 * replayed by handing their wrapped intents to onStartCommand. setUp also registers an MP3 decoder
 * so ExoPlayer can play under Robolectric.
 */
package com.allania.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allania.fmradio.activity.MainActivity;
import com.allania.fmradio.activity.PlayerActivity;
import com.allania.fmradio.player.PlaybackStatus;
import com.allania.fmradio.player.RadioService;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;
    private String liveUrl, refusedUrl;
    private RadioService service;
    private ActivityController<MainActivity> main;
    private PlayerActivity player;
    /**
     * Filled by onEvent; cleared before steps whose outcome must come from statuses posted
     * afterwards.
     */
    private final List<String> statuses = new ArrayList<>();

    @Subscribe
    public void onEvent(String status) {
        statuses.add(status);
    }

    @Before
    public void setUp() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get("src/test/resources/station.mp3"));
        // Port 0 lets the system pick a free port, read back for liveUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers 200 with the whole MP3, with its exact length as the body size.
            exchange.sendResponseHeaders(200, mp3.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mp3);
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        liveUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
        // The socket takes a free port and is closed at once, so nothing listens there and
        // connecting to refusedUrl is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/live.mp3";
        }

        // The device's MP3 decoder, which Robolectric doesn't have.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3-decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build()).build());
        // Decoder lookups are cached, so the cache is cleared for ExoPlayer to see the codec just
        // added.
        MediaCodecUtil.clearDecoderInfoCache();

        // The service is registered before MainActivity is set up, so its bindService connects.
        service = Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters first so no status from the shutdown lands in the list; the activity unbinds
        // before the service is destroyed.
        EventBus.getDefault().unregister(this);
        main.destroy();
        service.onDestroy();
        server.stop(0);
    }

    /**
     * Sleeps in real time, so player and HTTP threads progress, and also advances the paused main
     * looper by the same 20 ms, so work they post runs. The loop fails after about 10 seconds of
     * wall time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the player on the first of three stations; only the second one's URL is refused. */
    private void openPlayer(String firstUrl) throws InterruptedException {
        // Only station One has radio_text; "RADIO" is the first object, cut from after the '[' up
        // to and including the first '}'.
        String stations = "[{\"id\":1,\"radio_title\":\"One\",\"radio_text\":\"First\",\"radio_url\":\"" + firstUrl
                + "\"},{\"id\":2,\"radio_title\":\"Two\",\"radio_url\":\"" + refusedUrl
                + "\"},{\"id\":3,\"radio_title\":\"Three\",\"radio_url\":\"" + liveUrl + "\"}]";
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString("RADIOS", stations)
                .putString("RADIO", stations.substring(1, stations.indexOf('}') + 1)).commit();
        player = Robolectric.setupActivity(PlayerActivity.class);
        // The test treats an enabled next button as the screen having finished loading the
        // station.
        waitFor(() -> player.findViewById(R.id.img_next).isEnabled());
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int playIcon() {
        // Returns the resource id the play button's drawable was created from, to compare against
        // play and pause icons.
        return shadowOf(((ImageView) player.findViewById(R.id.buttonPlay)).getDrawable()).getCreatedFromResId();
    }

    private void waitForStatus(String status) throws InterruptedException {
        waitFor(() -> statuses.contains(status));
    }

    /** Hands the service what the notification action sends it, and waits for the status that follows. */
    private void send(Notification.Action action, String status) throws InterruptedException {
        statuses.clear();
        // getSavedIntent returns the intent inside the action's PendingIntent, so the service sees
        // exactly what a notification tap would send.
        service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
        waitForStatus(status);
    }

    @Test
    public void liveStationPlaysPausesAndStopsFromTheNotification() throws Exception {
        openPlayer(liveUrl);
        assertEquals("Radio Name: One", text(R.id.tv_name));
        assertEquals("First", text(R.id.tv_url));
        assertEquals(View.GONE, player.findViewById(R.id.tv_offline).getVisibility());
        waitForStatus(PlaybackStatus.PLAYING);
        assertEquals(R.drawable.ic_pause_white_36dp, playIcon());
        // The notification is expected to carry the toggle action first and stop second.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(player.getString(R.string.live_broadcast), notification.extras.getString(Notification.EXTRA_TEXT));
        Notification.Action stop = notification.actions[1];
        assertEquals("stop", stop.title);

        statuses.clear();
        player.findViewById(R.id.buttonPlay).performClick();
        waitForStatus(PlaybackStatus.PAUSED);
        assertEquals(R.drawable.ic_play_arrow_white_36dp, playIcon());

        // The toggle is read from the latest notification each time, while stop comes from the
        // first one read.
        send(shadowOf(service).getLastForegroundNotification().actions[0], PlaybackStatus.PLAYING);
        send(shadowOf(service).getLastForegroundNotification().actions[0], PlaybackStatus.PAUSED);
        send(stop, PlaybackStatus.STOPPED);
        // STOPPED cancels the notification, so none remains.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedStationShowsOfflineAndNoStreamToast() throws Exception {
        openPlayer(refusedUrl);
        // For a refused stream the screen shows the offline label, and tv_url shows the prefixed
        // URL instead of radio_text.
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_offline).getVisibility());
        assertEquals("Radio Url: " + refusedUrl, text(R.id.tv_url));
        waitForStatus(PlaybackStatus.ERROR);
        assertEquals(player.getString(R.string.no_stream), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() throws Exception {
        openPlayer(liveUrl);
        // Previous from the first station wraps to the last, and next from the last wraps to the
        // first.
        player.findViewById(R.id.img_previous).performClick();
        waitFor(() -> player.findViewById(R.id.img_next).isEnabled());
        assertEquals("Radio Name: Three", text(R.id.tv_name));
        player.findViewById(R.id.img_next).performClick();
        waitFor(() -> player.findViewById(R.id.img_next).isEnabled());
        assertEquals("Radio Name: One", text(R.id.tv_name));
    }

    @Test
    public void sleepDialogAndSoundButton() throws Exception {
        openPlayer(refusedUrl);
        shadowOf(player).clickMenuItem(R.id.menu_set_sleep);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(75);
        assertEquals("01", ((TextView) dialog.findViewById(R.id.tv_hours)).getText().toString());
        assertEquals("15", ((TextView) dialog.findViewById(R.id.tv_mins)).getText().toString());
        dialog.findViewById(R.id.tv_agree).performClick();
        // Reads the activity's private timer field, so the second dialog's timer can be compared
        // with this one.
        CountDownTimer first = ReflectionHelpers.getField(player, "cTimer");
        shadowOf(player).clickMenuItem(R.id.menu_set_sleep);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(90);
        dialog.findViewById(R.id.tv_agree).performClick();
        // Agreeing again replaces the first timer, which is expected to be cancelled, and the new
        // one runs 90 × 60 000 = 5 400 000 ms.
        assertFalse(shadowOf(first).hasStarted());
        assertEquals(5400000, shadowOf((CountDownTimer) ReflectionHelpers.getField(player, "cTimer")).getMillisInFuture());

        AudioManager audioManager = player.getSystemService(AudioManager.class);
        // Each click toggles mute on the music stream.
        player.findViewById(R.id.img_sound).performClick();
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.img_sound).performClick();
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
