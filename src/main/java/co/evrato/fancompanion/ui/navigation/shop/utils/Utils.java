/*
 * Static helpers for the shop screens: pound-sign price text, date text, countdown and
 * personalisation markers read from Shopify product tags and variant options, clock-style
 * countdown text, and a styled error dialog. A countdown product carries a tag containing "hrs":
 * hasCountdown detects it, parseProductTags reads its number, and hasCountdownEnded adds that many
 * hours to the publish date and compares the result with the current clock. Each static method
 * first reports its class, name and arguments to Meldelio.evaluateEvent; no state is kept between
 * calls.
 */
package co.evrato.fancompanion.ui.navigation.shop.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.shopify.buy.model.OptionValue;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utils {
    /**
     * hasSizeTags compares variant option names with this same text, ignoring case.
     */
    public static final String SHOP_SIZE_TAG = "Size";
    public static final String SHOP_PERSONALIZE_TAG = "personalise";

    public Utils() {}

    public static Spanned fromHtml(String source) {
        // Static calls pass null as the target and name the class explicitly.
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "fromHtml", new Object[]{source});
        // API 24 deprecates the one-argument form. Legacy mode keeps the older output.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(source);
    }

    public static String formatPrice(String price) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "formatPrice", new Object[]{price});
        // Stays 0.0 when price is null or not a number, because the exception is swallowed, so bad
        // input prints as £0.
        double priceValue = 0.0D;

        try {
            priceValue = Double.parseDouble(price);
        } catch (Exception e) {
        }

        int integerValue = (int)priceValue;
        // The cast truncates, so only whole values pass the equality test: "12.0" gives "£12" and
        // "12.5" gives "£12.50". The default locale chooses the decimal separator, so some locales
        // print "£12,50".
        return priceValue == integerValue?String.format(Locale.getDefault(), "£%d", integerValue):String.format(Locale.getDefault(), "£%.02f", priceValue);
    }

    public static String formatPrice(double priceValue) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "formatPrice", new Object[]{priceValue});
        int integerValue = (int)priceValue;
        return priceValue == integerValue?String.format(Locale.getDefault(), "£%d", integerValue):String.format(Locale.getDefault(), "£%.02f", priceValue);
    }

    public static String formatDateDefault(Date date) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "formatDateDefault", new Object[]{date});
        // hh is the 12-hour clock and the pattern has no AM/PM marker, so 14:05:09 on 3 March
        // prints as "03.03 -- 02:05:09".
        return formatDate(date, "dd.MM -- hh:mm:ss");
    }

    private static String formatDate(Date date, String pattern) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "formatDate", new Object[]{date, pattern});
        // A null date yields null instead of throwing. A new formatter per call means no
        // SimpleDateFormat instance is shared across threads.
        return date == null?null:(new SimpleDateFormat(pattern, Locale.getDefault())).format(date);
    }

    public static boolean hasCountdownEnded(Product item) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "hasCountdownEnded", new Object[]{item});
        boolean countdownEnded = false;
        if(hasCountdown(item)) {
            countdownEnded = true;
            // The published date must be non-null, as Calendar.setTime dereferences it.
            Date tempDate = item.getPublishedAtDate();
            // If the hrs tag does not parse, this is -1, which puts the end 60 minutes before
            // publishing, so the countdown reads as ended.
            float hours = parseProductTags(item);
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(tempDate);
            // A tag of "1.5hrs" adds 90 minutes, and fractions of a minute are cut off.
            endDate.add(Calendar.MINUTE, (int)(hours * 60.0F));
            // Only strictly positive remaining time keeps it running: published at 10:00 with
            // "2hrs", it is still live at 11:59 and ended from 12:00 exactly.
            if(endDate.getTimeInMillis() - System.currentTimeMillis() > 0L) {
                countdownEnded = false;
            }
        }

        return countdownEnded;
    }

    public static float parseProductTags(Product product) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "parseProductTags", new Object[]{product});
        if(product != null) {
            Set<String> tags = product.getTags();
            if(tags != null && tags.size() > 0) {
                for(String tag : tags) {
                    try {
                        if(tag.contains("hrs")) {
                            // The first parseable tag containing hrs wins, in the set's iteration
                            // order. Every "hrs" is removed and parseFloat trims spaces, so
                            // "48hrs" gives 48.0 and "1.5hrs" gives 1.5.
                            return Float.parseFloat(tag.replace("hrs", ""));
                        }
                    } catch (Exception e) {
                        // A failed parse, including a null tag, is logged and the loop moves on to
                        // the next tag.
                        Log.e("parseProductTags", "Exception: " + e.toString());
                    }
                }
            }
        }

        return -1.0F;
    }

    public static boolean hasCountdown(Product product) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "hasCountdown", new Object[]{product});
        if(product != null) {
            Set<String> tags = product.getTags();
            if(tags != null && tags.size() > 0) {
                for(String tag : tags) {
                    // Only the substring is checked, so a tag such as "abchrs" counts here even
                    // though parseProductTags cannot read a number from it.
                    if(tag != null && tag.contains("hrs")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasSizeTags(Product product) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "hasSizeTags", new Object[]{product});
        if(product != null) {
            List<ProductVariant> variants = product.getVariants();
            if(variants != null && variants.size() > 0) {
                for(ProductVariant variant : variants) {
                    List<OptionValue> optionValues = variant.getOptionValues();
                    if(optionValues != null && optionValues.size() > 0) {
                        for(OptionValue optionValue : optionValues) {
                            // Only the option name matters, not its value; "SIZE" or "size" also
                            // match, and a null name does not.
                            if("Size".equalsIgnoreCase(optionValue.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasCustomizationTags(Product product) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "hasCustomizationTags", new Object[]{product});
        if(product != null && product.getTags() != null && product.getTags().size() > 0) {
            for(String tag : product.getTags()) {
                // The whole tag must match, so "personalised" does not count, unlike the substring
                // test used for hrs tags.
                if("personalise".equalsIgnoreCase(tag)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String convertMillisecondsToHHMmSs(long millis) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "convertMillisecondsToHHMmSs", new Object[]{millis});
        long seconds = millis / 1000L;
        long s = seconds % 60L;
        long m = seconds / 60L % 60L;
        // Integer division drops milliseconds and hours wrap modulo 24, so whole days are lost:
        // 90061000 ms is 90061 s, giving s=1, m=1 and h=25%24=1, printed as "01:01:01".
        long h = seconds / 3600L % 24L;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    public static void showErrorDialog(Context context, String title, String body, String button) {
        Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.utils.Utils", "showErrorDialog", new Object[]{context, title, body, button});
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // With cancel disabled, back presses and outside touches do nothing; the button is the
        // only way to close it.
        alert.setCancelable(false);
        View dialogView = View.inflate(context, R.layout.dialog_error, null);
        TextView errorTitle = (TextView)dialogView.findViewById(R.id.title);
        TextView errorBody = (TextView)dialogView.findViewById(R.id.text);
        Button errorButton = (Button)dialogView.findViewById(R.id.button);
        errorTitle.setText(title);
        errorBody.setText(body);
        errorButton.setText(button);
        FontTools.setFont(context, errorTitle, "fonts/Gotham-Bold.otf");
        FontTools.setFont(context, errorBody, "fonts/Gotham-Light.otf");
        FontTools.setFont(context, errorButton, "fonts/Gotham-Bold.otf");
        alert.setView(dialogView);
        final Dialog dialog = alert.create();
        // The window is resized only after show(), because the dialog sets up its window when
        // first shown and layout values applied earlier may not hold.
        dialog.show();

        errorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});

                dialog.dismiss();
            }
        });

        // Tablets use a fixed dimension; other devices take 87% of the screen width, truncated, so
        // 1080 px becomes 939.
        int width = RMApplication.isTablet ? context.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) : (int) (DeviceTools.getDeviceMetrics(context.getApplicationContext()).widthPixels * 0.87);

        // The current height is passed back so only the width changes.
        dialog.getWindow().setLayout(width, dialog.getWindow().getAttributes().height);

        // On tablets, shift the dialog horizontally by half the tab column width
        if(RMApplication.isTablet) {
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            // Integer division rounds down, so a 101 px dimension shifts the window by 50 px on
            // top of its current x offset.
            wmlp.x += context.getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width)/2;
            dialog.getWindow().setAttributes(wmlp);
        }
    }
}
