/*
 * Static helpers that size screen elements from display metrics and resources, and size and style
 * dialogs. None of them keeps state. Dialog sizing uses the RMApplication.isTablet field, not the
 * resource-based isTablet(Context) check, to choose between tablet and phone layout.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.tools.DeviceTools;

public class GlobalHelper {

    /**
     * Private constructor; only the static methods are meant to be used.
     */
    private GlobalHelper() {}

    /**
     * Reads the isTablet boolean resource, so the answer follows whichever resource qualifier
     * matches the device.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static int getTabletLeftPanelWidth(Activity act){
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Multiplying before dividing keeps integer precision: a 1100 px wide screen gives a 400
        // px panel.
        return (metrics.widthPixels * 4) / 11;
    }

    public static int getPhoneMoreMenuHeight(Activity act, int cellsCount){
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A screen 1760 px high gives 400 px, plus 30 dp for each cell, so three cells add 90 dp.
        return (int) ((metrics.heightPixels / 4.4) + (cellsCount * DeviceTools.dpToPx(30)));
    }

    public static void fixDialogWidth(Context ctx, AlertDialog dialog)
    {
        // Tablets use a fixed dimension. Phones use 87% of the device width, truncated, so 1080 px
        // gives 939.
        int width = RMApplication.isTablet ? ctx.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) : (int) (DeviceTools.getDeviceMetrics(ctx).widthPixels * 0.87);
        dialog.getWindow().setLayout(width, dialog.getWindow().getAttributes().height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (RMApplication.isTablet) {
            WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            // The tablet dialog is offset horizontally by half of tablet_tab_text_image_width from
            // its default position.
            windowParams.x += ctx.getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2;
            dialog.getWindow().setAttributes(windowParams);
        }
    }

    public static void stylizeDialogTitle(Context ctx, TextView tvDialogTitle){
        int startColor = ContextCompat.getColor(ctx, R.color.gradient_red_start);
        int endColor = ContextCompat.getColor(ctx, R.color.gradient_red_end);
        ShaderUtils.applyGradientShader(tvDialogTitle, startColor, endColor);
        // Adds a shadow with radius 18, offset by 1 px on each axis, in the gradient's end colour.
        tvDialogTitle.setShadowLayer(18, 1, 1, endColor);
    }
}
