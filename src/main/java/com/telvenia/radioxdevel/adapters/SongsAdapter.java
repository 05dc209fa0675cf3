/*
 * Shows songs in RecyclerView rows that reuse the favorite-item layout, each with a cover, title,
 * artist and optional album label. Covers come either straight from each song's coverUrl through
 * Picasso or, when remoteCovers is true, from a JSON request built from artist and title whose
 * reply supplies the cover URL. Each holder owns its response and error listeners. It swaps its
 * bound song for the reply's Song when that reply matches it. Tapping a row hands the bound song
 * to the PlayerControls listener, but only for songs whose success flag is true.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongViewHolder> {


    private static final String TAG = "b";
    private final PlayerControls listener;


    RadioTheme radioTheme = RadioTelveniaApplication.getRadioResult().getRadioTheme();

    private ArrayList<Song> items = new ArrayList<>();

    /**
     * False loads covers from each song's own coverUrl; true requests them remotely on every bind.
     */
    private Boolean remoteCovers = false;


    public SongsAdapter(ArrayList<Song> songs, PlayerControls listener) {
        this.listener = listener;
        // Filled here and by setItems; count and binding read it.
        items.addAll(songs);
    }


    /**
     * Same as the two-argument constructor, with remoteCovers chosen by the caller.
     */
    public SongsAdapter(ArrayList<Song> songs, PlayerControls listener, Boolean remoteCovers) {
        this.listener = listener;
        items.addAll(songs);
        this.remoteCovers = remoteCovers;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SongsAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Listeners are replaced on each bind and read holder.song when fired. By then it may be the
     * Song object taken from a cover reply.
     */
    public void bindItem(final SongViewHolder holder, int position) {
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or false success flag makes the tap do nothing, as does a missing
                // listener.
                if (listener != null && holder.song.success!= null && holder.song.success) {
                    listener.setCurrentSong(holder.song, true);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    public void setItems(ArrayList<Song> _items) {

        items.clear();
        items.addAll(_items);
        notifyDataSetChanged();
    }


    public SongViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // The position and trend views in this shared layout are not touched by this holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_favorite_item, parent, false);
        return new SongViewHolder(view);
    }


    public class SongViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        Song song;

        final AppCompatImageView coverImage;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatImageButton optionalButton;


        SongViewHolder(View view) {
            super(view);
            itemView = view;
            coverImage = (AppCompatImageView) view.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView) view.findViewById(R.id.song_title);
            artistView = (AppCompatTextView) view.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView) view.findViewById(R.id.label_name);
            optionalButton = (AppCompatImageButton) view.findViewById(R.id.optional_img);

            titleView.setTextColor(MainActivity.secondaryTextColor);
            artistView.setTextColor(MainActivity.dimColor);
            labelView.setTextColor(MainActivity.dimColor);

        }


        private void loadCover(String artist, String title) {
            requestCover(artist, title);
        }

        private void requestCover(String artist, String title) {
            // The URL is built from the artist and title, and the reply goes to this holder's
            // listeners below.
            String url = UrlBuilder.buildCoverUrl(artist, title);
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.addJsonObjectRequest(
                    url,
                    coverResponseListener,
                    coverErrorListener);
        }

        /**
         * Built per holder, so a late response can arrive after the row is rebound to another
         * song; only the reply for the bound song is taken.
         */
        private Response.Listener<JSONObject> coverResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                try {
                    Song coverResult = Song.fromJson(response);
                    if (coverResult != null && coverResult.equals(song)) {
                        // Keeping the reply's Song means later taps pass that object, and its
                        // coverUrl is what Picasso then loads.
                        song = coverResult;
                        Picasso.with(itemView.getContext()).load(song.coverUrl).fit().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(coverImage);
                    }
                } catch (NullPointerException | JSONException e) {
                    coverImage.setImageResource(R.mipmap.ic_launcher);
                    Log.e(TAG, e.toString());
                }
            }
        };

        private Response.ErrorListener coverErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure shows the launcher icon in place of the cover.
                coverImage.setImageResource(R.mipmap.ic_launcher);
            }
        };

        void bind(Song item) {
            // The song is set before the cover request so that the response listener compares
            // replies against the newly bound song.
            song = item;

            // In remote mode the cover view is not reset on bind. It keeps its previous drawable
            // until one of the listeners sets a new one.
            if (!remoteCovers) {
                Picasso.with(itemView.getContext()).load(song.coverUrl).fit().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(coverImage);
            } else {
                // fetch the cover remotely by artist and title
                loadCover(song.artist, song.title);
            }

            titleView.setText(song.title);
            artistView.setText(song.artist);
            // The literal "null" is skipped too; when skipped, the label is cleared.
            if (song.album != null && !song.album.equals("") && !song.album.equals("null")) {
                labelView.setText(song.album);
            } else {
                labelView.setText("");
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }


}
