/*
 * Shows a checkout dialog for one product variant and starts a web checkout for it. onViewCreated
 * reads the product JSON, variant id, option id and note from the saved state or else from the
 * arguments, finds the chosen variant and fills the view with name, photo, prices and shipping;
 * onSaveInstanceState writes the same keys back so a recreated fragment rebuilds the same screen.
 * The pay button stays disabled until the terms switch is on; pressing it builds a checkout whose
 * web URL goes to a subclass through openWebPaymentFragment. openThanksPage shows a thanks screen
 * and schedules a timed return that pops the back stack.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.fancompanion.GAShopTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.shop.utils.Utils;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.google.android.gms.wallet.MaskedWallet;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.OptionValue;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.squareup.picasso.Picasso;

/**
 * Subclasses supply how the terms page and the payment page are shown; everything else, including
 * state restore and checkout creation, lives here.
 */
public abstract class ShopBaseBuyFragment extends DialogFragment {

    private static final String TAG = ShopBaseBuyFragment.class.getSimpleName();

    /**
     * These keys are used for both the creation arguments and the saved instance state, so either
     * bundle can be read by the same code.
     */
    protected static final String ARG_PRODUCT = "ARG_PRODUCT";
    protected static final String ARG_PRODUCT_VARIANT_ID = "ARG_PRODUCT_VARIANT_ID";
    protected static final String ARG_VARIANT_OPTION_ID = "ARG_VARIANT_OPTION_ID";
    protected static final String ARG_NOTE = "ARG_NOTE";

    private Product product;
    /**
     * Matched against ProductVariant.getId in findVariant; the id passed in must belong to the
     * product, or the view is left unfilled.
     */
    private long variantId;
    /**
     * Compared with OptionValue.getOptionId of the selected variant to pick which option value is
     * shown as the size.
     */
    private long optionId;
    private String note;
    /**
     * Set once in onViewCreated and used later by startWebPayment to build the cart.
     */
    private ProductVariant selectedVariant;

    /**
     * Called with the terms-and-conditions URL when the terms label is tapped.
     */
    protected abstract void openWebFragment(String url);

    /**
     * Receives the web URL of a checkout that the buy client created successfully.
     */
    protected abstract void openWebPaymentFragment(String url);

