/*
 * Builds the user tab out of a TabLayout, a favorites area and a settings area, all coloured from
 * MainActivity's static colours. The favorites tab, along with a FavoriteFragment placed into
 * user_content, is added only when the station has live audio and a default audio. The settings
 * tab is always added last. Tab selection and selectTab both go through showTab, which decides
 * what to show from the tab count and the position. Two switches are bound to boolean keys in the
 * default shared preferences.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioResult;

/**
 * The user tab: the favorites and the settings, or only the settings when the station has no live
 * audio with metadata. The favorites list goes into the activity's fragment manager under
 * FavoriteFragment.TAG, where MainActivity looks it up.
 */
public class UserFragment extends Fragment {

    public static final String TAG = "UserFragment";
    private TabLayout tabLayout;
    private View favoritesView;
    private View settingsView;

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        favoritesView = rootView.findViewById(R.id.user_content);
        settingsView = rootView.findViewById(R.id.user_settings);
        tabLayout = (TabLayout) rootView.findViewById(R.id.user_tab_layout);
        tabLayout.setBackgroundColor(MainActivity.primaryColor);
        tabLayout.setTabTextColors(MainActivity.dimColor, MainActivity.titleColor);
        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentColor);

        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        // With both conditions true there are two tabs, favorites at 0 and settings at 1.
        // Otherwise settings is the only tab, at 0.
        if (radioResult.hasAudioLive() && radioResult.hasDefaultAudio()) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_favorites));
            // The fragment is added under FavoriteFragment.TAG so it can be found by that tag
            // later.
            getFragmentManager().beginTransaction()
                    .replace(R.id.user_content, FavoriteFragment.newInstance(), FavoriteFragment.TAG)
                    .commit();
        }
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_settings));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        bindSetting(rootView, R.id.settings_autoplay_switch, R.string.sp_key_settings_autoplay);
        bindSetting(rootView, R.id.settings_meter_switch, R.string.sp_key_settings_meter);
        // Shows position 0 at start: the favorites when there are two tabs, and the settings when
        // there is one.
        showTab(0);
        return rootView;
    }

    // 0 is the favorites when the tab has them
    public void selectTab(int index) {
        // The index must be below the tab count, because getTabAt gives null for any other index.
        tabLayout.getTabAt(index).select();
        // Called directly because selecting an already selected tab reaches onTabReselected, which
        // does nothing, rather than onTabSelected.
        showTab(index);
    }

    private void showTab(int position) {
        // For example, two tabs at position 0 show favorites, two tabs at position 1 show
        // settings, and one tab at position 0 shows settings.
        boolean showFavorites = tabLayout.getTabCount() > 1 && position == 0;
        favoritesView.setVisibility(showFavorites ? View.VISIBLE : View.GONE);
        settingsView.setVisibility(showFavorites ? View.GONE : View.VISIBLE);
    }

    // Both settings default to true, as MainActivity reads them
    private void bindSetting(View rootView, int switchId, int keyId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String key = getString(keyId);
        SwitchCompat settingSwitch = (SwitchCompat) rootView.findViewById(switchId);
        // A missing key reads as true, so a new install shows the switch on.
        settingSwitch.setChecked(prefs.getBoolean(key, true));
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes the change in the background, and each toggle is saved at once.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
