/*
 * Gives tests the platform work Robolectric skips. It creates RadioService, registers its binder
 * so activities' bindService calls connect to it, and sets up Picasso's provider so Picasso.get()
 * works. It must run before activities that bind or load images start, and it returns the service
 * so tests can drive and destroy it.
 */
package com.allania.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.allania.fmradio.player.RadioService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part that Robolectric leaves out: it creates no services and no manifest providers. */
final class Host {

    static RadioService start() {
        Application application = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RadioService.class), service.onBind(null));
        Robolectric.setupContentProvider(PicassoProvider.class);
        return service;
    }
}
