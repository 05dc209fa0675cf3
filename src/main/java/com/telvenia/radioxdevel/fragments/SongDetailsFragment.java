/*
 * Shows one song, passed in the fragment arguments as a Serializable, along with a newSong flag.
 * The cover is loaded with Picasso when a usable URL exists, and the launcher icon is used
 * otherwise. Title, artist, album and label text turn a null or the string "null" into blank text.
 * Only when newSong is true does the heart button appear. It then toggles the song between
 * favorite and not, redraws itself from isFavorite, and notifies the host through
 * PlayerControls.onFavoritesChanged.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.model.Song;

/**
 * The details of one song, shown over the pager. A song from a list (newSong true) gets its own
 * favorite button; the play page has one already.
 */
public class SongDetailsFragment extends Fragment {

    public static final String TAG = "SongDetailsFragment";
    private PlayerControls listener;
    private Song song;
    private AppCompatImageButton heartButton;

    /**
     * The song and the flag are stored in the arguments, which the framework restores when it
     * recreates the fragment.
     */
    public static SongDetailsFragment newInstance(Song song, Boolean newSong) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("song", song);
        args.putBoolean("newSong", newSong);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_details, container, false);
        song = (Song) getArguments().getSerializable("song");

        // coverUrl is preferred, and cover is used only when coverUrl is null.
        String coverUrl = song.coverUrl != null ? song.coverUrl : song.cover;
        AppCompatImageView coverImage = (AppCompatImageView) rootView.findViewById(R.id.song_details_cover);
        // A null URL, an empty string or the literal text "null" all fall back to the launcher
        // icon without a network load.
        if (coverUrl != null && !coverUrl.equals("") && !coverUrl.equals("null")) {
            Picasso.with(getContext()).load(coverUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(coverImage);
        } else {
            coverImage.setImageResource(R.mipmap.ic_launcher);
        }
        setText(rootView, R.id.song_details_title, song.title, MainActivity.secondaryTextColor);
        setText(rootView, R.id.song_details_artist, song.artist, MainActivity.dimColor);
        setText(rootView, R.id.song_details_album, song.album, MainActivity.dimColor);
        setText(rootView, R.id.song_details_label, song.label, MainActivity.dimColor);

        heartButton = (AppCompatImageButton) rootView.findViewById(R.id.song_details_heart_button);
        // With newSong false, the button is hidden and never gets a click listener.
        if (getArguments().getBoolean("newSong")) {
            refreshHeart();
            heartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When addToFavorites returns false, the song is removed from favorites
                    // instead. The icon is then redrawn from isFavorite rather than from either
                    // return value.
                    if (!song.addToFavorites(getContext())) {
                        song.removeFromFavorites(getContext());
                    }
                    refreshHeart();
                    listener.onFavoritesChanged();
                }
            });
        } else {
            heartButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void setText(View rootView, int viewId, String text, int color) {
        AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(viewId);
        // For example, an album of "null" from the feed is shown as empty text, not as the word.
        textView.setText(text == null || text.equals("null") ? "" : text);
        textView.setTextColor(color);
    }

    private void refreshHeart() {
        heartButton.setImageResource(song.isFavorite() ? R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            // The host must implement PlayerControls, because the heart's click handler calls it.
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
