/*
 * Shows the shop's products in a pull-to-refresh grid and opens a details screen when one is
 * tapped. Each load clears the list, then `getAllProducts` requests pages from the buy client one
 * at a time and collects them. `productsCallback` then sorts the collected products newest first
 * and drops those whose countdown has ended. On phones it also adds a dismissible header row, then
 * installs a fresh `ShopAdapter`. The `products` list is shared by the adapter and both click
 * listeners, so list positions map straight onto it. `onPause` and `onResume` stop and restart the
 * adapter's timer.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.GAShopTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.navigation.shop.adapters.AdapterHeaderItem;
import co.evrato.fancompanion.ui.navigation.shop.adapters.BaseProductAdapterItem;
import co.evrato.fancompanion.ui.navigation.shop.adapters.OnViewHolderClickListener;
import co.evrato.fancompanion.ui.navigation.shop.adapters.ProductAdapterItem;
import co.evrato.fancompanion.ui.navigation.shop.adapters.ShopAdapter;
import co.evrato.fancompanion.ui.navigation.shop.utils.Utils;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopFragment extends Fragment {

	private static final String LOG_TAG = ShopFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	private ShopAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View progressLayout;

	/**
	 * Backing list handed to every `ShopAdapter`; click positions index into it, and on phones it
	 * may start with a header item.
	 */
	private ArrayList<BaseProductAdapterItem> products = new ArrayList<>();
	/**
	 * Once the phone header is closed, later reloads leave it out; `onViewCreated` resets it for
	 * each new view.
	 */
	private boolean headerDismissed = false;

	/**
	 * Adds the details fragment over the container rather than replacing it, and puts it on the
	 * back stack so Back returns to the list; the click is tracked with the product title.
	 */
	private void openDetails(Product product) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ShopItemDetailsFragment fragment = ShopItemDetailsFragment.newInstance(product);
		ft.add(R.id.container, fragment, ShopItemDetailsFragment.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
		RMApplication.shopTracker.trackEvent(GAShopTracker.Category.PRODUCT, GAShopTracker.Action.CLICK, product.getTitle());
	}

	@Override
	public void onPause() {
		super.onPause();
		// `adapter` stays null until the first successful load, hence the null checks here and in
		// `onResume`.
		if (adapter != null) adapter.stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) adapter.restartTimer();
	}



	/**
	 * Needs `onViewCreated` to have run, because `progressLayout` is only set there.
	 */
	public void refreshAdapter() {
		reloadProducts();
		progressLayout.setVisibility(View.VISIBLE);
	}

	private void reloadProducts() {
		// Clearing and notifying empties the visible grid at once; the load then starts at page 1
		// with a new empty accumulator.
		products.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		ShopFragment.this.getAllProducts(1, new ArrayList<Product>(), productsCallback);
	}

	// Sorts products newest first by creation date.
	class CreatedAtDescComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			Product first = (Product) lhs;
			Product second = (Product) rhs;

			// Comparing second to first reverses natural order, so a newer product sorts ahead of
			// an older one.
			return second.getCreatedAtDate().compareTo(first.getCreatedAtDate());
		}
	}

	/**
	 * One shared callback that ends every reload, whether started by refresh, `refreshAdapter` or
	 * view creation.
	 */
	private Callback<List<Product>> productsCallback = new Callback<List<Product>>() {

		@Override
		public void success(List<Product> productList) {
			processProducts(productList);
		}

		public void processProducts(List<Product> productList) {
			// A reload started while an earlier load was still paging ends here twice; the last
			// one fills the list alone.
			products.clear();

			// Logs the count and each product's dates before and after sorting, at ASSERT level.
			Log.println(Log.ASSERT, LOG_TAG, "success: " + productList.size());

			for (Product product : productList) {
				Log.println(Log.ASSERT, LOG_TAG, "------------------------------------------------------");
				Log.println(Log.ASSERT, LOG_TAG, "product: " + product.getTitle() + " -- createdAt: " + Utils.formatDateDefault(product.getCreatedAtDate()) + "; publishedAt: " + Utils.formatDateDefault(product.getPublishedAtDate()) + "; updatedAt: " + Utils.formatDateDefault(product.getUpdatedAtDate()));
			}

			// Sorts the accumulated list in place.
			Collections.sort(productList, new CreatedAtDescComparator());

			Log.println(Log.ASSERT, LOG_TAG, "-----------------------------------------AFTER SORTING----------------------------------------------");

			for (Product product : productList) {
				Log.println(Log.ASSERT, LOG_TAG, "------------------------------------------------------");
				Log.println(Log.ASSERT, LOG_TAG, "product: " + product.getTitle() + " -- createdAt: " + Utils.formatDateDefault(product.getCreatedAtDate()) + "; publishedAt: " + Utils.formatDateDefault(product.getPublishedAtDate()) + "; updatedAt: " + Utils.formatDateDefault(product.getUpdatedAtDate()));
			}


			// The phone header row is added only when not dismissed; tablets show the separate
			// tablet header view instead.
			if (!RMApplication.isTablet && !headerDismissed)
				products.add(new AdapterHeaderItem());

			for (Product product : productList) {
				// Ended products are skipped: from 5 products with 2 ended, a phone with its
				// header shows 4 rows.
				if (!Utils.hasCountdownEnded(product)) {
					ProductAdapterItem productAdapterItem = new ProductAdapterItem();
					productAdapterItem.product = product;
					products.add(productAdapterItem);
				}
			}

			swipeRefreshLayout.setRefreshing(false);
			// A new adapter is built on every load, so both click listeners are attached again
			// each time.
			adapter = new ShopAdapter(products);
			recyclerView.setAdapter(adapter);
			adapter.setOnItemClickListener(new OnViewHolderClickListener() {
				@Override
				public void onClick(View view, int position) {
					// Taps are ignored during a refresh, since `products` may be cleared
					// meanwhile; header rows never open details.
					if (!swipeRefreshLayout.isRefreshing()) {
						BaseProductAdapterItem item = products.get(position);
						if (item instanceof ProductAdapterItem)
							openDetails(((ProductAdapterItem) item).product);
					}
				}
			});
			adapter.setOnHeaderBtnClickListener(new OnViewHolderClickListener() {
				@Override
				public void onClick(View view, int position) {
					if (!swipeRefreshLayout.isRefreshing()) {
						// Removes the header at the tapped position and sets the flag so it stays
						// gone after later reloads.
						products.remove(position);
						adapter.notifyDataSetChanged();
						headerDismissed = true;
					}
				}
			});
			progressLayout.setVisibility(View.GONE);
		}

		@Override
		public void failure(BuyClientError buyClientError) {
			swipeRefreshLayout.setRefreshing(false);
			progressLayout.setVisibility(View.GONE);
			Log.println(Log.ASSERT, LOG_TAG, "failure: " + buyClientError.toString());
			// The dialog needs the activity, so it is shown only while the fragment is attached.
			if (isAdded()) Utils.showErrorDialog(getActivity(), AppSettings.getString("error_title_loading_products_list_failed"), AppSettings.getString("error_message_loading_products_list_failed"), getActivity().getString(R.string.ok));
		}
	};

	// Loads pages one after another until an empty page is returned, then reports all collected products.
	public void getAllProducts(final int page, final List<Product> allProducts, final Callback<List<Product>> callback) {
		// Each successful page triggers a request for the next one. For example, 20 items on page
		// 1, 5 on page 2 and 0 on page 3 report 25 products. A failure on any page forwards the
		// error and discards what was collected.
		RMApplication.buyClient.getProducts(page, new Callback<List<Product>>() {
			@Override
			public void success(List<Product> products) {
				processPage(products);
			}

			public void processPage(List<Product> allProductsPage) {
				if (allProductsPage.size() > 0) {
					allProducts.addAll(allProductsPage);
					getAllProducts(page + 1, allProducts, callback);
				} else {
					callback.success(allProducts);
				}
			}

			@Override
			public void failure(BuyClientError error) {
				callback.failure(error);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		headerDismissed = false;
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		// Two columns on tablets, one on phones.
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), RMApplication.isTablet ? 2 : 1);
		recyclerView.setLayoutManager(layoutManager);

		progressLayout = view.findViewById(R.id.progress_layout);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadProducts();
			}
		});

		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		if (RMApplication.isTablet) {

			// The tablet intro header shows configured text, and its close icon hides it for this
			// view only.
			final View tabletHeader = view.findViewById(R.id.tablet_header);
			tabletHeader.setVisibility(View.VISIBLE);

			View closeIcon = view.findViewById(R.id.close_icon);
			closeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tabletHeader.setVisibility(View.GONE);
				}
			});

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(AppSettings.getString("shop_intro_text"));
			FontTools.setFont(getActivity(), title, "fonts/Gotham-Light.otf");

			// Tablets get side padding around the grid.
			int horizontalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.shop_tablet_side_padding);
			recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		}

		// Starts the first load as soon as the views are bound.
		reloadProducts();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shop, container, false);
	}
}
