/*
 * Hosts the app's main screen. It builds one fragment per configured tab and shows them in a pager
 * that cannot be swiped, driven by a phone TabLayout or a tablet tab list. It routes back presses,
 * pushed notifications and deep links into those fragments. Data comes from the LViS client: once
 * it opens, events are split into latest, live and vote groups, and the live and vote fragments
 * get the newest event of their group. Latest events are subscribed one page at a time, newest
 * first, and their elements become grid cells that LatestFragment shows. tabs, tabFragments and
 * the pager share one index, currentScreen mirrors that index for the React bridge, and one
 * Handler serves both the vote-tab blink and a delayed deep-link retry.
 */
package co.evrato.fancompanion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.GridCellsList;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.ui.navigation.live.LiveFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuItemFragment;
import co.evrato.fancompanion.ui.navigation.menu.MoreMenuFragment;
import co.evrato.fancompanion.ui.navigation.menu.ProfileFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopThanksPageFragment;
import co.evrato.fancompanion.ui.navigation.vote.VoteFragment;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.TectonicVoteFragment;
import co.evrato.fancompanion.ui.navigation.vote.evrato.EvratoVoteFragment;
import co.evrato.fancompanion.ui.views.ReconnectionView;
import co.evrato.fancompanion.util.DeepLinksHelper;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.GridHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.fragm.TextFragment;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.lvisbindings.Leaderboard;
import co.evrato.mercury.react.core.ReactFragmentActivity;
import co.evrato.mercury.react.ui.AppleMusicFragment;
import co.evrato.mercury.react.ui.ChallengeResultsFragment;
import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.transforms.CircleTransform;
import co.evrato.mercury.util.OrientationManager;
import co.evrato.mercury.views.VerticalViewPager;

import com.google.gson.JsonObject;
import com.selfie.selfie.SelfieActivity;
import com.squareup.picasso.Picasso;
import com.sybenor.android.sdk.TectonicSettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.ResultCallback;

/**
 * Setup runs in onCreate (config, views, LViS, avatar, launch intent), notification listening runs
 * only between onResume and onPause, and the analytics receiver lives from onCreate to onDestroy.
 */
public class HomeActivity extends ReactFragmentActivity {

    private static final String logTag = HomeActivity.class.getSimpleName();

    /**
     * Static, but readConfig sets them afresh for each instance's tabs. -1 means there is no such
     * tab.
     */
    private static int liveTabPosition = -1;
    private static int voteTabPosition = -1;

    /**
     * Vertical on tablets and horizontal on phones (see initPager); swiping is turned off, so
     * pages change only through the tab views or openTab.
     */
    private VerticalViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout tabletTabsLayout;
    private ImageView userIcon;
    private View userIconBorder;
    /**
     * Holds the one dialog on screen: the notification and the no-network dialogs both dismiss
     * whatever this holds before replacing it, and their buttons dismiss through this field.
     */
    private AlertDialog dialog;
    private ReconnectionView reconnectionView;
    /**
     * Indicator inside the live tab's view, looked up in initViews; it stays null when the config
     * has no live tab.
     */
    private View liveIndicatorView;
    /**
     * Vote tab title plus the two texts voteBlinkRunnable alternates on it: the configured caption
     * and the R.string.open text.
     */
    private TextView voteTitleView;
    private String voteCaption;
    private String openText;

    /**
     * Title colors for the selected and unselected tab state; read in onCreate before initViews
     * builds any tab view.
     */
    private int selectedTabColor = 0;
    private int unselectedTabColor = 0;
    private int defaultTabTextColor;
    /**
     * Becomes false only in GP_MGP_DR builds whose stored config URL differs from the first URL
     * listed in onCreate; other flavors keep true. It is copied to RMApplication.isPrimaryConfig
     * and sent to React as is_gp.
     */
    private boolean primaryConfig = true;

    /**
     * readConfig adds exactly one fragment per entry of tabs, in the same order, so index i is tab
     * i, fragment i and pager page i at once.
     */
    private List<Fragment> tabFragments = new ArrayList<>();
    private List<AppSettings.Tab> tabs;
    /**
     * Cells LatestFragment shows: page 0 history goes to the front, older pages are appended, and
     * elements published live are inserted at index 0 (or at a computed offset on ITV_RACING).
     */
    private List<GridCell> gridCells = new GridCellsList<>();
    /**
     * Latest events sorted oldest first; subscribe(page) reads from the end, so page 0 always
     * means the newest event.
     */
    private List<Event> latestEvents = new ArrayList<>();
    /**
     * Elements taken out of 24-plus events and held until an older event's end time places them;
     * getEventElements fills and drains it.
     */
    private List<Element> pendingElements = new ArrayList<>();

    /**
     * Number of events back from the newest that have been loaded. loadMore raises it for the next
     * page, and onEventPublished raises it too so the count still points at the same events after
     * a new one is appended.
     */
    private int historyPage = 0;
    /**
     * Last target received; it is not cleared after use, so handleDeepLinkWithDelay can replay the
     * same link once LViS has events.
     */
    private String deepLink;
    /**
     * Shared by voteBlinkRunnable and handleDeepLinkWithDelay; stopOpenVoteTimer calls
     * removeCallbacksAndMessages(null), which also drops a deep-link retry still waiting on it.
     */
    private Handler handler = new Handler();
    private OrientationManager orientationManager;

    /**
     * Which text the vote title shows right now; each blink tick flips it.
     */
    public boolean voteOpenBlinking = false;
    /**
     * Pager index of the music tab, set in readConfig; -1 when the config has none, and
     * getAppleMusicFragment then returns null.
     */
    private int musicTabPosition = -1;
    /**
     * Page index last reported to the React bridge; isLatestTabActive and isLiveTabActive compare
     * it with 0 and 1.
     */
    private int currentScreen = 0;

