/*
 * Phone version of the buy screen, built on `ShopBaseBuyFragment`. `newInstance` stores the
 * product as JSON, plus the note and the chosen variant and option ids, in the fragment arguments.
 * The two web hooks each push a full-screen fragment onto the activity's container with a
 * back-stack entry. When checkout confirms, the checkout page is popped and the thanks page
 * opened.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;

import com.shopify.buy.model.Product;

public class ShopProductBuyFragment extends ShopBaseBuyFragment {


	/**
	 * Argument keys must match those shared with the tablet variant; the product travels as a JSON
	 * string.
	 */
	public static ShopProductBuyFragment newInstance(Product product, long selectedVariantId, long selectedOptionId, String note) {
		ShopProductBuyFragment fragment = new ShopProductBuyFragment();
		Bundle args = new Bundle();
		args.putString("ARG_PRODUCT", product.toJsonString());
		args.putString("ARG_NOTE", note);
		args.putLong("ARG_PRODUCT_VARIANT_ID", selectedVariantId);
		args.putLong("ARG_VARIANT_OPTION_ID", selectedOptionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void openWebFragment(String url) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// The web view uses the helper's user agent when one is available.
		SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(url, WebViewHelper.getUserAgentIfAvailable());
		ft.add(R.id.container, fragment, SimpleWebViewFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void openWebPaymentFragment(String url) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		CheckoutWebViewFragment fragment = CheckoutWebViewFragment.newInstance(url);
		fragment.setOnConfirmationListener(new CheckoutWebViewFragment.ConfirmationListener() {
			@Override
			public void onConfirmed() {
				// Popping the back stack undoes the most recent transaction, removing the checkout
				// page before `openThanksPage` runs.
				getActivity().getSupportFragmentManager().popBackStack();
				openThanksPage();
			}
		});
		ft.add(R.id.container, fragment, CheckoutWebViewFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shop_buy_product, container, false);
	}
}
