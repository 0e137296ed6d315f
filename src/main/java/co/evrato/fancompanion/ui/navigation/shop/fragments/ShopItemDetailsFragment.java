/*
 * Shows one shop product with its name, price, image gallery, an optional sale countdown and a buy
 * flow. The product is carried as JSON in the arguments or saved state, parsed in onViewCreated,
 * and then read by the countdown runnable, the click handlers and the buy steps. Buying runs from
 * the buy button, through an optional size picker that lists each variant's "Size" option, then an
 * optional personalisation dialog, to processBuying, which adds a buy fragment. The countdown runs
 * on the shared handler: onViewCreated and onResume start it, and onPause removes it. The info,
 * size guide and delivery rows open web fragments in the container and log tracker events.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.fancompanion.GAShopTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.navigation.shop.adapters.ShopProductVariantsTabletAdapter;
import co.evrato.fancompanion.ui.navigation.shop.utils.Utils;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.shopify.buy.model.Image;
import com.shopify.buy.model.OptionValue;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ShopItemDetailsFragment extends Fragment {

    /**
     * Bundle key used both for the creation arguments and for the saved instance state, so
     * onViewCreated can read the product from either with the same key.
     */
    private static final String ARG_PRODUCT = "ARG_PRODUCT";
    /**
     * Created when the fragment is constructed, so it posts to that thread's Looper; the countdown
     * runnable is both posted to it and removed from it.
     */
    private Handler handler = new Handler();
    /**
     * Stays null until onViewCreated parses it, so the countdown, click handlers and
     * onSaveInstanceState all depend on the view having been created first.
     */
    private Product product;

    private TextView timeLeftText;
    private ProgressBar seekBar;
    private View countdownLayout;
    private Button buyNowButton;
    /**
     * Shared by every countdown tick; each tick calls setTime before add, so the added minutes
     * never pile up across ticks.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * The product is stored as a JSON string rather than as an object, and onViewCreated rebuilds
     * it with Product.fromJson.
     */
    public static ShopItemDetailsFragment newInstance(Product product) {
        ShopItemDetailsFragment fragment = new ShopItemDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT, product.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }

    // Refreshes the remaining sale time every 330 ms until it runs out, then disables buying.
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Schedules the next tick before doing any work; when time has run out, the
            // removeCallbacks below cancels the tick that was just posted.
            handler.postDelayed(countdownRunnable, 330);

            // The sale window starts at the publish date and lasts the number of hours parsed from
            // the product tags.
            Date updatedDate = product.getPublishedAtDate();
            float hours = Utils.parseProductTags(product);

            calendar.setTime(updatedDate);
            // Hours become whole minutes, and the int cast drops any fraction: 1.5 hours adds 90
            // minutes, while 0.01 hours (0.6 minutes) adds 0.
            calendar.add(Calendar.MINUTE, (int) (hours * 60));

            long endTime = calendar.getTimeInMillis();
            long millisLeft = endTime - System.currentTimeMillis();

            // Expiry hides the countdown and disables the buy button, and both stay that way for
            // this view.
            if (millisLeft <= 0) {
                countdownLayout.setVisibility(View.GONE);
                handler.removeCallbacks(countdownRunnable);
                buyNowButton.setEnabled(false);
            } else {
                // Percentage of the sale window still left, using float division so it doesn't
                // truncate to 0. For a 24-hour window with 6 hours left, 6/24*100 gives 25, so the
                // bar shrinks as the sale runs out.
                int sell = (int) (millisLeft / (float) (endTime - updatedDate.getTime()) * 100);
                timeLeftText.setText(Utils.convertMillisecondsToHHMmSs(millisLeft));
                seekBar.setProgress(sell);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the product again so a recreated fragment rebuilds the same product; onViewCreated
        // prefers this bundle over the arguments.
        outState.putString(ARG_PRODUCT, product.toJsonString());
        super.onSaveInstanceState(outState);
    }

    /**
     * With no countdown the section is hidden. Otherwise the first tick is posted, not run inline,
     * so it runs after the current callback has returned.
     */
    private void updateCountdownUI() {
        if (!Utils.hasCountdown(product)) {
            countdownLayout.setVisibility(View.GONE);
        } else {
            handler.postDelayed(countdownRunnable, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Tablet and phone layouts must both provide the ids looked up in onViewCreated. The
        // tablet one also needs the recycler, and the phone one needs the indicator and the pager.
        View tabletView;
        if (RMApplication.isTablet) {
            tabletView = inflater.inflate(R.layout.fragment_shop_item_info_tablet, container, false);
        } else {
            tabletView = inflater.inflate(R.layout.fragment_shop_item_info, container, false);
        }

        return tabletView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // Saved state is checked first, so after recreation the product comes from
        // onSaveInstanceState rather than from the creation arguments.
        if (savedInstanceState != null) {
            product = Product.fromJson(savedInstanceState.getString(ARG_PRODUCT));
        } else {
            product = Product.fromJson(getArguments().getString(ARG_PRODUCT));
        }

        TextView tvName = (TextView) view.findViewById(R.id.item_name);
        TextView costText = (TextView) view.findViewById(R.id.item_cost);


        FontTools.setFont(getActivity(), tvName, "fonts/Gotham-Light.otf");
        FontTools.setFont(getActivity(), costText, "fonts/Gotham-Medium.otf");

        TextView timeLabel = (TextView) view.findViewById(R.id.item_time_left_label);

        timeLeftText = (TextView) view.findViewById(R.id.item_time_left);
        seekBar = (ProgressBar) view.findViewById(R.id.item_seek_bar);

        FontTools.setFont(getActivity(), timeLeftText, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), timeLabel, "fonts/Gotham-Light.otf");

        timeLabel.setText(AppSettings.getString("shop_countdown_copy"));

        // After the first layout, the minimum width is fixed at the measured width plus 10 px so
        // the ticking time text doesn't make the field shrink. The listener then removes itself,
        // so only that first layout sets the width.
        timeLeftText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                timeLeftText.setMinWidth(right - left + 10);
                timeLeftText.removeOnLayoutChangeListener(this);
            }
        });

        // Must be assigned before updateCountdownUI, because both of its branches, and the
        // runnable, hide this layout.
        countdownLayout = view.findViewById(R.id.countdown_layout);

        // The posted tick also touches buyNowButton, which is assigned further down; posting
        // rather than running inline lets that assignment happen first.
        updateCountdownUI();

        TextView productText = (TextView) view.findViewById(R.id.product_info_text);
        TextView sizeText = (TextView) view.findViewById(R.id.size_guide_text);
        TextView deliveryText = (TextView) view.findViewById(R.id.delivery_text);

        FontTools.setFont(getActivity(), productText, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), sizeText, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), deliveryText, "fonts/Gotham-Medium.otf");

        productText.setText(AppSettings.getString("shop_product_info_caption"));
        sizeText.setText(AppSettings.getString("shop_size_guide_caption"));
        deliveryText.setText(AppSettings.getString("shop_delivery_info_caption"));


        View productLayout = view.findViewById(R.id.info_layout);
        View sizeGuideLayout = view.findViewById(R.id.size_guide_layout);
        View deliveryLayout = view.findViewById(R.id.delivery_layout);


        productLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProductInfo();
            }
        });

        sizeGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebFragment(AppSettings.getString("shop_size_guide_url"));
                RMApplication.shopTracker.trackEvent(GAShopTracker.Category.SIZE_GUIDE, GAShopTracker.Action.VIEW);
            }
        });

        deliveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebFragment(AppSettings.getString("shop_delivery_info_url"));
                RMApplication.shopTracker.trackEvent(GAShopTracker.Category.DELIVERY_AND_RETURNS, GAShopTracker.Action.VIEW);
            }
        });

        // Products without size tags get neither the size guide row nor its divider, matching the
        // buy button's choice of whether to show the size picker.
        if (!Utils.hasSizeTags(product)) {
            sizeGuideLayout.setVisibility(View.GONE);
            view.findViewById(R.id.size_divider).setVisibility(View.GONE);
        }

        buyNowButton = (Button) view.findViewById(R.id.buy_now_btn);
        buyNowButton.setText(AppSettings.getString("shop_buy_button"));
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RMApplication.shopTracker.trackEvent(GAShopTracker.Category.BUY_NOW, GAShopTracker.Action.CLICK, product.getTitle());
                final List<ProductVariant> variants = product.getVariants();
                // With size tags, the same vertical layout becomes the content of a dialog: an
                // AlertDialog on tablets or a BottomSheetDialog on phones. It is then filled with
                // a header and one row per size.
                if (Utils.hasSizeTags(product)) {
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    final AppCompatDialog dialog;
                    if (RMApplication.isTablet) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setView(linearLayout);
                        dialog = dialogBuilder.create();
                    } else {
                        dialog = new BottomSheetDialog(getActivity());
                        dialog.setContentView(linearLayout);
                    }
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setBackgroundResource(R.color.white);

                    View header = View.inflate(getActivity(), R.layout.shop_size_selection_popup_header, null);
                    TextView labelHeader = (TextView) header.findViewById(R.id.header_label);
                    labelHeader.setText(AppSettings.getString("shop_size_popup_title"));
                    FontTools.setFont(getActivity(), labelHeader, "fonts/Gotham-Light.otf");
                    linearLayout.addView(header);

                    FontTools.setFont(getActivity(), timeLeftText, "fonts/Gotham-Medium.otf");

                    // Only options named exactly "Size" produce rows. A variant with several such
                    // options gets several rows, and a variant with none gets no row at all.
                    for (final ProductVariant variant : variants) {
                        List<OptionValue> mOptionValues = variant.getOptionValues();
                        if (mOptionValues != null && mOptionValues.size() > 0) {
                            for (final OptionValue optionValue : mOptionValues) {
                                if ("Size".equals(optionValue.getName())) {
                                    View item = View.inflate(getActivity(), R.layout.shop_size_selection_popup_item, null);
                                    TextView label = (TextView) item.findViewById(R.id.item_size_label);
                                    FontTools.setFont(getActivity(), label, "fonts/Gotham-Medium.otf");
                                    // Out-of-stock variants still appear, but with the
                                    // out-of-stock text in grey, and their click handler does
                                    // nothing.
                                    if (variant.isAvailable()) {
                                        label.setText(optionValue.getValue());
                                    } else {
                                        label.setText(getActivity().getString(R.string.size_out_of_stock, optionValue.getValue()));
                                        label.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                                    }
                                    item.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Tapping an available size closes the picker and
                                                    // passes that variant and its option id on to the
                                                    // personalisation step.
                                                    if (variant.isAvailable()) {
                                                        if (dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }
                                                        showProductCustomizationDialog(variant, optionValue.getOptionId());
                                                    }
                                                }
                                            }
                                    );
                                    linearLayout.addView(item);
                                }
                            }
                        }
                    }
                    dialog.show();
                } else {
                    // Without size tags, the first variant is bought with option id -1; a product
                    // with no variants only gets a toast.
                    if (product.getVariants() != null && product.getVariants().size() > 0) {
                        showProductCustomizationDialog(product.getVariants().get(0), -1);
                    } else {
                        Toast.makeText(getActivity(), R.string.shop_no_variants, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        FontTools.setFont(getActivity(), buyNowButton, "fonts/Gotham-Bold.otf");

        tvName.setText(product.getTitle());

        // The shown price is the first variant's price, falling back to the product's minimum
        // price when there are no variants.
        if (product.getVariants() != null && product.getVariants().size() > 0) {
            costText.setText(Utils.formatPrice(product.getVariants().get(0).getPrice()));
        } else {
            costText.setText(Utils.formatPrice(product.getMinimumPrice()));
        }


        // Tablets list every image in a vertical RecyclerView, while phones page through them with
        // a circle indicator.
        if (RMApplication.isTablet) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            ShopProductVariantsTabletAdapter adapter = new ShopProductVariantsTabletAdapter(product.getImages());
            recyclerView.setAdapter(adapter);
        } else {

            CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
            ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);

            ImagePagerAdapter adapter = new ImagePagerAdapter();

            List<Image> images = product.getImages();
            // With no images the pager gets no adapter and the indicator is never bound, so the
            // gallery stays empty.
            if (images != null && images.size() > 0) {
                for (Image image : images) {
                    adapter.addImageUrl(image.getSrc());
                }
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
            }

        }
    }

    /**
     * Holds the image URLs for the phone gallery. addImageUrl doesn't call notifyDataSetChanged,
     * so every URL is added before the adapter is set on the pager.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<String> imageUrls = new ArrayList<>();

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        public void addImageUrl(String src) {
            imageUrls.add(src);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = View.inflate(getActivity(), R.layout.fragment_shop_item_info_pager_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_image);


            String src = imageUrls.get(position);

            // A non-empty URL is loaded by Picasso and fills the page with no padding or
            // background. An empty URL leaves a centred, padded image on the accent colour.
            if (!TextUtils.isEmpty(src)) {
                Picasso.with(getActivity()).load(src).into(imageView);
                imageView.setPadding(0, 0, 0, 0);
                imageView.setBackground(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
                imageView.setPadding(margin, margin, margin, margin);
                imageView.setBackgroundResource(R.color.colorAccent);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }

            container.addView(view);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, which is also the key object.
            container.removeView((View) object);
        }
    }

    /**
     * When the product has customization tags, a personalisation dialog collects text before
     * buying. Otherwise buying goes straight on with null text.
     */
    private void showProductCustomizationDialog(final ProductVariant variant, final long optionId) {
        if (Utils.hasCustomizationTags(product)) {
            View view = View.inflate(getActivity(), R.layout.shop_item_customization_popup, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(view);
            final AlertDialog alertDialog = dialogBuilder.create();
            final Button add = ((Button) view.findViewById(R.id.add_btn));
            final EditText editText = ((EditText) view.findViewById(R.id.text_field));
            view.findViewById(R.id.close_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    }
            );

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView body = (TextView) view.findViewById(R.id.body);

            title.setText(AppSettings.getString("shop_personalise_popup_title"));
            body.setText(AppSettings.getString("shop_personalise_popup_body"));
            add.setText(AppSettings.getString("shop_personalise_popup_button"));

            FontTools.setFont(getActivity(), editText, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), add, "fonts/Gotham-Bold.otf");
            FontTools.setFont(getActivity(), title, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), body, "fonts/Gotham-Light.otf");


            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The button is enabled again on every change and disabled at the first
                    // character that is not a letter or digit. For "AB 1", the space disables it
                    // and shows the error toast. Empty text leaves the button enabled.
                    add.setEnabled(true);

                    // The whole text is rescanned on each change, so a toast appears on every edit
                    // while an invalid character remains.
                    for (int i = 0; i < s.length(); i++) {
                        if (!Character.isLetterOrDigit(s.charAt(i))) {
                            add.setEnabled(false);
                            Toast.makeText(getActivity(), AppSettings.getString("shop_personalise_popup_error"), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            add.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String userInput = editText.getText().toString();
                            // Empty input is ignored and the dialog stays open. Any other text
                            // here has passed the letter-or-digit check, since the button would
                            // otherwise be disabled.
                            if (userInput.length() > 0) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                processBuying(variant, optionId, userInput);
                            }
                        }
                    }
            );

            alertDialog.show();
        } else {
            processBuying(variant, optionId, null);
        }
    }


    /**
     * Tablets show the buy step as a non-cancelable DialogFragment through getFragmentManager.
     * Phones add a full fragment into R.id.container through the activity's fragment manager. Both
     * go on the back stack, and -1 is sent in place of a null variant id.
     */
    private void processBuying(ProductVariant variant, long optionId, String userInput) {
        if (RMApplication.isTablet) {
            DialogFragment shopProductBuyFragment = ShopProductBuyFragmentTablet.newInstance(product, (variant != null ? variant.getId() : -1), optionId, userInput);
            shopProductBuyFragment.setCancelable(false);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(shopProductBuyFragment, ShopProductBuyFragmentTablet.class.getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            ShopProductBuyFragment shopProductBuyFragment = ShopProductBuyFragment.newInstance(product, (variant != null ? variant.getId() : -1), optionId, userInput);
            transaction.add(R.id.container, shopProductBuyFragment, ShopProductBuyFragment.class.getSimpleName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Opens the product's HTML description over this fragment in the shared container, with a back
     * stack entry so back returns here.
     */
    private void openProductInfo() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        InfoWebViewFragment infoWebViewFragment = InfoWebViewFragment.newInstance(product.getBodyHtml());
        transaction.add(R.id.container, infoWebViewFragment, InfoWebViewFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

        RMApplication.shopTracker.trackEvent(GAShopTracker.Category.PRODUCT_INFO, GAShopTracker.Action.VIEW);
    }

    /**
     * Opens the given URL in a web fragment over this fragment, passing the user agent from
     * WebViewHelper.
     */
    private void openWebFragment(String url) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        SimpleWebViewFragment webViewFragment = SimpleWebViewFragment.newInstance(url,
                WebViewHelper.getUserAgentIfAvailable());
        transaction.add(R.id.container, webViewFragment, SimpleWebViewFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while paused, and onResume starts it again. The getActivity check
        // skips the refresh when no activity is attached.
        handler.removeCallbacks(countdownRunnable);
        if (getActivity() != null) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            // Only the first ShopFragment found in the activity's fragment manager has its adapter
            // refreshed; null entries in the list are skipped.
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof ShopFragment) {
                    ((ShopFragment) fragment).refreshAdapter();
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the countdown stopped in onPause, or hides the section again when the product
        // has none.
        updateCountdownUI();
    }


}
