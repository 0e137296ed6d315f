/*
 * Displays a vertical list of content cells supplied by the hosting HomeActivity, optionally
 * narrowed to one contestant tag and headed by a promo cell, and opens a detail screen for a
 * tapped cell. onViewCreated finds the views, builds the GridAdapter with its load-more,
 * auto-update and click callbacks, and registers scroll, video and back-stack listeners. The
 * activity then pushes data in through notifyGrid, update and showElement. notifyGrid either swaps
 * the adapter's list outright or keeps the reader's scroll position and shows a "new items" popup.
 * Detail screens, web views and the filter screen are child fragments placed in the layout's
 * containers, and the emoji reaction bar slides in and out with vertical scrolling.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.Promo;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;
import co.evrato.fancompanion.ui.misc.FilterFragment;
import co.evrato.fancompanion.ui.misc.GridWebviewFragment;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.fancompanion.util.ReactionsHelper;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.ContentTracker;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.react.ui.BaseReactFragment;
import co.evrato.mercury.react.ui.elements.ArticleFragment;
import co.evrato.mercury.react.ui.elements.AuditionGameFragment;
import co.evrato.mercury.react.ui.elements.GalleryFragment;
import co.evrato.mercury.react.ui.elements.PollFragment;
import co.evrato.mercury.react.ui.elements.PredictionFragment;
import co.evrato.mercury.react.ui.elements.QuizFragment;
import co.evrato.mercury.react.ui.elements.RankingPollFragment;
import co.evrato.mercury.react.ui.elements.Rater2Fragment;
import co.evrato.mercury.react.ui.elements.RaterFragment;
import co.evrato.mercury.react.ui.elements.SwingometerFragment;
import co.evrato.mercury.react.ui.elements.SwiperFragment;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.BitmapTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.views.GridItemDecoration;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Must be attached to a HomeActivity, because getHomeActivity casts the host activity. Many layout
 * and behaviour choices branch on Flavors checks and on RMApplication.isTablet.
 */
public class LatestFragment extends Fragment {

    private final static String TAG = LatestFragment.class.getSimpleName();

    private RecyclerView gridRecycler;

    private GridAdapter gridAdapter;

    /**
     * Registered on the activity's support FragmentManager in onViewCreated and removed in
     * onDestroyView. It pauses the players whenever that back stack has any entry and resumes them
     * when the stack is empty again.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    private TextView emptyText;

    private ProgressBar progressBar;

    /**
     * Shown by animating translationY to 0 and hidden by animating it to newItemsPopupHiddenY.
     * isVisible only checks View visibility, so the popup still counts as visible while it is slid
     * off screen.
     */
    private TextView newItemsPopup;
    /**
     * Bound to the looper of the thread that constructs the fragment. Adapter callbacks use it to
     * defer changes to the adapter until the current callback has returned.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it is computed once when the class loads: -55 dp in pixels, which places the
     * popup above its laid-out position.
     */
    private final static float newItemsPopupHiddenY = DeviceTools.dpToPx(-55);

    private ImageView noDataBackground;
    private GridLayoutManager gridLayoutManager;

    /**
     * The React detail fragment last created by showElement. closeDetailFragment sets it back to
     * null, and updateDetailFragment reads its event and element.
     */
    private BaseReactFragment detailFragment;

    private LinearLayout emojisLayout;

    /**
     * Non-null while an SSTO web view is shown. isSSTOFragmentOpen reports exactly this.
     */
    private AdvancedWebviewFragment sstoFragment;

    /**
     * Holds either the AdvancedWebviewFragment from showGTLFragment or the GridWebviewFragment
     * from showGridWebViewFragment. Only the second kind is paused and resumed by pausePlayers and
     * resumePlayers.
     */
    private AdvancedWebviewFragment gtlFragment;

    private FilterFragment filterFragment;

    /**
     * Null means no filter. Otherwise getAllCells and showNewItemsPopup compare it
     * case-insensitively against each element's tags.
     */
    private String contestantTag;

    private LinearLayout contestantFilterContainer;

    private TextView contestantFilterName;

    private ImageView contestantFilterIcon;

    /**
     * Set to true when a panel animation starts and to false when it ends.
     * toggleContestantsVisibility returns early while it is true, so taps during the 333 ms
     * animation are ignored.
     */
    private boolean filterAnimating = false;

    /**
     * Id of the element last passed to showElement. It is recorded even when that element's type
     * opens nothing.
     */
    private long activeElementId;

    /**
     * Its current height sets how far the contestant panel slides. Which view is used depends on
     * Flavors.isGP_MGP_DR.
     */
    private View gridContainer;

    private View contestantsView;

    /**
     * Stores the filter, updates the header label and forces a full rebuild of the list. With a
     * non-null tag the label is set without a null check, so the view must already exist. A tag
     * that AppSettings does not know leaves the label unchanged. The rebuild through notifyGrid
     * does nothing while the fragment is not added.
     */
    public void setTag(String tag) {
        contestantTag = tag;
        if (tag != null) {
            AppSettings.Contestant contestant = AppSettings.getContestantByTag(tag);
            if (contestant != null) {
                contestantFilterName.setText(contestant.name);
            }
        } else {
            if (contestantFilterName != null) {
                contestantFilterName.setText(AppSettings.getString("default_contestant_grid_label"));
            }
        }
        notifyGrid(true);
    }

