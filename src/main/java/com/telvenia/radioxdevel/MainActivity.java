/*
 * Runs the single main screen of a radio app: a tabbed ViewPager of pages, an anchor frame that
 * shows one detail screen over the pager, a bottom play bar with a volume panel and a stereo level
 * meter, a rotating ad banner, and a media-style playback notification. onCreate first fixes the
 * tab layout from the loaded RadioResult (two, three or four pages), then the theme colors, then
 * the views that use them, then the pager, tabs and banner, in that order. Static fields (tab
 * indexes, theme colors, volume values, the current activity) are shared with the pages.
 * Background threads poll BASS audio levels and cycle banners, while UI changes are posted back
 * with runOnUiThread.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.ChartFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.model.RadioBanner;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also serves as the PlayerControls callback surface that the pages use to open screens, switch
 * pages, rebuild the notification and start or stop the meter.
 */
public class MainActivity extends AppCompatActivity implements PlayerControls {

    /**
     * Log tag taken from the simple class name.
     */
    public final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Set to the most recently created instance in onCreate and handed out by getCurrentActivity.
     */
    private static AppCompatActivity currentActivity;

    private Toolbar toolbar;
    private TextView titleView;
    private ViewPager viewPager;
    private FrameLayout anchorLayout;
    private TabLayout tabLayout;
    private FragmentPagerAdapter pagerAdapter;

    private AppCompatImageButton backButton;
    private AppCompatImageButton mailButton;
    private AppCompatImageButton infoButton;

    private AppCompatImageButton volumeButton;
    public static AudioManager audioManager;
    /**
     * maxVolume is the STREAM_MUSIC maximum read once in onCreate; currentVolume is the last known
     * stream level, and updateVolumeIcon and buildNotification read it to pick their icons.
     */
    public static Integer maxVolume,currentVolume;

    private LinearLayout playBarLayout;
    private LinearLayout volumeLayout;
    private LinearLayout infoLayout;
    private LinearLayout meterLayout;
    private AppCompatSeekBar volumeSeekBar;

    private ProgressBar meterLeft, meterRight;
    /**
     * Uptime in milliseconds of the latest volume change; the auto-hide thread in showVolumePanel
     * waits until 3000 ms past this value, so each change pushes the hide back.
     */
    private long volumeChangeTime;
    /**
     * True while an auto-hide thread is waiting, so a second thread is not started for the same
     * panel opening.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * Set by stopMeter and checked by the meter loop only once every five samples.
     */
    private Boolean meterStopRequested = false;

    /**
     * currentBannerUrl is the link of the banner image actually on screen, and the banner click
     * opens it. pendingBannerUrl is the link of the image being loaded; it becomes current only
     * when that load succeeds.
     */
    private String currentBannerUrl;
    private String pendingBannerUrl;

    // tab indexes
    public static int menuTabIndex;
    /**
     * Defaults match the four-tab layout; initTabIndices overwrites all four indexes before any
     * adapter or tab code reads them, and -1 marks a page the layout lacks.
     */
    public static int playTabIndex = 1;
    public static int chartTabIndex = 2;
    public static int userTabIndex = 3;

    /**
     * Both checks compare against getAppVersionType, which returns "" when no RadioResult is
     * loaded, so then neither is true and the four-tab layout is chosen.
     */
    public static Boolean isBasicVersion() {
        return getAppVersionType().equals("basic");
    }

    public static Boolean isMenuVersion() {
        return getAppVersionType().equals("menu");
    }

    /**
     * Derives the layout from which items the loaded RadioResult carries: menu or news plus chart
     * gives "pro", menu or news without chart gives "menu", anything else gives "basic". For
     * example, a result with a chart but no menu or news falls to "basic". It is recomputed on
     * every call, and isBasicVersion, isMenuVersion, initTabIndices, createPagerAdapter and
     * getCurrentFragment all rely on it returning the same answer.
     */
    public static String getAppVersionType() {
        String versionType = "";
        RadioResult rr = RadioTelveniaApplication.getRadioResult();
        if (rr != null) {
            Boolean hasMenu = (rr.getMenuItem() != null || rr.getNewsItem() != null);
            Boolean hasChart = (rr.getChartItem() != null);
            Boolean proVersion = "pro".equals("pro");
            if (hasMenu && hasChart && proVersion)
                versionType = "pro";
            else if (hasMenu && !hasChart && proVersion)
                versionType = "menu";
            else
                versionType = "basic";
            Log.d(TAG, "getAppVersionType "+versionType);
        }
        // Stays "" when getRadioResult is null.
        return versionType;
    }

    /**
     * Static access to the activity that was created last; it can be null before the first
     * onCreate.
     */
    public static AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Static so the notification methods reach the same manager and session; mediaSession must be
     * created before buildNotification runs, because its token goes into MediaStyle.
     */
    private static NotificationManager notificationManager;
    private static MediaSessionCompat mediaSession;



    /**
     * The application-wide RadioResult captured in onCreate; the activity finishes at once if it
     * is null, so later methods assume it is set.
     */
    private RadioResult appData;
    private SharedPreferences prefs;

    /**
     * True between onPause and onResume; isAppPaused reports it.
     */
    private Boolean paused = false;
    /**
     * Each lock is taken with tryLock inside its worker thread, so only one meter loop and one
     * banner-cycling loop run at a time; a later thread that fails to get the lock just ends.
     */
    Lock meterLock = new ReentrantLock();
    Lock bannerLock = new ReentrantLock();

