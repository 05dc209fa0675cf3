/*
 * Fetches a song list over the network and shows it in a pull-to-refresh list. loadSongs queues a
 * Volley JSON request through the application, and responseListener parses the reply into the
 * static songs list. That list is shared by the adapter, so the parsed songs appear in the view.
 * Both listeners end by stopping the refresh spinner, whether the request succeeded or not. A
 * one-minute window in loadSongs reuses the list already held unless a swipe forces a new request.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.telvenia.radioxdevel.adapters.FavoritesAdapter;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * interface.
 */
public class ChartFragment extends Fragment
{
	public static final String TAG = "a";

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private int columns = 1;
	/**
	 * Static, so the list and its freshness check outlive any one fragment instance. The listener
	 * clears and refills this same object, so the adapter built in onCreateView keeps pointing at
	 * current data.
	 */
	private static ArrayList<Song> songs = new ArrayList<>();
	private View rootView;
	private RecyclerView.Adapter adapter;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Uptime in milliseconds when the last request was sent; it stays null until the first
	 * request, so the first loadSongs call always fetches.
	 */
	private Long lastFetchTime;

	private String param1;
	private String param2;

	private PlayerControls callback;

	/**
	 * Replaces the shared list with the parsed reply and hands it to the adapter; the instanceof
	 * test is also false while the adapter is still null. If parsing throws, the list stays empty
	 * because clear has already run.
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			Log.d(TAG, "Get Response " + response.toString());
			try
			{
				songs.clear();
				songs.addAll(Song.parseSongList(response));
				if (adapter instanceof FavoritesAdapter)
					((FavoritesAdapter) adapter).setItems(songs);
			}
			catch (JSONException ex)
			{
				Log.e(TAG, ex.toString());
			}
			finally
			{
				// Sits in finally so the spinner stops after both successful and failed parses.
				stopRefreshing();
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			try
			{
				// getString needs the fragment to be attached. An error delivered after detach
				// throws here and is caught below, so stopRefreshing still runs.
				Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
			}
			catch (NullPointerException | IllegalStateException ex)
			{
				Log.e(TAG, ex.toString());
			}
			finally
			{
				stopRefreshing();
			}
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ChartFragment()
	{
	}

	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment ChartFragment.
	 */
	public static ChartFragment newInstance()
	{
		return new ChartFragment();
	}

	private void loadInitialSongs()
	{
		loadSongs(false);
	}

	/**
	 * A swipe passes true to skip the freshness check. Example: fetched at uptime 100000; a
	 * non-forced call at 150000 passes 150000 <= 160000, so only the spinner stops; a call at
	 * 170000 sends a new request.
	 */
	private void loadSongs(Boolean forceRefresh)
	{
		long now = SystemClock.uptimeMillis();

		// Reuse the cached list if it was fetched less than a minute ago
		if (!songs.isEmpty() && !forceRefresh && lastFetchTime != null && now <= lastFetchTime + 1000 * 60)
		{
			stopRefreshing();
			return;
		}

		// Stamped when the request is sent, not when it is answered. While the list is still
		// empty, every call sends again.
		lastFetchTime = now;

		String url = UrlBuilder.buildUrl(null, 20);
		Log.d(TAG, "GetUrl " + url);
		RadioTelveniaApplication.addJsonObjectRequest(url, responseListener, errorListener);
	}

	private void stopRefreshing()
	{
		// onCreateView calls loadInitialSongs before it assigns refreshLayout, so on a first
		// creation this guard is what lets that call through.
		if (refreshLayout != null)
		{
			try
			{
				refreshLayout.setRefreshing(false);
			}
			catch(NullPointerException ex)
			{
				Log.e(TAG, ex.toString());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_chart_list, container, false);

		// Set the layout manager and adapter
		Context context = rootView.getContext();
		LinearLayoutManager layoutManager;
		// columns is 1 here, giving a vertical list; GridLayoutManager extends
		// LinearLayoutManager, so one variable holds either.
		if (columns <= 1)
			layoutManager = new LinearLayoutManager(context);
		else
			layoutManager = new GridLayoutManager(context, columns);

		// Runs before the adapter exists. Volley delivers responses on the main thread after this
		// method returns, and by then the adapter wraps the same shared list.
		loadInitialSongs();
		adapter = new FavoritesAdapter(songs, callback);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.chart_list_recycler_view);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.chart_list_swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadSongs(true);
			}
		});

		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.scrollToPosition(0);

		// Attaches the adapter 50 ms later through a Handler on the current thread's looper,
		// rather than during view creation.
		new Handler().postDelayed(
			new Runnable()
			{
				@Override
				public void run()
				{
					recyclerView.setAdapter(adapter);
				}
			}, 50);

		recyclerView.addItemDecoration(new DividerItemDecoration());

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host must implement PlayerControls; the callback is passed into each adapter this
		// fragment creates.
		if (context instanceof PlayerControls)
		{
			callback = (PlayerControls) context;
		}
		else
			throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			param1 = getArguments().getString(ARG_PARAM1);
			param2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared on detach; an adapter created earlier still holds the reference it was given.
		callback = null;
	}
}
