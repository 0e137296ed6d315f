/*
 * Tablet version of the buy screen, built on `ShopBaseBuyFragment` with the same arguments as the
 * phone one. It adds a styled close button that calls `dismiss()`. Each web hook commits its page
 * to the activity's container and then calls `dismiss()`, so web content opens full-screen in the
 * activity and this screen closes. Checkout confirmation pops the checkout page and opens the
 * thanks page, as on phones.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.tools.FontTools;

import com.shopify.buy.model.Product;

public class ShopProductBuyFragmentTablet extends ShopBaseBuyFragment {

	/**
	 * Packs the same argument keys and values as `ShopProductBuyFragment.newInstance`, so the
	 * shared base reads both alike.
	 */
	public static ShopProductBuyFragmentTablet newInstance(Product product, long selectedVariantId, long selectedOptionId, String note) {
		ShopProductBuyFragmentTablet fragment = new ShopProductBuyFragmentTablet();
		Bundle args = new Bundle();
		args.putString("ARG_PRODUCT", product.toJsonString());
		args.putString("ARG_NOTE", note);
		args.putLong("ARG_PRODUCT_VARIANT_ID", selectedVariantId);
		args.putLong("ARG_VARIANT_OPTION_ID", selectedOptionId);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The close button exists only in the tablet layout inflated below.
		TextView closeBtn = (TextView) view.findViewById(R.id.close_btn);
		FontTools.setFont(getActivity(), closeBtn, "fonts/Gotham-Light.otf");
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}


	@Override
	protected void openWebPaymentFragment(String url) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		CheckoutWebViewFragment fragment = CheckoutWebViewFragment.newInstance(url);
		fragment.setOnConfirmationListener(new CheckoutWebViewFragment.ConfirmationListener() {
			@Override
			public void onConfirmed() {
				// Pops the checkout page added by the transaction below before calling
				// `openThanksPage`.
				getActivity().getSupportFragmentManager().popBackStack();
				openThanksPage();
			}
		});
		ft.add(R.id.container, fragment, CheckoutWebViewFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
		// Dismissal comes after the commit, so the checkout page is already queued on the
		// activity's container.
		dismiss();
	}

	@Override
	protected void openWebFragment(String url) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(url, WebViewHelper.getUserAgentIfAvailable());
		ft.add(R.id.container, fragment, SimpleWebViewFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
		// As with payment, the web page is committed first, then this screen closes.
		dismiss();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses a tablet-specific layout that includes the close button.
		return inflater.inflate(R.layout.shop_buy_dialog_tablet_layout, container, false);
	}
}
