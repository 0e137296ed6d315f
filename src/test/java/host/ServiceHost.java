package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for started services, which Robolectric only records: each intent sent with
 * startService reaches its service's onStartCommand, the service being created on first use and
 * destroyed by stopService.
 */
public final class ServiceHost {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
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
        while ((stopped = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
            if (controller != null)
                controller.destroy();
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
            delivered++;
        }
        return delivered;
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
