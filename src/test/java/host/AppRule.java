/*
 * JUnit rule that gives each app test the same start and end. before waits for the stub back end,
 * then creates the providers and sets the flavor property. after undoes these: it clears the
 * flavor, closes LViS and resets the process state so that the next test starts fresh.
 * withTectonic must be called on the rule before it runs.
 */
package host;

import org.junit.Assume;
import org.junit.rules.ExternalResource;

import stubserver.Backend;
import uk.co.evrato.lvis.core.LViS;

/**
 * What each test of the app needs around it: the stub back end up, the manifest's providers
 * created, the flavor set; afterwards the flavor cleared, LViS closed and the process state gone.
 */
public class AppRule extends ExternalResource {

    private final String flavor;
    private boolean tectonic;

    public AppRule() {
        this(null);
    }

    public AppRule(String flavor) {
        this.flavor = flavor;
    }

    /**
     * The tests run the Tectonic SDK's core in J2V8, which has no Arm build: on an Arm machine
     * they can't run and are skipped.
     */
    public AppRule withTectonic() {
        tectonic = true;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        if (tectonic)
            Assume.assumeTrue("J2V8 has no Arm build", System.getProperty("os.arch").matches("amd64|x86_64"));
        Backend.await();
        ServiceHost.installProviders();
        if (flavor != null)
            System.setProperty("fancompanion.flavor", flavor);
    }

    @Override
    protected void after() {
        System.clearProperty("fancompanion.flavor");
        LViS.getInstance().close();
        try {
            ServiceHost.newProcess();
        } catch (Exception e) {
            // after() may not throw checked exceptions, so those from newProcess are wrapped.
            throw new IllegalStateException(e);
        }
    }
}
