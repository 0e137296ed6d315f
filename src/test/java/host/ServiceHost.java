/*
 * Fills in the Android host's service and provider handling under Robolectric. deliver, called
 * from AppHost.run, takes the intents queued by stopService and startService and keeps one
 * ServiceController per service class in a static map. It then publishes that map to the activity
 * manager. newProcess and reset clear the map and, by reflection, the static singletons, so each
 * test's app starts without state from the last.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: the manifest's content providers are created at
 * start, and each intent sent with startService reaches its service's onStartCommand, the service
 * being created on first use and destroyed by stopService, and the activity manager lists the
 * services running.
 */
public final class ServiceHost {

    /**
     * Keyed by the service's class name; being static, it outlives each test until reset empties
     * it.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and never reset, so start ids keep rising across services and tests;
     * the first one delivered is 1.
     */
    private static int startId;

    private ServiceHost() {
    }

    /**
     * Delivers every intent started since the last call; answers how many.
     */
    public static int deliver() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        int delivered = 0;
        Intent stopped;
        // Stops are handled before starts, so a service both stopped and started since the last
        // call is destroyed and then created anew by the start.
        while ((stopped = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(serviceName(stopped));
            if (controller != null)
                controller.destroy();
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = serviceName(intent);
            // An intent that no service of the app takes is dropped and not counted.
            if (name == null)
                continue;
            ServiceController<? extends Service> controller = running.get(name);
            // A service is created only on first use; later intents for the same class reach the
            // same instance.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Flags are always 0 and onStartCommand's return value is ignored, so no restart
            // behaviour is simulated.
            controller.get().onStartCommand(intent, 0, ++startId);
            delivered++;
        }
        report(application);
        return delivered;
    }

    /**
     * The activity manager lists the running services, as on a device.
     */
    private static void report(Application application) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName(application, name);
            services.add(service);
        }
        // The whole list is replaced each time, so a destroyed service drops out of it on the next
        // deliver.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /**
     * The class of the app's service that the intent names, or null when no service takes it.
     */
    private static String serviceName(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent().getClassName();
        // An explicit intent's class is taken as given; any other intent is resolved by the
        // package manager, which needs a matching intent filter.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info != null ? info.serviceInfo.name : null;
    }

    /**
     * Creates the content providers that the manifest declares, as a device does when the
     * application's process starts (Robolectric leaves that to its host).
     */
    public static void installProviders() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS);
        // A manifest with no providers gives null here rather than an empty array.
        if (info.providers == null)
            return;
        for (ProviderInfo provider : info.providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
    }

    /**
     * Starts the app as a new process would: no services, no sticky events, and none of the
     * static state that an earlier run's application left in the SDK, the toast helper and the
     * local broadcast manager.
     */
    public static void newProcess() throws Exception {
        // Services go first, then EventBus sticky events, then the static fields are set to null
        // so that the next access creates them afresh.
        reset();
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        clear(Class.forName("com.sybenor.android.sdk.TectonicSDK"), "instance");
        clear(Class.forName("com.sybenor.android.sdk.TectonicSDK"), "serviceID");
        clear(Class.forName("co.evrato.mercury.tools.PopupTools"), "toast");
        clear(Class.forName("android.support.v4.content.LocalBroadcastManager"), "mInstance");
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        // Null works as the target only because the field is static.
        field.set(null, null);
    }

    /**
     * Forgets the services, as a new process would.
     */
    public static void reset() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }
}
