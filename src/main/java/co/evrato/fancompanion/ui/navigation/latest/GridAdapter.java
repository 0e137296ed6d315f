/*
 * Feeds a grid RecyclerView with content cells and one trailing loading row. Each cell is bound by
 * the kind of element it holds (videos, promo tiles, ads, Instagram posts, tweets, galleries,
 * articles and question formats), and each kind gets its own image, label, click action and
 * analytics events. The owner fills rows with setGridCells and appends a null row with
 * addProgressCell while a page loads. It then calls removeProgressCell and setLoaded, and a scroll
 * listener asks for more rows near the bottom and for an update when the user scrolls back to the
 * top. A cache observer handed to ContentTracker rebinds the grid when changed elements lie near
 * the visible rows, and on tablets each bind may auto-open the first eligible cell through the
 * item click listener.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.Promo;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.ReactionsHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.itv.videoplayer.grid.GridVideoPlayerView;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.ContentTracker;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.DigitTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.HtmlTools;
import co.evrato.mercury.tools.InstagramTools;
import co.evrato.mercury.tools.TweetTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.transforms.GradientTransform;
import co.evrato.mercury.transforms.RoundedSquareTransform;
import co.evrato.mercury.views.LinkedTextView;
import co.evrato.mercury.views.SimpleAspectRatioImageView;

import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String logTag = GridAdapter.class.getSimpleName();
    /**
     * Static, so one queue is shared by every adapter and every tweet cell. A Handler made with no
     * arguments runs its posts on the looper of the thread that first loads this class. Each tweet
     * video post first clears this queue, so of several videos scheduled within 220 ms only the
     * last is shown.
     */
    private static Handler videoHandler = new Handler();
    /**
     * Shares the same rule as videoHandler but for tweet still images: clearing the queue before
     * each post means only the latest pending image load within 220 ms runs.
     */
    private static Handler imageHandler = new Handler();
    /**
     * View type codes returned by getItemViewType: a real GridCell maps to viewTypeCell, and a
     * null list entry maps to viewTypeProgress.
     */
    private final int viewTypeCell = 0;
    private final int viewTypeProgress = 1;
    private Activity activity;
    private OnLoadMoreListener loadMoreListener;
    private OnAutoUpdateListener autoUpdateListener;
    private OnItemClickListener itemClickListener;
    /**
     * Rows in display order. A null entry stands for the loading row, so code that walks this list
     * and reads elements must skip nulls, as checkAutoSelectForTablet does.
     */
    private List<GridCell> gridCells = new ArrayList<>();
    /**
     * Guards against asking for another page while one is pending. checkLoadMore sets it and only
     * setLoaded clears it.
     */
    private boolean loadingMore;
    private GridLayoutManager layoutManager;
    /**
     * Written by each checkLoadMore call as a snapshot of the layout manager; nothing else in the
     * shown code reads these two fields.
     */
    private int itemCount;
    private int lastVisiblePosition;
    private RecyclerView recyclerView;
    private int darkGreenColor;
    private int pinkColor;
    private int purpleColor;
    private int lightGreenColor;
    private int dataGradientStartColor;
    private int dataGradientEndColor;
    private int elementGradientStartColor;
    private int elementGradientEndColor;
    private String typeFont;
    private String dateFont;
    private String titleFont;
    private String tweetFullNameFont;
    private String tweetScreenNameFont;
    private String tweetTextFont;
    private String tagLineFont;
    private String contentWarningFont;
    private String instagramAuthorFont;
    /**
     * Starts true so that on a tablet the very first bind scans for a cell to auto-open. A
     * successful selection clears it, and showNextDetailElementForTablet sets it again to request
     * the next one.
     */
    private boolean autoSelectPending = true;
    /**
     * The tablet scan runs only while this is false; resetAutoSelect sets it back to false.
     */
    private boolean autoSelectDone;
    private String defaultContestantGridLabel;
    private String defaultContestantIcon;
    /**
     * ContentTracker passes a List<Element> of changed elements. The work is moved onto the UI
     * thread before the adapter is touched, and any failure during the check, such as a bad cast,
     * is printed and swallowed.
     */
    private Observer cacheObserver = new Observer() {
        @Override
        public void update(Observable observable, final Object o) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Element> elements = null;
                            elements = (List<Element>) o;
                            // The window spans the visible rows plus two on each side. For
                            // example, with first visible 5 and last visible 10, start is 3 and
                            // end is 12, so rows 3 to 11 are checked.
                            int start = layoutManager.findFirstVisibleItemPosition() - 2;
                            int end = layoutManager.findLastVisibleItemPosition() + 2;

                            // Clamps the window to the list. With first visible 1 the start of -1
                            // becomes 0; with 8 rows and last visible 7, the end of 9 becomes 8,
                            // the exclusive bound.
                            if (start <= 0) {
                                start = 0;
                            }
                            if (end >= getGridCells().size()) {
                                end = getGridCells().size();
                            }

                            for (int i = start; i < end; i++) {
                                GridCell cell = getGridCells().get(i);

                                // Matching uses the element's equals through List.contains. One
                                // hit is enough, because notifyDataSetChanged rebinds every row at
                                // once, so the loop stops.
                                if (elements.contains(cell.getElement())) {
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    };

    /**
     * The RecyclerView must already carry a GridLayoutManager; the cast below fails for any other
     * manager. Colours and font names are read once here so that binds do not look them up again.
     */
    public GridAdapter(Activity activity, RecyclerView recyclerView,
                       OnLoadMoreListener onLoadMoreListener,
                       OnAutoUpdateListener onAutoUpdateListener,
                       OnItemClickListener onItemClickListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemClickListener = onItemClickListener;
        this.loadMoreListener = onLoadMoreListener;
        this.autoUpdateListener = onAutoUpdateListener;
        this.layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        // Every scroll event runs both checks: one near the bottom for paging and one at the top
        // for refresh.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                checkLoadMore();
                checkAutoUpdate(dy);
            }
        });

        darkGreenColor = ContextCompat.getColor(activity, R.color.colorDarkGreen);
        pinkColor = ContextCompat.getColor(activity, R.color.colorPink);
        purpleColor = ContextCompat.getColor(activity, R.color.colorPurple);
        lightGreenColor = ContextCompat.getColor(activity, R.color.colorLightGreen);

        // Loaded from AppSettings at construction; nothing else in the shown code reads these two
        // values.
        defaultContestantGridLabel = AppSettings.getString("default_contestant_grid_label");
        defaultContestantIcon = AppSettings.getString("default_contestant_icon");

        // The field is set on the ContentTracker class, so it holds one observer. Building a newer
        // adapter replaces the observer of any earlier one.
        ContentTracker.cacheObserver = cacheObserver;

        initColors();
        initFonts();
    }

    private void initColors() {
        dataGradientStartColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeDataGradientStart);
        dataGradientEndColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeDataGradientEnd);
        elementGradientStartColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeElementGradientStart);
        elementGradientEndColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeElementGradientEnd);
    }

    private void initFonts() {
        typeFont = activity.getString(R.string.fontGridElementType);
        dateFont = activity.getString(R.string.fontGridElementDate);
        titleFont = activity.getString(R.string.fontGridElementTitle);
        tweetFullNameFont = activity.getString(R.string.fontGridTweetFullName);
        tweetScreenNameFont = activity.getString(R.string.fontGridTweetScreenName);
        tweetTextFont = activity.getString(R.string.fontGridTweetText);
        tagLineFont = activity.getString(R.string.fontGridInstagramTag);
        instagramAuthorFont = activity.getString(R.string.fontGridInstagramAuthor);
        contentWarningFont = activity.getString(R.string.fontGridContentWarning);
    }

    /**
     * Fires once the last visible row is within five of the end. With 40 items and last visible
     * 35, 40 <= 40 triggers a load; with last visible 34, 40 <= 39 does not.
     */
    private void checkLoadMore() {
        itemCount = layoutManager.getItemCount();
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        if (!loadingMore && itemCount <= (lastVisiblePosition + 5)) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            // Set even when no listener exists, so later scrolls skip the check until setLoaded
            // runs.
            loadingMore = true;
        }
    }

    /**
     * Only acts while the adapter's first row is on screen and the user scrolls upward (dy < 0).
     */
    private void checkAutoUpdate(int dy) {
        if (layoutManager.getChildCount() > 0) {
            // adapter position of the first visible child
            int firstVisibleChildPos = layoutManager.findFirstVisibleItemPosition();

            if (firstVisibleChildPos == 0) {
                // scrolling up and the top of the first row is about to be reached
                if (dy < 0 && Math.abs(layoutManager.getChildAt(0).getY()) < (layoutManager.getChildAt(0).getHeight() / 4f)) {
                    autoUpdateListener.onAutoUpdate();
                }
            }
        }
    }

    /**
     * Re-runs the check right away. If the new page still leaves the list short, for example 3
     * rows with last visible 2 where 3 <= 7, another load starts without waiting for a scroll.
     */
    public void setLoaded() {
        loadingMore = false;
        checkLoadMore();
    }

    /**
     * Replaces the contents in place, so the list object returned by getGridCells stays the same.
     * Any null in newGridCells becomes a loading row.
     */
    public void setGridCells(List<GridCell> newGridCells) {
        gridCells.clear();
        gridCells.addAll(newGridCells);
        notifyDataSetChanged();
    }

    /**
     * Finds the row through a probe cell and GridCell.equals. The replacement keeps the old row's
     * type, so a Hero row stays Hero even though the probe is built as Rectangle. When no row
     * matches, nothing changes.
     */
    public void updateElement(Event event, Element element) {
        int position = gridCells.indexOf(new GridCell(GridCell.Type.Rectangle, event, element));

        if (position >= 0) {
            GridCell oldGridCell = gridCells.get(position);
            gridCells.set(position, new GridCell(oldGridCell.getType(), event, element));
            notifyItemChanged(position);
        }
    }

    /**
     * Swaps in the given cell at the index of the first equal cell and rebinds only that row. An
     * unknown cell is ignored.
     */
    public void updateGridCell(GridCell gridCell) {
        int position = gridCells.indexOf(gridCell);

        if (position >= 0) {
            gridCells.set(position, gridCell);
            notifyItemChanged(position);
        }
    }

    /**
     * The null entry is what getItemViewType turns into the spinner row. Each call appends another
     * one, and removeProgressCell removes only one trailing null per call.
     */
    public void addProgressCell() {
        gridCells.add(null);
        notifyItemInserted(gridCells.size() - 1);
    }

    public void removeProgressCell() {
        // Removes only a trailing null, even when it is the list's only entry. After the removal,
        // size equals the old last index, and that index is passed to notifyItemRemoved.
        if (gridCells.size() > 0 && gridCells.get(gridCells.size() - 1) == null) {
            gridCells.remove(gridCells.size() - 1);
            notifyItemRemoved(gridCells.size());
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it are not announced to the
     * RecyclerView until a notify call is made.
     */
    public List<GridCell> getGridCells() {
        return gridCells;
    }

    /**
     * Only the two codes from getItemViewType reach this method. Any other code would leave the
     * holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == viewTypeCell) {
            View v = inflater.inflate(R.layout.view_grid_cell, parent, false);
            viewHolder = new CellViewHolder(v);
        } else if (viewType == viewTypeProgress) {
            View v = inflater.inflate(R.layout.view_grid_progress, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Uses the short title when it is non-empty and otherwise falls back to the other text; both
     * are passed through HtmlTools.decodeUrl.
     */
    private void setTitle(TextView textView, String title, String otherTitle) {
        if (!TextUtils.isEmpty(title)) {
            textView.setText(HtmlTools.decodeUrl(title));
        } else {
            textView.setText(HtmlTools.decodeUrl(otherTitle));
        }
    }

    /**
     * Resets every per-kind view of a recycled holder, then runs exactly one branch chosen by the
     * element's kind to load its image, label, click action and impression events. After that it
     * applies the shared styling: reactions, fonts, the question-kind gradient and flavor colours,
     * and padding. It finally lets the tablet auto-select scan run. A progress holder only gets
     * its indeterminate spinner.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CellViewHolder) {
            final GridAdapter.CellViewHolder viewHolder = (GridAdapter.CellViewHolder) holder;
            // Never null here, because null rows produce a ProgressViewHolder instead.
            final GridCell gridCell = gridCells.get(position);

            // Hero cells are square (1.0). Other cells use 9/16 = 0.5625, applied to both the
            // image and the inline player surface so they stay the same shape.
            float ratio = gridCell.getType() == GridCell.Type.Hero ? 1.f : 9.f / 16.f;

            ((SimpleAspectRatioImageView) viewHolder.image).setAspectRatio(ratio);
            viewHolder.playerView.getVideoSurfaceView().setAspectRatio(ratio);

            // Every kind flag is computed up front because many later steps (visibility, scaling,
            // reactions, flavor styling) depend on them, not just the branch chosen below.
            boolean isVideoType = LViSBridge.isVideoElement(gridCell.getElement());
            boolean isInstagramType = LViSBridge.isInstagramElement(gridCell.getElement());
            boolean isTwitterType = LViSBridge.isShowTweetElement(gridCell.getElement());
            boolean isGTLType = LViSBridge.isPromoTileElement(gridCell.getElement());
            boolean isMPUType = LViSBridge.isMPUElement(gridCell.getElement());
            boolean isSSTO_Type = LViSBridge.isSSTOElement(gridCell.getElement());
            boolean isSSTOPromoType = gridCell.getElement() instanceof Promo;
            boolean isGTLElement = LViSBridge.isGTLElement(gridCell.getElement());
            boolean isGalleryType = LViSBridge.isGalleryElement(gridCell.getElement());
            boolean isDataAdvertorial = LViSBridge.Parser.getDataAdvertorial(gridCell.getElement());
            // A value of -1 hides the reaction bar, as do ad, SSTO, promo and advertorial kinds.
            int reactionSet = LViSBridge.Parser.getReactionsSet(gridCell.getElement());

            // Resets what an earlier cell may have shown on this recycled holder before the
            // per-kind branch turns parts back on.
            viewHolder.videoWarning.setVisibility(View.GONE);
            viewHolder.tweetView.setVisibility(View.GONE);

            if (Flavors.isXF_DR()) {
                viewHolder.itemDate.setText(DateTimeTools.getFormattedDateXF_DR(gridCell.getElement().getPublishedAt()));
            } else {
                viewHolder.itemDate.setText(DateTimeTools.getFormattedDate(gridCell.getElement().getPublishedAt()));
            }

            viewHolder.play.setVisibility(isVideoType ? View.VISIBLE : View.GONE);
            viewHolder.tweetView.setVisibility(isTwitterType ? View.VISIBLE : View.GONE);
            viewHolder.instagramLogo.setVisibility(isInstagramType ? View.VISIBLE : View.GONE);

            // Both players and the tweet image start hidden. Only the autoplay video, Instagram
            // video and tweet media paths make them visible again.
            viewHolder.playerView.setVisibility(View.GONE);
            viewHolder.tweetPlayerView.setVisibility(View.GONE);
            viewHolder.tweetImage.setVisibility(View.GONE);

            // Cleared so a recycled player never keeps the previous cell's video URL or analytics
            // listener, nor the item view the tweet or post that an earlier load still answers for.
            viewHolder.playerView.setTag(null);
            viewHolder.tweetPlayerView.setTag(null);
            holder.itemView.setTag(null);

            viewHolder.playerView.setVideoListener(null);

            // Instagram images are fitted whole rather than cropped. The GT_DK block below forces
            // cropping back on for every kind.
            viewHolder.image.setScaleType(isInstagramType ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);

            // Social, promo and ad kinds show only their image, so the caption block, the date and
            // the gradient behind the player are hidden.
            if (isGTLType || isGTLElement || isMPUType || isSSTO_Type || isSSTOPromoType || isInstagramType || isTwitterType) {
                viewHolder.titleContainer.setVisibility(View.GONE);
                viewHolder.type.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.GONE);
                viewHolder.bottomGradientView.setVisibility(View.GONE);
                viewHolder.playerView.setBottomGradientView(null);
                viewHolder.itemDate.setVisibility(View.GONE);
            } else {
                viewHolder.titleContainer.setVisibility(View.VISIBLE);
                viewHolder.type.setVisibility(View.VISIBLE);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.itemDate.setVisibility(View.VISIBLE);
                viewHolder.bottomGradientView.setVisibility(View.VISIBLE);
            }

            // GT_DK applies after the generic rules and overrides them. It drops the gradient and
            // the play icon, and it reuses the Instagram logo view for both Instagram posts and
            // galleries with different drawables.
            if (Flavors.isGT_DK()) {
                viewHolder.bottomGradientView.setVisibility(View.GONE);
                viewHolder.playerView.setBottomGradientView(null);
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.play.setVisibility(View.GONE);
                // show Instagram logo if it is an Instagram Post or Gallery Type element
                boolean showInstagramLogo = isInstagramType || isGalleryType;
                viewHolder.instagramLogo.setVisibility(showInstagramLogo ? View.VISIBLE : View.GONE);
                // set instagram or gallery logo drawable based on type
                if (showInstagramLogo) {
                    viewHolder.instagramLogo.setImageResource(isInstagramType ? R.drawable.ic_instagram_logo : R.drawable.ic_gallery_logo);
                }
            }

            // The placeholder is set first, so a branch that loads no image (or a URL setImage
            // rejects) still clears the recycled picture.
            viewHolder.image.setImageResource(R.drawable.cell_no_image);
            viewHolder.image.setVisibility(isTwitterType ? View.GONE : View.VISIBLE);

            // Reactions appear only for kinds with a reaction set that are not ads, SSTO items or
            // advertorials. The result also drives the title divider further down.
            boolean showEmojis = !isMPUType && !isSSTO_Type && !isSSTOPromoType && !isDataAdvertorial && reactionSet != -1;

            viewHolder.emojisView.setVisibility(showEmojis ? View.VISIBLE : View.GONE);

            viewHolder.socialShadowGradientView.setVisibility(isInstagramType ? View.VISIBLE : View.GONE);
            viewHolder.tagLineLayout.setVisibility(isInstagramType ? View.VISIBLE : View.GONE);

            // For SOTF, the tweet footer's negative bottom margin is -10 dp when a tweet also
            // shows reactions and -2 dp otherwise.
            if (Flavors.isSOTF()) {
                viewHolder.tagLineLabel.setVisibility(isInstagramType ? View.VISIBLE : View.GONE);
                LinearLayout.LayoutParams packageSelectorLayoutParams = (LinearLayout.LayoutParams) viewHolder.tweetFooter.getLayoutParams();

                if (isTwitterType && showEmojis) {
                    packageSelectorLayoutParams.bottomMargin = -(int) DeviceTools.dpToPx(10);
                } else {
                    packageSelectorLayoutParams.bottomMargin = -(int) DeviceTools.dpToPx(2);
                }

                viewHolder.tweetFooter.setLayoutParams(packageSelectorLayoutParams);
            }

            // Hero cells give the player fresh params filling the parent. Other cells keep the
            // existing params and add a rule: centered for Instagram, top-aligned otherwise.
            if (gridCell.getType() == GridCell.Type.Hero) {
                viewHolder.playerView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.playerView.getLayoutParams();
                layoutParams.addRule(isInstagramType ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_TOP);
                viewHolder.playerView.setLayoutParams(layoutParams);
            }

            // Branches are tried in this order and only the first match binds. An element matching
            // several predicates, such as both ranking poll and poll, gets the earlier branch's
            // label and actions.
            if (isVideoType) {
                boolean is360 = LViSBridge.Parser.getDataVideo360(gridCell.getElement());
                boolean video_autoplay = LViSBridge.Parser.getVideoAutoplay(gridCell.getElement());
                // The ads flag is the inverse of the element's no-ads setting, so a video counts
                // as having ads unless it is marked otherwise.
                boolean video_ads = !LViSBridge.Parser.getDataVideoNoads(gridCell.getElement());
                String videoUrl = LViSBridge.Parser.getDataVideoUrl(gridCell.getElement());

                ((ImageView) viewHolder.play).setImageResource(is360 ? R.drawable.ic_button_play_360 : R.drawable.ic_button_play);

                String image = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getDataTitleText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                // The type label text comes from AppSettings, with a separate key for 360 videos.
                String typeVideo = is360 ? AppSettings.getString("text_video_360") : AppSettings.getString("text_video");
                viewHolder.type.setText(typeVideo);

                // The tap marks the cell viewed and opens it through the item click listener, then
                // reads the tag set further down in this bind to pick analytics. Autoplay cells
                // send AUTOPLAY_VIDEO view and click events, and other videos send VIDEO events,
                // each labelled with the title.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));

                        Pair<Boolean, String> pair = (Pair<Boolean, String>) view.getTag();

                        if (pair != null) {
                            if (pair.first) {
                                // auto play and click

                                RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                                        GATracker.Action.VIEW,
                                        pair.second);

                                // The view and click events for one tap are sent 50 ms apart. An
                                // interrupt just ends the wait early and the second event is still
                                // sent.
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }

                                RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                                        GATracker.Action.CLICK,
                                        pair.second);
                            } else {
                                // just click

                                RMApplication.globalTracker.trackEvent(GATracker.Category.VIDEO,
                                        GATracker.Action.VIEW,
                                        pair.second);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }

                                RMApplication.globalTracker.trackEvent(GATracker.Category.VIDEO,
                                        GATracker.Action.CLICK,
                                        pair.second);
                            }
                        }
                    }
                });

                // A non-empty warning title is shown over the cell. SOTF also gives it its own
                // font.
                String warning = LViSBridge.Parser.getVideoWarningTitle(gridCell.getElement());

                if (!TextUtils.isEmpty(warning)) {
                    viewHolder.videoWarning.setVisibility(View.VISIBLE);
                    viewHolder.videoWarning.setText(warning);

                    if (Flavors.isSOTF()) {
                        FontTools.setFont(activity, viewHolder.videoWarning, contentWarningFont);
                    }
                }

                // Autoplay needs all three conditions: no ads, the autoplay flag, and not 360. For
                // example, a 360 video with autoplay and no ads still shows the play button.
                boolean autoplay = !video_ads && video_autoplay && !is360;
                // The tag pairs the autoplay choice with the shown title so the click handler can
                // send the matching events. The title is read after setTitle, so it is the decoded
                // text.
                Pair<Boolean, String> pair = new Pair<>(autoplay, viewHolder.title.getText().toString());
                holder.itemView.setTag(pair);

                // no inline player for the GT_DK flavor
                if (!Flavors.isGT_DK()) {
                    // Only autoplay cells give the player its video URL in the tag, the cell image
                    // as shutter, and the gradient to control. Since the bind cleared the tag,
                    // non-autoplay cells keep none.
                    if (autoplay) {
                        viewHolder.playerView.setVideoTitle(viewHolder.title.getText().toString());
                        viewHolder.playerView.setTag(videoUrl);
                        viewHolder.playerView.setShutterView(viewHolder.image);
                        viewHolder.playerView.setBottomGradientView(viewHolder.bottomGradientView);
                        viewHolder.playerView.setVisibility(View.VISIBLE);
                        viewHolder.play.setVisibility(View.GONE);
                    } else {
                        viewHolder.play.setVisibility(View.VISIBLE);
                    }

                    // Player events are turned into AUTOPLAY_VIDEO analytics. Mute toggles send
                    // MUTE or UMUTE, and a stop sends a PLAY event with the duration and then one
                    // progress bucket.
                    viewHolder.playerView.setVideoListener(new GridVideoPlayerView.VideoListener() {
                        @Override
                        public void onToggleMute(String title, boolean isMute) {
                            RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                                    isMute ? GATracker.Action.MUTE : GATracker.Action.UMUTE,
                                    title);
                        }

                        @Override
                        public void onVideoStop(String title, long videoDuration, float progress) {
                            Log.e(logTag,"onVideoStop - title: "+ title);
                            Log.e(logTag,"onVideoStop - progress: " + progress);

                            RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                                    GATracker.Action.PLAY,
                                    title,
                                    videoDuration);

                            String action = null;

                            // Buckets are upper-inclusive. Progress 25 maps to 25 percent, 30 to
                            // 50 percent, and 80 to 100 percent, while 0 or less sends no bucket
                            // event.
                            if (progress > 0 && progress <= 25) {
                                action = GATracker.Action.VIDEO_25_PERCENT;
                            } else if (progress > 25 && progress <= 50) {
                                action = GATracker.Action.VIDEO_50_PERCENT;
                            } else if (progress > 50 && progress <= 75) {
                                action = GATracker.Action.VIDEO_75_PERCENT;
                            } else if (progress > 75) {
                                action = GATracker.Action.VIDEO_100_PERCENT;
                            }

                            if (action != null) {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO, action, title);
                            }
                        }
                    });
                }

                // An impression is sent on every bind, so scrolling a cell away and back sends
                // another one.
                if (autoplay) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                            GATracker.Action.IMPRESSION,
                            viewHolder.title.getText().toString());
                } else {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.VIDEO,
                            GATracker.Action.IMPRESSION,
                            viewHolder.title.getText().toString());
                }
            } else if (isGTLElement) {
                // The image comes from the promo-tile URL. A tap tracks a GET_THE_LOOK click dated
                // by DateTimeTools and opens the GTL screen only when hosted in HomeActivity.
                String gtlImageUrl = LViSBridge.Parser.getPromoTileImageUrl(gridCell.getElement());
                setImage(viewHolder.image, gtlImageUrl);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RMApplication.globalTracker.trackEvent(GATracker.Category.GET_THE_LOOK,
                                GATracker.Action.CLICK,
                                DateTimeTools.getPromoTileDate());
                        if (activity != null && activity instanceof HomeActivity) {
                            showGTL(gridCell.getElement());
                        }
                    }
                });

                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (isGTLType) {
                // The analytics label depends on the flavor: GT_DK uses the target URL, SOTF the
                // tile label, and others the promo date. The impression follows the same split
                // except that the default sends no label.
                String promoTileImageUrl = LViSBridge.Parser.getPromoTileImageUrl(gridCell.getElement());
                final String promoTileUrl = LViSBridge.Parser.getPromoTileUrl(gridCell.getElement());
                final String promoTileLabel = LViSBridge.Parser.getPromoTileLabel(gridCell.getElement());
                setImage(viewHolder.image, promoTileImageUrl);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Flavors.isGT_DK()) {
                            RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                                    GATracker.Action.CLICK,
                                    promoTileUrl);
                        } else if (Flavors.isSOTF()) {
                            RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                                    GATracker.Action.CLICK,
                                    promoTileLabel);
                        } else {
                            RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                                    GATracker.Action.CLICK,
                                    DateTimeTools.getPromoTileDate());
                        }

                        // The tile's URL is handed to HomeActivity to open, so outside that
                        // activity a tap only records the click.
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).openAnyURI(promoTileUrl);
                        }
                    }
                });

                viewHolder.title.setText("");
                viewHolder.type.setText("");

                if (Flavors.isGT_DK()) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                            GATracker.Action.IMPRESSION,
                            promoTileUrl);
                } else if (Flavors.isSOTF()){
                    RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                            GATracker.Action.IMPRESSION,
                            promoTileLabel);
                }else {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE,
                            GATracker.Action.IMPRESSION);
                }

            } else if (isMPUType) {
                // Name, image, click URL and click target are read from the element when the cell
                // is bound; the click handler uses these copies.
                final String mpuName = LViSBridge.Parser.getMPUName(gridCell.getElement());
                String mpuImageUrl = LViSBridge.Parser.getMPUImageUrl(gridCell.getElement());
                final String mpuClickUrl = LViSBridge.Parser.getMPUClickUrl(gridCells.get(position).getElement());
                final String mpuClickTarget = LViSBridge.Parser.getMPUClickTarget(gridCell.getElement());
                setImage(viewHolder.image, mpuImageUrl);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the exact string internal opens the in-app browser. Any other
                        // target, including a null one, opens the URL externally.
                        if ("internal".equals(mpuClickTarget)) {
                            UrlTools.openUrlInternally(activity, mpuClickUrl, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(activity, mpuClickUrl);
                        }

                        RMApplication.globalTracker.trackEvent(GATracker.Category.MPU,
                                GATracker.Action.CLICK,
                                mpuName);
                    }
                });

                viewHolder.title.setText("");
                viewHolder.type.setText("");

                RMApplication.globalTracker.trackEvent(GATracker.Category.MPU,
                        GATracker.Action.IMPRESSION,
                        mpuName);

            } else if (isSSTO_Type) {
                // A tap opens the SSTO screen through the latest fragment and tracks the SSTO
                // name. No impression is sent for this kind.
                final String sstoName = LViSBridge.Parser.getSSTOName(gridCell.getElement());
                String sstoImageUrl = LViSBridge.Parser.getSSTOImageUrl(gridCell.getElement());
                LViSBridge.Parser.getSSTOUrl(gridCells.get(position).getElement());
                setImage(viewHolder.image, sstoImageUrl);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSSTO(gridCell.getElement());

                        RMApplication.globalTracker.trackEvent(GATracker.Category.SSTO,
                                GATracker.Action.CLICK,
                                sstoName);
                    }
                });

                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (isSSTOPromoType) {
                // Promo cells carry their settings object directly. The image comes from it, and a
                // tap asks HomeActivity to open the tab named by its URI.
                final AppSettings.Promo promo = ((Promo) gridCell.getElement()).getPromo();
                setImage(viewHolder.image, promo.image);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).openTab(promo.uri);
                        }
                    }
                });

                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (isInstagramType) {
                // The image is emptied rather than set to the placeholder, so nothing shows until
                // the picture URL comes back.
                viewHolder.image.setImageResource(0);
                viewHolder.title.setText("");
                viewHolder.type.setText("");

                final String instagramStatusUrl = LViSBridge.Parser.getInstagramStatusUrl(gridCell.getElement());
                final String isInstagramVideoType = LViSBridge.Parser.getInstagramVideoUrl(gridCell.getElement());
                final String tagLine = LViSBridge.Parser.getInstagramTagline(gridCell.getElement());

                // An empty tagline hides its row even though the earlier Instagram visibility rule
                // had shown it.
                if (!TextUtils.isEmpty(tagLine)) {
                    viewHolder.tagLineLabel.setText(tagLine);
                    viewHolder.tagLineLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tagLineLayout.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();
                        InstagramTools.openInstagramPost(activity, instagramStatusUrl);
                    }
                });

                // The status URL is kept in the tag so that the async result below can tell
                // whether this holder still shows the same post.
                holder.itemView.setTag(instagramStatusUrl);

                // Resolves the post's picture and author from its status URL and reports them as a
                // String array through the observer. The UI work is done on the activity's UI
                // thread.
                InstagramTools.extractPictureUrl(instagramStatusUrl, new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        // fields: status url, picture url, author name
                        String[] fields = (String[]) o;
                        String status = fields[0];
                        final String photo = fields[1];
                        final String author_name = fields[2];

                        // only apply when the cell still shows the same post
                        if (String.valueOf(holder.itemView.getTag()).equals(status) && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A resolved photo is loaded with a gradient overlay; an empty
                                    // one falls back to the placeholder.
                                    if (!TextUtils.isEmpty(photo)) {
                                        Picasso.with(activity)
                                                .load(photo)
                                                .transform(new GradientTransform())
                                                .into(viewHolder.image);
                                    } else {
                                        viewHolder.image.setImageResource(R.drawable.cell_no_image);
                                    }

                                    if (Flavors.isSOTF()) {
                                        viewHolder.instagramAuthorName.setText("@" + author_name);
                                    }
                                }
                            });
                        }
                    }
                });

                // Just checking whether we have a url to an instagram video that we can play
                if (!TextUtils.isEmpty(isInstagramVideoType)) {
                    // A playable Instagram video URL goes into the player's tag, with the image as
                    // shutter, and the player is shown.
                    viewHolder.playerView.setTag(isInstagramVideoType);
                    viewHolder.playerView.setShutterView(viewHolder.image);
                    viewHolder.playerView.setVisibility(View.VISIBLE);
                }
            } else if (isTwitterType) {
                FontTools.setFont(activity, viewHolder.tweetFullName, tweetFullNameFont);
                FontTools.setFont(activity, viewHolder.tweetScreenName, tweetScreenNameFont);
                FontTools.setFont(activity, viewHolder.tweetText, tweetTextFont);

                // The item click is cleared until the tweet loads, so a tap before then does
                // nothing.
                holder.itemView.setOnClickListener(null);

                final long twitterId = LViSBridge.Parser.getTwitterId(gridCell.getElement());
                // The Long tweet id in the tag is how the load callback recognises that the holder
                // still belongs to this tweet.
                holder.itemView.setTag(twitterId);

                // The tweet is fetched through TweetUtils from a new background thread, and the
                // shown callback fills the views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TweetUtils.loadTweet(twitterId, new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                final Tweet tweet = result.data;

                                String tagId = String.valueOf(holder.itemView.getTag());

                                // only apply when the cell still shows the same tweet
                                if (DigitTools.isLong(tagId)) {
                                    Long updatedTweetId = Long.valueOf(tagId);

                                    // The boxed Long is unboxed for this comparison, so it
                                    // compares the numeric ids.
                                    if (updatedTweetId == tweet.id) {
                                        // Avatar, names, text and button listeners are rewritten
                                        // only when the shown text differs, so rebinding the same
                                        // tweet keeps the current views. The item view's listener,
                                        // cleared at each bind, is set again below.
                                        if (!viewHolder.tweetText.getText().toString().equals(tweet.text)) {
                                            Picasso.with(activity)
                                                    .load(tweet.user.profileImageUrl)
                                                    .transform(new RoundedSquareTransform())
                                                    .into(viewHolder.tweetIcon);
                                            viewHolder.tweetFullName.setText(tweet.user.name);
                                            viewHolder.tweetScreenName.setText("@" + tweet.user.screenName);
                                            viewHolder.tweetText.setText(HtmlTools.decodeUrl(tweet.text));

                                            // Linkifying is queued on the view with post, so it
                                            // runs after the new text has been set.
                                            viewHolder.tweetText.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Make links to all URL's and hashtags
                                                    TweetTools.linkifyTweetText(viewHolder.tweetText);
                                                }
                                            });

                                            // No movement method on the tweet text
                                            viewHolder.tweetText.setMovementMethod(null);

                                            // Enable Reply button
                                            viewHolder.tweetReply.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    TweetTools.replyTweet(activity, tweet);
                                                }
                                            });

                                            // Enable Retweet button
                                            viewHolder.tweetRetweet.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    TweetTools.retweetTweet(activity, tweet);
                                                }
                                            });

                                            // Enable Like button
                                            viewHolder.tweetLike.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    TweetTools.likeTweet(activity, tweet);
                                                }
                                            });
                                        }

                                        // Open the tweet
                                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                TweetTools.openTweet(activity, tweet);
                                            }
                                        });

                                        // Media is only loaded for Hero cells
                                        String image = null;
                                        String video = null;

                                        if (gridCell.getType() == GridCell.Type.Hero) {
                                            // Only the first media item is used. For example, a
                                            // tweet with one video entry yields its media URL as
                                            // the image and the first video variant's URL as the
                                            // video.
                                            image = tweet.extendedEntities != null
                                                    && tweet.extendedEntities.media.size() > 0 ?
                                                    tweet.extendedEntities.media.get(0).mediaUrl : null;
                                            video = tweet.extendedEntities != null
                                                    && tweet.extendedEntities.media.size() > 0 &&
                                                    tweet.extendedEntities.media.get(0).videoInfo != null ?
                                                    tweet.extendedEntities.media.get(0).videoInfo.variants.get(0).url : null;
                                        }

                                        // A video is shown only when an image exists as well,
                                        // since the image serves as the player's shutter. A video
                                        // without an image shows no media at all.
                                        if (!TextUtils.isEmpty(video)) {
                                            if (image != null) {
                                                // Any pending tweet-video post from any cell is
                                                // dropped before this one is scheduled 220 ms later.
                                                videoHandler.removeCallbacksAndMessages(null);

                                                final String finalImage = image;
                                                final String finalVideo = video;
                                                videoHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Picasso.with(activity)
                                                                .load(finalImage)
                                                                .into(viewHolder.tweetImage);

                                                        // The tweet player always uses the 9/16 shape,
                                                        // whatever the cell type.
                                                        viewHolder.tweetPlayerView.getVideoSurfaceView().setAspectRatio(9.f / 16.f);
                                                        viewHolder.tweetPlayerView.setTag(finalVideo);
                                                        viewHolder.tweetPlayerView.setShutterView(viewHolder.tweetImage);
                                                        viewHolder.tweetPlayerView.setVisibility(View.VISIBLE);

                                                        Log.e(logTag, "Twitter video loaded: " + finalVideo);
                                                    }
                                                }, 220);
                                            }
                                        } else if (image != null) {
                                            // Image-only tweets show the picture and hide the
                                            // tweet player; the post is delayed 220 ms in the same
                                            // way.
                                            imageHandler.removeCallbacksAndMessages(null);

                                            final String finalImage1 = image;
                                            imageHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    viewHolder.tweetImage.setVisibility(View.VISIBLE);
                                                    viewHolder.tweetPlayerView.setVisibility(View.GONE);

                                                    Picasso.with(activity).load(finalImage1).into(viewHolder.tweetImage);

                                                    Log.e(logTag, "Twitter image loaded: " + finalImage1);
                                                }
                                            }, 220);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                // A failed load is only logged. The cell keeps its current tweet
                                // views and has no item click listener.
                                Log.d("TwitterKit", "Load Tweet failure", exception);
                            }
                        });
                    }
                }).start();
            } else if (isGalleryType) {
                // Galleries use the data title image and title text, and a tap both opens the
                // element and tracks a GALLERY view labelled with the title.
                String image = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getDataTitleText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_gallery"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));

                        RMApplication.globalTracker.trackEvent(GATracker.Category.GALLERY,
                                GATracker.Action.VIEW,
                                viewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isArticleElement(gridCell.getElement())) {
                // The element is cast to Data to choose between the profile and article labels, so
                // any article element must be a Data. A tap also tracks an ARTICLE view.
                String image = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getDataTitleText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(LViSBridge.isProfileElement((Data) gridCell.getElement()) ?
                        AppSettings.getString("text_profile") :
                        AppSettings.getString("text_article"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));

                        RMApplication.globalTracker.trackEvent(GATracker.Category.ARTICLE,
                                GATracker.Action.VIEW,
                                viewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isQuizElement(gridCell.getElement())) {
                // The question kinds below share one pattern: question image, short title falling
                // back to the image text, a type label from AppSettings, and a tap that marks the
                // cell viewed and opens it.
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_quiz"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isRaterElement(gridCell.getElement()) ||
                    LViSBridge.isRater2Element(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_rater"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isSwiperElement(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_swipe"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isPredictionElement(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_prediction"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isSwingometerElement(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_swing"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isRankingPollElement(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                // SOTF uses a separate label key for ranking polls; other flavors show the plain
                // poll label.
                if (Flavors.isSOTF()) {
                    viewHolder.type.setText(AppSettings.getString("text_ranking_poll"));
                } else {
                    viewHolder.type.setText(AppSettings.getString("text_poll"));
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isAuditionGameElement(gridCell.getElement())) {
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_audition_game"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isPollElement(gridCell.getElement())) {

                // Reached only when no earlier predicate matched, so a poll that is also a ranking
                // poll never gets here.
                String image = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                setImage(viewHolder.image, image);

                String shortTitle = LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement());
                String dataTitleText = LViSBridge.Parser.getQuestionImageText(gridCell.getElement());

                setTitle(viewHolder.title, shortTitle, dataTitleText);

                viewHolder.type.setText(AppSettings.getString("text_poll"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            }

            // Visibility was set from showEmojis above, so reaction results are fetched and drawn
            // only for cells that show them.
            if (viewHolder.emojisView.getVisibility() == View.VISIBLE) {
                JSONObject resultsJson = ContentTracker.getReactionsResults(gridCell.getEvent(), gridCell.getElement());
                ReactionsHelper.renderReactions(activity, viewHolder.emojisInnerLayout, resultsJson, gridCell, false);
            }

            FontTools.setFont(activity, viewHolder.itemDate, dateFont);
            FontTools.setFont(activity, viewHolder.type, typeFont);
            FontTools.setFont(activity, viewHolder.title, titleFont);
            FontTools.setFont(activity, viewHolder.tagLineLabel, tagLineFont);

            // findViewById returns null when the layout has no such id, so the author font is
            // applied only when that view exists.
            if (viewHolder.instagramAuthorName != null) {
                FontTools.setFont(activity, viewHolder.instagramAuthorName, instagramAuthorFont);
            }

            // These question kinds get the bottom gradient and no divider. Rater and audition game
            // cells take the else path.
            if (LViSBridge.isPollElement(gridCell.getElement()) ||
                    LViSBridge.isQuizElement(gridCell.getElement()) ||
                    LViSBridge.isSwingometerElement(gridCell.getElement()) ||
                    LViSBridge.isSwiperElement(gridCell.getElement()) ||
                    LViSBridge.isPredictionElement(gridCell.getElement()) ||
                    LViSBridge.isRankingPollElement(gridCell.getElement())) {

                viewHolder.bottomGradient.setVisibility(View.VISIBLE);
                viewHolder.titleDivider.setVisibility(View.GONE);

                // XF-UK: dynamic colors
                if (Flavors.isXF_UK() || Flavors.isXF_DR()) {
                    ShaderUtils.applyGradientShader(viewHolder.type, elementGradientStartColor, elementGradientEndColor);
                    viewHolder.type.setShadowLayer(7, 1, 1, elementGradientEndColor);
                    viewHolder.type.setAlpha(0.8f);
                    viewHolder.bottomGradient.setAlpha(0.8f);
                }

                // SOTF: dynamic colors
                if (Flavors.isSOTF()) {
                    viewHolder.bottomContentLayoutBg.setImageResource(R.drawable.grid_cell_red_bg);
                    viewHolder.type.setTextColor(ContextCompat.getColor(activity, R.color.tomato));
                }
            } else {
                // Non-question cells show the divider only when the reaction bar is shown.
                viewHolder.bottomGradient.setVisibility(View.GONE);
                if (showEmojis) {
                    viewHolder.titleDivider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.titleDivider.setVisibility(View.GONE);
                }

                // XF-UK: dynamic colors
                if (Flavors.isXF_UK() || Flavors.isXF_DR()) {
                    ShaderUtils.applyGradientShader(viewHolder.type, dataGradientStartColor, dataGradientEndColor);
                    viewHolder.type.setShadowLayer(12, 1, 1, dataGradientEndColor);
                    viewHolder.type.setAlpha(1.f);
                    viewHolder.bottomGradient.setAlpha(1.f);
                }

                // SOTF: dynamic colors
                if (Flavors.isSOTF()) {
                    // For SOTF, the background and label colour are set by kind: galleries and
                    // articles share one pair, videos get another, and any other kind has its
                    // background image cleared.
                    if (isGalleryType || LViSBridge.isArticleElement(gridCell.getElement())) {
                        viewHolder.bottomContentLayoutBg.setImageResource(R.drawable.grid_cell_yellow_bg);
                        viewHolder.type.setTextColor(ContextCompat.getColor(activity, R.color.mango));
                    } else {
                        if (isVideoType) {
                            viewHolder.bottomContentLayoutBg.setImageResource(R.drawable.grid_cell_purple_bg);
                            viewHolder.type.setTextColor(ContextCompat.getColor(activity, R.color.ugly_purple));
                        } else {
                            viewHolder.bottomContentLayoutBg.setImageResource(0);
                        }
                    }
                }
            }

            // GT_DK hides both the divider and the gradient whatever the kind.
            if (Flavors.isGT_DK()) {
                viewHolder.titleDivider.setVisibility(View.GONE);
                viewHolder.bottomGradient.setVisibility(View.GONE);
            }

            // DOI: dynamic colors
            if (Flavors.isDOI()) {
                // For DOI, the type label gets one of three fixed background and text colour
                // pairs: videos, other Data elements, and everything else.
                if (isVideoType) {
                    viewHolder.type.setBackgroundColor(Color.parseColor("#4DFFFF"));
                    viewHolder.type.setTextColor(Color.parseColor("#00002f"));
                } else if (gridCell.getElement() instanceof Data) {
                    viewHolder.type.setBackgroundColor(Color.parseColor("#FF007C"));
                    viewHolder.type.setTextColor(ContextCompat.getColor(activity, R.color.white));
                } else {
                    viewHolder.type.setBackgroundColor(Color.parseColor("#FFF674"));
                    viewHolder.type.setTextColor(Color.parseColor("#00002f"));
                }
            }

            // Flavors.isGP_MGP_DR(): dynamic colors
            if (Flavors.isGP_MGP_DR()) {
                // In this flavor, videos get one label colour, and every other kind gets a second,
                // shared colour.
                if (isVideoType) {
                    viewHolder.type.setTextColor(Color.parseColor("#2CB6C4"));
                } else if (gridCell.getElement() instanceof Data) {
                    viewHolder.type.setTextColor(Color.parseColor("#E50268"));
                } else {
                    viewHolder.type.setTextColor(Color.parseColor("#E50268"));
                }
            }

            // Runs on every bind, but it does nothing unless the device is a tablet and a
            // selection is pending.
            checkAutoSelectForTablet(0);

            // DOI pads the label by 8 dp sideways and 7 dp vertically. Others use 3.5 dp
            // vertically and twice that sideways; at 2 px per dp that is 7 px and 14 px.
            if (Flavors.isDOI()) {
                final int paddingY = (int) DeviceTools.dpToPx(7);
                final int paddingX = (int) DeviceTools.dpToPx(8);
                viewHolder.type.setPadding(paddingX, paddingY, paddingX, paddingY);
            } else {
                final int padding = (int) DeviceTools.dpToPx(3.5f);
                viewHolder.type.setPadding(2 * padding, padding, 2 * padding, padding);
            }

            // For SOTF, the cell background is set for Instagram and Twitter cells and cleared for
            // every other kind so a recycled holder does not keep it.
            if (Flavors.isSOTF()) {
                if (isInstagramType) {
                    viewHolder.mainLayout.setBackgroundResource(R.drawable.grid_cell_instagram_bg);
                } else if (isTwitterType) {
                    viewHolder.mainLayout.setBackgroundResource(R.drawable.grid_cell_twitter_bg);
                } else {
                    viewHolder.mainLayout.setBackgroundResource(0);
                }
            }

        } else if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            // Progress rows have no data to bind; the spinner is just put into indeterminate mode.
            progressViewHolder.bottomProgress.setIndeterminate(true);
        }
    }

    private void setImage(ImageView imageView, String url) {
        // Empty URLs and any URL containing .gif get the placeholder without a network load. Load
        // errors also fall back to the placeholder.
        if (TextUtils.isEmpty(url) || url.contains(".gif")) {
            imageView.setImageResource(R.drawable.cell_no_image);
        } else {
            Picasso.with(activity)
                    .load(url)
                    .error(R.drawable.cell_no_image)
                    .into(imageView);
        }
    }

    /**
     * Scans from fromIndex for the first non-null cell that is not a promo, ad, SSTO, Instagram or
     * tweet cell, and opens it through the item click listener. After a hit, the pending flag is
     * cleared, so later binds stop scanning until a new request is made.
     */
    private void checkAutoSelectForTablet(int fromIndex) {
        // Takes Flavors.isGT_DK(); when true, video cells become eligible for auto-select, and
        // otherwise they are skipped.
        boolean isXF_DK_Log = Flavors.isGT_DK();

        if (RMApplication.isTablet && !autoSelectDone && autoSelectPending) {
            for (int i = fromIndex; i < gridCells.size(); i++) {
                GridCell cell = gridCells.get(i);
                if (cell != null) {
                    if (!LViSBridge.isGTLElement(cell.getElement()) &&
                            !(cell.getElement() instanceof Promo)
                            && !LViSBridge.isPromoTileElement(cell.getElement()) &&
                            !LViSBridge.isMPUElement(cell.getElement()) &&
                            !LViSBridge.isSSTOElement(cell.getElement()) &&
                            !LViSBridge.isSSTOPromoElement(cell.getElement()) &&
                            !LViSBridge.isInstagramElement(cell.getElement()) &&
                            !LViSBridge.isShowTweetElement(cell.getElement()) &&
                            (!LViSBridge.isVideoElement(cell.getElement()) || isXF_DK_Log)
                            ) {
                        cell.view();
                        itemClickListener.onElementClick(cell);
                        autoSelectPending = false;
                        MLog.d(logTag, "checkAutoSelectForTablet on " + cell.toString());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Requests a fresh auto-select starting at fromIndex; cells before that index are not
     * considered.
     */
    public void showNextDetailElementForTablet(int fromIndex) {
        autoSelectPending = true;
        checkAutoSelectForTablet(fromIndex);
    }

    @Override
    public int getItemCount() {
        return gridCells.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null row is the loading row; any non-null row is a content cell.
        return gridCells.get(position) == null ? viewTypeProgress : viewTypeCell;
    }

    /**
     * Clears autoSelectDone; the pending flag is left as it is.
     */
    public void resetAutoSelect() {
        autoSelectDone = false;
    }

    /**
     * Only acts inside HomeActivity with a latest fragment present; otherwise the tap does nothing
     * beyond its analytics.
     */
    private void showSSTO(Element element) {
        if (activity != null && activity instanceof HomeActivity &&
                ((HomeActivity) activity).getLatestFragment() != null) {
            ((HomeActivity) activity).getLatestFragment().showSSTOFragment(element);
        }
    }

    /**
     * The GTL URL read from the element is passed on as the id of the screen to show.
     */
    private void showGTL(Element element) {
        if (activity != null && activity instanceof HomeActivity && ((HomeActivity) activity).getLatestFragment() != null) {
            String gtlId = LViSBridge.Parser.getGTLUrl(element);
            ((HomeActivity) activity).getLatestFragment().showGTLFragment(gtlId);
        }
    }

    /**
     * Called by checkLoadMore when the user nears the end; the owner is expected to call setLoaded
     * afterwards, because further calls are blocked until then.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Called from the scroll listener when the top row is almost fully back in view while
     * scrolling up.
     */
    public interface OnAutoUpdateListener {
        void onAutoUpdate();
    }

    /**
     * Receives opened cells both from taps and from the tablet auto-select.
     */
    public interface OnItemClickListener {
        void onElementClick(GridCell gridCell);
    }

    /**
     * Holds the spinner of the loading row created for null entries.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar bottomProgress;

        public ProgressViewHolder(View v) {
            super(v);
            bottomProgress = (ProgressBar) v.findViewById(R.id.bottom_progress);
        }
    }

    /**
     * One holder serves every content kind: all kind-specific views are looked up once, and each
     * bind toggles their visibility.
     */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        public View titleContainer;
        public ImageView image;
        public ImageView instagramLogo;
        public TextView title;
        public TextView type;
        public View play;
        public View emojisView;
        public LinearLayout emojisInnerLayout;
        public TextView videoWarning;

        public GridVideoPlayerView playerView;

        public View tweetView;
        public ImageView tweetIcon;
        public TextView tweetFullName;
        public TextView tweetScreenName;
        public LinkedTextView tweetText;
        public ImageView tweetReply;
        public ImageView tweetRetweet;
        public ImageView tweetLike;
        public ImageView tweetImage;
        public GridVideoPlayerView tweetPlayerView;
        public View tweetFooter;

        public ImageView bottomGradientView;
        public View bottomGradient;
        public TextView itemDate;
        public View titleDivider;
        public View tagLineLayout;
        public TextView tagLineLabel;
        public TextView instagramAuthorName;
        public View socialShadowGradientView;
        public View mainLayout;
        public ImageView bottomContentLayoutBg;

        public CellViewHolder(View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.image);

            instagramLogo = (ImageView) v.findViewById(R.id.instagram_logo);

            titleContainer = v.findViewById(R.id.title_container);
            title = (TextView) v.findViewById(R.id.title);
            type = (TextView) v.findViewById(R.id.type);

            play = v.findViewById(R.id.play);

            emojisView = v.findViewById(R.id.view_emojis);
            emojisInnerLayout = (LinearLayout) v.findViewById(R.id.emojies_inner_layout);

            videoWarning = (TextView) v.findViewById(R.id.video_warning);

            playerView = (GridVideoPlayerView) v.findViewById(R.id.player_view);

            tweetView = v.findViewById(R.id.tweet_view);
            tweetIcon = (ImageView) v.findViewById(R.id.tweet_author_avatar);
            tweetFullName = (TextView) v.findViewById(R.id.tweet_author_full_name);
            tweetScreenName = (TextView) v.findViewById(R.id.tweet_author_screen_name);
            tweetText = (LinkedTextView) v.findViewById(R.id.tweet_text);
            tweetReply = (ImageView) v.findViewById(R.id.tweet_reply);
            tweetRetweet = (ImageView) v.findViewById(R.id.tweet_retweet);
            tweetLike = (ImageView) v.findViewById(R.id.tweet_like);
            tweetImage = (ImageView) v.findViewById(R.id.tweet_image);
            tweetPlayerView = (GridVideoPlayerView) v.findViewById(R.id.tweet_player_view);
            ImageView tweetLogo = (ImageView) v.findViewById(R.id.twitter_logo);

            // The reply, retweet and like icons are tinted white once per holder. The Twitter logo
            // is tinted too except in SOTF, where it keeps its own colours.
            int color = ContextCompat.getColor(itemView.getContext(), R.color.white);

            tweetReply.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tweetRetweet.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tweetLike.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tweetFooter = v.findViewById(R.id.tweet_footer);

            if (!Flavors.isSOTF()) {
                tweetLogo.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            bottomGradientView = (ImageView) v.findViewById(R.id.bottom_gradient_view);
            bottomGradient = v.findViewById(R.id.bottom_gradient);
            itemDate = (TextView) v.findViewById(R.id.item_date);
            titleDivider = v.findViewById(R.id.title_divider);
            tagLineLayout = v.findViewById(R.id.tag_line_layout);
            tagLineLabel = (TextView) v.findViewById(R.id.tag_line_text);
            // May be null when the inflated layout has no author view, which is why the bind
            // checks it before use.
            instagramAuthorName = (TextView) v.findViewById(R.id.instagram_author_name);
            socialShadowGradientView = v.findViewById(R.id.social_shadow_gradient);
            mainLayout = v.findViewById(R.id.main_layout);
            bottomContentLayoutBg = (ImageView) v.findViewById(R.id.bottom_content_layout_bg);
        }
    }
}
