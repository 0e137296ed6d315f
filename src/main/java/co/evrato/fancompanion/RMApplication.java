/*
 * Builds the app-wide objects once at process start and keeps them in static fields that the rest
 * of the app reads directly. onCreate fills them in a fixed order. The React host supplies a
 * single package whose only native module is the shared ReactBridge.
 */
package co.evrato.fancompanion;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.shopify.buy.dataprovider.BuyClient;

import java.util.Collections;
import java.util.List;

import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.ReactHelper;
import co.evrato.mercury.react.ReactBridge;
import co.evrato.mercury.tools.SecurePrefsTools;
import uk.co.evrato.lvis.core.LViS;

/**
 * The application: it sets up at start what every screen relies on (preferences, the LViS cache,
 * the React host with the app's bridge, the shop client and the trackers) and holds them.
 */
public class RMApplication extends Application implements ReactApplication {

    /**
     * These static fields are set in onCreate, which runs before any activity is created. The
     * exception is reactBridge, which is set later, when React builds its native modules.
     */
    public static boolean isTablet;
    public static boolean isPrimaryConfig;
    public static GATracker globalTracker;
    public static GAShopTracker shopTracker;
    public static ReactBridge reactBridge;
    public static BuyClient buyClient;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    // Replaces the static bridge each time React asks this package for modules, so
                    // readers get the most recently created one.
                    reactBridge = new ReactBridge(reactContext, new ReactHelper());
                    return Collections.<NativeModule>singletonList(reactBridge);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SecurePrefsTools.setAppContext(this);
        isTablet = GlobalHelper.isTablet(this);
        // Points the LViS library's cache at the app's cache directory during start-up.
        LViS.getInstance().setCacheDir(getCacheDir().getPath());
        globalTracker = new GATracker(this, "");
        shopTracker = new GAShopTracker(this);
        // The shop domain is read from a string resource.
        buyClient = new BuyClient(getString(R.string.shop_domain));
        // The React instance is made now, so the bridge exists before the first React screen.
        reactNativeHost.getReactInstanceManager();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
