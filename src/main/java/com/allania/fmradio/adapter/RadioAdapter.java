/*
 * RecyclerView adapter that shows stations as item_radio cells, each with a title and a
 * Picasso-loaded image that falls back to white while loading or on error. It keeps a private copy
 * of all stations in radios and a separate shownRadios list. shownRadios starts as that same list
 * and is replaced by each filter result. getItemCount and onBindViewHolder read only shownRadios,
 * so filtering never changes the full list. Cell clicks go to the listener given to
 * setClickListener.
 */
package com.allania.fmradio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.allania.fmradio.R;
import com.allania.fmradio.model.Radio;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> implements Filterable {

    public interface ClickListener {
        void onItemClicked(Radio radio);
    }

    private final Context context;
    private final List<Radio> radios = new ArrayList<>();
    /**
     * Aliases radios until the first filter result replaces it with a new list.
     */
    private List<Radio> shownRadios = radios;
    /**
     * Must be set before any cell is clicked, since the click handler calls it without a null
     * check.
     */
    private ClickListener clickListener;

    /** A null collection, as when "RADIOS" was never stored, shows nothing. */
    public RadioAdapter(Context context, Collection<Radio> radios) {
        this.context = context;
        if (radios != null) {
            // The elements are copied into this adapter's own list, so later changes to the
            // caller's collection do not change what is shown.
            this.radios.addAll(radios);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Radio radio = shownRadios.get(position);
        holder.tvTitle.setText(radio.getRadio_title());
        Picasso.get().load(radio.getRadio_img())
                .placeholder(R.color.white)
                .error(R.color.white).into(holder.imgRadio);
        // Captures this row's station, so a click reports the station bound here; rebinding the
        // holder replaces the listener.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClicked(radio));
    }

    @Override
    public int getItemCount() {
        return shownRadios.size();
    }

    /** Keeps the stations whose title contains the query, case ignored. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the
                // device language; for example "KOV" becomes "kov" and matches "kovai fm". An
                // empty query is contained in every title, so it keeps all stations.
                String lowerQuery = query.toString().toLowerCase(Locale.ROOT);
                List<Radio> matches = new ArrayList<>();
                // Always filters the full list rather than the shown one, so a shorter or cleared
                // query widens the result again.
                for (Radio radio : radios) {
                    if (radio.getRadio_title().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                        matches.add(radio);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // Android's Filter runs performFiltering off the main thread and this method on
                // it, so the swap and the notify happen on the UI thread.
                shownRadios = (List<Radio>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the image and title views once per inflated cell, so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgRadio;
        final TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            imgRadio = itemView.findViewById(R.id.img_radio);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
