/*
 * Robolectric tests of the main and list screens. The list screen reads "RADIOS" from default
 * preferences, which start empty in each test. The tests check that MainActivity stores the
 * bundled stations and opens the list, that the grid has three columns, that search narrows it,
 * and that a tap stores "RADIO" and opens the player. They also check that nothing is shown when
 * no stations are stored. Host.start runs first in each test so activities can bind and Picasso
 * works, and stations are committed before the list opens.
 */
package com.allania.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allania.fmradio.activity.MainActivity;
import com.allania.fmradio.activity.PlayerActivity;
import com.allania.fmradio.activity.RadioListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Host.start();
    }

    private RecyclerView openList() {
        RadioListActivity list = Robolectric.setupActivity(RadioListActivity.class);
        shadowOf(list.getMainLooper()).idle();
        return list.findViewById(R.id.recyclerView);
    }

    private void storeStations() {
        preferences.edit().putString("RADIOS", "[{\"id\":1,\"radio_title\":\"Chennai FM\"},"
                + "{\"id\":2,\"radio_title\":\"Kovai FM\"},{\"id\":3,\"radio_title\":\"Madurai Radio\"}]").commit();
    }

    private static String title(RecyclerView grid, int index) {
        return ((TextView) grid.getChildAt(index).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void mainStoresBundledStationsAndOpensTheList() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The stored text keeps the raw resource's own spacing, since MainActivity writes it
        // unparsed.
        assertTrue(preferences.getString("RADIOS", "").contains("\"radio_title\": \"Kovai FM\""));
        // The activity joins the static list on creation and leaves it on destroy.
        assertTrue(MainActivity.getInstances().contains(main.get()));

        main.get().findViewById(R.id.btn_stations).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RadioListActivity.class.getName(), started.getComponent().getClassName());

        main.destroy();
        assertFalse(MainActivity.getInstances().contains(main.get()));
    }

    @Test
    public void listShowsEveryStationInThreeColumnsAndSearchNarrowsIt() {
        storeStations();
        RecyclerView grid = openList();
        RadioListActivity list = (RadioListActivity) grid.getContext();
        assertEquals("Tamil FM Radios", list.getSupportActionBar().getTitle());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Three stations fit in one row of three columns, so all three are laid out as children.
        assertEquals(3, grid.getChildCount());
        assertEquals("Kovai FM", title(grid, 1));

        SearchView searchView = list.findViewById(R.id.menu_search);
        // "fm" matches "Chennai FM" and "Kovai FM" but not "Madurai Radio", giving two cells;
        // "KOV" keeps only Kovai FM, and "" restores all three.
        searchView.setQuery("fm", false);
        // Filter results are published through the main looper, so it must idle before the grid
        // reflects them.
        shadowOf(list.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        searchView.setQuery("KOV", false);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(1, grid.getChildCount());
        assertEquals("Kovai FM", title(grid, 0));
        searchView.setQuery("", false);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void tappingStationStoresItAndOpensPlayer() {
        storeStations();
        RecyclerView grid = openList();
        // Index 2 is Madurai Radio; the stored "RADIO" uses compact JSON, unlike the raw resource.
        grid.getChildAt(2).performClick();
        assertTrue(preferences.getString("RADIO", "").contains("\"radio_title\":\"Madurai Radio\""));
        Intent started = shadowOf((RadioListActivity) grid.getContext()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listWithoutStoredStationsShowsNothing() {
        // Nothing stored under "RADIOS" in this test, so the adapter gets no stations.
        assertEquals(0, openList().getAdapter().getItemCount());
    }
}
