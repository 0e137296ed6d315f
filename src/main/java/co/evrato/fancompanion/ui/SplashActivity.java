/*
 * Runs the app's startup screen. It picks a config URL, loads that config, and copies any received
 * deep link into this activity's intent as the "target" extra. It then picks one project, loads
 * its settings, sets up tracking and messaging, and checks the app version against the minimum and
 * recommended values. After that it opens HomeActivity, no sooner than three seconds after the
 * last resume. Each network step has a retry dialog whose button calls the same step again. Most
 * of these dialogs share the currentDialog slot, and the resumed flag and resume time decide
 * whether and when the home screen may start.
 */
package co.evrato.fancompanion.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.FcmClient;
import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.util.DeepLinksHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.config.Config;
import co.evrato.mercury.config.ConfigLoader;
import co.evrato.mercury.config.UpdateChecker;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.ContentTracker;
import co.evrato.mercury.tools.AppTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.GooglePlayTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.meldelio.Meldelio;
import com.meldelio.model.MeldelioGestureRecognizerFactory;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.util.ResultCallback;

/**
 * Each lifecycle override first reports to MeldelioActivityHandler, and each private method first
 * reports its own name to Meldelio.evaluateEvent; neither call affects the result of the method.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Built with the no-argument constructor while the activity is created, so it posts to the
     * main thread's looper; showHomeScreen uses it for the delayed start of the home screen.
     */
    private Handler handler = new Handler();
    /**
     * Wall-clock time of the latest onResume; showHomeScreen counts its three-second minimum from
     * this value, not from onCreate.
     */
    private long resumeTimeMillis;
    /**
     * True from onResume until onPause; the delayed home runnable checks it, so a splash that is
     * paused when the delay ends starts nothing.
     */
    private boolean resumed;

    /**
     * One slot shared by the project chooser, the update popup and both error dialogs. The update
     * and error dialogs dismiss whatever is in it before replacing it, while the project chooser
     * declines to open if the dialog in it is still showing.
     */
    private AlertDialog currentDialog;
    /**
     * Kept apart from currentDialog so the config chooser's guard only looks at itself and error
     * dialogs do not dismiss it.
     */
    private AlertDialog configDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reported before the flavor bootstrap and before super.onCreate, so the handler sees the
        // call first.
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        // Only these two flavors bootstrap Meldelio, and they do it before super.onCreate.
        if (Flavors.isXF_DR() || Flavors.isGP_MGP_DR()) {
            Meldelio.bootstrap(this, "MELDELIO_ACCOUNT_ID", "MELDELIO_APP_ID");
        }
        super.onCreate(savedInstanceState);

        // The orientation is locked by device class, so tablets get landscape and phones get
        // portrait for the whole splash.
        if (RMApplication.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);

        // Must come after setContentView, because applyBackground looks up views in the inflated
        // layout.
        applyBackground();
        Meldelio.processView(this, "onCreate");
    }

    /**
     * Each flavor test is its own if, not an else-if chain, so every block whose test passes runs.
     * Only the second block checks bottom_layout for null; the XF_UK and SOTF tablet blocks expect
     * the layout to have it.
     */
    private void applyBackground() {
        Meldelio.evaluateEvent(this, "setBackground", null);
        // Set background
        if (Flavors.isXF_UK()) {
            if (RMApplication.isTablet) {
                findViewById(R.id.bg).setBackgroundResource(R.drawable.splash_background_tablet);
                int paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
                View bottomLayout = findViewById(R.id.bottom_layout);
                bottomLayout.setPadding(0, paddingLarge, 0, paddingLarge);
            } else {
                findViewById(R.id.bg).setBackgroundResource(R.drawable.splash_background_phone);
            }
        }

        // These three flavors swap the ImageView's picture rather than the root background, and
        // they add the padding only when the layout includes bottom_layout.
        if ((Flavors.isDOI() || Flavors.isGT_DK() || Flavors.isGP_MGP_DR()) && RMApplication.isTablet) {
            ((ImageView) findViewById(R.id.background)).setImageResource(R.drawable.splash_background_tablet);
            View bottomLayout = findViewById(R.id.bottom_layout);
            if (bottomLayout != null) {
                int paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
                bottomLayout.setPadding(0, paddingLarge, 0, paddingLarge);
            }
        }

        if (Flavors.isSOTF() && RMApplication.isTablet) {
            ((ImageView) findViewById(R.id.background)).setImageResource(R.drawable.splash_background_tablet);
            View bottomLayout = findViewById(R.id.bottom_layout);
            int paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            // The top padding is doubled, so with a padding_xx_large of 32px the top becomes 64px
            // and the bottom stays 32px.
            bottomLayout.setPadding(0, paddingLarge * 2, 0, paddingLarge);
        }
        if (Flavors.isXF_DR() && RMApplication.isTablet) {
            ((ImageView) findViewById(R.id.splash_app_logo)).setImageResource(R.drawable.splash_app_logo_tablet);
        }
    }

    @Override
    protected void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();

        // The flag and time are set before any loading starts, so the three-second count includes
        // the time spent loading config and settings.
        resumed = true;
        resumeTimeMillis = System.currentTimeMillis();

        // Every resume runs the whole chain again from the config step, including a return from
        // the store page that the update popup opens. For this flavor an empty saved URL means no
        // choice has been made yet; loadConfig saves the URL it is given, so later resumes skip
        // the chooser.
        if (Flavors.isGP_MGP_DR()) {
            String configUrl = PrefsTools.readString("key_project_config_url");
            if (TextUtils.isEmpty(configUrl)) {
                showConfigChooser();
            } else {
                loadConfig(configUrl);
            }
        } else {
            // hard code
            String configUrl = "https://config.example/app-static/config-prod.json";
            // The fixed URL also goes through loadConfig, so it is written to the same preference
            // key.
            loadConfig(configUrl);
        }
        Meldelio.processView(this, "onResume");
    }

    @Override
    protected void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        resumed = false;
        Meldelio.processView(this, "onPause");
    }

    /**
     * Wraps the caller's observer. A non-null argument is cast to Uri and stored in this
     * activity's intent as "target", where chooseProject and showHomeScreen read it later. The
     * caller's observer is then called with two nulls whether or not a link arrived, so it learns
     * only that the lookup ended.
     */
    private void handleDeepLink(final Observer observer) {
        Meldelio.evaluateEvent(this, "parseDynamicLink", new Object[]{observer});
        DeepLinksHelper.receiveDeepLink(this, getIntent(), new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Meldelio.evaluateEvent(this, "update", new Object[]{o, arg});
                if (arg != null) {
                    Uri deepLink = (Uri) arg;
                    getIntent().putExtra("target", deepLink.toString());
                }
                observer.update(null, null);
            }
        });
    }

    /**
     * Does nothing while a previous config chooser is still showing, so repeated resumes do not
     * stack choosers. The builder sets cancelable to true, but the later
     * configDialog.setCancelable(false) applies to the built dialog. Back and outside taps
     * therefore leave it open; each button loads its URL and then cancels it.
     */
    private void showConfigChooser() {
        Meldelio.evaluateEvent(this, "showConfigChooser", null);
        if (configDialog == null || !configDialog.isShowing()) {
            final String configUrls = "https://config.example/app-static/config-prod.json|https://config.example/app-static/config-secondary.json";
            // The split needs Pattern.quote because "|" alone is the regex alternation of two
            // empty patterns, which splits between every character. Quoted, "a|b" gives ["a",
            // "b"], so index 0 feeds the primary button and index 1 the secondary.
            final String[] splitUrls = configUrls.split(Pattern.quote("|"));

            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(true);

            View view = inflater.inflate(R.layout.dialog_choose_config, null);
            view.findViewById(R.id.app_config_primary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    loadConfig(splitUrls[0]);
                    configDialog.cancel();
                }
            });
            view.findViewById(R.id.app_config_secondary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    loadConfig(splitUrls[1]);
                    configDialog.cancel();
                }
            });

            builder.setView(view);
            configDialog = builder.create();
            // The slide animation is set on the window's attributes before show() so the dialog
            // enters with it.
            configDialog.getWindow().getAttributes().windowAnimations = R.style.SlideDownAnimation;
            configDialog.setCancelable(false);
            configDialog.show();
        }
    }

    /**
     * The URL is saved before the network check, so even an offline or failed attempt leaves it
     * stored for the next resume. When offline, the retry button calls loadConfig again with the
     * same URL, so each retry is a fresh attempt on a later tap rather than a loop. On success the
     * deep link is resolved before a project is chosen, because chooseProject reads the "target"
     * extra that handleDeepLink writes.
     */
    private void loadConfig(final String url) {
        Meldelio.evaluateEvent(this, "loadConfig", new Object[]{url});
        PrefsTools.writeString("key_project_config_url", url);

        MLog.d(TAG, "loadConfig url=" + url);
        if (!NetworkTools.isConnected(this)) {
            showNoNetworkError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    loadConfig(url);
                }
            });
        } else {
            ConfigLoader.loadConfig(url, new ConfigLoader.Callback() {
                @Override
                public void onConfigLoaded(final Config config) {
                    Meldelio.evaluateEvent(this, "onConfigLoaded", new Object[]{config});
                    MLog.d(TAG, "loadConfig onSuccess config=" + config);
                    handleDeepLink(new Observer() {
                        @Override
                        public void update(Observable observable, Object o) {
                            Meldelio.evaluateEvent(this, "update", new Object[]{observable, o});
                            chooseProject(config);
                        }
                    });
                }

                @Override
                public void onFailedToLoadConfig(String reason) {
                    Meldelio.evaluateEvent(this, "onFailedToLoadConfig", new Object[]{reason});
                    MLog.d(TAG, "loadConfig onError reason=" + reason);
                    // A failure shows both a toast with the loader's reason and the generic error
                    // dialog, whose retry repeats this URL.
                    showErrorToast(reason);
                    showUnknownError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                            loadConfig(url);
                        }
                    });
                }
            });
        }
    }

    /**
     * No projects gives an error toast, and nothing further happens until the next resume. A
     * single project is loaded without looking at the deep link. With several projects, the
     * "projectId" parameter of the decoded target is matched against each uuid. If the target is
     * "...?projectId=b" and the uuids are [a, b], project b loads directly. A missing parameter,
     * or one that matches no uuid, falls through to the chooser.
     */
    private void chooseProject(final Config config) {
        Meldelio.evaluateEvent(this, "chooseProject", new Object[]{config});
        MLog.d(TAG, "chooseProject");
        if (config.lvis.projects.size() > 0) {
            if (config.lvis.projects.size() == 1) {
                Config.LViS.Project project = config.lvis.projects.get(0);
                loadProjectSettings(project);
            } else {
                if (getIntent() != null && getIntent().getStringExtra("target") != null) {
                    String deeplinkUrlString = getIntent().getStringExtra("target");
                    if (deeplinkUrlString != null) {
                        // The stored target comes from Uri.toString and may still be
                        // percent-encoded, so it is decoded before the parameter is read.
                        deeplinkUrlString = Uri.decode(deeplinkUrlString);
                        String projectId = DeepLinksHelper.getUrlParameter(deeplinkUrlString, "projectId");

                        Log.e(TAG, "projectId from intent: " + projectId);

                        if (projectId != null) {
                            for (Config.LViS.Project project : config.lvis.projects) {
                                // The first matching uuid wins, and the return skips the chooser
                                // below.
                                if (project.uuid.equals(projectId)) {
                                    loadProjectSettings(project);
                                    return;
                                }
                            }
                        }
                    }
                }

                showProjectChooser(config.lvis.projects);
            }
        } else {
            showErrorToast(getString(R.string.generic_error) + "\nNo projects to choose");
        }
    }

    /**
     * Builds the dialog inside runOnUiThread because it can be reached from the config loader's
     * callback. If the activity is finishing, or another dialog in currentDialog is still showing,
     * nothing is shown. Because cancelable is false, tapping a row is the way to leave it.
     */
    private void showProjectChooser(final List<Config.LViS.Project> projects) {
        Meldelio.evaluateEvent(this, "showProjectChooser", new Object[]{projects});
        MLog.d(TAG, "showProjectChooser");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    if (!isFinishing() && (currentDialog == null || !currentDialog.isShowing())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        builder.setTitle(R.string.choose_config_set);

                        builder.setCancelable(false);

                        // Passing null as the builder's item listener leaves click handling to the
                        // listener that getView sets on each row. Each row shows the project's
                        // name, uuid and host in its three text views.
                        builder.setAdapter(new ArrayAdapter<Config.LViS.Project>(SplashActivity.this, R.layout.three_line_list_item, projects) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                final Config.LViS.Project project = projects.get(position);

                                // A recycled row is reused as is, and its texts and click listener
                                // are overwritten below, so no values from an earlier position
                                // remain.
                                if (convertView == null) {
                                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.three_line_list_item, null);
                                }

                                ((TextView) convertView.findViewById(R.id.text1)).setText(project.name);
                                ((TextView) convertView.findViewById(R.id.text2)).setText(project.uuid);
                                ((TextView) convertView.findViewById(R.id.text3)).setText(project.host);

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                                        // The chooser is dismissed before loading, so a retry
                                        // dialog opened by loadProjectSettings replaces it cleanly
                                        // in currentDialog.
                                        currentDialog.dismiss();
                                        loadProjectSettings(project);
                                    }
                                });

                                // This pair of calls brackets Meldelio's view processing: the
                                // returned row and position are set, then cleared with null and
                                // -1.
                                Meldelio.getViewReturnValue(convertView, position);
                                Meldelio.processView(this, "getView");
                                Meldelio.getViewReturnValue(null, -1);
                                return convertView;
                            }
                        }, null);

                        currentDialog = builder.create();
                        currentDialog.show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When offline, the retry dialog repeats this step for the same project. Otherwise the host
     * and uuid are set on the shared LViS instance before loadSettings is called; showHomeScreen
     * later reads getProject from that same instance.
     */
    private void loadProjectSettings(final Config.LViS.Project project) {
        Meldelio.evaluateEvent(this, "loadSettings", new Object[]{project});
        MLog.d(TAG, "loadSettings project=" + project.name);
        if (!NetworkTools.isConnected(this)) {
            showNoNetworkError(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    loadProjectSettings(project);
                }
            });
        } else {
            LViS.getInstance().setProject(project.host, project.uuid);
            LViS.getInstance().loadSettings(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                    MLog.d(TAG, "loadSettings onSuccess result" + result);
                    // AppSettings is filled from the result first, because every later step reads
                    // from it: the tracker's "ga_id_android", the version keys in checkForUpdate,
                    // and the tabs and reactions in preCacheImages.
                    AppSettings.init((JsonObject) result);
                    ContentTracker.init();

                    FcmClient.init(SplashActivity.this);

                    // The static global tracker is replaced on each successful load, and it
                    // records the splash view straight away.
                    RMApplication.globalTracker = new GATracker(getApplicationContext(), AppSettings.getString("ga_id_android"));
                    RMApplication.globalTracker.trackEvent(GATracker.Category.SPLASH, GATracker.Action.VIEW);

                    checkForUpdate();
                }

                @Override
                public void onFailed(String reason) {
                    Meldelio.evaluateEvent(this, "onFailed", new Object[]{reason});
                    MLog.d(TAG, "loadSettings onError reason" + reason);
                    // As with the config step, a failure shows the reason as a toast plus a retry
                    // dialog for the same project.
                    showErrorToast(reason);
                    showUnknownError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                            loadProjectSettings(project);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only SHOULD_UPDATE and MUST_UPDATE pick a popup text from settings. Any other status, or a
     * text that comes back null, goes straight to the home screen.
     */
    private void checkForUpdate() {
        Meldelio.evaluateEvent(this, "checkForUpdate", null);
        MLog.d(TAG, "checkForUpdate");
        String version = AppTools.getAppVersion(this);
        String versionMin = AppSettings.getString("android_min_version");
        String versionRecommended = AppSettings.getString("android_recommended_version");
        // Only the part before the first hyphen is compared: "2.4.1-beta" becomes "2.4.1", and a
        // version with no hyphen is passed whole.
        UpdateChecker.UpdateStatus updateStatus = UpdateChecker.checkForUpdate(version.split("-")[0], versionMin, versionRecommended);

        String popupText = null;

        switch (updateStatus) {
            case SHOULD_UPDATE:
                popupText = AppSettings.getString("recommended_version_upgrade_cta");
                break;
            case MUST_UPDATE:
                popupText = AppSettings.getString("min_version_upgrade_cta");
                break;
        }

        if (popupText != null) {
            showUpdatePopup(popupText, updateStatus);
        } else {
            showHomeScreen();
        }
    }

    /**
     * Replaces any dialog in currentDialog with a popup that cannot be cancelled. The update
     * button opens the store and closes the popup without going on to the home screen, so the
     * chain runs again on the next resume.
     */
    private void showUpdatePopup(final String text, final UpdateChecker.UpdateStatus updateStatus) {
        Meldelio.evaluateEvent(this, "showUpdatePopup", new Object[]{text, updateStatus});
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    if (!isFinishing()) {
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.DialogTheme);
                        builder.setMessage(text);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Meldelio.evaluateEvent(this, "onClick", new Object[]{dialog, id});
                                GooglePlayTools.openInGooglePlay(SplashActivity.this);
                                dialog.cancel();
                            }
                        });
                        // A required update offers only "close", which finishes the splash. A
                        // recommended one offers "continue", which goes on to the home screen.
                        if (updateStatus == UpdateChecker.UpdateStatus.MUST_UPDATE) {
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Meldelio.evaluateEvent(this, "onClick", new Object[]{dialog, id});
                                    dialog.cancel();
                                    SplashActivity.this.finish();
                                }
                            });
                        } else {
                            builder.setNegativeButton(R.string._continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Meldelio.evaluateEvent(this, "onClick", new Object[]{dialog, id});
                                    dialog.cancel();
                                    SplashActivity.this.showHomeScreen();
                                }
                            });
                        }
                        currentDialog = builder.create();
                        currentDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the image prefetch, then waits out the rest of three seconds since the last resume.
     * Called 1200 ms after resume, the delay is 3000 - 1200 = 1800 ms; called at 4500 ms, the
     * value is -1500 and is clamped to 0. If the splash is paused when the delay ends, nothing
     * starts; the next resume runs the whole chain again.
     */
    private void showHomeScreen() {
        Meldelio.evaluateEvent(this, "showHomeScreen", null);
        preCacheImages();

        long timeDelta = 3000 - (System.currentTimeMillis() - resumeTimeMillis);
        if (timeDelta <= 0) {
            timeDelta = 0;
        }
        MLog.d(TAG, "showHomeScreen delayMillis=" + timeDelta);
        handler.postDelayed(new Runnable() {
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                if (resumed) {
                    Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);

                    // When the restart preference reads "true", or no project is set on LViS, the
                    // home screen starts in a new task that clears the existing one.
                    if (PrefsTools.readString("key_need_to_restart").equals("true") || LViS.getInstance().getProject() == null) {
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    // The restart flag is reset after it is read, so the task clearing applies to
                    // one launch.
                    PrefsTools.writeString("key_need_to_restart", String.valueOf(false));

                    // A deep-link target is passed on to the home screen, with SINGLE_TOP added.
                    if (SplashActivity.this.getIntent().hasExtra("target")) {
                        homeIntent.putExtra("target", SplashActivity.this.getIntent().getStringExtra("target"));
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    // Written as "true" on every launch of the home screen from here.
                    PrefsTools.writeString("key_reset_grid", String.valueOf(true));

                    SplashActivity.this.startActivity(homeIntent);
                    SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // The splash finishes after starting the home screen, so back does not return
                    // to it.
                    SplashActivity.this.finish();
                }
            }
        }, timeDelta);
    }

    /**
     * Picasso's fetch() downloads each image into its cache without a target view, so the home
     * screen can draw the icons from cache. Each URL goes through UrlTools.fixUrl first. The tab
     * list is used without a null check, while the reaction sets are checked for null at every
     * level, and a reaction's selected image is fetched only when present.
     */
    private void preCacheImages() {
        Meldelio.evaluateEvent(this, "preCacheImages", null);
        List<AppSettings.Tab> tabs = AppSettings.getTabs();
        for (AppSettings.Tab tab : tabs) {
            Picasso.with(this).load(UrlTools.fixUrl(tab.icon)).fetch();
            Picasso.with(this).load(UrlTools.fixUrl(tab.selected_icon)).fetch();
        }

        List<List<AppSettings.Reaction>> allReactions = AppSettings.getReactionSets();
        if (allReactions != null) {
            for (List<AppSettings.Reaction> reactions : allReactions) {
                if (reactions != null) {
                    for (AppSettings.Reaction reaction : reactions) {
                        if (reaction != null) {
                            Picasso.with(this).load(UrlTools.fixUrl(reaction.image)).fetch();
                            if (reaction.selected_image != null) {
                                Picasso.with(this).load(UrlTools.fixUrl(reaction.selected_image)).fetch();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted to the UI thread because load callbacks may arrive off it; the toast uses the
     * application context.
     */
    private void showErrorToast(final String message) {
        Meldelio.evaluateEvent(this, "showErrorToast", new Object[]{message});
        runOnUiThread(new Runnable() {
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                PopupTools.showToast(getApplicationContext(), message);
            }
        });
    }

    /**
     * Replaces any dialog in currentDialog with a retry dialog that cannot be cancelled. The
     * ITV_RACING flavor gets its own network icon, and the title, text and button each get their
     * configured font.
     */
    private void showNoNetworkError(final View.OnClickListener listener) {
        Meldelio.evaluateEvent(this, "showNoNetworkError", new Object[]{listener});
        runOnUiThread(new Runnable() {
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                if (!isFinishing()) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    builder.setCancelable(false);

                    View view = inflater.inflate(R.layout.dialog_error, null);

                    if (Flavors.isITV_RACING()) {
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.dialog_network_error);
                    }

                    TextView title = (TextView) view.findViewById(R.id.title);
                    TextView text = (TextView) view.findViewById(R.id.text);
                    Button button = (Button) view.findViewById(R.id.button);
                    title.setText(R.string.network_error);
                    text.setText(R.string.error_no_internet_connection);
                    button.setText(R.string.retry);

                    FontTools.setFont(SplashActivity.this, title, getString(R.string.fontPopupErrorTitle));
                    FontTools.setFont(SplashActivity.this, text, getString(R.string.fontPopupErrorText));
                    FontTools.setFont(SplashActivity.this, button, getString(R.string.fontPopupErrorButton));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                            // The dialog is dismissed before the listener runs, so a retry that
                            // fails again can put a new dialog into currentDialog.
                            currentDialog.dismiss();
                            listener.onClick(v);
                        }
                    });
                    builder.setView(view);

                    currentDialog = builder.create();
                    currentDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    currentDialog.show();

                    // The width is set after show(), keeping the window's current height. Tablets
                    // use a fixed dimension; phones use 87% of the screen width, truncated by the
                    // int cast, so 1080 px gives 939.6, then 939.
                    int width;
                    if (RMApplication.isTablet) {
                        width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
                    } else {
                        width = (int) (DeviceTools.getDeviceMetrics(getApplicationContext()).widthPixels * 0.87);
                    }

                    currentDialog.getWindow().setLayout(width, currentDialog.getWindow().getAttributes().height);
                }
            }
        });
    }

    /**
     * Uses the same error layout, fonts, retry button and width rules as the network dialog, but
     * with the generic error title and text and the layout's default icon.
     */
    private void showUnknownError(final View.OnClickListener listener) {
        Meldelio.evaluateEvent(this, "showUnknownError", new Object[]{listener});
        runOnUiThread(new Runnable() {
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                if (!isFinishing()) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    builder.setCancelable(false);

                    View view = inflater.inflate(R.layout.dialog_error, null);

                    TextView title = (TextView) view.findViewById(R.id.title);
                    TextView text = (TextView) view.findViewById(R.id.text);
                    Button button = (Button) view.findViewById(R.id.button);
                    title.setText(R.string.error);
                    text.setText(R.string.generic_error);
                    button.setText(R.string.retry);

                    FontTools.setFont(SplashActivity.this, title, getString(R.string.fontPopupErrorTitle));
                    FontTools.setFont(SplashActivity.this, text, getString(R.string.fontPopupErrorText));
                    FontTools.setFont(SplashActivity.this, button, getString(R.string.fontPopupErrorButton));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                            currentDialog.dismiss();
                            listener.onClick(v);
                        }
                    });
                    builder.setView(view);

                    currentDialog = builder.create();
                    currentDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    currentDialog.show();

                    int width;
                    if (RMApplication.isTablet) {
                        width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
                    } else {
                        width = (int) (DeviceTools.getDeviceMetrics(getApplicationContext()).widthPixels * 0.87);
                    }

                    currentDialog.getWindow().setLayout(width, currentDialog.getWindow().getAttributes().height);
                }
            }
        });
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is passed to Meldelio's four-finger gesture recogniser before normal
        // dispatch. The dispatch result is unchanged.
        MeldelioGestureRecognizerFactory.getFourFingerGestureRecognizer().process(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only reports the result to the handler; the result is passed to super unchanged.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateDialog", new Object[]{id, args});
        // The args bundle goes only to the report; super gets the id alone.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onRestart", null);
        super.onRestart();
    }

    @Override
    protected void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        // onStart also runs Meldelio's view processing after super, like onCreate, onResume and
        // onPause; onRestart, onStop and onDestroy only report.
        Meldelio.processView(this, "onStart");
    }

    @Override
    protected void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

}
