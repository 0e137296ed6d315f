/*
 * Exercises the shop tab end to end against the stub shop. setUp opens the tab and waits until the
 * product list has loaded. Tests reach a product through cell, which scrolls the RecyclerView one
 * position at a time until a bound row contains the title. titles reads the list the same way but
 * keeps only rows whose name view is shown, so it reports what a user could see rather than the
 * adapter's raw contents. open taps a product, checks that its details cover the list and presses
 * buy now, which leaves a size picker or personalisation popup as the latest dialog. A completed
 * checkout is reproduced by paying through the stub and handing the thank-you URL to the WebView's
 * client.
 */
package co.evrato.fancompanion.ui.navigation.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.shop.fragments.CheckoutWebViewFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopItemDetailsFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopProductBuyFragment;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopProductBuyFragmentTablet;
import co.evrato.fancompanion.ui.navigation.shop.fragments.ShopThanksPageFragment;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * The shop tab on the Shopify stand-in client and the stub shop, as Home shows it: the product
 * list, a product's sizes and personalisation, the summary, the checkout and the thanks page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private HomeActivity home;
    /**
     * The product RecyclerView, captured once in setUp; every helper scrolls through it and reads
     * from it.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        home = AppHost.home(null);
        home.openTab(3);
        list = (RecyclerView) AppHost.fragment(home, ShopFragment.class).getView().findViewById(R.id.recycler);
        // The list loads asynchronously, so no test starts until the T-shirt row has been bound.
        AppHost.waitFor(() -> titles().contains("Tour T-shirt"));
    }

    @Test
    public void everyPageIsLoadedNewestFirstACountdownEndsAndPullToRefreshReloads() throws Exception {
        // The hoodie has thirty seconds left when the list loads; the ticket's time has ended.
        assertEquals("[Last call hoodie, Final night poster, Mug, Signed photo, Tour T-shirt]", titles().toString());
        // A product with time left shows a countdown as three two-digit groups, such as 00:00:29.
        // A product without one hides that view.
        assertTrue(AppHost.text(cell("Last call hoodie").findViewById(R.id.item_time_left)).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(cell("Mug").findViewById(R.id.item_time_left).isShown());
        list.scrollToPosition(0);
        AppHost.run(300);
        assertTrue(AppHost.text(list).contains("Last call hoodie"));
        // Row 0 holds the product with a countdown, and its close icon must have an image.
        assertNotNull(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.close_icon)).getDrawable());
        // Allows up to sixty seconds for the hoodie's thirty seconds to run out and its row to
        // leave the list.
        AppHost.waitFor(() -> !AppHost.text(list).contains("Last call hoodie"), 60000);
        assertFalse(titles().contains("Last call hoodie"));

        // The list pulled down shows the spinner, and the spinner's animation ends in a reload.
        // Robolectric draws no frames, so that end is called as the last frame would call it.
        list.scrollToPosition(0);
        AppHost.run(300);
        View swipe = (View) list.getParent();
        // A down event at y 10, then moves in 20-pixel steps to y 410: twenty-one events in all, a
        // drag long enough to start a refresh. The up event that follows ends the gesture.
        for (int y = 0; y <= 400; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 100, 410, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // mCircleView and View.onAnimationEnd are not public, so reflection is used to reach the
        // spinner view and call the callback itself.
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner.get(swipe));
        AppHost.waitFor(() -> titles().contains("Last call hoodie"));

        // A reload asked for while one is loading still lists each product once.
        ShopFragment shop = (ShopFragment) AppHost.fragment(home, ShopFragment.class);
        // The second refresh is asked for while the first is still running. After three seconds,
        // the same five titles must be listed with no duplicates.
        shop.refreshAdapter();
        shop.refreshAdapter();
        AppHost.run(3000);
        assertEquals("[Last call hoodie, Final night poster, Mug, Signed photo, Tour T-shirt]", titles().toString());
    }

    @Test
    public void aSizeTheSummaryAndTheTermsLeadToACheckoutThatThanksOncePaid() throws Exception {
        open("Tour T-shirt");
        View sizes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Size L is listed with the out-of-stock text. The click for M goes to its label's parent,
        // the row that holds it.
        assertTrue(AppHost.find(sizes, home.getString(R.string.size_out_of_stock, "L")) != null);
        ((View) AppHost.find(sizes, "M").getParent()).performClick();
        AppHost.run(500);

        View summary = AppHost.fragment(home, ShopProductBuyFragment.class).getView();
        // onScreen and opaque together check that the summary actually covers the screen, not
        // merely that it exists.
        assertTrue(AppHost.onScreen(summary) && AppHost.opaque(summary));
        String shown = AppHost.text(summary);
        assertTrue(shown, shown.contains("Tour T-shirt") && shown.contains("M") && shown.contains("£19.95"));
        View pay = summary.findViewById(R.id.pay_with_card_btn);
        // Pay stays disabled until the terms switch is turned on, and is enabled right after.
        assertFalse(pay.isEnabled());
        ((Switch) summary.findViewById(R.id.tos_switch)).setChecked(true);
        assertTrue(pay.isEnabled());
        pay.performClick();
        AppHost.waitFor(() -> AppHost.fragment(home, CheckoutWebViewFragment.class) != null);
        WebView page = (WebView) AppHost.fragment(home, CheckoutWebViewFragment.class).getView().findViewById(R.id.web_view);
        // The shadow records the last URL the checkout WebView loaded. The checkout's ID is that
        // URL's last path segment.
        String checkout = shadowOf(page).getLastLoadedUrl();
        assertTrue(checkout, checkout.startsWith("https://shop.example/checkouts/"));
        // Before payment, the stub reports the checkout as unpaid.
        assertTrue(Backend.call(checkout, null).contains("unpaid"));

        // The order is paid by the test's own call; the shop then answers the thank-you page.
        Backend.call("/stub/shop/pay/" + checkout.substring(checkout.lastIndexOf('/') + 1), "{}");
        assertTrue(Backend.call(checkout + "/thank_you", null).contains("Thank you"));
        // Robolectric loads no pages, so the thank-you navigation is passed straight to the app's
        // WebViewClient, where the app notices that the order is finished.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, checkout + "/thank_you");
        AppHost.run(500);
        View thanks = AppHost.fragment(home, ShopThanksPageFragment.class).getView();
        // The thanks page shows only its title and subtitle, which AppHost.text joins with a
        // newline.
        assertEquals(home.getString(R.string.shop_thanks_title) + "\n" + home.getString(R.string.shop_thanks_subtitle), AppHost.text(thanks));
        assertTrue(AppHost.onScreen(thanks) && AppHost.opaque(thanks));
        // Navigation is locked while the thanks page shows: touches are dropped.
        assertFalse(home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // The thanks page then removes itself, and waitFor polls until the fragment is gone.
        AppHost.waitFor(() -> AppHost.fragment(home, ShopThanksPageFragment.class) == null);
    }

    @Test
    public void aPersonalisedProductTakesLettersAndDigitsOnly() throws Exception {
        open("Final night poster");
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText name = (EditText) popup.findViewById(R.id.text_field);
        // The '!' is refused with a toast as soon as the text is set, before any button is
        // pressed.
        name.setText("Fay!");
        assertEquals("Shop personalise popup error", ShadowToast.getTextOfLatestToast());
        name.setText("Fay");
        // Once the name is accepted, the add button carries it through to the summary.
        popup.findViewById(R.id.add_btn).performClick();
        AppHost.run(500);
        assertTrue(AppHost.text(AppHost.fragment(home, ShopProductBuyFragment.class).getView()).contains("Fay"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheSummaryIsADialog() throws Exception {
        // The wide-screen qualifiers make the summary a ShopProductBuyFragmentTablet instead of a
        // ShopProductBuyFragment.
        open("Mug");
        AppHost.waitFor(() -> AppHost.fragment(home, ShopProductBuyFragmentTablet.class) != null);
        View summary = AppHost.fragment(home, ShopProductBuyFragmentTablet.class).getView();
        assertTrue(AppHost.text(summary).contains("Mug"));
        assertTrue(AppHost.onScreen(summary) && AppHost.opaque(summary));

        // The dialog closes as the checkout opens; a paid checkout still thanks.
        ((Switch) summary.findViewById(R.id.tos_switch)).setChecked(true);
        summary.findViewById(R.id.pay_with_card_btn).performClick();
        AppHost.waitFor(() -> AppHost.fragment(home, CheckoutWebViewFragment.class) != null);
        // By the time the checkout fragment exists, the tablet summary must be gone.
        assertNull(AppHost.fragment(home, ShopProductBuyFragmentTablet.class));
        WebView page = (WebView) AppHost.fragment(home, CheckoutWebViewFragment.class).getView().findViewById(R.id.web_view);
        String checkout = shadowOf(page).getLastLoadedUrl();
        // Payment follows the same path as the phone test: the checkout ID taken from the loaded
        // URL is paid on the stub.
        Backend.call("/stub/shop/pay/" + checkout.substring(checkout.lastIndexOf('/') + 1), "{}");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, checkout + "/thank_you");
        AppHost.run(500);
        assertTrue(AppHost.fragment(home, ShopThanksPageFragment.class).getView().isShown());
    }

    private void open(String title) throws Exception {
        // A tap on the product's name opens its details, shown whole over the list.
        AppHost.tap(cell(title).findViewById(R.id.item_name));
        View details = AppHost.fragment(home, ShopItemDetailsFragment.class).getView();
        assertTrue(AppHost.onScreen(details) && AppHost.opaque(details));
        // buy_now_btn is looked up from the whole activity, so the details view must be attached
        // to Home's hierarchy.
        home.findViewById(R.id.buy_now_btn).performClick();
        AppHost.run(300);
    }

    private View cell(String title) throws Exception {
        // Each position is scrolled into view and given 100 ms so the RecyclerView binds the row
        // before it is read. Returns null if no row's text contains the title.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.run(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && AppHost.text(holder.itemView).contains(title))
                return holder.itemView;
        }
        return null;
    }

    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        // The adapter can still be unset while the tab loads. In that case the loop doesn't run
        // and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.run(50);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View name = holder != null ? holder.itemView.findViewById(R.id.item_name) : null;
            // Only names actually shown are counted, so rows whose name view is hidden are left
            // out.
            if (name != null && name.isShown())
                titles.add(AppHost.text(name));
        }
        return titles;
    }
}