    /**
     * Builds a new list on every call, so callers may change it freely. The activity's cells are
     * copied and, when a tag is set, only cells whose element carries that tag are kept. The break
     * adds a cell at most once even if several of its tags match. If no cell matches, the
     * unfiltered list is kept and the activity is asked to load more. Example: 5 cells, 2 tagged
     * "x", filter "x", promo set: 2 kept plus the promo at index 0, so 3 cells are returned.
     */
    private List<GridCell> getAllCells() {
        // With no host activity the result is empty and carries no promo either.
        if (getHomeActivity() == null) {
            return new ArrayList<GridCell>();
        }

        List<GridCell> list = new ArrayList<GridCell>(getHomeActivity().getGridCells());
        if (contestantTag != null) {
            List<GridCell> list1 = new ArrayList<GridCell>();
            for (GridCell gridCell : list) {
                for (String tag : AppSettings.getElementTags(gridCell.getElement())) {
                    if (contestantTag.equalsIgnoreCase(tag)) {
                        list1.add(gridCell);
                        break;
                    }
                }
            }

            // Falling back to the whole list avoids an empty grid, while loadMore tries to fetch
            // older cells that may match.
            if (list1.size() <= 0) {
                if (getHomeActivity() != null) {
                    getHomeActivity().loadMore();
                }
            } else {
                list = list1;
            }
        }

        // The promo is inserted at index 0 each time, so callers that compare positions across
        // lists step past index 0 when a promo exists. A hero promo becomes a Hero cell; otherwise
        // it becomes a Rectangle cell.
        final AppSettings.Promo lvisPromo = AppSettings.getPromo();
        if (lvisPromo != null) {
            Promo promo = new Promo(lvisPromo);
            list.add(0, new GridCell(lvisPromo.hero ? GridCell.Type.Hero : GridCell.Type.Rectangle, null, promo));
        }

        return list;
    }

    /**
     * The list the adapter currently shows. It differs from getAllCells until updateGrid or
     * updateGridSeamlessly copies the new list in.
     */
    public List<GridCell> getAdapterCells() {
        return gridAdapter.getGridCells();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MLog.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_latest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loads the optional grid background through Picasso into a custom Target that sets the
        // image as the root layout's background.
        View backgroundLayout = view.findViewById(R.id.grid_root_layout);
        String backgroundImageUrl = UrlTools.fixUrl(AppSettings.getString("grid_background_image"));
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            BackgroundImageTarget imageTarget = new BackgroundImageTarget(backgroundLayout);
            // Storing the target as the view's tag keeps a strong reference to it. Picasso holds
            // Target objects only weakly, so without this the load callback could be lost.
            backgroundLayout.setTag(imageTarget);
            Picasso.with(getActivity())
                    .load(backgroundImageUrl)
                    .into(imageTarget);
        }

        // On GP_MGP_DR flavours the panel slide distance is measured from the grid layout; on the
        // others it comes from the grid container.
        gridContainer = Flavors.isGP_MGP_DR() ? view.findViewById(R.id.grid_layout) : view.findViewById(R.id.grid_container);
        noDataBackground = (ImageView) view.findViewById(R.id.no_data_background);

        // Example: on a 1920 px tall screen the threshold is 192 px of same-direction scrolling
        // before video playback is checked again.
        scrollThreshold = DeviceTools.getDeviceMetrics(getContext()).heightPixels / 10;

