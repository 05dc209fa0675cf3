/*
 * Shows songs in RecyclerView rows built from the favorite-item layout, each with a cover, title,
 * artist, optional album label, and a position with a trend icon. The adapter keeps its own copy
 * of the songs, which setItems replaces in full, and binds each row by handing the song at that
 * position to its view holder. The holder loads both images through Picasso. Tapping a row passes
 * the bound song to the PlayerControls listener's setCurrentSong with true as the second argument.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {

    private static final String TAG = "a";
    private final PlayerControls listener;


    /**
     * Filled from the constructor and setItems; row count and binding read it.
     */
    private ArrayList<Song> items = new ArrayList<>();

    public FavoritesAdapter(ArrayList<Song> songs, PlayerControls listener) {
        this.listener = listener;
        // addAll copies the references into the adapter's own list, so later changes to the
        // caller's list do not change the rows until setItems is called.
        items.addAll(songs);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Click listeners are set again on every bind, replacing the previous ones. They read
     * holder.song when fired, so a recycled row acts on the song it currently shows.
     */
    public void bindItem(final FavoriteViewHolder holder, int position) {
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps are ignored instead of failing.
                if (listener != null) {
                    listener.setCurrentSong(holder.song,true);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }


    public void setItems(ArrayList<Song> _items) {

        items.clear();
        items.addAll(_items);
        // All rows are rebound because no per-item change is reported.
        notifyDataSetChanged();
    }



    public FavoriteViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_favorite_item, parent, false);
        return new FavoriteViewHolder(view);
    }


    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatImageView coverImage;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatImageButton optionalButton;
        final LinearLayout posLayout;
        final AppCompatImageView trendImage;
        final AppCompatTextView posText;
        Song song;


        FavoriteViewHolder(View view) {
            super(view);
            itemView = view;
            // The views are looked up once per holder and reused each time the row is rebound.
            coverImage = (AppCompatImageView) view.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView) view.findViewById(R.id.song_title);
            artistView = (AppCompatTextView) view.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView) view.findViewById(R.id.label_name);
            optionalButton = (AppCompatImageButton) view.findViewById(R.id.optional_img);

            posLayout = (LinearLayout) view.findViewById(R.id.favorite_item_pos_layout);
            trendImage = (AppCompatImageView) view.findViewById(R.id.favorite_item_trend_imageview);
            posText = (AppCompatTextView) view.findViewById(R.id.favorite_item_pos_textview);


            posLayout.setVisibility(View.VISIBLE);


            // Text colors come from static fields on MainActivity and are read when each holder is
            // created.
            titleView.setTextColor(MainActivity.secondaryTextColor);
            artistView.setTextColor(MainActivity.dimColor);
            labelView.setTextColor(MainActivity.dimColor);
        }

        void bind(Song item) {
            song = item;
            // The launcher icon shows while the cover loads and stays there if loading fails.
            Picasso.with(itemView.getContext()).load(song.cover).fit().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(coverImage);
            titleView.setText(song.title);
            artistView.setText(song.artist);
            // The literal "null" is skipped as well as null and empty, and the label is cleared.
            if(song.album != null && !song.album.equals("") && !song.album.equals("null")) {
                labelView.setText(song.album);
            } else {
                labelView.setText("");
            }
            // When curPos is missing, posText and trendImage are cleared.
            if (song.curPos != null && !song.curPos.equals("")) {

                posText.setText(song.curPos);
                // Only the first occurrence of the http scheme prefix becomes https, so an http
                // trend URL is loaded over https and an https one is left as it is.
                String newTrendImage = song.trendImage.replaceFirst("http://","https://");
                Picasso.with(itemView.getContext()).load(newTrendImage).fit().centerInside().into(trendImage);
            } else {
                posText.setText("");
                // Any pending trend-image request from a song previously bound to this recycled
                // row is cancelled before the image is cleared, so that request cannot fill the
                // view afterwards.
                Picasso.with(itemView.getContext()).cancelRequest(trendImage);
                trendImage.setImageDrawable(null);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }

}