    /**
     * Created when the fragment is constructed, so the delayed task runs on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Pops three back stack entries and turns navigation back on; it checks getActivity first
     * because it may run after the fragment has left its activity.
     */
    private Runnable backToHomeTask = new Runnable() {
        @Override
        public void run() {
            Meldelio.evaluateEvent(this, "run", null);
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).setNavigationEnabled(true);
                }
            }
        }
    };

    /**
     * The transaction adds the thanks page on top of the container and puts it on the back stack,
     * so the later popBackStack calls in backToHomeTask remove it along with earlier entries.
     */
    protected void openThanksPage() {
        Meldelio.evaluateEvent(this, "openThanksPage", null);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, new ShopThanksPageFragment(), ShopThanksPageFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setNavigationEnabled(false);
        }

        // Removing any pending task before posting keeps at most one return scheduled, so a second
        // call restarts the 15000 ms (15 second) timer instead of popping twice.
        handler.removeCallbacks(backToHomeTask);
        handler.postDelayed(backToHomeTask, 15000l);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});

        // A non-null saved state means the fragment is being recreated; its values take priority
        // over the arguments, which hold the values from first creation.
        if (savedInstanceState != null) {
            String jsonProduct = savedInstanceState.getString(ARG_PRODUCT);
            product = Product.fromJson(jsonProduct);

            variantId = savedInstanceState.getLong(ARG_PRODUCT_VARIANT_ID);
            optionId = savedInstanceState.getLong(ARG_VARIANT_OPTION_ID);
            note = savedInstanceState.getString(ARG_NOTE);

        } else {
            String jsonProduct = getArguments().getString(ARG_PRODUCT);
            product = Product.fromJson(jsonProduct);

            variantId = getArguments().getLong(ARG_PRODUCT_VARIANT_ID);
            optionId = getArguments().getLong(ARG_VARIANT_OPTION_ID);
            note = getArguments().getString(ARG_NOTE);
        }

        // When no variant matches variantId the whole block below is skipped and the layout keeps
        // its default contents with nothing bound.
        selectedVariant = findVariant();

        if (selectedVariant != null) {
            final ImageView productPhoto = (ImageView) view.findViewById(R.id.product_photo);
            final TextView tosLabel = (TextView) view.findViewById(R.id.tos_label);
            final TextView tosAcceptText = (TextView) view.findViewById(R.id.tos_accept_text);
            final TextView productName = (TextView) view.findViewById(R.id.product_name);
            final TextView productSize = (TextView) view.findViewById(R.id.product_size);
            final TextView productSizeLabel = (TextView) view.findViewById(R.id.product_size_label);
            final TextView shippingLabel = (TextView) view.findViewById(R.id.shipping_label);
            final TextView productCost = (TextView) view.findViewById(R.id.product_cost);
            final TextView deliveryCost = (TextView) view.findViewById(R.id.delivery_cost);
            final TextView totalCost = (TextView) view.findViewById(R.id.total_cost);
            final TextView deliveryType = (TextView) view.findViewById(R.id.delivery_type);
            final TextView totalLabel = (TextView) view.findViewById(R.id.total_label);
            final Switch tosSwitch = (Switch) view.findViewById(R.id.tos_switch);
            final Button payWithCardButton = (Button) view.findViewById(R.id.pay_with_card_btn);
            final Button androidPayButton = (Button) view.findViewById(R.id.android_pay_btn);

            // Both buttons start disabled; only the terms switch listener below enables them.
            payWithCardButton.setEnabled(false);
            androidPayButton.setEnabled(false);

            payWithCardButton.setText(AppSettings.getString("shop_checkout_button"));

            shippingLabel.setText(AppSettings.getString("shop_shipping_caption"));
            deliveryType.setText(AppSettings.getString("shop_shipping_method"));

            // Stays 0 when the setting cannot be parsed, so the total then equals the item price
            // alone.
            double shipping = 0;

            try {
                // The setting starts with a currency symbol, skip it
                String sShipping = AppSettings.getString("shop_shipping_cost");
                // For example "£4.50" gives substring "4.50" and shipping 4.5; a missing setting
                // or one that is not a number after the first character lands in the catch.
                shipping = Double.parseDouble(sShipping.substring(1));
            } catch (Exception e) {
                Log.println(Log.ASSERT, TAG, "failed to parse SHOP_SHIPPING_COST: " + e.toString());
            }

            // With a note, the size row is relabelled to show the personalization text; a size
            // option found further down still replaces that text.
            if (note != null) {
                productSizeLabel.setText(R.string.shop_personalization_note);
                productSize.setText(note);
            }

            FontTools.setFont(getActivity(), tosAcceptText, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), tosLabel, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), productName, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), productSizeLabel, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), productSize, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), shippingLabel, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), deliveryType, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), productCost, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), deliveryCost, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), totalCost, "fonts/Gotham-Medium.otf");
            FontTools.setFont(getActivity(), totalLabel, "fonts/Gotham-Light.otf");
            FontTools.setFont(getActivity(), payWithCardButton, "fonts/Gotham-Bold.otf");
            FontTools.setFont(getActivity(), androidPayButton, "fonts/Gotham-Bold.otf");

            // Each toggle sets both buttons to the switch state, so turning the terms off again
            // disables payment.
            tosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Meldelio.evaluateEvent(this, "onCheckedChanged", new Object[]{buttonView, isChecked});
                    payWithCardButton.setEnabled(isChecked);
                    androidPayButton.setEnabled(isChecked);
                }
            });

            payWithCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    startWebPayment();
                }
            });

            androidPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                }
            });


            // The rest of the binding needs the activity for resources, Picasso and fonts, so it
            // runs only while attached.
            if (getActivity() != null) {
                tosLabel.setText(getActivity().getResources().getText(R.string.shop_tos_label));
                tosLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                        openWebFragment(AppSettings.getString("shop_terms_conditions_url"));
                    }
                });

                // With an image URL Picasso loads it and the placeholder background is cleared;
                // without one the accent colour fills the photo area.
                if (!TextUtils.isEmpty(selectedVariant.getImageUrl())) {
                    Picasso.with(getActivity())
                            .load(selectedVariant.getImageUrl())
                            .into(productPhoto);

                    productPhoto.setBackground(null);
                } else {
                    productPhoto.setBackgroundResource(R.color.colorAccent);
                }

                productName.setText(product.getTitle());
                productCost.setText(Utils.formatPrice(selectedVariant.getPrice()));
                // The shipping cost is shown exactly as the setting stores it, currency symbol
                // included, while the number used in the total comes from the parsed value above.
                deliveryCost.setText(AppSettings.getString("shop_shipping_cost"));

                double totalPrice = 0;

                try {
                    // For example a price string "25.00" plus shipping 4.5 gives 29.5; if the
                    // price string does not parse, totalPrice stays 0 and 0 is formatted.
                    totalPrice = Double.valueOf(selectedVariant.getPrice()) + shipping;
                } catch (Exception e) {
                    Log.e(TAG, "exception: " + e.toString());
                }

                totalCost.setText(Utils.formatPrice(totalPrice));

                // The size is the option value of the selected variant whose option id equals
                // optionId; with no match the size text keeps whatever was set before.
                OptionValue sizeOption = findSizeOption(selectedVariant);

                if (sizeOption != null) {
                    productSize.setText(sizeOption.getValue());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Meldelio.evaluateEvent(this, "onSaveInstanceState", new Object[]{outState});
        // The product goes back in as JSON, mirroring how onViewCreated reads it with
        // Product.fromJson.
        outState.putString(ARG_PRODUCT, product.toJsonString());
        outState.putLong(ARG_PRODUCT_VARIANT_ID, variantId);
        outState.putLong(ARG_VARIANT_OPTION_ID, optionId);
        outState.putString(ARG_NOTE, note);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    private ProductVariant findVariant() {
        Meldelio.evaluateEvent(this, "getVariant", null);
        for (ProductVariant variant : product.getVariants()) {
            if (variantId == variant.getId()) {
                return variant;
            }
        }

        return null;
    }

    @Nullable
    private OptionValue findSizeOption(ProductVariant variant) {
        Meldelio.evaluateEvent(this, "getSizeOption", new Object[]{variant});
        for (OptionValue optionValue : variant.getOptionValues()) {
            if (optionId == optionValue.getOptionId()) {
                return optionValue;
            }
        }

        return null;
    }

    /**
     * Builds a cart holding only the selected variant, copies the note onto the checkout and asks
     * the shared buy client to create it asynchronously.
     */
    private void startWebPayment() {
        Meldelio.evaluateEvent(this, "processWebPayment", null);
        Cart cart = new Cart();
        cart.addVariant(selectedVariant);

        Checkout checkout = new Checkout(cart);
        checkout.setNote(note);

        RMApplication.buyClient.createCheckout(checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                Meldelio.evaluateEvent(this, "success", new Object[]{checkout});
                // The subclass decides how the returned checkout URL is displayed.
                openWebPaymentFragment(checkout.getWebUrl());
            }

            @Override
            public void failure(BuyClientError error) {
                Meldelio.evaluateEvent(this, "failure", new Object[]{error});
                // The error dialog needs the activity, so it shows only while the fragment is
                // still attached when the callback arrives.
                if (isAdded()) Utils.showErrorDialog(
                        getActivity(),
                        AppSettings.getString("error_title_checkout_start_failed"),
                        AppSettings.getString("error_message_checkout_start_failed"),
                        getActivity().getString(R.string.ok)
                );
            }
        });

        // The tracking event is sent as soon as the request is issued, without waiting for it to
        // succeed or fail.
        RMApplication.shopTracker.trackEvent(
                GAShopTracker.Category.PAY_WITH_CARD,
                GAShopTracker.Action.CLICK,
                product.getTitle()
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, data});
        // Only request codes 1 and 500 are handled here; any other code is passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                Toast.makeText(getActivity(), "Android pay finishes with an error", Toast.LENGTH_LONG).show();
                break;
            case 500:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The masked wallet is read from the result extras and its email is shown
                        // in a toast; a null intent skips this.
                        if (data != null) {
                            MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                            Toast.makeText(getActivity(), "Pay successful for email " + maskedWallet.getEmail(), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        Toast.makeText(getActivity(), "Unknown result code for wallet", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Each lifecycle override below calls MeldelioActivityHandler.onLifecycleMethod before the
     * superclass method, and some also call Meldelio.processView after it.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, group, bundle});
        return super.onCreateView(inflater, group, bundle);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
