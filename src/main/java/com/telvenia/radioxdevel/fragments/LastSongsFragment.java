/*
 * Shows the recently played songs in a pull-to-refresh list. The song list and its adapter are
 * static, so every instance shares them and they outlive view recreation. fetchSongs asks the
 * application to send a JSON request to the URL of the radio's menu item; the response listener
 * refills the shared list, stops the refresh spinner and pushes the items into the adapter.
 * Requests are throttled through the static lastRequestTime, and a swipe always forces a request.
 * onResume and onPause show and hide the activity's back button.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerItemDecoration;
import com.telvenia.radioxdevel.adapters.SongsAdapter;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LastSongsFragment extends Fragment {

    public static final String TAG = "e";
    /**
     * Uptime in ms of the last request that was issued, or null before the first fetch. It is
     * static, so every instance shares one throttle.
     */
    public static Long lastRequestTime = null;
    /**
     * This is one minute in ms: 60 * 1000 = 60000.
     */
    private static final long refreshIntervalMs = Long.valueOf("60") * 1000;
    /**
     * The shared list behind the list view. Each new adapter is built around this same object.
     */
    private static ArrayList<Song> songs = new ArrayList<>();
    private static RecyclerView.Adapter adapter;
    private PlayerControls listener;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String mParam1;
    private String mParam2;
    /**
     * Stays 1 here, so onCreateView picks a LinearLayoutManager. The casts there would still hold
     * for a grid, since GridLayoutManager extends LinearLayoutManager.
     */
    private int spanCount = 1;
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Clearing before adding replaces the list rather than appending to it. If parsing
                // throws, the list stays empty, and the finally block stops the spinner in either
                // case.
                songs.clear();
                songs.addAll(Song.parseSongTitles(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
            // If there is no adapter yet, the NullPointerException is logged instead of being
            // thrown out of the callback.
            try {
                ((SongsAdapter) adapter).setItems(songs);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, "Errore di rete: " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The spinner is also cleared on failure, so a failed swipe does not leave it
                // spinning.
                stopRefreshing();
            }
        }
    };

    private void fetchSongs(Boolean forceUpdate) {
        long currentTimeMs = SystemClock.uptimeMillis();
        // Example: with a last request at 10000 ms and the time now 65000 ms, the test 65000 >
        // 10000 + 60000 is false. With songs present and no force, nothing is sent; at 70001 ms a
        // request is sent. The timestamp is set before sending, so a request that fails still
        // starts a new interval.
        if (songs.isEmpty() || forceUpdate || lastRequestTime == null || currentTimeMs > lastRequestTime + refreshIntervalMs) {
            lastRequestTime = currentTimeMs;
            RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
            RadioView menuElement = radioResult.getMenuItem();
            // If there is no menu item or no URL, no request is made, but lastRequestTime has
            // already been updated.
            if (menuElement != null) {
                String url = menuElement.url;
                if (url != null) {
                    Log.d(TAG, "GetUrl " + url);
                    RadioTelveniaApplication.addJsonObjectRequest(url, responseListener, errorListener);
                }
            }

        }
    }

    public static LastSongsFragment newInstance() {
        return new LastSongsFragment();
    }

    private void loadSongs() {
        fetchSongs(false);
    }

    /**
     * Both network callbacks call this, and they can arrive before any view exists, hence the null
     * check.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);
        RecyclerView.LayoutManager layoutManager;
        Context context = rootView.getContext();
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }
        // Emptying the shared list makes the isEmpty test in fetchSongs true, so opening the
        // screen always sends a request whatever the one-minute throttle says.
        songs.clear();
        loadSongs();
        // A new adapter replaces the static one each time the view is created, and it wraps the
        // same shared list.
        adapter = new SongsAdapter(songs, listener, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.last_song_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchSongs(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);
        // The adapter is attached with a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new DividerItemDecoration());

        return rootView;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back button and title belong to the activity layout. The button is shown here and
        // hidden in onPause, so it appears only while this screen is in front.
        AppCompatImageButton backImageButton = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.last_songs);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
