/*
 * Static queries about the device: density-based pixel conversion, API-level checks, window
 * display metrics and a readable device name.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceTools {

	public static float dpToPx(float dps) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// One dp is one pixel at 160 dpi, so 10 dp at 480 dpi gives 30 px. The value is rounded to
		// a whole number but returned as a float.
		float px = Math.round(dps * (displayMetrics.densityDpi / 160f));
		return px;
	}

	public static boolean isOldDevice() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	public static DisplayMetrics getDeviceMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int API19() {
		return Build.VERSION_CODES.KITKAT;
	}

	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// If the model name already starts with the manufacturer, only the model is shown.
		// Otherwise the manufacturer, passed through StringTools.capitalize, is put in front;
		// "abc" and "X1" give the capitalized "abc" followed by " X1".
		return model.startsWith(manufacturer) ? StringTools.capitalize(model) : StringTools.capitalize(manufacturer) + " " + model;
	}
}
