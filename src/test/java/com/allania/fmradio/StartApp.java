/*
 * Runs the app rather than checking it. It starts the main screen, clicks the stations button and
 * launches the list from the intent that click started. It then prints each visible station title
 * and draws the window into target/stations.png. Native graphics mode makes the drawing produce
 * real pixels, and the stations come from the bundled raw resource that MainActivity stores.
 */
package com.allania.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allania.fmradio.activity.MainActivity;
import com.allania.fmradio.activity.RadioListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app under Robolectric: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: Robolectric creates no services or manifest providers by itself.
        Host.start();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_stations).performClick();
        // Robolectric only records started intents, so the list activity is built from the
        // captured one.
        RadioListActivity list = Robolectric.buildActivity(RadioListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the posted work, so the grid lays out its cells before they are read.
        shadowOf(list.getMainLooper()).idle();

        RecyclerView grid = list.findViewById(R.id.recyclerView);
        // Only laid-out children are printed, so stations below the visible area do not appear.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.tv_title)).getText());
        }
        View screen = list.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "stations.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