    /**
     * True from onResume until onPause; handleDeepLink and showSSTOFragment do nothing while it is
     * false.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes any LViS session still open from an earlier instance, so initLViS below opens a
        // fresh one.
        LViS.getInstance().close();

        //if config missing -> restart app
        if (AppSettings.isEmpty() || tabFragments.size() > 0 && !tabFragments.get(0).isAdded()) {
            // Hands over to SplashActivity and finishes; the return keeps the rest of onCreate
            // from running without tabs to build.
            restart();
            return;
        }

        // Tablets are locked to landscape and phones to portrait; the tablet branches below
        // (vertical pager, tablet tab list) assume this.
        if (RMApplication.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_home);

        // For these flavors the layout holds both header variants, and only the one matching the
        // device class stays visible.
        if (Flavors.isXF_DR() || Flavors.isDOI() || Flavors.isSOTF()) {
            findViewById(R.id.header_layout_phone).setVisibility(RMApplication.isTablet ? View.GONE : View.VISIBLE);
            findViewById(R.id.header_layout_tablet).setVisibility(RMApplication.isTablet ? View.VISIBLE : View.GONE);
        }

        selectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabTextSelected);
        unselectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabText);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        userIconBorder = findViewById(R.id.user_icon_border);

        if (Flavors.isGP_MGP_DR()) {
            // Only the first URL is used: a stored config URL equal to it marks the primary
            // config, and any other stored value switches to the secondary sponsor logo and
            // background.
            String urls[] = "https://config.example/app-static/config-prod.json|https://config.example/app-static/config-secondary.json".split(Pattern.quote("|"));
            primaryConfig = PrefsTools.readString("key_project_config_url").equals(urls[0]);

            RMApplication.isPrimaryConfig = primaryConfig;
            ((ImageView) findViewById(R.id.sponsor_logo)).setImageResource(primaryConfig ? R.drawable.header_sponsor_logo : R.drawable.header_sponsor_logo_secondary);

            // Tapping the avatar border clears the stored config URL and restarts through
            // SplashActivity.
            userIconBorder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsTools.writeString("key_project_config_url", "");
                    restart();
                }
            });

            if (!primaryConfig) {
                findViewById(R.id.home_container).setBackgroundResource(R.drawable.home_background_secondary);
            }
        }

        reconnectionView = (ReconnectionView) findViewById(R.id.reconnection_view);
        // Order matters here: readConfig needs tabs, initViews needs the fragments and tab
        // positions that readConfig sets, and the LViS callbacks from initLViS look those
        // fragments up.
        tabs = AppSettings.getTabs();
        readConfig();
        initViews();
        initLViS();
        setUserAvatar();
        // Runs the launch intent through the same path as later intents, so a target extra that
        // started the activity is opened too.
        onNewIntent(getIntent());
        listenToScreenOrientation();

        //analytics
        LocalBroadcastManager.getInstance(this).registerReceiver(analyticsReceiver, new IntentFilter("ACTION_GOOGLE_ANALYTICS"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Passes each orientation string from the sensor listener to the React bridge when one exists;
     * onDestroy disables the manager again.
     */
    private void listenToScreenOrientation() {
        orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, new OrientationManager.OrientationListener() {
            @Override
            public void onOrientationChange(String screenOrientation) {
                if (RMApplication.reactBridge != null) {
                    RMApplication.reactBridge.sendOrientationChanged(screenOrientation);
                }
            }
        });
        orientationManager.enable();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to the current user first, then to the settings manager for request
        // code 33 with RESULT_OK (the code openMenuItem uses), then to every non-null support
        // fragment, so fragments that started activities get their results.
        User.getCurrentUser().onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 33) {
            TectonicSettingsManager.overrideTectonicSettings(this, data);
        }

        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void restart() {
        // Starts the splash screen with a fade and finishes this instance, so the old home screen
        // does not stay on the back stack.
        startActivity(new Intent(this, SplashActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        MLog.d(logTag, "onNewIntent intent=" + intent);

        // Only intents with a target extra are used. openAnyURI runs 500 ms later on the main
        // looper; links that end in handleDeepLink are ignored until LViS has events and the
        // screen is resumed, and handleDeepLinkWithDelay replays deepLink after LViS init for that
        // case.
        if (intent != null && intent.hasExtra("target")) {
            deepLink = intent.getStringExtra("target");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openAnyURI(deepLink);
                }
            }, 500);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Registered only while resumed, so notification dialogs appear only on a visible screen;
        // onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("ACTION_RECEIVE_MESSAGE"));

        // Set by the LViS onSettingsChanged callback; the restart waits until the next resume,
        // after the current LViS session is closed.
        if (PrefsTools.readString("key_need_to_restart").equals(String.valueOf(true))) {
            LViS.getInstance().close();
            restart();
        }

        // A pending grid reset clears the LatestFragment tag and writes the flag back to false, so
        // it runs once per request.
        if (PrefsTools.readString("key_reset_grid").equals(String.valueOf(true)) && getLatestFragment() != null) {
            getLatestFragment().setTag(null);
            PrefsTools.writeString("key_reset_grid", String.valueOf(false));
        }

        //GA
        if (viewPager != null) {
            // The page numbers are fixed here (0 grid, 1 live, 4 explore) rather than taken from
            // tab types; any other page sends no view event on resume.
            if (viewPager.getCurrentItem() == 0) {
                RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
            } else if (viewPager.getCurrentItem() == 1) {
                if (!Flavors.isSOTF()) RMApplication.globalTracker.trackEvent(GATracker.Category.LIVE, GATracker.Action.VIEW, getLiveEventLabel());
            } else if (viewPager.getCurrentItem() == 4) {
                RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.VIEW);
            }
        }

        if (!Flavors.isDOI()) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.HEADER_AD, GATracker.Action.IMPRESSION);
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the register in onResume, so no dialog is
        // built for a paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        resumed = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MLog.d(logTag, "onDestroy");
        // The manager is null when onCreate left early through restart.
        if (orientationManager != null) orientationManager.disable();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsReceiver);
    }

    private void readConfig() {
        // The positions are static, so they are reset before each scan; a config without a live or
        // vote tab leaves -1, which later code treats as no such tab.
        liveTabPosition = voteTabPosition = -1;
        for (int i = 0; i < tabs.size(); i ++) {
            AppSettings.Tab tab = tabs.get(i);

            // Each case adds exactly one fragment, which keeps tabFragments the same length and
            // order as tabs.
            switch (tab.type) {
                case "latest":
                    tabFragments.add(new LatestFragment());
                    break;
                case "live":
                    LiveFragment liveFragment = new LiveFragment();
                    tabFragments.add(liveFragment);
                    liveTabPosition = i;
                    break;
                case "vote":
                    Fragment voteFragment;
                    if (Flavors.isGP_MGP_DR() || Flavors.isXF_DR()) {
                        voteFragment = new EvratoVoteFragment();
                        ((EvratoVoteFragment) voteFragment).setStateListener(new Observer() {
                            @Override public void update(Observable observable, final Object state) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == EvratoVoteFragment.State.Open) {
                                            startOpenVoteTimer();
                                        } else {
                                            stopOpenVoteTimer();
                                        }
                                    }
                                });
                            }
                        });
                    } else if (Flavors.isXF_UK()) {
                        voteFragment = new TectonicVoteFragment();
                    } else {
                        voteFragment = new VoteFragment();
                    }
                    tabFragments.add(voteFragment);
                    voteTabPosition = i;
                    break;
                case "shop":
                    tabFragments.add(new ShopFragment());
                    break;
                case "game":
                    tabFragments.add(TextFragment.newInstance("Game"));
                    break;
                case "more":
                    // GT_DK, GP_MGP_DR and SOTF use MoreMenuFragment; every other flavor uses
                    // MenuFragment.
                    tabFragments.add(Flavors.isGT_DK() || Flavors.isGP_MGP_DR() || Flavors.isSOTF() ? new MoreMenuFragment() : new MenuFragment());
                    break;
                case "music":
                    musicTabPosition = i;
                    tabFragments.add(AppleMusicFragment.newInstance(false));
                    break;
                case "challenge_results":
                    ChallengeResultsFragment challengeResultsFragment = ChallengeResultsFragment.newInstance();
                    challengeResultsFragment.setIsTablet(RMApplication.isTablet);
                    tabFragments.add(challengeResultsFragment);
                    break;
                default:
                    // Any unknown tab type becomes a web view of the tab's webviewUrl with the
                    // shared user agent.
                    tabFragments.add(SimpleWebViewFragment.newInstance(tab.webviewUrl, WebViewHelper.getUserAgentIfAvailable()));
                    break;
            }
        }
    }

    private void initViews() {
        if (RMApplication.isTablet) {
            // On tablets the phone tab bar is hidden and the tablet tab list, its shadow and
            // divider are shown instead.
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            findViewById(R.id.tab_layout_shadow_tablet).setVisibility(View.VISIBLE);
            findViewById(R.id.tablet_tabs_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tablet_tabs_divider).setVisibility(View.VISIBLE);

            ImageView background = (ImageView) findViewById(R.id.header_background);
            if (background != null) {
                background.setImageResource(R.drawable.header_background_tablet);
            }
        } else {
            if (Flavors.isSOTF()) {
                View headerLayout = findViewById(R.id.header_layout);
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Header height follows screen width at 6.5 to 1: a 1080 px wide screen gives
                // (int) 166.15 = 166 px.
                headerLayout.getLayoutParams().height = (int) (screenWidth / 6.5F);
            }
        }

        // Both tab UIs are built on every device, including the hidden one; initPager must run
        // first because both use viewPager.
        initPager();
        initPhoneTabsLayout();
        initTabletTabsLayout();

        if (liveTabPosition != -1) {
            // This lookup needs the tab views built just above; the indicator comes from the
            // tablet child on tablets and from the phone tab's custom view on phones.
            liveIndicatorView = RMApplication.isTablet ? tabletTabsLayout.getChildAt(liveTabPosition).findViewById(R.id.indicator) : tabLayout.getTabAt(liveTabPosition).getCustomView().findViewById(R.id.indicator);
        }
        if (voteTabPosition != -1) {
            voteTitleView = RMApplication.isTablet ? (TextView) tabletTabsLayout.getChildAt(voteTabPosition).findViewById(R.id.title) : (TextView) tabLayout.getTabAt(voteTabPosition).getCustomView().findViewById(R.id.title);
            // Caption kept so stopOpenVoteTimer and the blink can put the configured title back.
            voteCaption = tabs.get(voteTabPosition).caption;
        }
        openText = getResources().getString(R.string.open);
        defaultTabTextColor = ContextCompat.getColor(this, R.color.colorBottomTabText);
    }

    private String getBottomTabTypeByPosition(int position) {
        return tabs.get(position).type;
    }

    private void initPager() {
        viewPager = (VerticalViewPager) findViewById(R.id.view_pager);
        // Tablets page vertically; phones page horizontally.
        viewPager.setIsVertical(RMApplication.isTablet);
        // Swiping is off, so only tab taps, openTab and the tab selection calls move the pager.
        viewPager.setPagingEnabled(false);
        // A limit equal to the fragment count keeps every tab fragment alive while off screen.
        viewPager.setOffscreenPageLimit(tabFragments.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                // Page 0 counts as visible for LatestFragment and every other page pauses it; the
                // pager keeps it alive, so its onResume/onPause are called here by hand.
                if (position == 0) {
                    getLatestFragment().onResume();
                } else {
                    getLatestFragment().onPause();
                }

                String type = getBottomTabTypeByPosition(position);
                if ("latest".equals(type)) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
                }
                if (!Flavors.isSOTF() && "more".equals(type)) {
                    type = GATracker.Category.XPLORE;
                }
                // The tab type becomes the category with its first letter upper-cased, for example
                // "latest" gives "Latest"; outside SOTF a "more" tab uses
                // GATracker.Category.XPLORE first. substring(0, 1) needs a type of at least one
                // character.
                String category = type.substring(0, 1).toUpperCase() + type.substring(1);
                RMApplication.globalTracker.trackEvent(GATracker.Category.NAV, category);

                // Only live views carry the open/closed label from getLiveEventLabel.
                if ("live".equals(type)) {
                    RMApplication.globalTracker.trackEvent(category, GATracker.Action.VIEW, getLiveEventLabel());
                } else {
                    RMApplication.globalTracker.trackEvent(category, GATracker.Action.VIEW);
                }

                // currentScreen follows the page and is sent to the React bridge as a string
                // index, e.g. page 2 sends "2".
                currentScreen = position;
                if (RMApplication.reactBridge != null) {
                    RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initPhoneTabsLayout() {
        // The adapter takes its count from tabs and its pages from tabFragments, so both lists
        // must stay aligned.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page; the loop then gives each a custom
        // view with caption and icon.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }

        if (Flavors.isITV_RACING()) {
            // A Y scale of -1 flips the whole bar upside down, which moves the selected indicator
            // to the other edge; each custom view gets -1 too so icons and text read upright
            // again.
            tabLayout.setScaleY(-1);
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#fb9600"));
            tabLayout.setSelectedTabIndicatorHeight((int) DeviceTools.dpToPx(3));

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).getCustomView().setScaleY(-1);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(final TabLayout.Tab tab) {
                // Selecting a tab moves the pager and closes any menu item screen over it, then
                // applies the selected color and selected icon.
                viewPager.setCurrentItem(tab.getPosition());
                closeMenuItemFragment();

                ((TextView) tab.getCustomView().findViewById(R.id.title)).setTextColor(selectedTabColor);

                Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon)).into(
                        (ImageView) tab.getCustomView().findViewById(R.id.icon));
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView) tab.getCustomView().findViewById(R.id.title)).setTextColor(unselectedTabColor);

                Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).icon)).into(
                        (ImageView) tab.getCustomView().findViewById(R.id.icon));
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab still closes a menu item screen opened over it, so tapping the
                // current tab returns to its content.
                closeMenuItemFragment();

                ((TextView) tab.getCustomView().findViewById(R.id.title)).setTextColor(selectedTabColor);

                Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon)).into(
                        (ImageView) tab.getCustomView().findViewById(R.id.icon));
            }
        });

        // currentScreen is set on the down event, before the click is processed
        LinearLayout tabsContainer = (LinearLayout) tabLayout.getChildAt(0);
        // The first child of TabLayout holds the tab views; each gets its index as tag so the
        // touch listener can read it.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View child = tabsContainer.getChildAt(i);
            child.setTag(i);

            child.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // currentScreen is updated on the down event only when a React bridge exists.
                    // Returning false leaves the touch unconsumed, so the normal click still
                    // selects the tab.
                    if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                        int position = (Integer) v.getTag();
                        if (RMApplication.reactBridge != null) {
                            currentScreen = position;
                            RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
                        }
                    }
                    return false;
                }
            });
        }

        // Selecting tab 0 after the listener is attached gives it the selected color and icon,
        // through onTabSelected or onTabReselected depending on whether it was already selected.
        tabLayout.getTabAt(0).select();
    }

    private void initTabletTabsLayout() {
        tabletTabsLayout = (LinearLayout) findViewById(R.id.tablet_tabs_layout);
        // Cleared first so the list always holds exactly one view per tab.
        tabletTabsLayout.removeAllViews();
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_height);

        for (int i = 0; i < tabs.size(); i ++) {
            final View tabView = getLayoutInflater().inflate(R.layout.view_tab_tablet, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    tabHeight
            );
            lp.gravity = Gravity.CENTER;
            tabView.setLayoutParams(lp);
            // Fills caption, font and plain icon; selectTabletTab later switches the icon to the
            // selected one.
            setTabletTabInfo(tabView, tabs.get(i));
            tabletTabsLayout.addView(tabView);

            final int tabIndex = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap highlights the tab, moves the pager to this view's index (equal to
                    // tabIndex) and closes any menu item screen; currentScreen changes only when a
                    // React bridge exists.
                    selectTabletTab(tabIndex);
                    viewPager.setCurrentItem(tabletTabsLayout.indexOfChild(tabView));
                    closeMenuItemFragment();

                    if (RMApplication.reactBridge != null) {
                        currentScreen = tabIndex;
                        RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
                    }
                }
            });
        }

        if (tabletTabsLayout.getChildCount() > 0) {
            // callOnClick runs the first tab's listener, so the initial selection takes the same
            // path as a tap; with no tabs nothing is selected.
            tabletTabsLayout.getChildAt(0).callOnClick();
        }
    }

    private void selectTabletTab(int position) {
        // Exactly one child gets the selected state, color and selected icon; all others are
        // reset. A position outside the list leaves every tab unselected.
        for (int i = 0; i < tabletTabsLayout.getChildCount(); i++) {
            View child = tabletTabsLayout.getChildAt(i);
            if (child != null) {
                if (i == position) {
                    child.setSelected(true);
                    ((TextView) child.findViewById(R.id.title)).setTextColor(selectedTabColor);

                    ImageView imageView = (ImageView) tabletTabsLayout.getChildAt(position).findViewById(R.id.icon);
                    Picasso.with(this).load(UrlTools.fixUrl(getTabs().get(position).selected_icon)).into(imageView);
                } else {
                    tabletTabsLayout.getChildAt(i).setSelected(false);
                    ((TextView) tabletTabsLayout.getChildAt(i).findViewById(R.id.title)).setTextColor(unselectedTabColor);

                    ImageView imageView = (ImageView) tabletTabsLayout.getChildAt(i).findViewById(R.id.icon);
                    Picasso.with(this).load(UrlTools.fixUrl(getTabs().get(i).icon)).into(imageView);
                }
            }
        }
    }

    private void setTabletTabInfo(final View layout, final AppSettings.Tab tab) {
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(tab.caption);
        FontTools.setFont(this, title, getString(R.string.fontBottomTabText));

        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        Picasso.with(this).load(UrlTools.fixUrl(tab.icon)).into(imageView);
    }

    /** GA **/
    public String getLiveEventLabel() {
        // The last live event in LViS order decides the label: ACTIVE gives "open", any other
        // state or no live event at all gives "closed".
        List<Event> liveEvents = getLiveEvents();
        Event event = liveEvents.size() > 0 ? liveEvents.get(liveEvents.size() - 1) : null;
        return event != null && event.getState() == Event.State.ACTIVE ? "open" : "closed";
    }

    /**
     * Treats the last tab as the more tab. With 5 tabs and the pager on 1, isSelected true
     * highlights tab 4, restores tab 1 and sets currentScreen 4; false does the reverse and sets
     * it back to 1. The pager itself does not move, and when the pager is already on the last tab
     * both writes hit the same tab and the second wins.
     */
    private void changeMoreMenuTabSelection(boolean isSelected) {
        int selectedColor = isSelected ? selectedTabColor : unselectedTabColor;
        int unselectedColor = isSelected ? unselectedTabColor : selectedTabColor;

        int moreTabPosition = tabs.size() - 1;
        int previousTabPosition = viewPager.getCurrentItem();

        if (RMApplication.isTablet) {
            TextView moreTextView = ((TextView) tabletTabsLayout.getChildAt(moreTabPosition).findViewById(R.id.title));
            moreTextView.setTextColor(selectedColor);

            TextView previousTextView = ((TextView) tabletTabsLayout.getChildAt(previousTabPosition).findViewById(R.id.title));
            previousTextView.setTextColor(unselectedColor);

            Picasso.with(this).load(UrlTools.fixUrl(isSelected ? getTabs().get(moreTabPosition).selected_icon : getTabs().get(moreTabPosition).icon)).into(
                    (ImageView) tabletTabsLayout.getChildAt(moreTabPosition).findViewById(R.id.icon));

            Picasso.with(this).load(UrlTools.fixUrl(isSelected ? getTabs().get(previousTabPosition).icon : getTabs().get(previousTabPosition).selected_icon)).into(
                    (ImageView) tabletTabsLayout.getChildAt(previousTabPosition).findViewById(R.id.icon));
        } else {
            TabLayout.Tab moreTab = tabLayout.getTabAt(moreTabPosition);
            ((TextView) moreTab.getCustomView().findViewById(R.id.title)).setTextColor(selectedColor);

            TabLayout.Tab previousTab = tabLayout.getTabAt(previousTabPosition);
            ((TextView) previousTab.getCustomView().findViewById(R.id.title)).setTextColor(unselectedColor);

            Picasso.with(this).load(UrlTools.fixUrl(isSelected ? getTabs().get(moreTabPosition).selected_icon : getTabs().get(moreTabPosition).icon)).into(
                    (ImageView) tabLayout.getTabAt(moreTabPosition).getCustomView().findViewById(R.id.icon));

            Picasso.with(this).load(UrlTools.fixUrl(isSelected ? getTabs().get(previousTabPosition).icon : getTabs().get(previousTabPosition).selected_icon)).into(
                    (ImageView) tabLayout.getTabAt(previousTabPosition).getCustomView().findViewById(R.id.icon));
        }

        currentScreen = isSelected ? moreTabPosition : previousTabPosition;
        if (RMApplication.reactBridge != null) {
            RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
        }
    }

    /**
     * Pager adapter over the shared lists; it builds no fragments of its own.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the phone tab's custom view with caption, font and plain icon; Picasso loads the
         * icon asynchronously, so it may appear after the tab does.
         */
        View getTabView(final int position) {
            FrameLayout layout = (FrameLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.view_tab_phone, null);

            TextView titleView = (TextView) layout.findViewById(R.id.title);
            titleView.setText(getTabs().get(position).caption);
            FontTools.setFont(HomeActivity.this, titleView, getString(R.string.fontBottomTabText));

            ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
            Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(position).icon)).into(iconView);

            return layout;
        }

        @Override
        public Fragment getItem(final int pos) {
            // Returns the fragment that readConfig created for this index, so each page keeps one
            // fragment instance.
            return getTabFragments().get(pos);
        }

        @Override
        public int getCount() {
            return getTabs().size();
        }

    }

    private AppleMusicFragment getAppleMusicFragment() {
        // The cast holds because readConfig puts an AppleMusicFragment at musicTabPosition.
        return musicTabPosition != -1 ? ((AppleMusicFragment) tabFragments.get(musicTabPosition)) : null;
    }

    private void initLViS() {
        // With no connection a retry dialog is shown; its button calls initLViS again, which
        // repeats the check.
        if (!NetworkTools.isConnected(this)) {
            showNoNetworkError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initLViS();
                }
            });
            return;
        }

        MLog.d(logTag, "LViS open");

        LViS.getInstance().open(new LViSObserver() {
            @Override
            public void onInit(boolean isReinit) {
                MLog.d(logTag, "LViS onInit reinit=" + isReinit);

                // First init only: load and sort latest events, set up leaderboards, subscribe the
                // newest page, hand the newest vote and live events to their fragments, schedule
                // the deep-link retry and start the music fragment on the main thread.
                if (!isReinit) {
                    latestEvents = getLatestEvents();

                    /** leaderboards **/
                    Leaderboard.init();

                    // Subscribing reads latestEvents filled just above; handleDeepLinkWithDelay
                    // comes after so events exist when its retry runs.
                    subscribeToLatestEvents();
                    setVoteEvent();
                    setLiveEvent();

                    handleDeepLinkWithDelay();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppleMusicFragment fragment = getAppleMusicFragment();
                            if (fragment != null) fragment.start();
                        }
                    });
                }

                // A first init starts the voting flow; a reinit only reports the restored
                // connection to the vote fragment.
                EvratoVoteFragment voteFragment = getEvratoVoteFragment();
                if (voteFragment != null) {
                    if (!isReinit) {
                        voteFragment.startVotingFlow();
                    } else {
                        voteFragment.connectionChanged(true);
                    }
                }

                // Both a first init and a reinit close the reconnection overlay.
                reconnectionView.close();
            }

            @Override public void onScheduleReinit(long backoffMillis) {
                MLog.d(logTag, "LViS onScheduleReinit backoffMillis=" + backoffMillis);
                // The overlay gets the backoff so it can show how long until the next attempt; the
                // vote fragment is told the connection dropped.
                reconnectionView.show(backoffMillis);

                EvratoVoteFragment voteFragment = getEvratoVoteFragment();
                if (voteFragment != null) {
                    voteFragment.connectionChanged(false);
                }
            }

            @Override
            public void onEventPublished(final Event event) {
                MLog.d(logTag, "LViS onEventPublished event=" + event.getName());
                // Vote and live events refresh their fragments; any other event is appended as the
                // newest latest event and subscribed as page 0. historyPage goes up by one so
                // paging keeps its place: with 5 events and historyPage 2, the next loadMore reads
                // 5-1-3 = 1; after a sixth event historyPage is 3 and the next loadMore reads
                // 6-1-4 = 1 again.
                if (LViSBridge.isVoteEvent(event)) {
                    setVoteEvent();
                } else if (LViSBridge.isLiveEvent(event)) {
                    setLiveEvent();
                } else {
                    latestEvents.add(event);
                    historyPage ++;
                    subscribe(0);
                }
            }

            @Override
            public void onSettingsChanged() {
                // Only marks the restart; onResume performs it the next time the screen comes
                // forward.
                PrefsTools.writeString("key_need_to_restart", String.valueOf(true));
            }
        });
    }

    /** LATEST EVENT **/
    public List<Event> getLatestEvents() {
        // The result is sorted so the newest event is last, which subscribe and getEventElements
        // rely on.
        List<Event> allEvents = LViS.getInstance().getAllEvents();
        List<Event> latestEvents = new ArrayList<>();

        for (Event event : allEvents) {
            if (LViSBridge.isLatestEvent(event)) {
                latestEvents.add(event);
            }
        }

        sortLatestEventsByDuration(latestEvents);

        return latestEvents;
    }

    private void sortLatestEventsByDuration(List<Event> latestEvents) {
        Collections.sort(latestEvents, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                // The sort key is in seconds: end time for 24-plus events (now when endAt is 0 or
                // less), start time for others. Ascending order puts a key of 100 before one of
                // 250, so the newest event ends up last.
                long lhsEndAt = lhs.getEndAt() > 0 ? lhs.getEndAt() : System.currentTimeMillis() / 1000;
                long rhsEndAt = rhs.getEndAt() > 0 ? rhs.getEndAt() : System.currentTimeMillis() / 1000;

                return (int)((LViSBridge.isLatest24PlusEvent(lhs) ? lhsEndAt : lhs.getStartAt()) - (LViSBridge.isLatest24PlusEvent(rhs) ? rhsEndAt : rhs.getStartAt()));
            }
        });
    }

    /** LIVE EVENT **/
    public List<Event> getLiveEvents() {
        // Events keep LViS order; callers take the last one as the current live event.
        List<Event> allEvents = LViS.getInstance().getAllEvents();
        List<Event> liveEvents = new ArrayList<>();
        for (Event event : allEvents) {
            if (LViSBridge.isLiveEvent(event)) {
                liveEvents.add(event);
            }
        }
        return liveEvents;
    }

    /** VOTE EVENT **/
    public List<Event> getVoteEvents() {
        // Events keep LViS order; setVoteEvent takes the last one as the current vote.
        List<Event> allEvents = LViS.getInstance().getAllEvents();
        List<Event> voteEvents = new ArrayList<>();
        for (Event event : allEvents) {
            if (LViSBridge.isVoteEvent(event)) {
                voteEvents.add(event);
            }
        }
        return voteEvents;
    }

    /** GRID METHODS **/
    public List<GridCell> getGridCells() {
        return gridCells;
    }

    private void subscribeToLatestEvents() {
        MLog.d(logTag, "subscribeToLatestEvents latestEvents=" + latestEvents.size());

        if (!subscribe(0)) { //if there aren't any latest events
            notifyNoData();
        }
    }

    private void setLiveEvent() {
        LiveFragment fragment = getLiveFragment();
        if (fragment != null) {
            List<Event> liveEvents = getLiveEvents();
            // The newest live event, or null when there is none; null is passed on to the fragment
            // as well.
            Event event = liveEvents.size() > 0 ? liveEvents.get(liveEvents.size() - 1) : null;

            fragment.setEvent(event);
        }
    }

    private void setVoteEvent() {
        EvratoVoteFragment fragment = getEvratoVoteFragment();
        if (fragment != null) {
            List<Event> voteEvents = getVoteEvents();
            // The newest vote event, or null when there is none, goes to the vote fragment; only
            // EvratoVoteFragment tabs get it.
            Event event = voteEvents.size() > 0 ? voteEvents.get(voteEvents.size() - 1) : null;

            fragment.setEvent(event);
        }
    }

    public boolean loadMore() {
        MLog.d(logTag, "loadMore");
        // Moves to the next older page and steps back again when none exists: with 3 events and
        // historyPage 2, page 3 fails and historyPage returns to 2.
        historyPage ++;
        boolean canLoadMore = subscribe(historyPage);
        if (!canLoadMore) historyPage--;

        return canLoadMore;
    }

    public boolean subscribe(int page) {
        List<Event> events = latestEvents;

        // Pages count back from the newest: with 5 events page 0 reads index 4, page 4 reads index
        // 0, and page 5 reads nothing and returns false.
        if (events.size() - page > 0) {
            subscribe(page, events.get(events.size() - 1 - page));
            return true;
        } else {
            //there are no more events to subscribe
            MLog.d(logTag, "no more events to subscribe");
            return false;
        }
    }

    private void subscribe(final int page, final Event event) {
        MLog.d(logTag, "subscribe page=" + page + " event=" + event.getName());
        LViS.getInstance().subscribe(event, new ResultCallback() {
            @Override public void onSuccess(final Object result) {
                // Runs after subscribe succeeds. Page 0 cells go in front because they are the
                // newest; any other page holds older events, so its cells are appended.
                List<Element> elements = getEventElements(page, event);
                List<GridCell> newCells = GridHelper.wrapHistoryElements(event, elements);

                if (page == 0) {
                    gridCells.addAll(0, newCells);
                } else {
                    gridCells.addAll(newCells);
                }

                MLog.d(logTag, "subscribed event=" + event.getName() + " history=" + elements.size() + " gridCells=" + gridCells.size());

                // The grid is refreshed with needMoreData true, then listen attaches live
                // callbacks for this event.
                notifyGrid(true);
                listen(event);
            }

            @Override public void onFailed(String error) {
                MLog.d(logTag, "onFailed error=" + error);
                // A failed subscribe shows the error as a toast and still refreshes the grid
                // through notifyNoData.
                onError(error);
                notifyNoData();
            }
        });
    }

    private List<Element> getEventElements(int page, Event event) {
        //get previous event or current if previous isn't available
        List<Event> events = latestEvents;
        // The event just older than this page's event: with 5 events and page 0 this is index 3.
        // When page + 2 is more than the count there is no older event, and the event itself is
        // used.
        Event previousEvent = events.size() >= page + 2 ? events.get(events.size() - 2 - page) : event;

        // End time in seconds, or now when the older event has no end time yet.
        long previousEventEndAt = previousEvent.getEndAt() > 0 ? previousEvent.getEndAt() : System.currentTimeMillis() / 1000;
        boolean isLatest24PlusEvent = LViSBridge.isLatest24PlusEvent(event);
        List<Element> currentEventElements = event.getHistory();

        // A 24-plus event's own history is moved into pendingElements and the list from getHistory
        // is emptied, so its elements appear only where the filter below places them.
        if (isLatest24PlusEvent) {
            pendingElements.addAll(currentEventElements);
            currentEventElements.clear();
        }

        List<Element> previousEventElements = new ArrayList<>();
        // Pending elements published after the older event ended move into this page; others wait
        // for later pages. With an older end of 1000, elements at 1200 and 900 give 1200 now and
        // keep 900 pending.
        for (Element element : pendingElements) {
            if (element.getPublishedAt() > previousEventEndAt) {
                previousEventElements.add(element);
            }
        }

        currentEventElements.addAll(previousEventElements);
        pendingElements.removeAll(previousEventElements);

        // Newest first by published time, e.g. 1200 before 900.
        Collections.sort(currentEventElements, new Comparator<Element>() {
            @Override
            public int compare(Element lhs, Element rhs) {
                return (int)(rhs.getPublishedAt() - lhs.getPublishedAt());
            }
        });

        return currentEventElements;
    }

    private void listen(final Event event) {
        event.registerCallback(new Event.Callback() {
            @Override
            public void onUpdated() {

            }

            @Override public void onStateChanged(Event.State state) {

            }

            @Override
            public void onElementPublished(final Element element) {
                // Event callbacks may arrive off the main thread, and gridCells is read by the UI,
                // so every change here runs through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d(logTag, "event=" + event.getName() + " onElementPublished element=" + element.getClass().getSimpleName());

                        GridCell newCell = GridHelper.wrapPublishedElement(event, element);

                        //don't add duplicates
                        if (!gridCells.contains(newCell)) {
                            // On ITV_RACING the insert index comes from GridHelper; on other
                            // flavors new cells always go to the top.
                            int indexOffset = Flavors.isITV_RACING() ? GridHelper.findShiftValuePublishedElement(gridCells, element) : 0;
                            gridCells.add(indexOffset, newCell);

                            notifyGrid(false);
                        }

                        // A promo element also opens the SSTO overlay, subject to the checks in
                        // showSSTOFragment, whether or not its cell was new.
                        if (LViSBridge.isSSTOPromoElement(element)) {
                            showSSTOFragment(element);
                        }
                    }
                });
            }

            @Override
            public void onElementUpdated(final Element element) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d(logTag, "event=" + event.getName() + " onElementUpdated element=" + element.getClass().getSimpleName());
                        getLatestFragment().update(event, element);
                    }
                });
            }

            @Override
            public void onElementRevoked(final Element element) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d(logTag, "event=" + event.getName() + " onElementRevoked element=" + element.getClass().getSimpleName());

                        // Stays -1 when no cell matches, and closeActiveDetailElement then uses 0.
                        int indexOfRevokedElement = -1;

                        for (GridCell cell : gridCells) {
                            if (cell.getElement().getId() == element.getId()) {
                                // The index is read before removal and the loop breaks right after
                                // it, so the for-each never advances its iterator past a
                                // structural change, which would throw
                                // ConcurrentModificationException.
                                indexOfRevokedElement = gridCells.indexOf(cell);
                                gridCells.remove(cell);

                                if (LViSBridge.isSSTOElement(cell.getElement())) {
                                    removeSSTOFragment();
                                }

                                if (LViSBridge.isGTLElement(cell.getElement())) {
                                    removeGTLFragment();
                                }
                                break;
                            }
                        }

                        // The grid is refreshed even when no cell matched the revoked element.
                        notifyGrid(true);

                        //close open element if it is opened
                        if (getLatestFragment() != null && getLatestFragment().getActiveElementId() == element.getId()) {
                            closeActiveDetailElement(indexOfRevokedElement);
                        }
                    }
                });
            }
        });
    }

    private void closeActiveDetailElement(final int indexOfRevokedElement) {
        final LatestFragment latestFragment = getLatestFragment();
        // Phones only close the detail; tablets also open another element.
        latestFragment.closeDetailFragment();

        if (RMApplication.isTablet) {
            if (!isFinishing()) {
                // Shows the element just before the revoked one: index 3 gives 2, and index 0 or
                // -1 gives 0.
                final int prayNavPageIndex = indexOfRevokedElement > 0 ? indexOfRevokedElement - 1 : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The 500 ms delay runs after closeDetailFragment, before the next detail
                        // opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                latestFragment.showNextDetailElementForTablet(prayNavPageIndex);
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    private void notifyNoData() {
        MLog.d(logTag, "notifyNoData");
        notifyGrid(true);
    }

    /**
     * The refresh runs on the main thread; it needs a latest tab, because getLatestFragment
     * returns null without one.
     */
    private void notifyGrid(final boolean needMoreData) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                getLatestFragment().notifyGrid(needMoreData);
            }
        });
    }

    /** ERROR HANDLING **/
    private void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The application context is used, so the toast does not depend on this activity
                // being shown.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message needs both a body and a target, and the activity must not be finishing;
            // the title may be null.
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("body");
            final String target = intent.getStringExtra("target");

            if (message != null && target != null && !isFinishing()) {
                showNotificationMessage(title, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in deepLink before opening, so a later replay of deepLink uses
                        // this target.
                        deepLink = target;
                        openAnyURI(deepLink);
                    }
                });
            }
        }
    };

    private BroadcastReceiver analyticsReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Each broadcast records a click in the category carried by the intent.
            RMApplication.globalTracker.trackEvent(intent.getStringExtra("GOOGLE_ANALYTICS_CATEGORY"), GATracker.Action.CLICK);
        }
    };

    private void showNotificationMessage(final String title, final String text, final View.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces any dialog already on screen, so only one is visible at a time.
                if (dialog != null) dialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                // Not cancelable: the only ways out are the OK and cancel buttons.
                builder.setCancelable(false);

                final View dialogView = inflater.inflate(R.layout.dialog_notification, null);
                TextView titleView = (TextView) dialogView.findViewById(R.id.title);
                TextView textView = (TextView) dialogView.findViewById(R.id.text);
                Button okButton = (Button) dialogView.findViewById(R.id.ok);
                Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);

                titleView.setText(title);
                textView.setText(text);
                okButton.setText(R.string.ok);

                FontTools.setFont(HomeActivity.this, titleView, getString(R.string.fontPopupNotificationTitle));
                FontTools.setFont(HomeActivity.this, textView, getString(R.string.fontPopupNotificationText));
                FontTools.setFont(HomeActivity.this, okButton, getString(R.string.fontPopupNotificationButton));
                FontTools.setFont(HomeActivity.this, cancelButton, getString(R.string.fontPopupNotificationButton));

                int startGradientColor = ContextCompat.getColor(HomeActivity.this, R.color.white);
                int endGradientColor = ContextCompat.getColor(HomeActivity.this, R.color.gradient_gold);

                // Only XF_UK gets the gradient title with a matching shadow.
                if (Flavors.isXF_UK()) {
                    ShaderUtils.applyGradientShader(titleView, startGradientColor, endGradientColor);
                    titleView.setShadowLayer(12f, 1f, 1f, endGradientColor);
                }

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK dismisses first and then runs the caller's listener, which opens the
                        // notification target.
                        dialog.dismiss();
                        listener.onClick(v);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                builder.setView(dialogView);
                dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.show();

                // SOTF and GT_DK use the shared width helper; other flavors set the width after
                // show().
                if (Flavors.isSOTF() || Flavors.isGT_DK()) {
                    GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
                } else {
                    // Tablets use a fixed dimension; phones use 92% of the screen width, e.g. 1080
                    // px gives (int) 993.6 = 993 px.
                    int dialogWidth = RMApplication.isTablet
                            ? getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width)
                            : (int) (DeviceTools.getDeviceMetrics(getApplicationContext()).widthPixels * 0.92);
                    dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);

                    if (RMApplication.isTablet) {
                        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                        // On tablets the dialog is moved right by half the tablet tab width.
                        int deltaX = getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2;
                        layoutParams.x += deltaX;
                        dialog.getWindow().setAttributes(layoutParams);
                    }
                }
            }
        });
    }

    /** UI INTERACTIONS **/

    private int scrollAccumulator = 0;
    /**
     * scrollAccumulator sums movement in the current direction; scrollingDown is the direction
     * whose movement is being summed.
     */
    private boolean scrollingDown = true;

    /**
     * Tracks the vertical scroll direction.
     * @param dy - the amount of vertical scrolling
     */
    public void onScrolledVertically(int dy) {
        // detect the scrolling direction changes
        if (scrollAccumulator > 20 && scrollingDown) {
            scrollingDown = false;
            scrollAccumulator = 0;
        } else if (scrollAccumulator < -20 && !scrollingDown) {
            scrollingDown = true;
            scrollAccumulator = 0;
        }

        // Only movement matching the current flag is summed: positive dy while scrollingDown is
        // true, negative while it is false; other movement is ignored.
        if ((scrollingDown && (dy > 0)) || (!scrollingDown && (dy < 0))) {
            scrollAccumulator += dy;
        }

    }

    /** NAVIGATION **/
    private boolean closeDetailFragment() {
        // Phones only: any non-null child fragment of LatestFragment counts as an open detail,
        // which is closed and consumes the back press.
        Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());

        if (!RMApplication.isTablet && currentFragment instanceof LatestFragment) {
            List<Fragment> childFragments = currentFragment.getChildFragmentManager().getFragments();
            if (childFragments != null) {
                for (Fragment fragment : childFragments) {
                    if (fragment != null) {
                        ((LatestFragment) currentFragment).closeDetailFragment();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean closeWebviewHistory() {
        // The fragment is looked up by the pager index in the support manager's fragment list; a
        // web view consumes back while it still has history.
        Fragment fragment = getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem());
        if (fragment instanceof SimpleWebViewFragment) {
            return ((SimpleWebViewFragment) fragment).handleBack();
        }

        return false;
    }

    private boolean closeSSTO() {
        Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        // Only reports whether the SSTO overlay is open on a phone's latest tab; true ends the
        // back chain without closing anything here.
        return !RMApplication.isTablet && currentFragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isSSTOFragmentOpen();
    }

    private void showSSTOFragment(final Element element) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay opens only while resumed, on the latest tab, with the filter closed,
                // and with either no detail open or a detail showing a Data element.
                if (resumed && isLatestTabActive() &&
                        !isFilterOpen() &&
                        getLatestFragment() != null &&
                        (getLatestFragment().getDetailFragment() == null || (getLatestFragment().getDetailFragment() != null && getLatestFragment().getDetailFragment().getElement() instanceof Data))
                        ) {
                    getLatestFragment().showSSTOFragment(element);
                }
            }
        });
    }

    private void removeSSTOFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
                // Removes the overlay only when the latest tab is selected and the overlay is
                // open; otherwise a revoke changes nothing here.
                if (currentFragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isSSTOFragmentOpen()) {
                    getLatestFragment().removeSSTOFragment();
                }
            }
        });
    }

    private boolean closeGTL() {
        Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        // Like closeSSTO, this returns true without acting, and only when the GTL overlay is open
        // and reports it can go back.
        return !RMApplication.isTablet && currentFragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isGTLFragmentOpen() && getLatestFragment().isGTLFragmentCanGoBack();
    }

    private void removeGTLFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
                // Runs on the main thread and only while the latest tab is selected with the GTL
                // overlay open.
                if (currentFragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isGTLFragmentOpen()) {
                    getLatestFragment().removeGTLFragment();
                }
            }
        });
    }

    private boolean isFilterOpen() {
        return getLatestFragment() != null && getLatestFragment().isFilterOpen();
    }

    private boolean closeFilter() {
        Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        // removeFilterFragment's result decides whether the back press was consumed.
        return currentFragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().removeFilterFragment();
    }

    private boolean processShopFragment() {
        Fragment currentFragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        // While the shop tab is selected, entries on the activity back stack are popped one per
        // back press.
        if (currentFragment instanceof ShopFragment &&
                getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    private boolean processAppleMusicFragment() {
        AppleMusicFragment appleMusicFragment = getAppleMusicFragment();
        // The music fragment's own child back stack is popped first; when it is empty, back goes
        // on down the chain.
        if (appleMusicFragment != null && appleMusicFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            appleMusicFragment.getChildFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    private boolean checkShopThankYouPage() {
        // While the thank-you page exists, back is consumed and nothing else happens.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ShopThanksPageFragment.class.getSimpleName());
        return fragment != null;
    }

    private boolean navigationDisabled = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While navigation is disabled every touch is swallowed before reaching any view.
        return navigationDisabled ? false : super.dispatchTouchEvent(ev);
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        navigationDisabled = !navigationEnabled;
    }

    @Override
    public void onBackPressed() {
        //close webview history
        try {
            // Each handler in turn may consume the back press: web view history, a child inside a
            // menu item, the menu item itself (which also removes the more-tab highlight), then
            // the latest-tab overlays, filter and detail, the shop and music stacks. Only when
            // none acts does the activity leave.
            if (!closeWebviewHistory()) {
                if (!closeMenuItemChildFragment()) {
                    if (closeMenuItemFragment()) {
                        changeMoreMenuTabSelection(false);
                    } else {
                        if (!closeGTL() &&
                                !closeSSTO() &&
                                !closeFilter() &&
                                !closeDetailFragment() &&
                                !checkShopThankYouPage() &&
                                !processAppleMusicFragment() &&
                                !processShopFragment()) {
                            // XF_DR finishes on back; other flavors send the task to the
                            // background and keep this activity.
                            if (Flavors.isXF_DR()) {
                                finish();
                            } else {
                                moveTaskToBack(true);
                            }
                        }
                    }
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the chain finishes the activity instead of crashing.
            finish();
        }
    }

    public void onSponsorLogoClick(View view) {
        String url = AppSettings.getString("app_header_click");

        String target = AppSettings.getString("app_header_target");
        // The header link opens inside the app only for target "internal"; any other value,
        // including a missing one, opens it externally.
        if ("internal".equals(target)) {
            UrlTools.openUrlInternally(this, url, R.color.colorPrimary);
        } else {
            UrlTools.openUrlExternally(this, url);
        }

        RMApplication.globalTracker.trackEvent(GATracker.Category.HEADER_AD, GATracker.Action.CLICK);
    }

    public void onEvratoLogoClick(View view) {
        UrlTools.openUrlExternally(this, "http://company.example");
    }

    public void onOpenFilter(View view) {
        getLatestFragment().showFilterFragment();
    }

    public void onCloseFilter(View view) {
        getLatestFragment().removeFilterFragment();
    }

    private void showNoNetworkError(final View.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Replaces any dialog already on screen; the retry button dismisses it and calls
                // the given listener.
                if (dialog != null) dialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                builder.setCancelable(false);

                View dialogView = inflater.inflate(R.layout.dialog_error, null);
                if (Flavors.isITV_RACING()) {
                    ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(R.drawable.dialog_network_error);
                }
                TextView titleView = (TextView) dialogView.findViewById(R.id.title);
                TextView textView = (TextView) dialogView.findViewById(R.id.text);
                Button retryButton = (Button) dialogView.findViewById(R.id.button);

                titleView.setText(R.string.network_error);
                textView.setText(R.string.error_no_internet_connection);
                retryButton.setText(R.string.retry);

                FontTools.setFont(HomeActivity.this, titleView, getString(R.string.fontPopupErrorTitle));
                FontTools.setFont(HomeActivity.this, textView, getString(R.string.fontPopupErrorText));
                FontTools.setFont(HomeActivity.this, retryButton, getString(R.string.fontPopupErrorButton));

                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onClick(v);
                    }
                });

                builder.setView(dialogView);
                dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.show();
                GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
            }
        });
    }

    private void handleDeepLinkWithDelay() {
        // A second attempt after LViS init, since handleDeepLink does nothing while no events are
        // loaded. It runs 2 s after onInit on the UI thread, where openAnyURI changes tabs and
        // fragments.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openAnyURI(deepLink);
            }
        }, 2000);
    }

    private void handleDeepLink() {
        // Checked before posting, so a link arriving while paused is kept in deepLink but not
        // handled until something calls this again.
        if (!resumed) return;

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Nothing happens until LViS has events; handleDeepLinkWithDelay runs again after
                // init for that reason.
                if (TextUtils.isEmpty(deepLink) || (LViS.getInstance().getAllEvents().size() == 0)) return;

                MLog.d(logTag, "handleDeepLink mDeepLink=" + deepLink);

                // The decoded form is written back to deepLink, so a later replay decodes it once
                // more.
                deepLink = Uri.decode(deepLink);
                String appUri = DeepLinksHelper.getAppUri(deepLink);
                final String eventId = DeepLinksHelper.getUrlParameter(deepLink, "eventId");
                final String elementId = DeepLinksHelper.getUrlParameter(deepLink, "elementId");

                Log.d(logTag, "handleDeepLink appUri: " + appUri);

                // Every tab whose uri equals the link's app URI is opened; with duplicate URIs the
                // last match wins.
                for (int i = 0; i < tabs.size(); i++) {
                    if (appUri.equals(tabs.get(i).uri)) {
                        openTab(i);
                    }
                }

                Log.d(logTag, "handleDeepLink elementId=" + elementId);
                Log.d(logTag, "handleDeepLink eventId=" + eventId);

                List<Event> allEvents = LViS.getInstance().getAllEvents();

                // Opening an element needs both ids; with only a tab URI the method ends after
                // switching tabs.
                if ((TextUtils.isEmpty(eventId) || TextUtils.isEmpty(elementId))) return;

                for (final Event event : allEvents) {
                    if (event.getId().equals(eventId)) {
                        Log.d(logTag, "handleDeepLink event found");

                        // Live events are not subscribed or searched; only the event lookup is
                        // logged.
                        if (!LViSBridge.isLiveEvent(event)) {
                            Log.d(logTag, "handleDeepLink subscribe event = " + event.getId());

                            LViS.getInstance().subscribe(event, new ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    Log.d(logTag, "handleDeepLink subscribe onSuccess");

                                    for (final Element element : event.getHistory()) {
                                        // elementId has to be numeric, since Long.valueOf throws
                                        // NumberFormatException otherwise.
                                        if (element.getId() == Long.valueOf(elementId)) {
                                            Log.d(logTag, "handleDeepLink element found");
                                            // The screen may have paused or closed while subscribe
                                            // ran, so the element opens only if it is still
                                            // resumed and LatestFragment is attached.
                                            if (!resumed || isFinishing() || !getLatestFragment().isAdded()) break;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(logTag, "handleDeepLink showElement element=" + element.getId());
                                                    getLatestFragment().showElement(new GridCell(GridCell.Type.Square, event, element));
                                                }
                                            });

                                            break;
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(String error) {
                                    Log.d(logTag, "handleDeepLink onFailed error=" + error);
                                }
                            });
                        } else {
                            Log.d(logTag, "event mode: live");
                        }
                        break;
                    }
                }
            }
        });
    }

    public void openTab(final int position) {
        closeMenuItemFragment();
        // The page change is posted to the pager's queue, so it runs after the menu item fragment
        // pop requested just above.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);
            }
        });

        // The tablet tab list is not linked to the pager, so its highlight is set by hand here;
        // phones update through TabLayout.
        if (RMApplication.isTablet) {
            selectTabletTab(position);
        }
    }

    public void openTab(String tabUri) {
        // An empty or null uri opens nothing; every tab with an equal uri is opened, so the last
        // match wins.
        if (!TextUtils.isEmpty(tabUri)) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabUri.equals(tabs.get(i).uri)) {
                    openTab(i);
                }
            }
        }
    }

    public void openUriWithDeepLink(String uri) {
        // The uri is stored before handling so the delayed replay in handleDeepLinkWithDelay uses
        // it too.
        deepLink = uri;
        handleDeepLink();
    }

    public boolean closeMenuItemChildFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Phones only: when the menu item shows ProfileFragment and that has a child open, back
        // closes its leaderboards and stops there.
        if (!RMApplication.isTablet && currentFragment instanceof MenuItemFragment) {
            List<Fragment> childFragments = currentFragment.getChildFragmentManager().getFragments();
            if (childFragments != null && childFragments.size() > 0 && childFragments.get(0) != null) {
                if (childFragments.get(0) instanceof ProfileFragment) {
                    List<Fragment> profileTabFragments = childFragments.get(0).getChildFragmentManager().getFragments();
                    if (profileTabFragments != null && profileTabFragments.size() > 0 && profileTabFragments.get(0) != null) {
                        ((ProfileFragment) childFragments.get(0)).closeLeaderboards();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isMenuItemFragmentOpen(AppSettings.MenuItem item) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Menu items are matched by caption only, so two items with the same caption count as the
        // same screen.
        return (currentFragment instanceof MenuItemFragment && ((MenuItemFragment) currentFragment).getItem().caption.equals(item.caption));
    }

    public boolean closeMenuItemFragment() {
        try {
            Fragment menuItemFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (menuItemFragment instanceof MenuItemFragment) {
                // Popping the back stack removes the menu item added by openMenuItem; the
                // try/catch keeps a failing pop from escaping callers such as onBackPressed.
                getSupportFragmentManager().popBackStack();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void openAnyURI(String uri) {
        MLog.d(logTag, "openAnyURI: " + uri);
        if (uri == null) return;

        // Any uri starting with /profile opens the profile, whatever follows the prefix; the other
        // fixed paths must match exactly.
        if (uri.startsWith("/profile")) {
            openProfile(null);
        } else if ("/selfie".equals(uri)) {
            openSelfie(null);
        } else if ("/voting-history".equals(uri)) {
            AppSettings.MenuItem item = new AppSettings.MenuItem();
            item.type = "voting-history";
            item.caption = item.type;
            openMenuItem(item);
        } else if ("/voting_help".equals(uri)) {
            // /voting_help and /about only record an analytics event and open nothing.
            RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.VOTING_HELP);
        } else if ("/about".equals(uri)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.ABOUT);
        //a /music sub-path opens inside the music tab, a plain /music URI is handled as a deep link
        } else if (uri.startsWith("/music") && uri.length() > 6 && uri.charAt(6) != '?') {
            AppleMusicFragment appleMusicFragment = getAppleMusicFragment();
            if (appleMusicFragment != null) {
                appleMusicFragment.openChildFragment(uri);
            }
        } else {
            openUriWithDeepLink(uri);
        }
    }

    public void openMenuItem(AppSettings.MenuItem item) {
        // Opening the item that is already on screen does nothing, analytics included.
        if (!isMenuItemFragmentOpen(item)) {
            if (Flavors.isSOTF()) {
                RMApplication.globalTracker.trackEvent(GATracker.Category.MORE, GATracker.Action.CLICK, item.caption);
            }

            if ("external".equals(item.target)) {
                // External items open in another app, using webviewUrl when set and uri otherwise.
                UrlTools.openUrlExternally(this, item.webviewUrl != null ? item.webviewUrl : item.uri);
            } else {
                // Any menu item already shown is popped first, so at most one sits over the tabs.
                closeMenuItemFragment();

                MenuItemFragment fragment = new MenuItemFragment();
                fragment.setItem(item);

                FragmentTransaction tr = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                tr.add(R.id.fragment_container, fragment, MenuItemFragment.class.getSimpleName());
                tr.addToBackStack(null);
                tr.commit();

                fragment.setOnItemClickListener(new MenuItemFragment.OnItemClickListener() {
                    @Override
                    public void onClick(AppSettings.MenuItem item) {
                        if ("tectonic".equals(item.type)) {
                            // Request code 33 is the one onActivityResult passes to the settings
                            // manager.
                            TectonicSettingsManager.openTectonicSettingsApp(HomeActivity.this, 33);
                        }
                    }

                });
            }
        }
    }

    public void openProfile(View view) {
        AppSettings.MenuItem item = new AppSettings.MenuItem();
        item.type = "profile";
        // The caption is set so isMenuItemFragmentOpen can recognise an already open profile.
        item.caption = item.type;
        openMenuItem(item);

        // The profile counts as part of the more tab, so that tab is highlighted too.
        changeMoreMenuTabSelection(true);
    }

    public void openSelfie(View view) {
        RMApplication.globalTracker.trackEvent(GATracker.Category.SELFIE_FILTERS, GATracker.Action.CLICK);

        String selfieUrls = AppSettings.getSelfieFiltersData();

        Intent intent = new Intent(this, SelfieActivity.class);
        // SELFIE_URLS is added only when filter data exists; the other texts are always passed.
        if (!TextUtils.isEmpty(selfieUrls)) intent.putExtra("SELFIE_URLS", selfieUrls);
        intent.putExtra("SELFIE_SHARE_TEXT", AppSettings.getString("selfie_filters_share_text"));
        intent.putExtra("SWIPE_HINT_TEXT", AppSettings.getString("selfie_filters_hint_text"));
        intent.putExtra("SAVE_LABEL_TEXT", AppSettings.getString("selfie_filters_save_label_text"));
        intent.putExtra("SHARE_LABEL_TEXT", AppSettings.getString("selfie_filters_share_label_text"));
        startActivity(intent);
    }

    public LatestFragment getLatestFragment() {
        // Returns the first LatestFragment among the tab fragments, or null when no tab holds one;
        // many callers use the result without a null check.
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof LatestFragment) {
                return ((LatestFragment) fragment);
            }
        }
        return null;
    }

    public LiveFragment getLiveFragment() {
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof LiveFragment) {
                return ((LiveFragment) fragment);
            }
        }
        return null;
    }

    public EvratoVoteFragment getEvratoVoteFragment() {
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof EvratoVoteFragment) {
                return ((EvratoVoteFragment) fragment);
            }
        }
        return null;
    }

    /**
     * Returns the list itself, shared with this activity; changing it changes the tabs the adapter
     * counts.
     */
    public List<AppSettings.Tab> getTabs() {
        return tabs;
    }

    public List<Fragment> getTabFragments() {
        return tabFragments;
    }

    private void setUserAvatar() {
        User.getCurrentUser().getProfile(new Observer() {
            @Override
            public void update(Observable observable, final Object profile) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String imageUrl = null;

                        if (profile != null) {
                            // The profile arrives as a String[] whose third entry is used as the
                            // avatar URL; a null profile leaves the URL null.
                            String names[] = (String[]) profile;
                            imageUrl = names[2];
                        }

                        changeUserAvatar(imageUrl);
                    }
                });
            }
        });
    }

    public void changeUserAvatar(String imageUrl) {
        if (userIcon != null) {
            // Without a URL a circle-cropped placeholder is drawn; with one, Picasso loads it and
            // crops it to a circle.
            if (imageUrl == null) {
                Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_placeholder);
                CircleTransform circleTransform = new CircleTransform();
                Bitmap transformedPlaceholder = circleTransform.transform(placeholder);
                userIcon.setImageBitmap(transformedPlaceholder);
            } else {
                Picasso.with(this).load(imageUrl).transform(new CircleTransform()).into(userIcon);
            }

            if (Flavors.isGT_DK()) {
                // GT_DK shows the avatar border only when there is a real picture.
                userIconBorder.setVisibility(imageUrl != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void startOpenVoteTimer() {
        // Stopping first keeps a single blink loop running even when Open is reported twice.
        stopOpenVoteTimer();
        handler.post(voteBlinkRunnable);
    }

    public void stopOpenVoteTimer() {
        // Clears every callback and message on the shared handler, not only the blink, then
        // restores the caption if there is a vote tab.
        handler.removeCallbacksAndMessages(null);
        if (voteTabPosition != -1) voteTitleView.setText(voteCaption);
    }

    private Runnable voteBlinkRunnable = new Runnable() {
        @Override public void run() {
            // Flips the vote title between the open text and the caption every 1000 ms until
            // stopOpenVoteTimer runs; without a vote tab it does not reschedule.
            if (voteTabPosition != -1) {
                voteOpenBlinking = !voteOpenBlinking;
                voteTitleView.setText(voteOpenBlinking ? openText : voteCaption);

                handler.postDelayed(voteBlinkRunnable, 1000);
            }
        }
    };

    public boolean isLatestTabActive() {
        // Position 0 is treated as the latest tab whatever the config says.
        return currentScreen == 0;
    }

    public boolean isLiveTabActive() {
        return currentScreen == 1;
    }

    public String getCurrentScreen() {
        return String.valueOf(currentScreen);
    }

    public void changeLiveTabIndicatorVisibility(final boolean visible) {
        // Does nothing without a live tab; the visibility change is posted to the main thread, so
        // callers on any thread may use it.
        if (liveTabPosition != -1 && liveIndicatorView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    liveIndicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public void setTag(String tag) {
        // A new tag also closes the filter screen on the latest tab, if it is open.
        getLatestFragment().setTag(tag);
        closeFilter();
    }

    public boolean isPrimaryConfig() {
        return primaryConfig;
    }

    /** REACT **/
    public JsonObject getAppSpecificOptions() {
        JsonObject options = new JsonObject();

        // Options for the React side: device class, primary config flag, LViS project id, and
        // is_secret, which is true only when the stored value is exactly "true".
        options.addProperty("is_tablet", RMApplication.isTablet);
        options.addProperty("is_gp", primaryConfig);
        options.addProperty("project_id", LViS.getInstance().getProjectUuid());
        options.addProperty("is_secret", "true".equals(PrefsTools.readString("key_menu_show_hidden_elements")));

        return options;
    }

}
