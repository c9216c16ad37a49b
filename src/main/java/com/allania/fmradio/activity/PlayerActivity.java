/*
 * Plays one radio station picked from a list kept as JSON in the default shared preferences, and
 * lets the user step to the next or previous station, mute, set a sleep timer and later be asked
 * for a Play Store review. onCreate reads the list and the chosen station, then hands the station
 * to CheckOnlineTask, which probes its URL off the main thread and, in onPostExecute, fills in the
 * screen and asks the SetListener singleton to play or pause it. Playback state comes back as
 * String events over EventBus between onStart and onStop, and onEvent swaps the play icon and
 * starts or stops both equalizers.
 */
package com.allania.fmradio.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.allania.fmradio.R;
import com.allania.fmradio.listener.SetListener;
import com.allania.fmradio.model.Radio;
import com.allania.fmradio.player.PlaybackStatus;

import de.hdodenhof.circleimageview.CircleImageView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    private CircleImageView imgLogo;
    private TextView tvName, tvUrl, tvOffline;
    /**
     * Stations in stored order; next and previous walk this list by matching ids and wrap around
     * at both ends.
     */
    Collection<Radio> radios;
    /**
     * The station shown and played; the next and previous buttons replace it before starting a new
     * online check, and CheckOnlineTask reads it when it finishes.
     */
    private Radio currentRadio;

    private LinearLayout lnPlayer;
    private ImageView buttonPlay;
    private ImageView buttonNext;
    private ImageView buttonPrevious;
    private ImageView buttonSound;
    private EqualizerView equalizer, equalizer2;
    /**
     * Toggled by the sound button and passed straight to the device music stream.
     */
    private boolean isMute = false;

    private SimpleExoPlayer player;

    private Timer myTimer;

    AdView mAdView;
    PowerManager.WakeLock wakeLock;
    /**
     * Only one sleep countdown runs at a time, because startTimer cancels the earlier one before
     * making a new one.
     */
    CountDownTimer cTimer;
    /**
     * Last seek bar value in minutes, 0 to 90; kept after the dialog closes so Agree can turn it
     * into milliseconds.
     */
    int minsSleep = 0;

    ReviewManager manager;
    /**
     * Set asynchronously only when the review request succeeds; while it is null the delayed
     * prompt does nothing.
     */
    ReviewInfo reviewInfo = null;
    /**
     * Created on the main thread, so the delayed review prompt runs there; onDestroy clears its
     * queue.
     */
    private final Handler reviewHandler = new Handler();


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_set_sleep) {
            showDialogSetSleep();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lets the user pick 0 to 90 minutes and starts the sleep timer only on Agree, while Disagree
     * just closes the dialog. If the dialog has no window, no view is set up and nothing is shown.
     */
    public void showDialogSetSleep() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_timer_sleep);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            SeekBar seekBar = dialog.findViewById(R.id.seekBar);
            seekBar.setMax(90);
            TextView tvHour = dialog.findViewById(R.id.tv_hours);
            TextView tvMin = dialog.findViewById(R.id.tv_mins);
            TextView tvDisagree = dialog.findViewById(R.id.tv_disagree);
            TextView tvAgree = dialog.findViewById(R.id.tv_agree);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    minsSleep = i;
                    // Splits minutes into hours and minutes; with a maximum of 90, i / 60 is 1 for
                    // every value above 59 and i - 60 is the rest, so 75 shows 01 and 15, while 45
                    // shows 00 and 45.
                    if (i > 59) {
                        tvHour.setText(String.format("%02d", i / 60));
                        tvMin.setText(String.format("%02d", i - 60));
                    } else {
                        tvHour.setText(String.format("%02d", 0));
                        tvMin.setText(String.format("%02d", i));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            tvDisagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Converts minutes to milliseconds, so 30 minutes becomes 30 * 60 * 1000 =
                    // 1,800,000 ms.
                    startTimer(minsSleep * 60 * 1000);
                }
            });
            dialog.show();
        }
    }

    /**
     * Takes the delay in milliseconds.
     */
    private void startTimer(long timer) {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the countdown can still
        // reach onFinish. The one lock is kept for every later timer.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SonaHeartLock");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Exits the app when the sleep timer runs out; a new timer replaces the earlier one.
        if (cTimer != null) {
            cTimer.cancel();
        }
        cTimer = new CountDownTimer(timer, 1000) {
            // Ticks every 1000 ms, but nothing is done per tick; only onFinish matters.
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Ends the whole process, not only this screen.
                System.exit(0);

            }
        };
        cTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both values are JSON: RADIOS holds the station list and RADIO the single station stored
        // by RadioListActivity when it was tapped.
        String radiosJson = sharedPreferences.getString("RADIOS", "");
        String radioJson = sharedPreferences.getString("RADIO", "");
        Gson gson = new Gson();
        // The TypeToken keeps the generic List<Radio> type, so Gson builds Radio objects instead
        // of generic maps.
        radios = gson.fromJson(radiosJson, new TypeToken<List<Radio>>() {
        }.getType());
        currentRadio = gson.fromJson(radioJson, new TypeToken<Radio>() {
        }.getType());
        // Must come before the banner and UI setup, since both look up views in this layout.
        setContentView(R.layout.activity_player);
        initAdmobBanner();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Set up elements
        initializeUIElements();

        // Check the stream and start playing it
        initializeMediaPlayer(currentRadio);

        manager = ReviewManagerFactory.create(this);

        // Requested up front so the review info is ready by the time the delayed prompt fires.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        Log.i("DataData", "request" + request);
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            }
        });

        // Ask for a review after 20 minutes
        reviewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without review info the prompt is skipped, and it is not scheduled again.
                if (reviewInfo != null) {
                    Task<Void> flow = manager.launchReviewFlow(PlayerActivity.this, reviewInfo);
                    flow.addOnCompleteListener(task -> {
                        Log.i("DataData", "OnReview Completed");
                    });
                }
            }
        }, 1200000);
    }

    @Override
    protected void onDestroy() {
        // The review prompt is dropped with the screen that would show it.
        reviewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initAdmobBanner() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Must run before initializeMediaPlayer, which disables these buttons.
     */
    private void initializeUIElements() {
        lnPlayer = findViewById(R.id.ln_player);
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonNext = findViewById(R.id.img_next);
        buttonPrevious = findViewById(R.id.img_previous);
        buttonSound = findViewById(R.id.img_sound);
        imgLogo = findViewById(R.id.img_logo);
        tvOffline = findViewById(R.id.tv_offline);
        tvName = findViewById(R.id.tv_name);
        tvUrl = findViewById(R.id.tv_url);

        equalizer = findViewById(R.id.equalizer_view);
        equalizer2 = findViewById(R.id.equalizer_view2);

        // Set listeners
        buttonPlay.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonPrevious.setOnClickListener(this);
        buttonSound.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The same call toggles play and pause, using the current station's URL, title and image.
        if (v == buttonPlay) {
            Log.d("dvv", "onClick: " + currentRadio.getRadio_url());
            SetListener.getIntance().playOrPause(currentRadio.getRadio_url(),
                    currentRadio.getRadio_title(), currentRadio.getRadio_img());
        } else if (v == buttonNext) {
            // Moves one step forward from the station whose id matches, wrapping from last to
            // first: with A, B, C and current C, the next is A. If no id matches, currentRadio
            // stays as it was.
            for (int i = 0; i < radios.size(); i++) {
                if (((Radio) radios.toArray()[i]).getId() == currentRadio.getId()) {
                    if (i != radios.size() - 1) {
                        currentRadio = (Radio) radios.toArray()[i + 1];
                    } else {
                        currentRadio = (Radio) radios.toArray()[0];
                    }
                    break;
                }
            }
            // Stops and releases the player only if one exists, and stops both equalizers before
            // the new check starts.
            if (player != null) {
                player.stop();
                player.release();
                equalizer.stopBars();
                equalizer2.stopBars();
            }
            initializeMediaPlayer(currentRadio);
        } else if (v == buttonPrevious) {
            // Moves one step back, wrapping from first to last: with A, B, C and current A, the
            // previous is C.
            for (int i = 0; i < radios.size(); i++) {
                if (((Radio) radios.toArray()[i]).getId() == currentRadio.getId()) {
                    if (i != 0) {
                        currentRadio = (Radio) radios.toArray()[i - 1];
                    } else {
                        currentRadio = (Radio) radios.toArray()[radios.size() - 1];
                    }
                    break;
                }
            }
            if (player != null) {
                player.stop();
                player.release();
                equalizer.stopBars();
                equalizer2.stopBars();
            }

            initializeMediaPlayer(currentRadio);
        } else if (v == buttonSound) {
            // The mute applies to the whole device music stream, not just this station.
            isMute = !isMute;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, isMute);
        }
    }

    /**
     * Disables the three buttons so no other switch or play toggle can start while the online
     * check runs; onPostExecute enables them again.
     */
    private void initializeMediaPlayer(Radio radio) {
        buttonNext.setEnabled(false);
        buttonPlay.setEnabled(false);
        buttonPrevious.setEnabled(false);
        new CheckOnlineTask().execute(radio);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void preparePlayback() {
        // Retry is delegated straight to the player.
        player.retry();
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so playback events reach this screen only while it
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(final String status) {
        switch (status) {
            case PlaybackStatus.LOADING:
                break;
            case PlaybackStatus.ERROR:
                Toast.makeText(this, R.string.no_stream, Toast.LENGTH_SHORT).show();
                break;
        }

        if (status.equals(PlaybackStatus.PLAYING)) {
            buttonPlay.setImageResource(R.drawable.ic_pause_white_36dp);
            equalizer.animateBars();
            equalizer2.animateBars();
        } else {
            buttonPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            equalizer.stopBars();
            equalizer2.stopBars();
        }
    }

    /**
     * Checks whether a station's stream answers over HTTP in the background, then updates the
     * screen and starts playback on the main thread.
     */
    class CheckOnlineTask extends AsyncTask<Radio, Void, Boolean> {

        /**
         * Progress dialog shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        final KProgressHUD dialog = KProgressHUD.create(PlayerActivity.this);

        @Override
        protected Boolean doInBackground(final Radio... params) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no connected active network the URL is not tried and the result is false.
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    final Radio radio = params[0];
                    // Only the response code matters; the connection is closed as soon as it is
                    // read, and any IOException, including a failed 3 second connect, counts as
                    // offline.
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(radio.getRadio_url()).openConnection());
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();
                    // Any code other than 200 counts as offline.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isOnline) {
            buttonNext.setEnabled(true);
            buttonPlay.setEnabled(true);
            buttonPrevious.setEnabled(true);
            //STREAM LINK IS ONLINE!!
            if (isOnline) {
                tvOffline.setVisibility(View.GONE);
                getSupportActionBar().setTitle(currentRadio.getRadio_title());
                tvName.setText("Radio Name: " + currentRadio.getRadio_title());
                tvUrl.setText(currentRadio.getRadio_text());

                Picasso.get().load(currentRadio.getRadio_img())
                        .fit().placeholder(R.color.white)
                        .error(R.color.white).into(imgLogo);
                SetListener.getIntance().playOrPause(currentRadio.getRadio_url(),
                        currentRadio.getRadio_title(), currentRadio.getRadio_img());
                // The bars are made visible and the pause icon set before any PLAYING event
                // arrives.
                equalizer.setVisibility(View.VISIBLE);
                equalizer2.setVisibility(View.VISIBLE);
                buttonPlay.setImageResource(R.drawable.ic_pause_white_36dp);


            } else {
                //STREAM LINK IS OFFLINE
                tvOffline.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(currentRadio.getRadio_title());
                tvName.setText("Radio Name: " + currentRadio.getRadio_title());
                tvUrl.setText("Radio Url: " + currentRadio.getRadio_url());

                Picasso.get().load(currentRadio.getRadio_img())
                        .fit().placeholder(R.color.white)
                        .error(R.color.white).into(imgLogo);

                // playOrPause is still called for an offline station, and both equalizers are
                // stopped.
                SetListener.getIntance().playOrPause(currentRadio.getRadio_url(),
                        currentRadio.getRadio_title(), currentRadio.getRadio_img());
                equalizer.stopBars();
                equalizer2.stopBars();
            }

            dialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            dialog.show();

        }
    }
}