    // theme colors
    public static int primaryColor, secondaryTextColor, statusBarColor, titleColor, dimColor, highlightColor, tabBarColor, selectedTabColor, playBarColor, playBarTintColor;
    /**
     * Public static so any class can read the current theme without an activity reference;
     * loadThemeColors fills them all from the RadioTheme.
     */
    public static int meterBackgroundColor, meterProgressColor, menuCardColor, iconTintColor, accentColor, accentLightColor;

    /**
     * Defaults returned by isAutoPlayEnabled and isMeterEnabled when the preference was never
     * saved.
     */
    private static final Boolean autoplayDefault = true;
    private static final Boolean meterDefault = true;
    public static Integer volumeBeforeMute = 2;

    /**
     * Banner height in pixels computed in startBanner; it stays 0 when no banner list is present.
     */
    public static int bannerHeight;

    /**
     * Converts the RadioTheme color strings with Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse. It must run before the views are
     * styled in onCreate, because they read these fields.
     */
    private void loadThemeColors() {

        RadioTheme t = appData.getRadioTheme();

        primaryColor = Color.parseColor(t.headerBackgroundColor);
        // The status bar color comes from the header color through ImageDownloader.scaleColor with
        // factor 0.8, instead of being read from the theme.
        statusBarColor = ImageDownloader.scaleColor(primaryColor, 0.8f);
        titleColor = Color.parseColor(t.headerTextColor);

        secondaryTextColor = Color.parseColor(t.listViewTextColor1);
        dimColor = Color.parseColor(t.listViewTextColor2);
        highlightColor = Color.parseColor(t.listViewTextColor3);

        tabBarColor = Color.parseColor(t.bottomBarBackgroundColor);
        selectedTabColor = Color.parseColor(t.bottomBarTintColor);

        playBarColor = Color.parseColor(t.playerBackgroundColor);
        playBarTintColor = Color.parseColor(t.playerTintColor);
        meterBackgroundColor = Color.parseColor(t.meterBackgroundColor);
        meterProgressColor = Color.parseColor(t.meterColor);

        menuCardColor = Color.parseColor(t.segmentedControlColor);
        iconTintColor = Color.parseColor(t.segmentedControlTextColor);

        // Set light status bar depending on the theme's status bar style
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A statusBarStyle of "light" (in any letter case) asks for light icons, so the
            // light-status-bar flag is cleared; any other value sets the flag and gives dark
            // icons.
            final Boolean light = t.statusBarStyle.toLowerCase().equals("light");
            setLightStatusBarIcons(this, light);
        }

