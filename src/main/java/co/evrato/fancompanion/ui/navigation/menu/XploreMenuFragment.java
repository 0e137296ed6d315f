/*
 * Builds the Xplore menu screen from the app settings' menu list: each entry becomes an inflated
 * card with image, title and caption, and entries with sub-items expand into a list of tappable
 * rows. onViewCreated finds the item container, prepares the icon rotation animations and then
 * calls createMenu, which filters secret entries and lays cards out as one list on phones or two
 * alternating columns on tablets. Taps on leaf entries and sub-items go through openMenuItem to
 * the HomeActivity host. One expanded flag is shared by every card, so while any expand or
 * collapse animation runs, further taps on expandable cards are ignored.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class XploreMenuFragment extends Fragment {

    /**
     * Container that receives the cards; it is set in onViewCreated and must be set before
     * createMenu runs.
     */
    private LinearLayout itemsLayout;
    /**
     * Pixel height of one sub-item row, read in createMenu and later used by the click handler to
     * size the expand animation.
     */
    private int subItemHeight;
    private LinearLayout.LayoutParams subItemParams;

    private AnimationTools.ResizeAnimation subItemsAnimation;
    /**
     * True only while a sub-item resize animation is running; the card click handler ignores
     * expand and collapse taps while it is set.
     */
    private boolean expanded = false;

    /**
     * Both rotations pivot on the icon centre; their duration, fill and interpolator are set in
     * onViewCreated.
     */
    private Animation expandIconOpenAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private Animation expandIconCloseAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_xplore, container, false);

        return view;
    }

    private void createMenu() {
        List<AppSettings.XploreMenuItem> menuItems;
        try {
            // Any failure while reading the settings falls back to an empty list, which simply
            // leaves the menu without cards.
            menuItems = AppSettings.getXploreMenu();
        } catch (Exception e) {
            menuItems = new ArrayList<>();
        }

        subItemHeight = getResources().getDimensionPixelSize(R.dimen.xplore_menu_sub_item_height);
        subItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, subItemHeight);

        String showHidden = PrefsTools.readString("key_menu_show_hidden_elements");
        // A missing or empty preference means hidden items stay hidden; otherwise Boolean.valueOf
        // gives true only for "true" in any letter case, so any other text also hides them.
        boolean show = !TextUtils.isEmpty(showHidden) ? Boolean.valueOf(showHidden) : false;

        if (!RMApplication.isTablet) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same params object is reused for every card, so each card gets this bottom gap.
            params.bottomMargin = Flavors.isITV_RACING() ? (int) DeviceTools.dpToPx(25)
                    : getResources().getDimensionPixelSize(R.dimen.margin_large);

            for (int i = 0; i < menuItems.size(); i++) {
                AppSettings.XploreMenuItem menuItem = menuItems.get(i);

                // Secret entries are skipped unless the show-hidden preference is on.
                if (!menuItem.secret || show) {
                    View menuView = makeItemView(menuItem);
                    itemsLayout.addView(menuView, params);
                }
            }

        } else {
            // Tablet branch: filter first so the alternating split below counts only visible
            // entries.
            List<AppSettings.XploreMenuItem> menu = new ArrayList<>();
            int length = menuItems.size();
            for (int i = 0; i < length; i++) {
                AppSettings.XploreMenuItem menuItem = menuItems.get(i);

                if (!menuItem.secret || show) {
                    menu.add(menuItem);
                }
            }

            itemsLayout.setOrientation(LinearLayout.HORIZONTAL);

            int marginBetweenItems = getResources().getDimensionPixelSize(R.dimen.margin_large);
            int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            itemsLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = marginBetweenItems;

            // Two columns; items are distributed alternately between them
            for (int i = 0; i < 2; i++) {
                LinearLayout column = new LinearLayout(getContext());
                column.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 0.5 gives each of the two columns half of the row's
                // width; only the left column keeps a right margin as the gap.
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                columnParams.rightMargin = (i == 1) ? 0 : horizontalPadding;

                // Column 0 takes even indexes and column 1 odd ones; with five entries the left
                // column gets 0, 2, 4 and the right gets 1 and 3.
                for (int j = i; j < menu.size(); j += 2) {

                    if (j < menu.size()) {
                        column.addView(makeItemView(menu.get(j)), params);
                    }

                }

                itemsLayout.addView(column, columnParams);
            }
        }
    }

    /**
     * Inflates one card, wires its click behaviour, styles it and appends one row per sub-item;
     * sub-item rows exist from the start and are only shown or hidden by the animations.
     */
    private View makeItemView(final AppSettings.XploreMenuItem item) {
        View view = View.inflate(getContext(), R.layout.menu_xplore_item, null);

        ImageView itemBackground = (ImageView) view.findViewById(R.id.item_background);
        TextView imageText = (TextView) view.findViewById(R.id.image_text);
        TextView itemText = (TextView) view.findViewById(R.id.item_text);
        final ImageView expandIcon = (ImageView) view.findViewById(R.id.item_expand_icon);
        final LinearLayout subItemsContainer = (LinearLayout) view.findViewById(R.id.sub_items_container);
        subItemsContainer.setVisibility(View.GONE);

        view.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cards with sub-items toggle their list; cards without sub-items open their
                // target directly.
                if (item.subItems != null) {

                    if (!expanded) {

                        // Target height is the row count times one more than the row height; for 3
                        // rows of 48 px this gives 3 * 49 = 147 px.
                        int height = item.subItems.size() * (subItemHeight + 1);

                        // A container that is not visible is treated as collapsed, so this branch
                        // opens it.
                        if (subItemsContainer.getVisibility() != View.VISIBLE) {
                            subItemsAnimation = new AnimationTools.ResizeAnimation(subItemsContainer, height, 0);
                            subItemsAnimation.setDuration(333);
                            subItemsContainer.startAnimation(subItemsAnimation);
                            subItemsAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The container becomes visible only once the opening
                                    // animation starts, and it stays visible afterwards.
                                    subItemsContainer.setVisibility(View.VISIBLE);
                                    expanded = true;
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    expanded = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            expandIcon.startAnimation(expandIconOpenAnimation);

                        } else {
                            // Closing passes the same two sizes in the opposite order to the
                            // opening branch.
                            subItemsAnimation = new AnimationTools.ResizeAnimation(subItemsContainer, 0, height);
                            subItemsAnimation.setDuration(333);
                            subItemsContainer.startAnimation(subItemsAnimation);
                            subItemsAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    expanded = true;
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Hiding at the end restores the collapsed state that the
                                    // visibility check above relies on.
                                    subItemsContainer.setVisibility(View.GONE);
                                    expanded = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            expandIcon.startAnimation(expandIconCloseAnimation);
                        }

                    }

                } else {

                    // Leaf cards log a click with their caption and a view event after opening.
                    openMenuItem(item);
                    RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.CLICK, item.caption);
                    RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.VIEW);

                }
            }
        });

        // In this flavour the card background and icon gradient follow content_type; "other", null
        // and any unknown value share the red styling.
        if (Flavors.isXF_UK()) {
            if ("playalong".equals(item.content_type))
            {
                view.setBackgroundResource(R.drawable.menu_xplore_item_playalong_background);
                ShaderUtils.applyPurpleGradientShader(expandIcon);
            }
            else if ("editorial".equals(item.content_type))
            {
                view.setBackgroundResource(R.drawable.menu_xplore_item_editorial_background);
                ShaderUtils.applyGoldGradientShader(expandIcon);
            }
            else if ("other".equals(item.content_type))
            {
                view.setBackgroundResource(R.drawable.menu_xplore_item_other_background);
                ShaderUtils.applyRedGradientShader(expandIcon);
            }
            else
            {
                view.setBackgroundResource(R.drawable.menu_xplore_item_other_background);
                ShaderUtils.applyRedGradientShader(expandIcon);
            }
        }

        // The expand arrow is shown only on cards that have sub-items.
        expandIcon.setVisibility(item.subItems == null ? View.GONE : View.VISIBLE);
        itemText.setText(item.caption);
        imageText.setText(item.title);
        FontTools.setFont(getContext(), imageText, getString(R.string.fontMenuXploreItemCaption));
        FontTools.setFont(getContext(), itemText, getString(R.string.fontMenuXploreItemText));

        // Picasso loads the image asynchronously into the card background, after UrlTools has
        // adjusted the address.
        Picasso.with(getActivity()).load(UrlTools.fixUrl(item.image)).into(itemBackground);

        if (item.subItems != null) {

            for (final AppSettings.MenuItem subItem : item.subItems) {
                View subItemView = View.inflate(getContext(), R.layout.menu_xplore_sub_item, null);
                TextView subItemText = (TextView) subItemView.findViewById(R.id.sub_item_text);
                subItemText.setText(subItem.caption);
                FontTools.setFont(getContext(), subItemText, getString(R.string.fontMenuXploreItemText));
                // Sub-item taps log only a click with the sub-item caption, then open it through
                // the same path as leaf cards.
                subItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.CLICK, subItem.caption);
                        openMenuItem(subItem);
                    }
                });

                // Every row uses the shared fixed-height params, which is what makes the height
                // computed in the click handler match the rows.
                subItemsContainer.addView(subItemView, subItemParams);
            }
        }

        return view;
    }

    /**
     * The cast requires the host activity to be a HomeActivity. Types other than "webview" and
     * "uri" do nothing.
     */
    private void openMenuItem(AppSettings.MenuItem item) {
        HomeActivity activity = (HomeActivity) getActivity();

        if ("webview".equals(item.type)) {
            // For web views a new MenuItem is built in which the source uri is passed on as
            // webviewUrl together with type, caption and target.
            AppSettings.MenuItem menuItem = new AppSettings.MenuItem();
            menuItem.type = item.type;
            menuItem.webviewUrl = item.uri;
            menuItem.caption = item.caption;
            menuItem.target = item.target;

            activity.openMenuItem(menuItem);
        } else if ("uri".equals(item.type)) {
            activity.openAnyURI(item.uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemsLayout = (LinearLayout) view.findViewById(R.id.items);
        // Clears any children the inflated layout already holds, so only the generated cards
        // remain.
        itemsLayout.removeAllViews();

        expandIconOpenAnimation.setDuration(333);
        // Fill-after keeps the icon at its final angle, so it stays turned 180 degrees while the
        // list is open.
        expandIconOpenAnimation.setFillAfter(true);
        expandIconOpenAnimation.setFillEnabled(true);
        expandIconOpenAnimation.setInterpolator(new LinearInterpolator());
        expandIconCloseAnimation.setDuration(333);
        expandIconCloseAnimation.setFillAfter(true);
        expandIconCloseAnimation.setFillEnabled(true);
        expandIconCloseAnimation.setInterpolator(new LinearInterpolator());

        // Runs last because createMenu needs itemsLayout to be set.
        createMenu();
    }
}
