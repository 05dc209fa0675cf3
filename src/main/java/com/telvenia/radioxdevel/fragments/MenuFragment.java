/*
 * Draws a four-card menu coloured from MainActivity's static palette and turns each card tap into
 * a fragment transaction. The transactions run on the parent fragment's child fragment manager and
 * replace the content of menu_wrapper_anchor. This fragment must therefore be hosted as a child of
 * a fragment whose layout holds that container, as MenuWrapperFragment does. Each transaction goes
 * on the back stack under the new fragment's tag, so popping it brings the menu back. onResume
 * sets the activity title each time the menu returns to the front.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerControls;

public class MenuFragment extends Fragment {

    public static final String TAG = "f";
    CardView cardLastSongs;
    CardView cardPlanning;
    CardView cardNews;
    CardView cardPodcast;
    AppCompatImageView imageLastSongs;
    AppCompatImageView imagePlanning;
    AppCompatImageView imageNews;
    AppCompatImageView imagePodcast;
    AppCompatTextView textLastSongs;
    AppCompatTextView textPlanning;
    AppCompatTextView textNews;
    AppCompatTextView textPodcast;
    View rootView;
    private PlayerControls listener;
    private String mParam1;
    private String mParam2;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is rebuilt each time the menu returns from the back stack, so the lookups,
        // colours and listeners below are set again each time.
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        cardLastSongs = (CardView) rootView.findViewById(R.id.menu_last_songs_cardview);
        cardPlanning = (CardView) rootView.findViewById(R.id.menu_planning_cardview);
        cardNews = (CardView) rootView.findViewById(R.id.menu_news_cardview);
        cardPodcast = (CardView) rootView.findViewById(R.id.menu_podcast_cardview);

        imageLastSongs = (AppCompatImageView) rootView.findViewById(R.id.menu_last_songs_imageview);
        imagePlanning = (AppCompatImageView) rootView.findViewById(R.id.menu_planning_imageview);
        imageNews = (AppCompatImageView) rootView.findViewById(R.id.menu_news_imageview);
        imagePodcast = (AppCompatImageView) rootView.findViewById(R.id.menu_podcast_imageview);

        textLastSongs = (AppCompatTextView) rootView.findViewById(R.id.menu_last_songs_textview);
        textPlanning = (AppCompatTextView) rootView.findViewById(R.id.menu_planning_textview);
        textNews = (AppCompatTextView) rootView.findViewById(R.id.menu_news_textview);
        textPodcast = (AppCompatTextView) rootView.findViewById(R.id.menu_podcast_textview);

        // Card backgrounds use the menu card colour while icons and labels use the icon tint, so the
        // text contrasts with the card.
        cardLastSongs.setCardBackgroundColor(MainActivity.menuCardColor);
        cardPlanning.setCardBackgroundColor(MainActivity.menuCardColor);
        cardNews.setCardBackgroundColor(MainActivity.menuCardColor);
        cardPodcast.setCardBackgroundColor(MainActivity.menuCardColor);

        imageLastSongs.setColorFilter(MainActivity.iconTintColor, PorterDuff.Mode.SRC_IN);
        imagePlanning.setColorFilter(MainActivity.iconTintColor, PorterDuff.Mode.SRC_IN);
        imageNews.setColorFilter(MainActivity.iconTintColor, PorterDuff.Mode.SRC_IN);
        imagePodcast.setColorFilter(MainActivity.iconTintColor, PorterDuff.Mode.SRC_IN);

        textLastSongs.setTextColor(MainActivity.iconTintColor);
        textPlanning.setTextColor(MainActivity.iconTintColor);
        textNews.setTextColor(MainActivity.iconTintColor);
        textPodcast.setTextColor(MainActivity.iconTintColor);

        cardLastSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment lastListFragment = LastSongsFragment.newInstance();
                // The tap replaces this menu fragment itself in the parent's container, rather
                // than nesting the new screen in its own child manager. addToBackStack lets a pop
                // restore the menu.
                getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, lastListFragment, LastSongsFragment.TAG).addToBackStack(LastSongsFragment.TAG).commit();
            }
        });

        cardPlanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PlanningFragment is nested in MainActivity and exposes its tag as FRAGMENT_TAG
                // rather than TAG; the same name serves as the back stack entry.
                Fragment planningFragment = MainActivity.PlanningFragment.newInstance();
                getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, planningFragment, MainActivity.PlanningFragment.FRAGMENT_TAG).addToBackStack(MainActivity.PlanningFragment.FRAGMENT_TAG).commit();
            }
        });

        cardNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newsFragment = NewsFragment.newInstance();
                // The news screen follows the same replace-and-push pattern, keyed by
                // NewsFragment.TAG.
                getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, newsFragment, NewsFragment.TAG).addToBackStack(NewsFragment.TAG).commit();
            }
        });

        cardPodcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment podcastFragment = MainActivity.PlanningFragment.newInstance();
                getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, podcastFragment, MainActivity.PlanningFragment.FRAGMENT_TAG).addToBackStack(MainActivity.PlanningFragment.FRAGMENT_TAG).commit();
            }
        });

        return rootView;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is the same host check as in the other fragments: attaching to an activity without
        // PlayerControls throws.
        if (context instanceof PlayerControls) {
            listener = (PlayerControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No caller here passes arguments, so these reads only take effect if a bundle is
        // supplied.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the title matters when a sub-screen is popped, since LastSongsFragment's
        // onResume overwrites it.
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.tab_menu_name);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