        accentColor = Color.parseColor(t.settingsTintColor);
        // The light accent is the same accent color passed through scaleColor with factor 2.0.
        accentLightColor = ImageDownloader.scaleColor(accentColor, 2.0f);

    }

    private Context appContext;

    /**
     * Styles the tabs as if page 0 were selected; onCreate then calls selectPage(playTabIndex),
     * which fires the tab listener whenever the play page is not page 0.
     */
    private void initTabs() {
        setupTabs(0);
    }

    /**
     * Slides the play bar back to its resting position. While the bar rises, the meter first drops
     * by its own height and returns when the bar is in place.
     */
    private void showPlayBar() {
        // Does nothing while a video is shown.
        if (PlayFragment.getVideoFlag()) return;
        playBarLayout.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Moving the meter down by exactly its height moves it out of the bar's way during
                // the slide.
                meterLayout.animate().translationY(meterLayout.getHeight());
                playBarLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                meterLayout.animate().translationY(0);
            }
        });

    }

    /**
     * Slides the play bar down by twice its height and hides it. It also closes the volume panel
     * and restores the info row, so the bar reopens in its normal state.
     */
    private void hidePlayBar() {
        playBarLayout.animate().translationY(playBarLayout.getHeight() * 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                meterLayout.animate().translationY(0);
                playBarLayout.setVisibility(View.GONE);
            }
        });
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the channel whose id "366" is also the channel passed to the notification builder
     * in buildNotification; a builder channel id that does not match a registered channel is not
     * shown on API 26 and above.
     */
    private void setupNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appData.getNameOnDevice();
            String description = appData.getSlogan();
            // Low importance makes the channel post without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("366", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Maps each logical page to its position in the matching adapter. For example, in the basic
     * layout the play page sits at 0 and the user page at 1, while menu and chart are -1, so
     * comparisons such as p == chartTabIndex never match a real position. It must run before
     * createPagerAdapter, setupTabs and selectPage.
     */
    private void initTabIndices() {
        if (isBasicVersion()) {
            menuTabIndex = -1;
            playTabIndex = 0;
            chartTabIndex = -1;
            userTabIndex = 1;
        } else if (isMenuVersion()) {
            menuTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = -1;
            userTabIndex = 2;
        } else {
            menuTabIndex = 0;
            playTabIndex = 1;
            chartTabIndex = 2;
            userTabIndex = 3;
        }
    }

    /**
     * The adapter's page count and page order must match the indexes set in initTabIndices: two,
     * three or four pages for basic, menu or pro.
     */
    private void createPagerAdapter() {
        pagerAdapter = isBasicVersion() ? new TwoTabAdapter(getSupportFragmentManager()) : isMenuVersion() ? new ThreeTabAdapter(getSupportFragmentManager()) : new FourTabAdapter(getSupportFragmentManager());
    }

    /**
     * OK finishes the activity; Cancel only closes the dialog.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_dialog_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Placeholder page that shows its section number. The adapters return it only in their default
     * branch, and the pager asks only for positions below getCount, so it is a fallback.
     */
    public static class PlanningFragment extends Fragment {
        public final static String FRAGMENT_TAG = "MainActivity$a";
        public static PlanningFragment newInstance() {
            return new PlanningFragment();
        }
        /**
         * Stores the section number in the arguments Bundle, so it survives fragment recreation,
         * and onCreateView reads it back from there.
         */
        public static PlanningFragment newInstance(int sectionNumber) {
            PlanningFragment fragment = new PlanningFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without arguments, as from the no-argument newInstance, the label is left as
            // inflated.
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            if (getArguments() != null) {
                TextView textView = (TextView) rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }
            return rootView;
        }
    }

    /**
     * Back goes through steps in order. First it closes an anchored detail screen and returns to
     * the pager. Otherwise it moves one page left. On page 0 it pops the menu page's own child
     * back stack, then the activity back stack, and finally asks before exiting. For example, in
     * the basic layout menuTabIndex is -1, so on page 0 (play) the child back stack check is
     * skipped.
     */
    private void handleBackPress() {
        // A hidden pager means showFragment has put a screen in the anchor frame.
        if (viewPager.getVisibility() == View.GONE) {
            viewPager.setVisibility(View.VISIBLE);
            anchorLayout.setVisibility(View.GONE);
            setTabTitle(viewPager.getCurrentItem());
            backButton.setVisibility(View.GONE);
            Fragment f = getCurrentFragment();
            if (f instanceof PlayFragment) {
                // The play page is shown without the play bar, the same as when its tab is
                // selected.
                hidePlayBar();
            }
        } else if (viewPager.getCurrentItem() != 0) {
            // Pages to the right of 0 go back one page at a time rather than leaving.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            // Only the menu page keeps nested screens in its child fragment manager, so they are
            // popped before anything at the activity level.
            if (viewPager.getCurrentItem() == menuTabIndex && getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) { // pop internal menu fragments
                getCurrentFragment().getChildFragmentManager().popBackStack();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Skips this class's handleBackPress path and lets the Activity's default back
                // handling pop the fragment back stack.
                super.onBackPressed(); // pop viewpager fragments
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Reads the current decor flags and changes only the light-status-bar bit, so a call does not
     * reset the other system UI settings.
     */
    private static final void setLightStatusBarIcons(Activity activity, boolean lightIcons) {
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Light icons clear the light status bar flag, and dark icons set it. Other visibility
        // bits are kept.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                lightIcons ? (systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                        : (systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) );
    }

    /**
     * Tints only the indeterminate drawable, which is the one a spinning ProgressBar draws.
     */
    public static void tintProgressBar(ProgressBar pb, int tintColor) {
        pb.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The setup order matters. Tab indexes come before the adapter, appData must be non-null
     * before anything reads it, theme colors come before the views that use them, the media
     * session comes before any notification is built, and the adapter must be attached before the
     * tabs are styled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before isLargeScreen and before every tab-related call below, because those read
        // the static indexes.
        initTabIndices();

        // isLargeScreen returns the isTablet resource flag, so portrait is forced only when that
        // flag is false.
        if (!isLargeScreen()) {
            Log.d(TAG, "isTablet");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Published early so code reached later in onCreate can already get this activity through
        // getCurrentActivity.
        currentActivity = this;
        appContext = getApplicationContext();

        Log.d(TAG, "Device Density " + ImageDownloader.getDensity(this));

        Configuration config = getResources().getConfiguration();
        int screenWidthDp = config.screenWidthDp;
        int screenHeightDp = config.screenHeightDp;
        int smallestScreenWidthDp = config.smallestScreenWidthDp;
        Log.d(TAG, "screenSizeDp "+screenWidthDp+" "+screenHeightDp+" "+smallestScreenWidthDp);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Obtain a reference to the application-wide shared data instance
        appData = RadioTelveniaApplication.getRadioResult();
        // Without the shared result there is nothing to show, so the activity closes before any
        // code that dereferences appData runs.
        if (appData == null) {
            finish();
            return;
        }

        // Obtain a media session
        mediaSession = new MediaSessionCompat(this, getPackageName());

        // Stored statically for refreshNotification, which posts through this manager.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Since Android Oreo notification channel is needed.
        setupNotificationChannel();

        // Must precede the status bar, toolbar, play bar, meter and tab styling below.
        loadThemeColors();

        // Set background image
        LinearLayout container = (LinearLayout ) findViewById(R.id.container);
        // The container background is set only when the shared result carries a bitmap; otherwise
        // the layout's own background stays.
        final Bitmap backgroundBitmap = appData.getBackgroundBitmap();
        if (backgroundBitmap != null)
            container.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));

        // Set Status bar color
        final Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(statusBarColor);

        // Initialize toolbar stuff
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Title, subtitle, header buttons and title view all share titleColor so they contrast
        // with the header background.
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(titleColor);

        titleView = (TextView) findViewById(R.id.main_textview_title);
        titleView.setTextColor(titleColor);

        anchorLayout = (FrameLayout) findViewById(R.id.main_anchor_point);

        backButton = (AppCompatImageButton) findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        // The on-screen back arrow takes the same path as the hardware back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });

        mailButton = (AppCompatImageButton) findViewById(R.id.mail_imagebutton);
        mailButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ContactFragment.newInstance());
            }
        });

        infoButton = (AppCompatImageButton) findViewById(R.id.info_imagebutton);
        infoButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(InfoFragment.newInstance());
            }
        });

        // Initialize playbar
        playBarLayout = (LinearLayout) findViewById(R.id.play_bar_view);
        playBarLayout.setBackgroundColor(playBarColor);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Reads the music stream range once; the seek bar maximum and the volume icon thresholds
        // rely on it.
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "sCurVolume 1 "+currentVolume);

        volumeLayout = (LinearLayout) findViewById(R.id.playbar_volume_layout);
        infoLayout = (LinearLayout) findViewById(R.id.playbar_info_layout);

        volumeSeekBar = (AppCompatSeekBar) findViewById(R.id.playbar_volume_seek_bar);
        // The seek bar maps one-to-one to stream volume steps; for example, with a maximum of 15,
        // progress 7 is stream level 7.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        // Every progress change, whether from touch or from setProgress in onKeyDown and
        // showVolumePanel, writes the stream volume and pushes back the panel's auto-hide
        // deadline.
        volumeSeekBar.setOnSeekBarChangeListener(new AppCompatSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "setStreamVolume "+progress);
                currentVolume = progress;
                // Restarts the 3000 ms countdown that the auto-hide thread in showVolumePanel is
                // polling.
                volumeChangeTime = SystemClock.uptimeMillis();
                refreshVolumeIcon();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        volumeButton = (AppCompatImageButton) findViewById(R.id.playbar_volume_button);
        Log.d(TAG, "sCurVolume 2 "+currentVolume);
        // Sets the icon for the volume read above; this also builds and posts the notification
        // when the station has live audio.
        refreshVolumeIcon();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showVolumePanel(true);
            }
        });

        meterLayout = (LinearLayout) findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(meterBackgroundColor);

        meterLeft = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
        // The left and right channel bars share one style; startMeter later sets both maximums to
        // 1000.
        ImageDownloader.styleMeterBar(meterLeft, meterProgressColor, meterBackgroundColor);
        meterRight = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
        ImageDownloader.styleMeterBar(meterRight, meterProgressColor, meterBackgroundColor);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        createPagerAdapter();

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The tabs are linked after the adapter is set, so setupWithViewPager creates one tab per
        // page.
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(tabBarColor);
        // getPageTitle returns "" in every adapter, so the tabs show only the icons that setupTabs
        // sets.
        tabLayout.setupWithViewPager(viewPager);

        // Styles and listens to the tabs created by setupWithViewPager above; it must come after
        // that call.
        initTabs();

        // Opens on the play page, whatever its position in the current layout.
        selectPage(playTabIndex);


        // Start the banner
        startBanner();

    }

    /**
     * Turns on drag handling in the favorites screen; it expects that screen to be attached under
     * FavoriteFragment.TAG.
     */
    public void onFavoriteRecordLongClick(View v) {
        FavoriteFragment frag = (FavoriteFragment) getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        frag.setTouchHelperEnabled(true);
    }

    /**
     * Reports the pager position, not the anchored screen, even while a detail screen covers the
     * pager.
     */
    @Override
    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Picks one of three icons from currentVolume: 0 or less gives the muted icon, maxVolume or
     * more gives the full icon, and anything else gives the middle icon. For example, with a
     * maximum of 15, a volume of 7 gives the middle icon. The same choice is applied to the play
     * page's volume button when it is found.
     */
    public void updateVolumeIcon(AppCompatImageButton vb) {

        Log.d(TAG, "sCurVolume 3 " + currentVolume);
        if (currentVolume <= 0)
        {
            Log.d(TAG, "sCurVolume 4 " + currentVolume);
            volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
        } else if (currentVolume >= maxVolume) {
            volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
        }

        // The play page's button is looked up only when the caller passes none; it is null when
        // that page's view is not present.
        if (vb == null) {
            vb = (AppCompatImageButton) findViewById(R.id.play_volume_button);
        }
        Log.d(TAG, "sCurVolume 5 " + currentVolume);
        if (vb != null) {
            Log.d(TAG, "sCurVolume 6 "+currentVolume);
            if (currentVolume <= 0)
            {
                Log.d(TAG, "sCurVolume 7 " + currentVolume);
                vb.setImageResource(R.drawable.ic_volume_0_24dp);
            } else if (currentVolume >= maxVolume) {
                vb.setImageResource(R.drawable.ic_volume_3_24dp);
            } else {
                vb.setImageResource(R.drawable.ic_volume_1_24dp);
            }
        }


        // The notification also carries a volume icon, so it is rebuilt after each icon change.
        refreshNotification();
    }

    /**
     * Opens the song details screen over the pager. A song is rejected only when success is
     * explicitly false; a null success still opens it.
     */
    @Override
    public void setCurrentSong(Song song, Boolean newSong) {
        if (song.success != null && song.success == false)
            return;
        showFragment(SongDetailsFragment.newInstance(song, newSong));
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for that Uri; a null link does nothing.
     */
    @Override
    public void openLink(String link) {
        if (link != null) {
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>", with the item
     * id equal to the position by default, so this finds a page by position. It returns null when
     * that page has not been created.
     */
    @Override
    public Fragment getPageFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Puts one screen in the anchor frame over the pager. It does nothing when a screen of the
     * same class is already shown there, so tapping the info button twice does not replace the
     * screen. No back stack entry is added; back is handled by handleBackPress, which hides the
     * anchor and shows the pager again.
     */
    public void showFragment(Fragment f) {
        // Add the fragment to the anchor FrameLayout
        FragmentManager fm = getSupportFragmentManager();
        Fragment anchored = fm.findFragmentById(R.id.main_anchor_point);
        // When the anchor was hidden, any screen left in it from before is removed so the new one
        // starts from an empty frame.
        if (anchorLayout.getVisibility() != View.VISIBLE) {
            if (anchored != null) {
                fm.beginTransaction().remove(anchored).commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else if (anchored != null) {
            // Only the class is compared, so a new instance with different arguments, such as
            // another song, still replaces the current screen.
            if (anchored.getClass().equals(f.getClass())) {
                return;
            }
        }
        // The back arrow is shown only while a screen is anchored; handleBackPress and
        // onTabSelected hide it again.
        backButton.setVisibility(View.VISIBLE);
        // Each screen is tagged with its simple class name, so it can later be looked up by that
        // tag.
        String fragmentTag = f.getClass().getSimpleName();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                .replace(R.id.main_anchor_point, f, fragmentTag)
                .commit();
        // The pager's play page is covered, so the play bar is brought back to keep the controls
        // reachable.
        showPlayBar();
    }

    @Override
    public void selectPage(int pos) {
        viewPager.setCurrentItem(pos);
    }


    /**
     * Reads the isTablet boolean resource, which Android picks from the resource qualifiers of the
     * device's configuration.
     */
    @Override
    public Boolean isLargeScreen() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Reads the list straight from the application result; a null or empty list means no banner.
     */
    @Override
    public Boolean isBannerVisible() {
        ArrayList<RadioBanner> banners = RadioTelveniaApplication.getRadioResult().getRadioBannerList();
        return (banners != null && !banners.isEmpty());
    }

    /**
     * Posts only when the station has live audio. The id is parsed from the same "366" string used
     * as the channel id, so each call replaces the previous notification instead of adding a new
     * one.
     */
    @Override
    public void refreshNotification() {
        if (appData.hasAudioLive()) {
            Notification n = buildNotification();
            notificationManager.notify(Integer.valueOf("366"), n);
        }
    }

    /**
     * Builds a notification whose body opens NotificationPlayerActivity and whose buttons send
     * favorite, play and volume actions to NotificationIntentService. Texts, cover and icons come
     * from PlayFragment's static state and from the BASS channel state at call time, so the
     * notification must be rebuilt whenever any of these change.
     */
    @Override
    public Notification buildNotification() {
        // Define intent activity (app)
        Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);

        // PendingIntent that will be used in the builder.
        PendingIntent appPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Define intents
        Intent favoriteIntent = new Intent(this, NotificationIntentService.class);
        favoriteIntent.setAction("com.telvenia.lombardiaradiotv.favorite");
        favoriteIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        // All three service intents use request code 0 but different actions, and PendingIntent
        // treats intents with different actions as distinct, so they do not overwrite one another.
        PendingIntent favoritePendingIntent = PendingIntent.getService(this, 0, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(this, NotificationIntentService.class);
        playIntent.setAction("com.telvenia.lombardiaradiotv.play");
        playIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent volumeIntent = new Intent(this, NotificationIntentService.class);
        volumeIntent.setAction("com.telvenia.lombardiaradiotv.volume");
        volumeIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent volumePendingIntent = PendingIntent.getService(this, 0, volumeIntent, 0);

        // Define icons

        final int favoriteIcon = ((PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite())) ?
                R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart;

        final int playPauseIcon;
        {
            final int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            // Any state other than stopped or paused, such as playing or stalled, shows the pause
            // icon; otherwise the play icon is shown.
            playPauseIcon = (channelState != BASS.BASS_ACTIVE_STOPPED &&
                    channelState != BASS.BASS_ACTIVE_PAUSED) ?
                    R.drawable.ic_if_notification_pause :
                    R.drawable.ic_if_notification_play;
        }

        // Only two volume icons are used here: muted at exactly 0, full for any other level.
        final int volumeIcon = (currentVolume == 0) ?
                R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp;

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "366")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(primaryColor)
                .setContentIntent(appPendingIntent)
                .setContentTitle(PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.stationName)
                .setContentText(PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.stationSlogan)
                .setLargeIcon(PlayFragment.currentCover != null ? PlayFragment.currentCover : PlayFragment.defaultLogo);

        // Counts the actions added before play, so numActions ends up as play's index. For
        // example, with default audio the favorite action comes first and play is at index 1;
        // without it, play is at index 0.
        int numActions = 0;
        if (RadioTelveniaApplication.getRadioResult().hasDefaultAudio()) {
            builder.addAction(favoriteIcon, "favorite", favoritePendingIntent);
            numActions++;
        }
        builder.addAction(playPauseIcon, "play", playPendingIntent)
               .addAction(volumeIcon, "volume", volumePendingIntent);

        // MediaStyle is applied only on API 23 and above; on older devices the notification uses
        // the builder's default style.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If Android Marshmallow use MediaStyle
            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle =
                    new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(new int[]{numActions}) // show play in compact view
                            .setMediaSession(mediaSession.getSessionToken());
            // The compact view shows only the play/pause action, found through numActions.
            builder.setStyle(mediaStyle);
        }

        Notification n = builder.build();
        // Clearing defaults turns off the default sound, vibration and lights for each rebuild.
        n.defaults = 0;

        return n;
    }

    /**
     * Passing null makes updateVolumeIcon look up the play page's volume button itself.
     */
    public void refreshVolumeIcon() {
        updateVolumeIcon(null);
    }

    /**
     * Back and the volume keys are handled here. A volume key reads the current stream level,
     * steps it by one, and pushes the value into whichever seek bar is on screen. The play page's
     * seek bar is used when the play tab is selected and that bar exists; otherwise the play bar's
     * seek bar is used and its panel is opened. Each path also refreshes the play page's video
     * volume icon.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Null when the play page's view is not present.
        AppCompatSeekBar playVolumeSeekBar = (AppCompatSeekBar) findViewById(R.id.play_volume_seek_bar);

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackPress();
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Stepping from the live stream value instead of currentVolume keeps the step
                // correct after volume changes made outside the app.
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                // The selected tab decides which seek bar gets the new value.
                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (playVolumeSeekBar != null) {
                        playVolumeSeekBar.setProgress(currentVolume);
                        Fragment f = getCurrentFragment();
                        if (f instanceof PlayFragment) {
                            ((PlayFragment) f).showVolumeBar(false);
                            ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                        }
                        else {
                            ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                        }
                    }
                    else {
                        ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                    }
                } else {
                    // Setting progress on the play bar's seek bar runs its listener, which writes
                    // the stream volume and refreshes the icons, provided the value actually
                    // changes.
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumePanel(false);
                    ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Same flow as volume up, one step lower.
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (playVolumeSeekBar != null) {
                        playVolumeSeekBar.setProgress(currentVolume);
                        Fragment f = getCurrentFragment();
                        if (f instanceof PlayFragment) {
                            ((PlayFragment) f).showVolumeBar(false);
                            ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                        }
                        else {
                            ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                        }
                    }
                    else {
                        ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                    }
                } else {
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumePanel(false);
                    ((PlayFragment) getPageFragment(playTabIndex)).refreshVideoVolumeIcon();
                }
                break;

            default:
                break;
        }
        // The key is still passed to the base class after handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long-press and multiple key events are consumed here without doing anything.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    /**
     * Returning false without calling the base class skips Activity's key-up handling, where a
     * tracked back key would call onBackPressed, so back is handled only through onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Opens the volume panel in place of the info row and starts an auto-hide thread. If the panel
     * is already open, it closes it only when hideIfOpen is true; the volume button passes true,
     * the volume keys pass false.
     */
    private void showVolumePanel(Boolean hideIfOpen) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        // The seek bar's maximum and progress are synced first, so the panel opens showing the
        // current level.
        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            volumeChangeTime = SystemClock.uptimeMillis();
            // A thread that is already waiting will also pick up the new deadline, so no second
            // thread is started.
            if (volumeHideScheduled) return;
            volumeHideScheduled = true;

            // Polls every 250 ms until 3000 ms have passed since the latest change. For example, a
            // change at 2900 ms into the wait moves the deadline to 5900 ms after that change
            // started the clock. The panel is then hidden on the UI thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < volumeChangeTime + 3000) {
                            sleep(250);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeLayout.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        // Cleared only after a normal finish; if the sleep is interrupted, the
                        // flag stays true.
                        volumeHideScheduled = false;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            };

            t.start();

        } else if (hideIfOpen) {
            volumeLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets every tab's icon and tints the tab at p with the selected color and the rest grey, then
     * updates the title. It also registers a listener that keeps the tints, the play bar and the
     * title in step with later tab changes. refreshPages calls it again after the tabs are
     * rebuilt.
     */
    private void setupTabs(int p) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));
            Drawable iconDrawable;
            int iconColor;
            // The selected icon gets the theme's selected color, and the others get the grey color
            // resource.
            if (i == p) {
                iconDrawable = tabLayout.getTabAt(i).getIcon();
                iconColor = selectedTabColor;
            } else {
                iconDrawable = tabLayout.getTabAt(i).getIcon();
                iconColor = ContextCompat.getColor(this, R.color.light_grey);
            }
            iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // When the play page is the starting page, no selection event will hide the play bar, so
        // it is hidden here.
        if (p == playTabIndex) {
            playBarLayout.setVisibility(View.GONE);
        }
        setTabTitle(p);
        // A tab change closes any anchored screen, tints the new icon, shows or hides the play bar
        // and sets the header title.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Choosing a tab while a detail screen is anchored returns to the pager, as back
                // would.
                if (viewPager.getVisibility() == View.GONE) {
                    viewPager.setVisibility(View.VISIBLE);
                    anchorLayout.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                }
                try {
                    Drawable iconDrawable = tab.getIcon();
                    iconDrawable.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }

                // The play bar is hidden only on the play page and shown on every other page.
                if (tab.getPosition() == playTabIndex) {
                    hidePlayBar();
                } else {
                    showPlayBar();
                }
                setTabTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                try {
                    Drawable iconDrawable = tab.getIcon();
                    int iconColor = ContextCompat.getColor(MainActivity.this, R.color.light_grey);
                    iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab runs the same steps, so tapping the current tab also closes an
                // anchored screen.
                onTabSelected(tab);
            }
        });
    }

    /**
     * The play title is PlayFragment.stationName, or the device name from appData when that is
     * null or empty. The user tab is called tab_user_name when the station has both live and
     * default audio, and tab2_name otherwise. A position that matches no index leaves the title
     * empty.
     */
    private void setTabTitle(int p) {
        String tabTitle = "";
        int resInt;

        if (p == menuTabIndex) {
            resInt = R.string.tab_menu_name;
            tabTitle = getString(resInt);
        } else if (p == playTabIndex) {
            final String playTitle = PlayFragment.stationName;
            // Read from PlayFragment's static state at call time, so it follows station changes.
            tabTitle = (playTitle == null || playTitle.equals("")) ?
                    appData.getNameOnDevice() : playTitle;
        } else if (p == chartTabIndex) {
            resInt = R.string.tab_chart_name;
            tabTitle = getString(resInt);
        } else if (p == userTabIndex) {
            // The same live-and-default-audio test chooses the account icon over the settings icon
            // in getTabIcon.
            resInt = appData.hasAudioLive().booleanValue() && appData.hasDefaultAudio().booleanValue() ? R.string.tab_user_name : R.string.tab2_name;
            tabTitle = getString(resInt);
        }

        titleView.setText(tabTitle);
    }

    /**
     * Positions are matched against the current indexes, so unused ones at -1 never match.
     */
    private int getTabIcon(int p) {

        if (p == menuTabIndex) {
            return R.drawable.ic_ms_menu;
        } else if (p == playTabIndex) {
            return R.drawable.ic_play_circle_outline_white_24dp;
        } else if (p == chartTabIndex) {
            return R.drawable.ic_chart_24dp;
        } else if (p == userTabIndex) {
            return appData.hasAudioLive() && appData.hasDefaultAudio() ?
                    R.drawable.ic_account_circle_white_24dp :
                    R.drawable.ic_settings_24dp;
        }

        // Reached only for a position that matches none of the four indexes.
        throw new IllegalArgumentException("No icon id for the given tab id");
    }

    /**
     * Reports the flag set in onPause and cleared in onResume.
     */
    @Override
    public Boolean isAppPaused() {
        return paused;
    }

    @Override
    public void onFavoritesChanged() {
        FavoriteFragment frag = (FavoriteFragment) getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        if (frag != null)
            frag.refreshFavorites();
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Returns the page the pager last made primary. The adapter cast follows getAppVersionType,
     * the same test createPagerAdapter used. It is null until the pager has set a primary item.
     */
    public Fragment getCurrentFragment() {
        if (isBasicVersion()) {
            return ((TwoTabAdapter) pagerAdapter).getPrimaryFragment();
        } else if (isMenuVersion()) {
            return ((ThreeTabAdapter) pagerAdapter).getPrimaryFragment();
        } else {
            return ((FourTabAdapter) pagerAdapter).getPrimaryFragment();
        }
    }



    /**
     * onPause sets meterStopRequested through stopMeter, which ends the meter loop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Set before stopMeter, so isAppPaused already reports true when the meter stops.
        paused = true;
        stopMeter();
    }

    /**
     * onResume starts a new meter loop through startMeter, when the meter preference allows it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        startMeter();
    }

    /**
     * Because every adapter returns POSITION_NONE, notifyDataSetChanged makes the pager rebuild
     * all pages. TabLayout also rebuilds its tabs from the adapter on that change, so icons and
     * tints are applied again for the current page.
     */
    @Override
    public void refreshPages() {
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        setupTabs(viewPager.getCurrentItem());
    }

    /**
     * Both preferences are stored under keys kept in string resources and default to true.
     */
    @Override
    public Boolean isAutoPlayEnabled() {
        return prefs.getBoolean(getString(R.string.sp_key_settings_autoplay), autoplayDefault);
    }

    @Override
    public Boolean isMeterEnabled() {
        return prefs.getBoolean(getString(R.string.sp_key_settings_meter), meterDefault);
    }

    /**
     * Starts a background thread that reads stereo levels from the current BASS channel every 100
     * ms and shows them on the two meter bars. The channel handle is taken once, when this method
     * is called.
     */
    @Override
    public void startMeter() {

        // The meter runs only when the meter preference is on (isMeterEnabled reads it, default
        // true).
        if (!isMeterEnabled())
            return;

        // Read once; a channel started later is not followed by this loop.
        final int meterChannel = PlayFragment.getChannelHandle();

        // Cleared before the thread starts, because a flag left set by an earlier stopMeter
        // would end the new loop after its first five samples.
        meterStopRequested = false;

        // If another meter thread holds the lock, this one ends without sampling; the running loop
        // continues, since the stop flag was just cleared.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (meterLock.tryLock()) {
                    try {
                        meterLeft = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
                        // A maximum of 1000 matches the level scaling below; for example, a level
                        // of 0.42 sets progress to 420.
                        meterLeft.setMax(1000);
                        meterRight = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
                        meterRight.setMax(1000);

                        // The count decides when the loop checks whether to stop, as shown at the
                        // loop's end.
                        double sampleCount = 0;
                        // Keep sampling; stop only on every 5th sample once playback is no longer active or a stop was requested
                        do {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                            float[] levels = new float[2];
                            // Fills levels with the left and right channel values for the
                            // requested span of audio.
                            BASS.BASS_ChannelGetLevelEx(meterChannel, levels, 0.02f, 2);
                            meterLeft.setProgress((int) (levels[0] * 1000));
                            meterRight.setProgress((int) (levels[1] * 1000));
                            sampleCount++;
                        } while ((sampleCount % 5) != 0 || (BASS.BASS_ChannelIsActive(meterChannel) == BASS.BASS_ACTIVE_PLAYING && !meterStopRequested));
                        // Both bars are reset to empty when the loop ends.
                        meterLeft.setProgress(0);
                        meterRight.setProgress(0);
                    } finally {
                        meterLock.unlock();
                    }

                }
            }
        };

        // Start the meter thread
        new Thread(r).start();
    }

    /**
     * Only requests the stop; the loop notices it at its next five-sample check.
     */
    @Override
    public void stopMeter() {
        meterStopRequested = true;
    }

    /**
     * Shows the first banner and, when there are more banners, starts a thread that loads the next
     * one after every bannerTimeout milliseconds. A tap opens the link of the image currently
     * shown.
     */
    public void startBanner() {
        // isBannerVisible reports whether the banner list is non-empty, so nothing is set up when
        // there are no banners.
        if (!isBannerVisible())
            return;

        // isLargeScreen returns the isTablet resource flag, so portrait is forced only when that
        // flag is true.
        if (isLargeScreen())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The method returns after the first banner when the list has one entry, so the cycling
        // thread starts only for two or more.
        final ArrayList<RadioBanner> banners = RadioTelveniaApplication.getRadioResult().getRadioBannerList();
        final AppCompatImageView banner = (AppCompatImageView) findViewById(R.id.banner_imageview);

        // handle banner url
        banner.setOnClickListener(new View.OnClickListener() {
            // The click reads the field when the tap happens, so it follows whichever banner
            // loaded last.
            public void onClick(View v) {
                openLink(currentBannerUrl);
            }
        });

        final Configuration config = getResources().getConfiguration();
        final int smallestScreenWidthDp = config.smallestScreenWidthDp;

        // The height is a fixed fraction of the scaled smallest screen width. For example, if
        // getScaledSize returns 640, the banner is 100 pixels high.
        bannerHeight = (int) (ImageDownloader.getScaledSize(this, smallestScreenWidthDp) *  0.15625);

        banner.getLayoutParams().height = bannerHeight;

        // The same Target is used for every banner load. On success it shows the bitmap and makes
        // the pending link current; on failure it leaves both the image and the link as they were.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                banner.setImageBitmap(bitmap);
                // The link is promoted only when its image arrives, so a failed load keeps the
                // click going to the banner still on screen.
                currentBannerUrl = pendingBannerUrl;
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso holds a Target only weakly: the banner view keeps it while the banner shows
        banner.setTag(target);

        // Posted to the UI thread, where the view and the load request are handled.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.setVisibility(View.VISIBLE);

                // The pending link is set before the load starts, so the target's success callback
                // finds it.
                pendingBannerUrl = banners.get(0).link;
                Picasso.with(MainActivity.this)
                                .load(banners.get(0).imageUrl)
                                .into(target);
            }
        });

        // Are there more than 1 banners ?
        if (banners.size() <= 1)
            return;

        // Timeout in milliseconds
        final Long bannerTimeout = RadioTelveniaApplication.getRadioResult().getBannerTimeout();

        // Cycle through the banners
        Runnable r = new Runnable() {
            // The cycle starts at index 1 because banner 0 is already showing, and wraps to 0
            // after the last one. For example, with three banners the order is 0, 1, 2, 0, 1 and
            // so on. The loop repeats indefinitely, posting each load to the UI thread.
            @Override
            public void run() {
                if (bannerLock.tryLock()) {
                    try {
                        int banner_index = 1;
                        while (true) {
                            try {
                                // bannerTimeout is a Long and is unboxed here for each sleep.
                                Thread.sleep(bannerTimeout);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }
                            // Copied into a final local, so the posted Runnable keeps the index
                            // for this pass while banner_index moves on.
                            final int index = banner_index;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pendingBannerUrl = banners.get(index).link;
                                    Picasso.with(MainActivity.this).load(banners.get(index).imageUrl).into(target);
                                }
                            });
                            banner_index++;
                            if (banner_index >= banners.size())
                                banner_index = 0;
                        }
                    } finally {
                        bannerLock.unlock();
                    }
                }
            }
        };

        // Start the banner thread
        new Thread(r).start();

    }

    /**
     * Page order menu, play, user must match the three-page indexes set in initTabIndices.
     */
    class ThreeTabAdapter extends FragmentPagerAdapter {
        private Fragment mPrimaryFragment;

        ThreeTabAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getCount bounds which positions the pager requests from getItem.
         */
        public int getCount() {
            return 3;
        }

        /**
         * Called by the pager only when a position has no existing fragment, so each page is
         * created once per fragment manager.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:  // Fragment # 0 - This will show Menu
                    return MenuWrapperFragment.newInstance();
                case 1: // Fragment # 1 - This will show the Play page
                    return PlayFragment.newInstance();
                case 2: // Fragment # 2 - This will show the User page
                    return UserFragment.newInstance();
                default: // Dummy Page
                    return PlanningFragment.newInstance(position + 1);

            }
        }

        /**
         * The empty titles leave the tabs showing only icons.
         */
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * POSITION_NONE tells the pager to drop and rebuild every page on notifyDataSetChanged,
         * which refreshPages relies on.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * The pager calls this for the page it is showing; the stored page is what
         * getCurrentFragment returns.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getPrimaryFragment() != object) {
                mPrimaryFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Null until the pager has set a primary item.
         */
        Fragment getPrimaryFragment() {
            return mPrimaryFragment;
        }
    }

    /**
     * The two-page layout, play and user, matching the basic indexes where play is 0.
     */
    class TwoTabAdapter extends FragmentPagerAdapter {
        private Fragment mPrimaryFragment;

        TwoTabAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return 2;
        }

        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Fragment # 0 - This will show the Play page
                    return PlayFragment.newInstance();
                case 1: // Fragment # 1 - This will show the User page
                    return UserFragment.newInstance();
                default: // Dummy Page
                    return PlanningFragment.newInstance(position + 1);

            }
        }

        public CharSequence getPageTitle(int position) {
            return "";
        }

        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getPrimaryFragment() != object) {
                mPrimaryFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getPrimaryFragment() {
            return mPrimaryFragment;
        }
    }

    /**
     * The four-page layout (menu, play, chart, user); its order must match the pro indexes set in
     * initTabIndices.
     */
    class FourTabAdapter extends FragmentPagerAdapter {
        private Fragment mPrimaryFragment;

        FourTabAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return 4;
        }

        public Fragment getItem(int position) {
            switch (position) {
                case 0:  // Fragment # 0 - This will show Menu
                    return MenuWrapperFragment.newInstance();
                case 1: // Fragment # 1 - This will show the Play page
                    return PlayFragment.newInstance();
                case 2: // Fragment # 2 - This will show the Chart page
                    return ChartFragment.newInstance();
                case 3: // Fragment # 3 - This will show the User page
                    return UserFragment.newInstance();
                default: // Dummy Page
                    return PlanningFragment.newInstance(position + 1);

            }
        }

        public CharSequence getPageTitle(int position) {
            return "";
        }

        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getPrimaryFragment() != object) {
                mPrimaryFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getPrimaryFragment() {
            return mPrimaryFragment;
        }
    }

}