        // Tablets show the grid as a fixed-width left panel and make the detail container on the
        // right visible, so detail fragments can replace its content instead of covering the grid.
        if (RMApplication.isTablet) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), LinearLayout.LayoutParams.MATCH_PARENT);
            view.findViewById(R.id.grid_layout).setLayoutParams(params);

            if (Flavors.isGP_MGP_DR()) {
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), LinearLayout.LayoutParams.MATCH_PARENT);
                view.findViewById(R.id.filter_container).setLayoutParams(params1);
            }

            view.findViewById(R.id.detail_container).setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The left margin lines the no-data image up with the grid cells' margin.
            params2.setMargins(getResources().getDimensionPixelOffset(R.dimen.grid_cell_margin), 0, 0, 0);
            noDataBackground.setLayoutParams(params2);

            if (Flavors.isGT_DK()) {
                view.findViewById(R.id.grid_shadow_right).setVisibility(View.VISIBLE);
            }
        }

        newItemsPopup = (TextView) view.findViewById(R.id.popup_new_items);
        filterButton = (ImageView) view.findViewById(R.id.filter_button);
        // Phone and tablet layouts each carry their own emoji bar; only the chosen one is used
        // from here on.
        if (RMApplication.isTablet) {
            emojisLayout = (LinearLayout) view.findViewById(R.id.view_emojis_tablet);
        } else {
            emojisLayout = (LinearLayout) view.findViewById(R.id.view_emojis_phone);
        }

        // On tablets the emoji bar is pinned 75 dp tall to the bottom, and its inner row is
        // limited to the left panel's width so it sits under the grid.
        if (RMApplication.isTablet) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) DeviceTools.dpToPx(75));
            params.gravity = Gravity.BOTTOM;
            emojisLayout.setLayoutParams(params);
            view.findViewById(R.id.emojies_inner_layout).setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), LinearLayout.LayoutParams.MATCH_PARENT));
        }

        if (Flavors.isSOTF()) {
            emojisLayout.setBackgroundResource(R.drawable.emojis_background_image_yellow);
        }

        // getString throws when the fragment is not attached to a context, hence the guard.
        if (isAdded()) {
            FontTools.setFont(getActivity(), newItemsPopup, getString(R.string.fontNewItemsPopup));
        }

        contestantsView = view.findViewById(R.id.contestants_scroll);
        contestantFilterContainer = (LinearLayout) view.findViewById(R.id.contestant_filter_container);
        // A secondary configuration on GP_MGP_DR flavours gets a different filter panel
        // background.
        if (Flavors.isGP_MGP_DR() && !getHomeActivity().isPrimaryConfig()) {
            contestantFilterContainer.setBackgroundResource(R.drawable.filter_background_secondary);
        }
        contestantFilterName = (TextView) view.findViewById(R.id.contestant_filter_name);
        contestantFilterName.setText(AppSettings.getString("default_contestant_grid_label"));
        contestantFilterIcon = (ImageView) view.findViewById(R.id.contestant_filter_icon);

        FontTools.setFont(getActivity(), contestantFilterName, getString(R.string.fontFilterTitle));

        View contestantFilterNameLayout = view.findViewById(R.id.contestant_filter_name_layout);
        contestantFilterNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContestantsVisibility();
            }
        });

        // The whole filter header is shown or hidden by a boolean from AppSettings; the panel
        // behind it is still built either way.
        view.findViewById(R.id.contestant_filter_header_layout).setVisibility(AppSettings.getBoolean("contestant_filter_shown") ? View.VISIBLE : View.GONE);

        gridRecycler = (RecyclerView) view.findViewById(R.id.grid);
        emptyText = (TextView) view.findViewById(R.id.text);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // Every position returns a span size of 2 out of 2, so each cell takes a full row and the
        // grid works as a single-column list.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 2;
            }
        });
        gridRecycler.setLayoutManager(gridLayoutManager);
        gridRecycler.setHasFixedSize(true);

        // Load-more: a progress cell is added only when the activity reports that it started
        // loading. Posting through the handler defers the insertion, because RecyclerView rejects
        // adapter changes made while it is scrolling or laying out.
        gridAdapter = new GridAdapter(getActivity(), gridRecycler, new GridAdapter.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (getHomeActivity().loadMore()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gridAdapter.addProgressCell();
                        }
                    });
                }
            }
        }, new GridAdapter.OnAutoUpdateListener() {
            // Auto-update runs only while the new-items popup is shown. The popup is hidden once
            // the adapter's first non-promo cell is the same object as the newest one. Example:
            // with a promo, index 1 is compared, so a newer cell at index 1 of the full list keeps
            // the popup visible. If the full list is longer than the adapter's, the new cells are
            // merged in without moving the visible rows.
            @Override
            public void onAutoUpdate() {
                if (isVisible(newItemsPopup)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int index = 0;
                            if (AppSettings.getPromo() != null) {
                                index = 1;
                            }
                            if (getAllCells().get(index) == getAdapterCells().get(index)) {
                                hideNewItemsPopup();
                            }

                            if (getAllCells().size() > getAdapterCells().size()) {
                                updateGridSeamlessly();
                            }
                        }
                    });
                }
            }
        }, new GridAdapter.OnItemClickListener() {
            @Override
            public void onElementClick(GridCell gridCell) {
                showElement(gridCell);
            }
        });
        gridRecycler.setAdapter(gridAdapter);

        // Forwards every dy to the activity, then counts signed scroll distance for the video
        // check. A sign change resets the count. Example with a 192 px threshold: dy 100 then 100
        // reaches 200, triggering a check and a reset. A following dy of -30 multiplies to a
        // negative product with a positive offset, so the offset restarts at 0 and becomes -30.
        gridRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                getHomeActivity().onScrolledVertically(dy);

                if (scrollOffset * dy < 0) {
                    scrollOffset = 0;
                }

                scrollOffset += dy;
                if (Math.abs(scrollOffset) > scrollThreshold) {
                    VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, playerViewIds);
                    scrollOffset = 0;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A settled list triggers a check too, so a stop short of the threshold still
                // starts a video in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, playerViewIds);
                }
            }
        });
        // Layout changes, such as a new list arriving, can bring a video cell on screen without
        // any scrolling.
        gridRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, playerViewIds);
            }
        });
        // Losing focus pauses grid video and regaining it resumes, so playback follows the list's
        // focus.
        gridRecycler.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    VideoHelper.getGridVideoPlayer().resume();
                } else {
                    VideoHelper.getGridVideoPlayer().pause();
                }
            }
        });

        // All flavours except ITV_RACING draw a divider drawable between cells.
        if (!Flavors.isITV_RACING()) {
            gridRecycler.addItemDecoration(new GridItemDecoration(getActivity(), R.drawable.grid_divider));
        }

        // Tapping the popup swaps in the full current list at once and scrolls smoothly to the
        // top, where the new cells are.
        newItemsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridAdapter.setGridCells(getAllCells());
                gridLayoutManager.smoothScrollToPosition(gridRecycler, null, 0);
                hideNewItemsPopup();
            }
        });

        // Tablets fill the right-hand placeholder with a configured image scaled to the full
        // screen size.
        if (RMApplication.isTablet) {
            DisplayMetrics metrics = DeviceTools.getDeviceMetrics(getActivity());
            String url = UrlTools.fixUrl(AppSettings.getString("tablet_grid_right_columt_background_image"));
            Picasso.with(getActivity())
                    .load(url)
                    .resize(metrics.widthPixels, metrics.heightPixels)
                    .into((ImageView)view.findViewById(R.id.tablet_content_placeholder));
        }

        makeContestantsView();

        // DOI and SOTF flavours add a two-tab all/filtered switch next to the contestant panel.
        if (Flavors.isDOI() || Flavors.isSOTF()) {
            initFilterTabs(view);
        }

        // Simulates a tap on the filter header, so toggleContestantsVisibility runs once while the
        // view is being created.
        if (Flavors.isGP_MGP_DR()) {
            contestantFilterNameLayout.callOnClick();
        }

        // The listener is kept in a field so onDestroyView can unregister the same instance.
        if (isAdded()) {
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // The listener can fire after the fragment is detached, when getActivity
                    // returns null, hence the second check.
                    if (isAdded()) {
                        int backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        if (backStackEntryCount == 0) {
                            resumePlayers();
                        } else {
                            pausePlayers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the contestant panel from scratch as rows of two equal cells, taking only
     * contestants flagged show_in_filter. Outside GP_MGP_DR flavours an "all" entry with a null
     * tag is put first; tapping it clears the filter. An odd count is padded with an empty View to
     * keep widths even. Example: 4 flagged contestants plus "all" make 5 entries, so there are 3
     * rows and the last holds one item and a blank.
     */
    private void makeContestantsView() {

        contestantFilterContainer.removeAllViews();

        List<AppSettings.Contestant> contestants = new ArrayList<>();
        for (AppSettings.Contestant contestant : AppSettings.getContestants()) {
            if (contestant.show_in_filter)
                contestants.add(contestant);
        }

        if (!Flavors.isGP_MGP_DR()) {
            AppSettings.Contestant allContestants = new AppSettings.Contestant();
            allContestants.name = AppSettings.getString("default_contestant_filter_label");
            allContestants.tag = null;
            contestants.add(0, allContestants);
        }

        // One LayoutParams instance is handed to every cell; it is not changed after creation, so
        // each cell gets the same right margin and weight.
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Width 0 with weight 0.5 splits each row evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        layoutParams.rightMargin = padding;

        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.bottomMargin = padding;

        for (int i = 0; i < contestants.size(); i += 2) {
            LinearLayout rootLayout = new LinearLayout(getActivity());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = i; j < i + 2; j++) {
                if (j >= contestants.size()) {
                    rootLayout.addView(new View(getActivity()), layoutParams);
                } else {
                    rootLayout.addView(makeContestantItemView(contestants.get(j)), layoutParams);
                }
            }

            contestantFilterContainer.addView(rootLayout, rootLayoutParams);
        }
    }

    /**
     * Inflates one panel cell. A null tag marks the "all" entry, which shows the default icon.
     * Contestants in state "out" are shown in black and white, and on XF_DR flavours their
     * background is also tinted grey. A tap applies the filter, records the analytics event and
     * collapses the panel.
     */
    private View makeContestantItemView(final AppSettings.Contestant contestant) {
        View view = View.inflate(getContext(), R.layout.view_contestant_filter_item, null);
        ImageView filterItem = (ImageView) view.findViewById(R.id.item_background);
        TextView filterText = (TextView) view.findViewById(R.id.item_text);
        filterText.setText(contestant.name);
        FontTools.setFont(getContext(), filterText, getString(R.string.fontFilterText));
        if (contestant.tag != null) {

            Picasso.with(getActivity()).load(UrlTools.fixUrl(contestant.image)).into(filterItem);

            if ("out".equals(contestant.state)) {
                BitmapTools.makeImageBlackWhite(filterItem);
                if (Flavors.isXF_DR()) {
                    view.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                }
            }

        } else {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(AppSettings.getString("default_contestant_icon"))).into(filterItem);
        }

        view.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTag(contestant.tag);
                RMApplication.globalTracker.trackEvent(GATracker.Category.FILTER, GATracker.Action.CLICK, contestant.name);
                toggleContestantsVisibility();
            }
        });

        return view;
    }

    /**
     * Opens the panel when it is not visible and closes it otherwise, animating both the panel and
     * the arrow icon over 333 ms. GP_MGP_DR flavours slide the panel vertically by the grid
     * container's height; the others run a ResizeAnimation with the same height.
     */
    private void toggleContestantsVisibility() {
        if (filterAnimating) {
            return;
        }

        RMApplication.globalTracker.trackEvent(GATracker.Category.CONTESTANT_FILTERS, GATracker.Action.CLICK);
        int height = (int) (gridContainer.getHeight() * 1.f);
        // Opening: the panel turns VISIBLE in onAnimationStart, so it appears with the first
        // animation frame rather than before the animation.
        if (contestantsView.getVisibility() != View.VISIBLE) {
            Animation contestantHideAnimation;
            if (Flavors.isGP_MGP_DR()) {
                contestantHideAnimation = new TranslateAnimation(0, 0, -height, 0);
            } else {
                contestantHideAnimation = new AnimationTools.ResizeAnimation(contestantsView, height, 0);
            }
            contestantHideAnimation.setDuration(333);
            // The panel's scroll position is reset to the top each time it opens. That cast needs
            // the contestants_scroll view to be a ScrollView.
            contestantsView.startAnimation(contestantHideAnimation);
            ((ScrollView) contestantsView).scrollTo(0, 0);
            contestantHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    contestantsView.setVisibility(View.VISIBLE);
                    filterAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Rotating 0 to 180 around its centre flips the arrow. setFillAfter keeps the end
            // rotation after the animation instead of snapping back.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(333);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            contestantFilterIcon.startAnimation(rotateAnimation);

            RMApplication.globalTracker.trackEvent(GATracker.Category.CONTESTANT_FILTERS, GATracker.Action.VIEW);
        } else {
            // hide
            Animation contestantShowAnimation;
            // Closing: GONE is set only in onAnimationEnd, so the panel stays drawn while it
            // slides or shrinks away.
            if (Flavors.isGP_MGP_DR()) {
                contestantShowAnimation = new TranslateAnimation(0, 0, 0, -height);
            } else {
                contestantShowAnimation = new AnimationTools.ResizeAnimation(contestantsView, 0, height);
            }

            contestantShowAnimation.setDuration(333);
            contestantsView.startAnimation(contestantShowAnimation);
            contestantShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    filterAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    contestantsView.setVisibility(View.GONE);
                    filterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(333);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            contestantFilterIcon.startAnimation(rotateAnimation);

        }

        if (contestantsView.getVisibility() == View.VISIBLE) {
            VideoHelper.getGridVideoPlayer().resume();
        } else {
            VideoHelper.getGridVideoPlayer().stop();
        }
    }

    /**
     * Adds an "all" tab and a "filtered" tab. A tab is matched by its text: the tab whose text
     * equals the filtered title applies the configured filter tag, and any other tab clears the
     * filter.
     */
    private void initFilterTabs(View view) {
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.filter_tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorMenuTabIndicator));
        tabLayout.addTab(tabLayout.newTab().setText(AppSettings.getString("contestant_all_title")));
        tabLayout.addTab(tabLayout.newTab().setText(AppSettings.getString("contestant_filtered_title")));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tag = null;
                if (tab.getText().equals(AppSettings.getString("contestant_filtered_title"))) {
                    tag = AppSettings.getString("contestant_filtered_tag");
                }
                RMApplication.globalTracker.trackEvent(GATracker.Category.FILTER + " " + tab.getText(), GATracker.Action.CLICK);
                setTag(tag);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        changeTabsFont(tabLayout);

        // SOTF flavours replace the built-in indicator with a custom view. Its width is set in a
        // post so the TabLayout has been laid out and getWidth is not 0. Example: 720 px wide with
        // 2 tabs gives a 360 px indicator that moves to x 0 for tab 0 and to 720 / 2 = 360 for tab
        // 1.
        if (Flavors.isSOTF()) {
            final View indicator = view.findViewById(R.id.filter_tabs_indicator);

            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    int width = tabLayout.getWidth();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / tabLayout.getTabCount(), (int) DeviceTools.dpToPx(2.5f));
                    params.gravity = Gravity.BOTTOM;
                    indicator.setLayoutParams(params);
                }
            });

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int width = tabLayout.getWidth();
                    indicator.animate().x((tab.getPosition() == 0) ? 0 : width / (tab.getPosition() + 1));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Walks TabLayout's internal children: child 0 holds one view per tab, and any TextView inside
     * a tab gets the menu tab font. A child that is not a ViewGroup throws ClassCastException;
     * that and any other exception is printed and the fonts are left as they were.
     */
    private void changeTabsFont(TabLayout tabLayout) {
        try {
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        FontTools.setFont(getActivity(), (TextView) tabViewChild, getString(R.string.fontMenuTabText));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses grid video and, if the open web view fragment is a GridWebviewFragment, its web view.
     * resumePlayers mirrors this; both run from onPause, onResume and the back-stack listener.
     */
    private void pausePlayers() {
        VideoHelper.getGridVideoPlayer().pause();
        if (gtlFragment != null && gtlFragment instanceof GridWebviewFragment) {
            ((GridWebviewFragment) gtlFragment).pauseWebView();
        }
    }

    private void resumePlayers() {
        VideoHelper.getGridVideoPlayer().resume();
        if (gtlFragment != null && gtlFragment instanceof GridWebviewFragment) {
            ((GridWebviewFragment) gtlFragment).resumeWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayers();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayers();
    }

    /**
     * Unregisters the back-stack listener added in onViewCreated so it does not outlive this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MLog.d(TAG, "onDestroyView");
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Refreshes the list after the activity's cells change. The list is rebuilt outright when
     * forced or when the adapter holds fewer than 3 cells. Otherwise, at the top of the list the
     * new cells are merged in without moving the visible rows and the popup is shown; when
     * scrolled away only the popup is shown. Example: adapter 10, full list 13, not forced,
     * scrolled down: the popup announces 3 and the list stays unchanged. Every call ends by
     * removing the bottom progress cell and marking loading as finished.
     */
    public void notifyGrid(boolean forceUpdate) {
        if (isAdded()) {
            List<GridCell> cells = getAllCells();
            // The no-data image is shown exactly when the filtered list, promo included, is empty.
            noDataBackground.setVisibility(cells.size() > 0 ? View.GONE : View.VISIBLE);

            boolean autoUpdate = forceUpdate;

            if (getAdapterCells().size() < 3) {
                autoUpdate = true;
            }
            int newCount = cells.size() - getAdapterCells().size();

            MLog.d(TAG, "notifyGrid autoUpdate=" + autoUpdate + " newCount=" + newCount);

            if (getHomeActivity() != null && cells.size() > 0) {
                showGrid();
            }

            if (autoUpdate) {
                updateGrid();
            } else {
                if (scrollAtTheTop()) {
                    updateGridSeamlessly();
                    showNewItemsPopup(newCount);
                } else {
                    showNewItemsPopup(newCount);
                }
            }

            removeBottomProgress();
        }
    }

    public void notifyGridCell(int position) {
        if (isAdded()) {
            gridAdapter.notifyItemChanged(position);
        }
    }

    /**
     * With a filter set, only the last newCount cells of the full list are scanned for the filter
     * tag, and the popup stays hidden when none match. Example: 20 cells and newCount 4 check
     * indices 16 to 19. The text is singular for one new cell, but it switches to plural when the
     * first fully visible position is 1.
     */
    private void showNewItemsPopup(int newCount) {
        if (contestantTag != null) {
            List<GridCell> list = getAllCells();
            boolean found = false;

            for (int i = list.size() - newCount; i < list.size(); i++) {
                GridCell gridCell = list.get(i);
                for (String tag : AppSettings.getElementTags(gridCell.getElement())) {
                    if (contestantTag.equalsIgnoreCase(tag)) {
                        found = true;
                    }
                }
            }

            if (!found) {
                return;
            }
        }

        newItemsPopup.setText(newCount == 1 ? R.string.new_item : R.string.new_items);
        if (gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 1) {
            if (newCount == 1) {
                newItemsPopup.setText(R.string.new_items);
            }
        }
        newItemsPopup.animate().translationY(0);
    }

    private void hideNewItemsPopup() {
        newItemsPopup.animate().translationY(newItemsPopupHiddenY);
    }

    private void removeBottomProgress() {
        gridAdapter.removeProgressCell();
        gridAdapter.setLoaded();
    }

    /**
     * True only when the list has items, position 0 is the first visible one, and the first
     * attached child has not been scrolled partly above the top edge.
     */
    private boolean scrollAtTheTop() {
        return gridLayoutManager.getItemCount() > 0
                && gridLayoutManager.findFirstVisibleItemPosition() == 0
                && gridLayoutManager.getChildAt(0).getY() >= 0;
    }

    private void updateGrid() {
        MLog.d(TAG, "updateGrid");
        gridAdapter.setGridCells(getAllCells());
    }

    /**
     * Keeps the rows on screen in place while new cells are added. The offset is the first child's
     * top minus the top padding. The position is the number of new items, read from the layout
     * manager before the list is swapped, so the order of these steps matters. Example: 10 items
     * grow to 13 and the first child's top is 40 with padding 16, giving a scroll to position 3
     * with offset 24.
     */
    private void updateGridSeamlessly() {
        MLog.d(TAG, "updateGridSeamlessly");

        List<GridCell> cells = getAllCells();
        int offset = 0;
        View view = gridLayoutManager.getChildAt(0);
        if (view != null) {
            int top = view.getTop();
            int padding = gridLayoutManager.getPaddingTop();
            offset = top - padding;
        }

        int position = cells.size() - gridLayoutManager.getItemCount();
        gridAdapter.setGridCells(cells);
        gridLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Single-cell and element updates go to the adapter only while the fragment is added.
     */
    public void update(GridCell gridCell) {
        if (isAdded()) {
            gridAdapter.updateGridCell(gridCell);
        }
    }

    public void update(Event event, Element element) {
        if (isAdded()) {
            gridAdapter.updateElement(event, element);
        }
    }

    /**
     * Passes the request to the adapter while the fragment is added and the adapter exists.
     */
    public void showNextDetailElementForTablet(int position) {
        if (isAdded()) {
            if (gridAdapter != null)
                gridAdapter.showNextDetailElementForTablet(position);
        }
    }

    public long getActiveElementId() {
        return activeElementId;
    }

    private void showGrid() {
        hide(progressBar);
        hide(emptyText);
        show(gridRecycler);
    }

    /**
     * Skips setVisibility when the view is already visible.
     */
    private void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hide(View view) {
        view.setVisibility(View.GONE);
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the tapped cell, and the first matching branch wins. GT_DK flavours show gallery,
     * article and video elements in an in-grid web view. Other videos go to the external player
     * with ads and 360 flags taken from the element. GTL elements open a GTL web view. The rest
     * map to a React detail fragment chosen by element type. An unknown type returns without
     * opening anything, though activeElementId has already been updated.
     */
    public void showElement(GridCell gridCell) {
        this.activeElementId = gridCell.getElement().getId();
        if (Flavors.isGT_DK() && (LViSBridge.isGalleryElement(gridCell.getElement())
                || LViSBridge.isArticleElement(gridCell.getElement())
                || LViSBridge.isVideoElement(gridCell.getElement()))) {

            showGridWebViewFragment(LViSBridge.Parser.getChromelessUrl(gridCell.getElement()));
        } else if (LViSBridge.isVideoElement(gridCell.getElement())) {
            boolean enableAds = !LViSBridge.Parser.getDataVideoNoads(gridCell.getElement());
            boolean enable360 = LViSBridge.Parser.getDataVideo360(gridCell.getElement());
            VideoHelper.openExternalVideoPlayer
                    (getActivity(), LViSBridge.Parser.getDataVideoUrl(gridCell.getElement()), enableAds, enable360);
        } else if (LViSBridge.isGTLElement(gridCell.getElement())) {
            showGTLFragment(LViSBridge.Parser.getGTLUrl(gridCell.getElement()));
        } else {
            if (LViSBridge.isGalleryElement(gridCell.getElement())) {
                detailFragment = new GalleryFragment();
            } else if (LViSBridge.isArticleElement(gridCell.getElement())) {
                detailFragment = new ArticleFragment();
            } else if (LViSBridge.isSwiperElement(gridCell.getElement())) {
                detailFragment = new SwiperFragment();
            } else if (LViSBridge.isRankingPollElement(gridCell.getElement())) {
                detailFragment = new RankingPollFragment();
            } else if (LViSBridge.isSwingometerElement(gridCell.getElement())) {
                detailFragment = new SwingometerFragment();
            } else if (LViSBridge.isRaterElement(gridCell.getElement())) {
                detailFragment = new RaterFragment();
            } else if (LViSBridge.isRater2Element(gridCell.getElement())) {
                detailFragment = new Rater2Fragment();
            } else if (LViSBridge.isQuizElement(gridCell.getElement())) {
                detailFragment = new QuizFragment();
            } else if (LViSBridge.isAuditionGameElement(gridCell.getElement())) {
                detailFragment = new AuditionGameFragment();
            } else if (LViSBridge.isPollElement(gridCell.getElement())) {
                detailFragment = new PollFragment();
            } else if (LViSBridge.isPredictionElement(gridCell.getElement())) {
                detailFragment = new PredictionFragment();
            } else {
                return;
            }

            if (detailFragment != null) {
                // The activity's app-specific options are handed to the fragment before it is set
                // up and shown.
                detailFragment.setAppSpecificOptions(getHomeActivity().getAppSpecificOptions());
                showDetailFragment(detailFragment, gridCell);
            }
        }
    }

    /**
     * Passes the cell's event and element to the detail fragment, with a false flag, the tablet
     * flag and whether the element carries points. On tablets it replaces the contents of the
     * right-hand detail container, so only one detail shows at a time. On phones it is added on
     * top of the grid root layout. Phones on GP_MGP_DR or ITV_RACING flavours slide it in;
     * everything else fades.
     */
    private void showDetailFragment(BaseReactFragment fragment, GridCell gridCell) {
        boolean hasPoints = PointsHelper.isElementHasPoints(gridCell.getElement());
        fragment.setData(gridCell.getEvent(), gridCell.getElement(), false, RMApplication.isTablet, hasPoints);

        if (Flavors.isGP_MGP_DR())
            fragment.setRootViewColor(R.color.transparent);

        int animationIn = !RMApplication.isTablet && (Flavors.isGP_MGP_DR() || Flavors.isITV_RACING()) ? R.anim.slide_in_right : android.R.anim.fade_in;
        int animationOut = !RMApplication.isTablet && (Flavors.isGP_MGP_DR() || Flavors.isITV_RACING()) ? R.anim.slide_out_left : android.R.anim.fade_out;

        if (RMApplication.isTablet) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(animationIn, animationOut)
                    .replace(R.id.detail_container, fragment)
                    .commit();
        } else {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(animationIn, animationOut)
                    .add(R.id.grid_root_layout, fragment)
                    .commit();

        }

        // Reaction results for this cell are drawn into the emoji bar. The bar is then hidden, and
        // showUp resets its offset so it sits at rest when it is next made visible.
        JSONObject reactions = ContentTracker.getReactionsResults(gridCell.getEvent(), gridCell.getElement());
        ReactionsHelper.renderReactions(getActivity(), (LinearLayout) emojisLayout.findViewById(R.id.emojies_inner_layout), reactions, gridCell, true);
        emojisLayout.setVisibility(View.GONE);
        showUp();
    }

    /**
     * Re-renders reactions from the open detail fragment's own event and element. The given cell
     * is only passed on to the renderer.
     */
    public void updateDetailFragment(GridCell gridCell) {

        if (detailFragment != null && emojisLayout != null) {
            JSONObject reactions = ContentTracker.getReactionsResults(detailFragment.getEvent(), detailFragment.getElement());
            ReactionsHelper.renderReactions(getActivity(), (LinearLayout) emojisLayout.findViewById(R.id.emojies_inner_layout), reactions, gridCell, true);
        }
    }

    /**
     * Removes every fragment in the child manager, not only the detail one, skipping null entries.
     * commitAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public void closeDetailFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction()
                            .remove(fragment).commitAllowingStateLoss();
                }
            }
        }
        detailFragment = null;
        emojisLayout.setVisibility(View.GONE);
    }

    public BaseReactFragment getDetailFragment() {
        return detailFragment;
    }

    /**
     * Returns null while the fragment is detached, which is why some callers check for null first.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }


    /**
     * Shares its container and tag with the SSTO web view, so showing either one replaces the
     * other.
     */
    public void showGTLFragment(String gtlUrl) {
        MLog.d(TAG, "showGTLFragment url: " + gtlUrl);
        gtlFragment = AdvancedWebviewFragment.newInstance(gtlUrl, false, true);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.ssto_fragment_container, gtlFragment, AdvancedWebviewFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * On tablets the web view replaces the detail pane, and the pane's height is set to the grid
     * layout's current height. On phones it is added over the full-screen web view container using
     * the app's own fade animations.
     */
    private void showGridWebViewFragment(String gtlUrl) {
        MLog.d(TAG, "showGridWebViewFragment url: " + gtlUrl);
        gtlFragment = GridWebviewFragment.newInstance(gtlUrl);
        if (RMApplication.isTablet) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.detail_container, gtlFragment)
                    .commitAllowingStateLoss();
            if (getView() != null && isAdded()) {
                View detail_container = getView().findViewById(R.id.detail_container);
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) detail_container.getLayoutParams();
                frameLayoutParams.height = getView().findViewById(R.id.grid_layout).getHeight();
                detail_container.setLayoutParams(frameLayoutParams);
                MLog.d(TAG, "showGridWebViewFragment params.height: " + frameLayoutParams.height);
            }
        } else {

            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.ssto_fragment_container, gtlFragment)
                    .commitAllowingStateLoss();
        }
    }

    public void removeGTLFragment() {
        MLog.d(TAG, "removeGTLFragment");
        if (gtlFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(gtlFragment)
                    .commitAllowingStateLoss();
            gtlFragment = null;
        }
    }

    public boolean isGTLFragmentOpen() {
        return gtlFragment != null;
    }

    /**
     * Delegates to the web view fragment's handleBack and returns false when none is open.
     */
    public boolean isGTLFragmentCanGoBack() {
        return gtlFragment != null ? gtlFragment.handleBack() : false;
    }

    /**
     * The React bridge, when present, is told first that SSTO is about to show. The close observer
     * lets the web view remove itself through removeSSTOFragment.
     */
    public void showSSTOFragment(Element element) {
        if (RMApplication.reactBridge != null) {
            RMApplication.reactBridge.sendSSTOWillShow();
        }
        String url = LViSBridge.Parser.getSSTOUrl(element);
        MLog.d(TAG, "showSSTOFragment url=" + url);
        sstoFragment = AdvancedWebviewFragment.newInstance(url, false, false);

        sstoFragment.setCloseObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                removeSSTOFragment();
            }
        });

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.ssto_fragment_container, sstoFragment, AdvancedWebviewFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Detaching the observer before dropping the reference means a later close event from that
     * fragment no longer calls back here.
     */
    public void removeSSTOFragment() {
        MLog.d(TAG, "removeSSTOFragment");
        if (sstoFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(sstoFragment)
                    .commitAllowingStateLoss();
            sstoFragment.setCloseObserver(null);
            sstoFragment = null;
        }
    }

    public boolean isSSTOFragmentOpen() {
        return sstoFragment != null;
    }

    /**
     * Signed total of dy since the last video check or the last change of scroll direction.
     */
    private int scrollOffset;

    private ImageView filterButton;

    private int scrollThreshold;

    /**
     * A new FilterFragment is created on each call and replaces whatever the filter container
     * holds.
     */
    public void showFilterFragment() {
        filterFragment = new FilterFragment();
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.filter_fragment_container, filterFragment, FilterFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Returns true only when a filter fragment was open and its removal was committed.
     */
    public boolean removeFilterFragment() {
        boolean result = false;
        if (filterFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .remove(filterFragment)
                    .commitAllowingStateLoss();
            filterFragment = null;
            result = true;
        }
        return result;
    }

    /**
     * Running total of scroll movement in the direction that would flip the emoji bar. Being an
     * int, it takes each added double truncated toward zero.
     */
    private int scrollAccumulator = 0;
    private boolean headerShown = true;
    private double lastScrollY = 0;

    public boolean isFilterOpen() {
        return filterFragment != null;
    }

    // Slides the emoji bar away after enough downward scrolling and back after enough upward scrolling
    public void onScrolledVertically(double y) {
        double diff = y - lastScrollY;
        lastScrollY = y;

        // The threshold is checked before this call's change is added, so the bar flips one call
        // after the total passes 10. Example with the bar shown: y values 0, 6, 12, 18 give totals
        // 0, 6, 12; on the call with y 18 the total of 12 triggers showDown and resets to 0.
        if (scrollAccumulator > 10 && headerShown) {
            showDown();
            headerShown = false;
            scrollAccumulator = 0;
        } else if (scrollAccumulator < -10 && !headerShown) {
            showUp();
            headerShown = true;
            scrollAccumulator = 0;
        }

        // Only movement that would flip the state is counted: down while shown, up while hidden.
        // Movement the other way leaves the total unchanged.
        if (headerShown && diff > 0 || !headerShown && diff < 0) {
            scrollAccumulator += diff;
        }
    }

    /**
     * DOI flavours ignore this, so their emoji bar visibility is changed only by the rest of this
     * class.
     */
    public void changeEmojisVisibility(boolean visible) {
        if (!Flavors.isDOI()) {
            emojisLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showUp() {
        emojisLayout.animate()
                .setDuration(500)
                .translationY(0);
    }

    /**
     * Moves the bar down by 1.2 times its height. Skipped while the height is 0, for example
     * before layout, since that would not move it.
     */
    public void showDown() {
        if (emojisLayout.getHeight() > 0) {
            emojisLayout.animate()
                    .setDuration(500)
                    .translationY(emojisLayout.getHeight() * 1.2f);
        }
    }

    /**
     * Picasso target that applies the loaded bitmap as a view background. The isAdded check is
     * needed because getResources needs an attached fragment, and a load can finish after
     * detaching.
     */
    final class BackgroundImageTarget implements Target {

        private View backgroundView;

        public BackgroundImageTarget(View backgroundView) {
            this.backgroundView = backgroundView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (isAdded()) {
                backgroundView.setBackground(new BitmapDrawable(getResources(), bitmap));
                Log.e(getClass().getSimpleName(), "Bitmap loaded: " + from.name());
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.e(getClass().getSimpleName(), "Bitmap Failed...");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.e(getClass().getSimpleName(), "Bitmap Preparing Load...");
        }
    }

    /**
     * Passed with the layout manager to every maybePlayVideo call from the scroll, idle and layout
     * listeners.
     */
    private final static int[] playerViewIds = new int[]{R.id.player_view, R.id.tweet_player_view};
}
