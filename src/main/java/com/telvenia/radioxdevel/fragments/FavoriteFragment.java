/*
 * Lists the songs that the application keeps as favourites, and lets the user remove them with a
 * left swipe. onCreateView and refreshFavorites copy the application's favourites into the static
 * favorites list and show an empty-message card when there are none. A swipe calls
 * Song.removeFromFavorites, refreshes the list and tells the host through PlayerControls. It then
 * offers a Snackbar undo that adds the song back at its old index. setTouchHelperEnabled and
 * refreshFavorites are public so the host can toggle swiping and reload the list after changes
 * made elsewhere.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerItemDecoration;
import com.telvenia.radioxdevel.adapters.SongsAdapter;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * interface.
 */
public class FavoriteFragment extends Fragment
{
	public final static String TAG = "c";

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private int columns = 1;
	/**
	 * Static, as is favorites, so they are shared by every instance; each onCreateView replaces
	 * the adapter.
	 */
	private static RecyclerView.Adapter favoriteAdapter;
	/**
	 * A separate list refilled with the application's favourites, so swipe indexes refer to this
	 * copy.
	 */
	private static ArrayList<Song> favorites = new ArrayList<>();
	private View rootView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	ItemTouchHelper itemTouchHelper;
	int dragFlags = 0;

	private String param1;
	private String param2;

	private PlayerControls callback;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FavoriteFragment()
	{
	}

	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment FavoriteFragment.
	 */
	public static FavoriteFragment newInstance()
	{
		return new FavoriteFragment();
	}

	/**
	 * Zero drag directions and LEFT only: onMove always returns false, so rows are never reordered
	 * and only a left swipe triggers onSwiped.
	 */
	ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
	{
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
		{
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{
			// Both reads happen before removal, because refreshFavorites would shift the
			// positions.
			final Song song = favorites.get(viewHolder.getAdapterPosition());
			final Integer lastPosition = viewHolder.getAdapterPosition();
			//Remove swiped item from list and notify the RecyclerView

			if (song.removeFromFavorites(getContext()))
			{
				refreshFavorites();
				callback.refreshNotification();
				Snackbar snackbar = Snackbar.make(getView(), getString(R.string.song_removed) + "        |", Snackbar.LENGTH_LONG);
				TextView snackText = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);

				// Aligns the message to the end: API 23 and later use text alignment, and older
				// versions fall back to RIGHT gravity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					snackText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
				else
					snackText.setGravity(Gravity.RIGHT);

				snackbar.setAction(R.string.undo_snack_msg, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Passes the saved index to addToFavorites; for example, a song swiped
							// away at row 2 is given back position 2. After a successful undo the
							// host is asked to refresh its pages instead of its notification.
							if (song.addToFavorites(getContext(), lastPosition))
							{
								refreshFavorites();
								callback.refreshPages();
							}
						}
					})
				 .show();
			}
			else
				favoriteAdapter.notifyItemChanged(lastPosition);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
		// The empty-message card is visible only when the application holds no favourites.
		if (RadioTelveniaApplication.getFavoriteSongs().isEmpty())
			rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);

		// Set the layout manager and adapter
		Context context = rootView.getContext();
		LinearLayoutManager layoutManager;
		if (columns <= 1)
			layoutManager = new LinearLayoutManager(context);
		else
			layoutManager = new GridLayoutManager(context, columns);

		favorites.clear();
		favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
		favoriteAdapter = new SongsAdapter(favorites, callback);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_list_recycler_view);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.favorite_list_swipe_refresh_layout);
		// The reload is synchronous, so the spinner is stopped right after it.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshFavorites();
				refreshLayout.setRefreshing(false);
			}
		});

		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.scrollToPosition(0);
		// The helper is created here, which is why setTouchHelperEnabled depends on onCreateView
		// having run.
		itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// Attaches the adapter 50 ms later through a Handler, as ChartFragment does.
		new Handler().postDelayed(
			new Runnable()
			{
				@Override
				public void run()
				{
					recyclerView.setAdapter(favoriteAdapter);
				}
			}, 50);

		recyclerView.addItemDecoration(new DividerItemDecoration());

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof PlayerControls)
			callback = (PlayerControls) context;
		else
			throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
	}

	/**
	 * Passing false detaches the swipe helper; must not be called before onCreateView, when the
	 * helper is still null.
	 */
	public void setTouchHelperEnabled(Boolean enable)
	{
		itemTouchHelper.attachToRecyclerView(enable ? recyclerView : null);
	}

	public void refreshFavorites()
	{
		favorites.clear();
		favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
		// Uses rootView, so this method also needs onCreateView to have run first.
		if (RadioTelveniaApplication.getFavoriteSongs().isEmpty())
			rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);

		// The NullPointerException catch covers a call made before any adapter exists; the list
		// above is still refilled in that case.
		try
		{
			((SongsAdapter)favoriteAdapter).setItems(favorites);
		}
		catch (NullPointerException ex)
		{
			Log.e(TAG, ex.toString());
		}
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
		// Cleared on detach; a swipe or undo after this would reach a null callback.
		callback = null;
	}
}
