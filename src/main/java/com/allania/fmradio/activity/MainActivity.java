/*
 * Copies the bundled raw station resource, unparsed, into default shared preferences under
 * "RADIOS", then shows the main layout, whose stations button opens RadioListActivity. Each
 * created activity registers itself in a static instance list and binds to RadioService. The
 * binding callback fills radioService, and playOrPause forwards to it. Before the connection
 * arrives, or after it drops, playOrPause does nothing. onDestroy undoes both the registration and
 * the binding, so every onCreate is paired with exactly one removal and one unbind.
 */
package com.allania.fmradio.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.allania.fmradio.R;
import com.allania.fmradio.player.RadioService;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by all instances; holds each activity from onCreate until its onDestroy, so an
     * activity that is never destroyed stays referenced here.
     */
    private static final List<MainActivity> instances = new ArrayList<>();

    private RadioService radioService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because RadioService.onBind returns its in-process LocalBinder.
            radioService = ((RadioService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
        }
    };

    public static List<MainActivity> getInstances() {
        return instances;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundled station list is stored as it is, for the list and player screens to read.
        try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.radios), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty resource would make next() throw
            // NoSuchElementException.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString("RADIOS", scanner.useDelimiter("\\A").next()).apply();
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_stations).setOnClickListener(
                v -> startActivity(new Intent(this, RadioListActivity.class)));
        instances.add(this);
        // BIND_AUTO_CREATE creates the service if it is not running; radioService stays null until
        // onServiceConnected runs later.
        bindService(new Intent(this, RadioService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        instances.remove(this);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * A call made before the binding connects is silently dropped.
     */
    public void playOrPause(String streamUrl, String radioTitle, String radioImage) {
        if (radioService != null) {
            radioService.playOrPause(streamUrl, radioTitle, radioImage);
        }
    }
}
