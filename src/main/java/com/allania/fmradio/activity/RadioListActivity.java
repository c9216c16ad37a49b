/*
 * Shows the stored station list in a three-column grid with a search box, and opens PlayerActivity
 * for a tapped station. The list is read as JSON from the RADIOS preference; a tap writes the
 * chosen station as JSON to the RADIO preference and then starts PlayerActivity, which reads both
 * keys in its onCreate. Typing in the search field drives the adapter's filter on every change.
 */
package com.allania.fmradio.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allania.fmradio.R;
import com.allania.fmradio.adapter.RadioAdapter;
import com.allania.fmradio.model.Radio;

import java.util.Collection;
import java.util.List;

public class RadioListActivity extends AppCompatActivity {

    /**
     * Parsed once in onCreate and handed to the adapter, which does the filtering.
     */
    Collection<Radio> radios;

    RecyclerView recyclerView;

    RadioAdapter adapter;

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String radiosJson = sharedPreferences.getString("RADIOS", "");
        Gson gson = new Gson();
        // The TypeToken keeps the generic List<Radio> type, so Gson builds Radio objects.
        radios = gson.fromJson(radiosJson, new TypeToken<List<Radio>>() {
        }.getType());
        // Must come before initAdmobBanner and the RecyclerView lookup, which both find views in
        // this layout.
        setContentView(R.layout.activity_list_radio);
        initAdmobBanner();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Tamil FM Radios");

        recyclerView = findViewById(R.id.recyclerView);

        adapter = new RadioAdapter(this, radios);
        adapter.setClickListener(new RadioAdapter.ClickListener() {
            @Override
            public void onItemClicked(Radio radio) {
                Gson gson = new Gson();
                // Serialized the same way PlayerActivity parses it, as a single Radio.
                String radioJson = gson.toJson(radio, new TypeToken<Radio>() {
                }.getType());

                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("RADIO", radioJson);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // PlayerActivity reads the new station when it starts.
                editor.apply();
                Intent i = new Intent(RadioListActivity.this, PlayerActivity.class);
                startActivity(i);
            }
        });

        // Three columns, scrolling vertically, in list order.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAnimation(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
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

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
                .getActionView();

        // Ties the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses the field on submit; returning false leaves the SearchView's default
                // handling in place.
                searchView.onActionViewCollapsed();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every change reaches the filter, so clearing the field shows all stations again.
                adapter.getFilter().filter(query);
                return false;
            }
        });

        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

}
