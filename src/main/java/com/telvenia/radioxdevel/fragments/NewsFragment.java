/*
 * Loads the news feed of the station's News view and lists it with pull-to-refresh. fetchNews
 * sends a JSON request to that view's URL through the application, and the reply arrives later at
 * responseListener or errorListener. The success path refills the static newsItems list and passes
 * it to the NewsAdapter. Both paths stop the refresh spinner. The host activity must implement
 * PlayerControls, which onAttach checks. That listener is handed to the adapter in onCreateView,
 * which the fragment lifecycle always runs after onAttach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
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
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.model.News;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the news feed of the News view's URL, refreshed by pull-to-refresh.
 */
public class NewsFragment extends Fragment {

    public static final String TAG = "NewsFragment";
    /**
     * Static, so every instance shares one list. It is cleared in onCreateView and again on each
     * successful reply, and this same object is given to the adapter.
     */
    private static ArrayList<News> newsItems = new ArrayList<>();
    /**
     * Static and replaced on each onCreateView, so a late reply reaches the adapter of the most
     * recently created view.
     */
    private static RecyclerView.Adapter adapter;
    private PlayerControls listener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The list is cleared before parsing. If parseFeed throws, the list is left empty
                // rather than holding the old items.
                newsItems.clear();
                newsItems.addAll(News.parseFeed(response));
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Runs in finally so the spinner stops whether or not the feed parsed.
                stopRefreshing();
            }
            ((NewsAdapter) adapter).setItems(newsItems);
        }
    };

    /**
     * A network error only stops the spinner and leaves the current items on screen.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "Errore di rete: " + error);
            stopRefreshing();
        }
    };

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    private void fetchNews() {
        RadioView newsElement = RadioTelveniaApplication.getRadioResult().getNewsItem();
        // With no News view, or one without a URL, no request is sent and neither listener is ever
        // called.
        if (newsElement != null && newsElement.url != null) {
            Log.d(TAG, "GetUrl " + newsElement.url);
            RadioTelveniaApplication.addJsonObjectRequest(newsElement.url, responseListener, errorListener);
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        // Emptied before the request goes out, so a new view never starts from items of an earlier
        // one.
        newsItems.clear();
        fetchNews();
        adapter = new NewsAdapter(newsItems, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNews();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // The adapter is attached 50 ms later through a Handler on the calling thread's looper,
        // not within onCreateView itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PlayerControls fails at attach time, before any view is
        // built.
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onResume() {
        // The back button and the News title are set on each resume, and onPause hides the button
        // again.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.news);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
