/*
 * Declares the operations player code can invoke on whichever class implements it: screen and
 * banner queries, meter start and stop, page selection within a ViewPager, updates to the current
 * song and favorites, link opening, and building or refreshing the notification.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telvenia.radioxdevel.model.Song;

public interface PlayerControls {

    Boolean isLargeScreen();

    int getCurrentPosition();

    Boolean isBannerVisible();

    void startMeter();

    void refreshPages();

    void stopMeter();

    void selectPage(int index);

    Fragment getPageFragment(int index);

    ViewPager getViewPager();

    void setCurrentSong(Song song,Boolean newSong);

    void openLink(String link);

    Boolean isAutoPlayEnabled();

    Boolean isMeterEnabled();

    Boolean isAppPaused();

    void onFavoritesChanged();

    Notification buildNotification();

    void refreshNotification();
}
