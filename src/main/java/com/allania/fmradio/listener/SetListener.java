/*
 * Lazily created singleton that forwards each play-or-pause request, with its stream URL, title
 * and image unchanged, to every MainActivity returned by MainActivity.getInstances().
 */
package com.allania.fmradio.listener;

import com.allania.fmradio.activity.MainActivity;

import java.util.List;

public class SetListener {
    private static SetListener instance;

    /**
     * The constructor stores itself in instance, which is why getIntance can discard the result of
     * new.
     */
    private SetListener() {
        instance = this;
    }

    public static SetListener getIntance() {
        if (instance == null) {
            new SetListener();
        }
        return instance;
    }

    public void playOrPause(String streamUrl, String radioTitle, String radioImage) {
        List<MainActivity> instances = MainActivity.getInstances();

        for (MainActivity activity : instances) {
            activity.playOrPause(streamUrl, radioTitle, radioImage);
        }
    }

}
