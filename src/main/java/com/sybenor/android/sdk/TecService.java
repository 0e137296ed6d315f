/*
 * Runs a background Android service that downloads a per-service JSON config and a JavaScript
 * core, executes that script in a J2V8 runtime on one worker thread, and reports results to the
 * app through EventBus. Callers build intents with the createIntent overloads; onStartCommand
 * picks an init, a named method call or a vars request by the extras present, and hands most of
 * the work to the worker thread. connect builds the runtime, exposes Java callbacks to the script
 * (timers, WebSocket, localStorage, tecEnv helpers and returnJson), runs the script, performs a
 * geo check and calls TecApi.init. Script answers come back through returnJson and setConnected,
 * which post JsonResultEvent, TectonicConnectionEvent and VarUpdateEvent objects keyed by the
 * method ID carried in each intent. The runtime, socket, config and static connection flag are
 * shared state, and V8 calls are made on the worker thread because V8 must be used from the thread
 * that created it.
 */
package com.sybenor.android.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.sybenor.android.sdk.event.ConnectivityEvent;
import com.sybenor.android.sdk.event.JsonResultEvent;
import com.sybenor.android.sdk.event.TectonicConnectionEvent;
import com.sybenor.android.sdk.event.VarUpdateEvent;
import com.sybenor.android.sdk.js.JsWrapper;
import com.sybenor.android.sdk.js.SocketController;
import com.sybenor.android.sdk.utils.ConnectivityMonitor;
import com.sybenor.android.sdk.utils.EventLogger;
import com.sybenor.android.sdk.utils.FileLogger;
import com.sybenor.android.sdk.utils.GenUtils;
import com.sybenor.android.sdk.utils.GeoCheck;
import com.sybenor.android.sdk.utils.KeyPinStore;
import com.sybenor.android.sdk.utils.OverrideUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TecService is the main service behind the sdk, running all Vote code.
 *
 */
@SuppressWarnings("unused")
public class TecService extends Service {

    //
    // Constants and variables
    //
    private static String TAG = "TecService";

    /**
     * Method id in the intent.
     */
    public static String ARG_METHOD_ID = "MethodID";
    /**
     * Method name in the intent.
     */
    private static String ARG_METHOD = "MethodName";
    /**
     * Method params in the intent.
     */
    private static String ARG_PARAMS = "Parameters";
    /**
     * Service identifier in the intent.
     */
    private static String ARG_SERVICE_ID = "ServiceID";

    /**
     * Set by the script through tecEnv.setConnected and reset by socketDisconnect and onDestroy;
     * onStartCommand reads it to decide whether an init intent needs a fresh connect or can be
     * answered from the running runtime.
     */
    private static boolean isJsConnected = false;


    /**
     * Stays at -1 until getConfig parses the downloaded config and copies its required
     * "apiVersion" integer here.
     */
    public static int API_VERSION = -1;

    /**
     * Call method identifiers.
     */
    private static int currentMethodID = 0;

    /**
     * These three names are answered in Java by onStartCommand; any other method name is forwarded
     * to the script as a TecApi.call.
     */
    public static final String FN_SET_OVERRIDES = "SetOverrides";
    public static final String FN_GET_OVERRIDES = "GetOverrides";
    public static final String FN_GET_CONFIG = "GetConfig";

    public static final String KEY_SERVICE_ID = "sid";

    /**
     * Prefix for both the config and the script download URLs; it is public and not final, and
     * getConfigUrl and getJsUrl read it at call time, so a reassignment affects only later
     * downloads.
     */
    public static String SDK_BASE_URL = "https://dl.vendor.example";

    /**
     * Thread on which we run our webservice.
     */
    private MyWorkerThread workerThread;
    /**
     * Executor used to run a repeatable task i.e heartbeat.
     */
    ScheduledExecutorService executor;
    /**
     * V8 JavaScript runtime.
     */
    private V8 runtime;
    /**
     * Service identifier.
     */
    private int serviceId;
    /**
     *  Web socket controller.
     *
     * @see SocketController
     */
    private SocketController socket;
    /**
     * Environment implementation. {@link TecEnv}
     */
    private TecEnv env;
    /**
     * Connectivity monitor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    ConnectivityMonitor connMonitor;

    /**
     * Service's config object.
     */
    private JSONObject config;
    /**
     * Directory in which the js sdk resides.
     */
    private File jsDir;

    /**
     * File logger.
     */
    private FileLogger fileLogger;
    /**
     * Provider of the certificate pin.
     */
    KeyPinStore keyPinStore;


    /**
     * Create an 'init' service call intent.
     *
     * @param ctx       the context in which to create the intent
     * @param serviceId the id of this vote service
     * @return the intent for the service
     */
    public static Intent createIntent(Context ctx, int serviceId) {
        // The service-id extra is what sends this intent down the init branch of onStartCommand.
        Intent intent = new Intent(ctx, TecService.class);
        intent.putExtra(ARG_SERVICE_ID, serviceId);
        intent.putExtra(ARG_METHOD_ID, getMethodID());
        return intent;
    }

    /**
     * Create a java method call(i.e setOverrides)
     *
     * @param ctx        the context in which to create the intent
     * @param methodName the name of the method
     * @param args       the args for the call
     * @return the intent for the service
     */
    public static Intent createIntent(Context ctx, String methodName, JSONObject args) {
        Intent intent = new Intent(ctx, TecService.class);
        // onStartCommand tests for the service-id extra first, so this method-name extra is only
        // honoured on intents built without a service id, as this overload does.
        intent.putExtra(ARG_METHOD, methodName);
        if (args != null) {
            // Intent extras cannot carry a JSONObject, so the arguments travel as their JSON text
            // and onStartCommand parses them again; with null args the extra is absent and the
            // handler sees null.
            intent.putExtra(ARG_PARAMS, args.toString());
        }
        // Every intent gets a fresh ID; result and error events carry it back so the caller can
        // pair each answer with its request.
        intent.putExtra(ARG_METHOD_ID, getMethodID());
        return intent;
    }

    /**
     * Create a generic method invocation
     *
     * @param ctx the context in which to create the intent
     * @return the intent for the service
     */
    public static Intent createIntent(Context ctx) {
        // With neither a service id nor a method name, this intent falls through to the vars
        // branch of onStartCommand, which answers with TecApi.getVars().
        Intent intent = new Intent(ctx, TecService.class);
        intent.putExtra(ARG_METHOD_ID, getMethodID());
        return intent;
    }

    // Other objects
    private String pendingInitMethodID;
    /**
     * Last connection state published by showUIConnected, kept so repeated calls with the same
     * state post nothing.
     */
    private boolean uiShowingConnected = false;

    /**
     * The counter is incremented before it is read, so the first ID handed out is "1", the next
     * "2", and so on; being static, it starts again from zero only in a new process.
     */
    private static String getMethodID() {
        currentMethodID++;
        return "" + currentMethodID;
    }


    /**
     * Delegates to GenUtils, which checks whether this service class is currently running.
     */
    public static boolean isRunning(Context context) {
        return GenUtils.isServiceRunning(context, TecService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The app's private files directory; createFileName places cached script files here as the
        // version name plus ".js".
        jsDir = getFilesDir();

        // The thread must be started before prepareHandler, since the handler is built on this
        // thread's looper; until prepareHandler runs, the handler is null and post only logs its
        // failure.
        workerThread = new MyWorkerThread("myWorkerThread");
        workerThread.start();
        workerThread.prepareHandler();

        // Created before any connect, because connect registers this object's methods on the
        // tecEnv script object.
        env = new TecEnv();

        // register to bus
        EventBus.getDefault().register(this);

        // Must exist before the first log call below, since log writes every message to this file
        // logger.
        fileLogger = new FileLogger(this);

        // listen to net connectivity
        enableConnectionMonitor(true);

        log("Service created");
    }

    @Override
    public void onDestroy() {
        // Logged while the file logger and event logger are still usable, before any teardown.
        log("Service destroyed");
        // un-register from bus
        EventBus.getDefault().unregister(this);

        // Posts a sticky disconnected TectonicConnectionEvent unless the last posted state already
        // was disconnected.
        showUIConnected(false);
        // Stopping the heartbeat first keeps its executor from queueing further script calls on
        // the worker thread.
        killExecutor();

        // Teardown runs on the worker thread behind any work already queued there, because the V8
        // runtime must be released on its own thread; close is called last so the looper ends only
        // after disconnect.
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                disconnect();
                workerThread.close();
            }
        });

        // Unregisters the connectivity monitor created in onCreate and drops the reference.
        enableConnectionMonitor(false);

        // Cleared here as well, because the runnable above runs later on the worker thread and the
        // flag is static.
        isJsConnected = false;

        super.onDestroy();
        log("Destroyed.");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Debug-only trace of the incoming intent and of the current socket and script connection
        // state.
        if (TectonicSDK.DEBUG)
            Log.d(TAG, "onStartCommand(" + GenUtils.print(intent) + ", flags:" + flags + ", startId:" + startId + ")");

        if (TectonicSDK.DEBUG)
            Log.d(TAG, String.format("isSocketConnected(%s) isSocketConnecting(%s) isJsConnected(%s)", isConnected(), isConnecting(), isJsConnected));

        // intent can be null if the service is restarted
        if (intent == null) {
            // START_NOT_STICKY is returned, so the system does not keep restarting the service
            // with this empty intent.
            Log.w(TAG, "got null intent - ignoring");
            return START_NOT_STICKY;
        }

        // generic to accommodate for callbacks
        final String methodID = intent.getStringExtra(ARG_METHOD_ID);

        // Init branch. Since it is tested first, an intent carrying both a service id and a method
        // name is handled as init and its method is ignored.
        if (intent.hasExtra(ARG_SERVICE_ID)) {
            // A missing value defaults to 0, which the worker then rejects with an
            // IMPLEMENTATION_ERROR.
            serviceId = intent.getIntExtra(ARG_SERVICE_ID, 0);
            if (TectonicSDK.DEBUG) Log.d(TAG, "attempting connect with method:" + methodID);

            // store the init methodID so we know when to fire the callback
            pendingInitMethodID = methodID;

            // Connecting downloads files and creates the V8 runtime, so it runs on the worker
            // thread instead of the main thread that calls onStartCommand.
            workerThread.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (TectonicSDK.DEBUG) Log.d(TAG, "Setting up certificate pin");
                        // Loaded before connect because downloadFile refuses to open any
                        // connection while keyPinStore is null.
                        keyPinStore = KeyPinStore.getInstance(getCtx());

                        if (TectonicSDK.DEBUG) {
                            Log.d(TAG, "Setting up sid(" + serviceId + ") jsConnected:" + isJsConnected + " runtime: " + runtime);
                        }

                        // Checked on the worker, so a bad id reaches the caller as an error event
                        // for this method ID rather than as an exception out of onStartCommand.
                        if (serviceId <= 0) {
                            throw new TectonicException("Service id must be greater than zero", TectonicException.IMPLEMENTATION_ERROR);
                        }

                        // When the script already reports itself connected, the caller is answered
                        // from the running runtime and no reconnect takes place.
                        if (isJsConnected) {
                            // we are already connected, send the response back
                            sendInitResponseIfNeeded();
                        } else {
                            if (TectonicSDK.DEBUG) Log.d(TAG, "Calling connect because js is not connected");
                            // connect returns once TecApi.init has been started; the answer to
                            // this intent comes later, when the script calls setConnected(true)
                            // and sendInitResponseIfNeeded uses pendingInitMethodID.
                            connect();
                        }

                    } catch (Throwable e) {
                        // Any failure during setup releases the socket and runtime, then posts the
                        // error under this init's method ID; pendingInitMethodID is not cleared
                        // here.
                        disconnect();
                        error(methodID, e);
                    }
                }
            });
        } else if (intent.hasExtra(ARG_METHOD)) {
            // guard
            if (serviceId <= 0) {
                // A method call that arrives before any init still has serviceId 0; it is rejected
                // at once on the calling thread, wrapped by fatalError into a JS_RUNTIME_ERROR
                // TectonicException whose cause carries NOT_CONNECTED.
                try {
                    throw new TectonicException("SDK is not yet initialised", TectonicException.NOT_CONNECTED);
                } catch (TectonicException e) {
                    fatalError(methodID, e);
                }
            } else {

                // we have a method to call
                final String methodName = intent.getStringExtra(ARG_METHOD);
                // Null when the intent was built with null args.
                final String jsonParamsStr = intent.getStringExtra(ARG_PARAMS);

                workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Named methods are matched exactly and case-sensitively against the
                            // three Java-handled names before anything is passed to the script.
                            if (FN_SET_OVERRIDES.equals(methodName)) {
                                try {
                                    // The new overrides are pushed into the script, and the caller
                                    // gets {"success": true} once TecApi.setOverrides has
                                    // returned.
                                    JSONObject newOverrides = new JSONObject(jsonParamsStr);
                                    setOverrides(newOverrides);

                                    JSONObject result = new JSONObject();
                                    result.put("success", true);
                                    returnJson(methodID, null, result);
                                } catch (JSONException e) {
                                    // A parameter string that is not a JSON object is reported
                                    // under this method ID and the script is left untouched.
                                    error(methodID, e);
                                }
                            } else if (FN_GET_OVERRIDES.equals(methodName)) {
                                // Returns whatever TecApi.getOverrides() produces, converted to
                                // JSON.
                                JSONObject out = getOverrides();
                                returnJson(methodID, null, out);
                            } else if (FN_GET_CONFIG.equals(methodName)) {
                                // Returns the cached config, downloading it first if no earlier
                                // call has loaded it.
                                JSONObject out = getConfig();
                                returnJson(methodID, null, out);
                            } else if (methodName != null) {
                                // if we haven't consumed this method yet in public ones, pass it back to js
                                // TecApi.call(methodName, parameters, function (error, response))
                                String params = jsonParamsStr == null
                                        ? "null" : new JSONObject(jsonParamsStr).toString();
                                // JSONObject.quote escapes the name and ID into JS string
                                // literals. Example: name vote, params {"a":1}, ID 7 gives
                                // TecApi.call("vote", {"a":1}, function (error, data) {
                                // returnJson("7", error, data); }); the script's callback then
                                // hits the returnJson Java callback, which posts the answer under
                                // ID 7.
                                String js = "TecApi.call(" + JSONObject.quote(methodName) + ", " + params
                                        + ", function (error, data) {\nreturnJson(" + JSONObject.quote(methodID)
                                        + ", error, data);\n});";

                                // If no connect has run yet, runtime is null, and the resulting
                                // exception is caught below and reported under this method ID.
                                runtime.executeScript(js);
                            }

                        } catch (Throwable e) {
                            // Catches Throwable so script failures and runtime-missing errors both
                            // come back as an error event instead of killing the worker thread.
                            error(methodID, e);
                        }
                    }
                });
            }
        } else {
            // it's an initial getVars null callback
            workerThread.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A vars request needs a script that has reported itself connected;
                        // otherwise the caller gets a NOT_CONNECTED error.
                        if (!isJsConnected) {
                            throw new TectonicException("Vote is disconnected", TectonicException.NOT_CONNECTED);
                        }

                        JSONObject vars = getVars();
                        // The vars are posted to the caller first, then the same object refreshes
                        // the sticky connection event.
                        returnJson(methodID, null, vars);

                        // update TectonicConnectionEvent
                        updateConnectionEvent(vars);
                    } catch (Exception e) {
                        error(methodID, e);
                    }
                }
            });
        }


        // START_NOT_STICKY: the service is not recreated after being killed, so the intent has to be re-sent
        return START_NOT_STICKY;
    }

    /**
     * When the sticky event already reports connected, its vars are replaced in place and nothing
     * is posted; otherwise a new connected sticky event with these vars replaces whatever was
     * stored.
     */
    private void updateConnectionEvent(JSONObject vars) {
        if (TectonicSDK.DEBUG) Log.d(TAG, "updateConnectionEvent: " + vars);
        TectonicConnectionEvent event = TectonicSDK.eventBus.getStickyEvent(TectonicConnectionEvent.class);
        if (event != null && event.isConnected()) {
            if (TectonicSDK.DEBUG) Log.d(TAG, "updating vars on existing sticky event");
            event.setVars(vars);
        } else {
            if (TectonicSDK.DEBUG) Log.d(TAG, "posting new sticky event");
            TectonicSDK.eventBus.postSticky(new TectonicConnectionEvent(vars));
        }
    }

    @SuppressWarnings("NullableProblems")
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // don't need to bind
        if (TectonicSDK.DEBUG) Log.d(TAG, "onBind(doing nothing): " + GenUtils.print(intent));
        // Returning null means no client can bind; the service is driven only through the intents
        // passed to onStartCommand.
        return null;
    }


    //
    // logging methods
    //

    public void log(String msg) {
        // Messages go to logcat only in debug builds, but always to the file logger and the event
        // logger.
        if (TectonicSDK.DEBUG) Log.d(TAG, "log:" + msg);
        fileLogger.logMessage(msg);
        EventLogger.log(msg);
    }

    /**
     * Only logs the value; nothing is posted to callers.
     */
    public void error(Object e) {
        log("Error: " + e);
    }

    /**
     * Used by the returnJson script callback when converting a script answer fails, so the waiting
     * caller still gets an error event for its method ID.
     */
    private void returnError(String methodID, Exception e) {
        try {
            JSONObject error = new JSONObject();
            // The caller sees the original exception message prefixed with "Internal error: ".
            error.put("message", "Internal error: " + e.getMessage());
            // Sent back as an error object whose details hold code -1004, as
            // TectonicException.create reads it. returnJson then turns it into a
            // TectonicException for the caller.
            error.put("details", new JSONObject().put("code", TectonicException.SYSTEM_ERROR).put("message", error.getString("message")));
            // return exception to app
            returnJson(methodID, error, null);
        } catch (JSONException e1) {
            // A failure to build the error JSON is only logged in debug builds, so no event is
            // posted for this method ID.
            if (TectonicSDK.DEBUG) Log.w(TAG, "Error creating error json: " + e.getMessage(), e);
        }
    }

    /**
     * Posts a JsonResultEvent holding the throwable; subscribers match it to their request by
     * methodID.
     */
    private void error(String methodID, Throwable error) {
        if (TectonicSDK.DEBUG) Log.d(TAG, "error(methodID:" + methodID + ", error:" + error + ")");
        EventBus.getDefault().post(new JsonResultEvent(methodID, error));
    }

    /**
     * Uses "ERR" as the method ID, which can never equal an ID from getMethodID since those are
     * numeric strings.
     */
    private void fatalError(Throwable error) {
        fatalError("ERR", error);
    }

    private void fatalError(String methodID, Throwable error) {
        try {
            // Wraps the cause in a TectonicException with code JS_RUNTIME_ERROR and posts it under
            // the given method ID.
            throw new TectonicException("Fatal error", error, TectonicException.JS_RUNTIME_ERROR);
        } catch (TectonicException e) {
            EventBus.getDefault().post(new JsonResultEvent(methodID, e));
        }
    }

    /**
     * Treats a throwable as a script runtime error purely by its message text: "Runtime error in
     * TecApi" counts, while a null or blank message never does.
     */
    private boolean isJsError(Throwable t) {
        String msg = t.getMessage();
        boolean isError = !GenUtils.isBlank(msg) && msg.contains("Runtime");
        if (isError) if (TectonicSDK.DEBUG) Log.d(TAG, "is sdk js runtime error");
        return isError;
    }


    //
    // vote methods
    //

    public void connect() throws Exception {
        // Debug-only marker for the start of a connect.
        if (TectonicSDK.DEBUG) Log.d(TAG, "Running socketConnect...");
        // A runtime left from an earlier connect is released with its socket first.
        if (runtime != null && !runtime.isReleased()) disconnect();
        // Each connect builds a brand-new runtime, so all callbacks and script objects below are
        // registered again from scratch.
        runtime = V8.createV8Runtime();

        // create fns and vars for the js context

        runtime.registerJavaMethod(setTimeout, "setTimeout");

        // A plain script object named tecEnv is added to the global scope and given methods bound
        // to the env instance; each takes no parameters.
        V8Object tecEnv = new V8Object(runtime);
        runtime.add("tecEnv", tecEnv);

        tecEnv.registerJavaMethod(env, "getDeviceId", "getDeviceId", new Class[0]);
        tecEnv.registerJavaMethod(env, "getConfig", "getConfig", new Class[0]);
        tecEnv.registerJavaMethod(env, "getSource", "getSource", new Class[0]);
        tecEnv.registerJavaMethod(env, "getServiceId", "getServiceId", new Class[0]);
        tecEnv.registerJavaMethod(env, "getConnectionType", "getConnectionType", new Class[0]);
        tecEnv.registerJavaMethod(env, "getNativeSDKVersion", "getNativeSDKVersion", new Class[0]);
        // These three are JavaVoidCallback instances, so they receive the raw V8 arguments and
        // read them themselves.
        tecEnv.registerJavaMethod(env.logMessage, "logMessage");
        tecEnv.registerJavaMethod(env.setConnected, "setConnected");
        // The script can flush the file logger directly through tecEnv.logFlush().
        tecEnv.registerJavaMethod(fileLogger, "logFlush", "logFlush", new Class[0]);
        tecEnv.registerJavaMethod(env.variablesUpdated, "variablesUpdated");
        // Releases only the Java handle; the object stays reachable from the script through the
        // global tecEnv name.
        tecEnv.release();

        // A socket left over from an earlier connect is destroyed before its replacement is
        // created.
        if (socket != null) {
            socket.destroy();
        }
        // The controller gets the worker thread's handler and the pin store, so its socket
        // callbacks can be run on the V8 thread with pinned TLS.
        socket = new SocketController(runtime, workerThread.getHandler(), keyPinStore);

        // The script's WebSocket constructor maps to socket.start; the final true passes the
        // script's receiver as the V8Object parameter, followed by the string arguments.
        runtime.registerJavaMethod(socket, "start", "WebSocket", new Class[]{V8Object.class, String[].class}, true);
        // The script hands its socket event callbacks over through bindws; see the bind callback.
        runtime.registerJavaMethod(bind, "bindws");

        // Registered under the same name that TecApi.call callbacks in onStartCommand invoke, so
        // script answers reach the Java returnJson callback.
        runtime.registerJavaMethod(returnJson, "returnJson");
        runtime.registerJavaMethod(setInterval, "setInterval");
        runtime.registerJavaMethod(clearInterval, "clearInterval");

        // set up webstorage / persistent variable

        LocalStorage ls = new LocalStorage();
        V8Object localStorage = new V8Object(runtime);
        runtime.add("localStorage", localStorage);

        localStorage.registerJavaMethod(ls, "get", "getItem", new Class[]{Object.class});
        localStorage.registerJavaMethod(ls, "set", "setItem", new Class[]{Object.class, Object.class});
        localStorage.registerJavaMethod(ls, "remove", "removeItem", new Class[]{Object.class});
        localStorage.registerJavaMethod(ls, "clear", "clear", new Class[0]);

        // retrieveJs loads the config first, which also runs the minimum app version check, and
        // then finds the script in assets, the local cache or the network.
        String js = retrieveJs();

        if (TectonicSDK.DEBUG) GenUtils.printChunked(TAG, "About to execute: \n" + js);
        // Running the script defines TecApi, which everything after this point calls.
        runtime.executeScript(js);

        // Already cached by retrieveJs, so this does not download again.
        JSONObject config = getConfig();
        String geoCheckUrl = null;
        // The geoCheck entry is optional; without it a null URL is passed to GeoCheck.
        if (config.has("geoCheck")) {
            geoCheckUrl = config.getString("geoCheck");
        }

        if (TectonicSDK.DEBUG) Log.d(TAG, "Got geocheck url: " + geoCheckUrl);

        // skip the geoCheck if the settings app is available
        if (OverrideUtils.isSettingsAppInstalled(this)) {
            if (TectonicSDK.DEBUG) Log.d(TAG, "Skipping geocheck because the settings app is installed");
            geoCheckUrl = null;
        }
        // Runs before TecApi.init, so if it throws, init is never called and the exception leaves
        // connect to its caller.
        GeoCheck.check(geoCheckUrl);

        if (TectonicSDK.DEBUG) Log.v(TAG, "geoCheckPassed()");

        // execute init js

        String init =
                "TecApi.init(function (out) {\n" +
                        "tecEnv.logMessage('init response: '+out);\n" +
                        "tecEnv.setConnected(out);\n";
        init += "});";

        if (TectonicSDK.DEBUG) Log.d(TAG, "About to run: " + init);
        runtime.executeScript(init);


        // Setup is done here, but the connection state arrives later through setConnected.
        log("...socketConnect complete.");
    }

    /**
     * Binds the js socket callbacks to the socket controller.
     *
     * @see com.eclipsesource.v8.JavaVoidCallback
     */
    JavaVoidCallback bind = new JavaVoidCallback() {
        // The script calls bindws(callbacks) to give the socket controller its event handlers;
        // with no arguments only the parameters are released, and errors are just logged.
        @Override
        public void invoke(final V8Object receiver, final V8Array parameters) {
            if (TectonicSDK.DEBUG) Log.i(TAG, "binding...");
            try {
                if (TectonicSDK.DEBUG) Log.i(TAG, "bind(" + GenUtils.print(parameters) + ")");
                if (parameters.length() > 0) {
                    // Only the first argument is used; extra ones are ignored.
                    V8Object callbacks = (V8Object) parameters.get(0);
                    socket.bindMethods(callbacks);
                }
                JsWrapper.releaseParameters(parameters);
            } catch (Exception e) {
                if (TectonicSDK.DEBUG) Log.w(TAG, "Error binding: " + e.getMessage(), e);
            }
        }
    };

    /**
     * Adds the heartbeat call to the thread pool executor.
     *
     * @see com.eclipsesource.v8.JavaVoidCallback
     */
    JavaVoidCallback setInterval = new JavaVoidCallback() {
        // Script arguments are (function, milliseconds). The scheduled task runs on the executor's
        // own thread and only posts the call to the worker thread, so the function is invoked on
        // the V8 thread.
        @Override
        public void invoke(V8Object receiver, final V8Array parameters) {
            if (TectonicSDK.DEBUG)
                Log.v(TAG, "setInterval(" + GenUtils.print(parameters) + ")");

            // The function handle is kept and never released here, because every tick calls it
            // again.
            final V8Function hbFunction = (V8Function) parameters.getObject(0);
            // Used as both the first delay and the period: 30000 means a first call after 30
            // seconds, then one every 30 seconds. A value of zero or below makes
            // scheduleAtFixedRate throw IllegalArgumentException out of this callback.
            final int interval = parameters.getInteger(1);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Called with no receiver and no arguments; an exception from one
                                // tick is only logged and does not stop later ticks.
                                hbFunction.call(null, null);
                            } catch (Exception e) {
                                if (TectonicSDK.DEBUG)
                                    Log.w(TAG, "Heartbeat error: " + e.getMessage(), e);
                            }
                        }
                    });
                }
            };
            if (TectonicSDK.DEBUG)
                Log.v(TAG, "Starting heartbeat thread every " + interval + "ms...");
            // A heartbeat already running is stopped, so only one ever runs.
            killExecutor();
            // Each setInterval gets a fresh single-thread executor, since killExecutor shuts the
            // old one down permanently.
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(task, interval, interval, TimeUnit.MILLISECONDS);
            // Releases the argument array; the function handle held by the task stays usable.
            JsWrapper.releaseParameters(parameters);
        }
    };

    /**
     * Clear the heartbeat task from the executor.
     *
     * @see com.eclipsesource.v8.JavaVoidCallback
     */
    JavaVoidCallback clearInterval = new JavaVoidCallback() {
        // Ignores its arguments and stops whatever heartbeat is running, since only one interval
        // can be active at a time.
        @Override
        public void invoke(V8Object receiver, V8Array parameters) {
            try {
                if (TectonicSDK.DEBUG)
                    Log.v(TAG, "clearInterval(" + GenUtils.print(parameters) + ")");
                killExecutor();
                JsWrapper.releaseParameters(parameters);
            } catch (Exception e) {
                if (TectonicSDK.DEBUG) Log.w(TAG, "Error in clearInterval: " + e.getMessage(), e);
            }
        }
    };

    /**
     * Script setTimeout(function, delay): the callback is run once on the worker thread after the
     * delay, then its handle is released.
     */
    JavaVoidCallback setTimeout = new JavaVoidCallback() {

        @Override
        public void invoke(final V8Object receiver, V8Array parameters) {
            try {
                if (TectonicSDK.DEBUG) Log.v(TAG, "setTimeout(" + GenUtils.print(parameters) + ")");

                V8Function callback = null;
                int delay = -1;

                // find out what params we have
                for (int i = 0; i < parameters.length(); i++) {
                    Object arg = parameters.get(i);
                    if (i == 0) {
                        callback = (V8Function) arg;
                    } else if (i == 1) {
                        // A delay that does not arrive as an Integer throws ClassCastException,
                        // which the catch below only logs, so the timeout never fires.
                        delay = (Integer) arg;
                    }

                }

                // setTimeout(fn) and setTimeout(fn, 0) are both rejected: only a positive delay
                // schedules anything.
                if (callback == null || delay <= 0) {
                    throw new Exception("Invalid args");
                }

                if (TectonicSDK.DEBUG) Log.d(TAG, "firing timeout delay of " + delay);

                final V8Function timeoutCallback = callback;

                // Posted to the worker thread's handler, so the callback runs on the same thread
                // as the runtime.
                workerThread.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A disconnect may have released the runtime in the meantime.
                        if (timeoutCallback.getRuntime().isReleased()) return;
                        timeoutCallback.call(null, null);
                        // Released right after its single call, so the same function handle cannot
                        // be fired twice.
                        timeoutCallback.release();
                    }
                }, delay);
            } catch (Exception e) {
                if (TectonicSDK.DEBUG) Log.w(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Logs each argument as a V8Object and releases them; it posts no result event.
     */
    JavaVoidCallback returnVars = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object receiver, V8Array parameters) {
            if (TectonicSDK.DEBUG) Log.i(TAG, "returnVars()");

            for (int i = 0; i < parameters.length(); i++) {
                V8Object json = (V8Object) parameters.get(i);

                if (TectonicSDK.DEBUG)
                    Log.i(TAG, "parameters[" + i + "]: " + JsWrapper.print(json));
            }

            JsWrapper.releaseParameters(parameters);
        }
    };

    /**
     * Script signature is returnJson(methodID, error, data); error and data are converted to JSON
     * and handed to the private returnJson, which posts the result or the error.
     */
    JavaVoidCallback returnJson = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object receiver, V8Array parameters) {
            // returnJson(methodID, error, data);
            String methodID = null;
            try {
                if (TectonicSDK.DEBUG) Log.i(TAG, "returnJson(" + GenUtils.print(parameters) + ")");
                // A call with any other argument count is only logged, and no event is posted for
                // it.
                if (parameters.length() != 3) {
                    if (TectonicSDK.DEBUG)
                        Log.w(TAG, "This method call has the wrong parameters (expecting 3, received " + parameters.length() + ").");
                } else {
                    methodID = (String) parameters.get(0);
                    JSONObject error = JsWrapper.convertObject((V8Object) parameters.get(1));
                    JSONObject data = JsWrapper.convertObject((V8Object) parameters.get(2));
                    // Handled by the private overload, which turns a non-null error into an error
                    // event.
                    returnJson(methodID, error, data);
                }
                JsWrapper.releaseParameters(parameters);
            } catch (Exception e) {
                if (TectonicSDK.DEBUG)
                    Log.w(TAG, "Error returning json: " + e.getMessage(), e);
                // methodID is known only if the first argument was read before the failure;
                // otherwise the error is logged and no event is posted.
                if (methodID != null) {
                    returnError(methodID, e);
                }
            }

        }
    };

    /**
     * Get the json response of 'getVars()' of TecApi.
     *
     * @return json returned by TecApi getVars function.
     */
    public JSONObject getVars() {
        // Calls TecApi.getVars(), converts the result to JSON, then releases both script handles
        // so the runtime can later be released cleanly.
        V8Object tecApi = runtime.getObject("TecApi");
        V8Object vars = tecApi.executeObjectFunction("getVars", null);
        JSONObject json = JsWrapper.convertObject(vars);
        vars.release();
        tecApi.release();
        return json;
    }

    /**
     * Same call pattern as getVars, returning TecApi.getOverrides() converted to JSON.
     */
    private JSONObject getOverrides() {
        return JsWrapper.convertObject(
                runtime.getObject("TecApi").executeObjectFunction("getOverrides", null)
        );
    }

    /**
     * Invoke setOverrides method of the javascript context with the provided 'newOverrides'.
     *
     * @param newOverrides {@link JSONObject}
     */
    private void setOverrides(JSONObject newOverrides) {
        // Converts the JSON to a script object, passes it as the single argument of
        // TecApi.setOverrides, then releases the argument array, the object and the TecApi handle.
        if (TectonicSDK.DEBUG) Log.d(TAG, "reconnectCallback - setOverrides(" + newOverrides + ")");
        V8Object tecApi = runtime.getObject("TecApi");
        V8Object overrides = JsWrapper.convert(runtime, newOverrides);
        V8Array args = new V8Array(runtime);
        args.push(overrides);
        tecApi.executeFunction("setOverrides", args);
        JsWrapper.releaseParameters(args);
        overrides.release();
        tecApi.release();
    }

    /**
     * Shuts down the heartbeat executor started by setInterval.
     */
    private void killExecutor() {
        // shutdownNow interrupts a running tick and drops queued ones; the field keeps the dead
        // executor, and calling shutdownNow again on it does nothing further.
        if (TectonicSDK.DEBUG) Log.d(TAG, "killing executor");
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Runs socketDisconnect synchronously on the calling thread, so callers must already be on the
     * worker thread to touch the runtime.
     */
    private void disconnect() {
        socketDisconnect.run();
    }

    /**
     * Destroys the socket, releases the runtime and clears isJsConnected; if runtime was never
     * created, the outer catch logs the failure and the flag keeps its value.
     */
    Runnable socketDisconnect = new Runnable() {
        @Override
        public void run() {
            try {
                if (socket != null) {
                    socket.destroy();
                }
                try {
                    // Passing false skips J2V8's check for unreleased handles, which would
                    // otherwise throw when the script still holds objects.
                    runtime.release(false);
                } catch (IllegalStateException e) {
                    if (TectonicSDK.DEBUG)
                        Log.w(TAG, "Runtime release issues: " + e.getMessage());
                    runtime.release(false);
                }
                isJsConnected = false;
                log("Socket disconnected");
            } catch (Exception e) {
                // Errors here are only logged; nothing is posted to any caller.
                error(e);
            }
        }
    };

    /**
     * Run any pending 'init call back' related js code.
     */
    private void sendInitResponseIfNeeded() {
        // Answers the pending init only when the script reports connected; it is reached both from
        // onStartCommand and from the setConnected callback, and clearing the ID below ensures
        // each init is answered once.
        if (isJsConnected && pendingInitMethodID != null) {
            V8Object tecApi = runtime.getObject("TecApi");

            V8Object vars = tecApi.executeObjectFunction("getVars", null);
            JSONObject varsJson = JsWrapper.convertObject(vars);
            vars.release();

            // The sticky connection event is refreshed before the init caller receives the same
            // vars.
            updateConnectionEvent(varsJson);

            if (TectonicSDK.DEBUG) Log.d(TAG, "Sending vars to init callback: " + varsJson);
            returnJson(pendingInitMethodID, null, varsJson);

            if (TectonicSDK.DEBUG)
                Log.d(TAG, "Clearing pendingInitMethodID:" + pendingInitMethodID);
            pendingInitMethodID = null;

            tecApi.release();
        }
    }

    /**
     * A non-null error is turned into a TectonicException by TectonicException.create and posted
     * as an error event; otherwise data is posted, even when it is null.
     */
    private void returnJson(String methodID, JSONObject error, JSONObject data) {

        if (TectonicSDK.DEBUG) Log.d(TAG, String.format("returnJson method(%s) error(%s) data(%s) ", methodID, error, data));

        try {
            if (error != null) {
                throw TectonicException.create(error);
            }
            EventBus.getDefault().post(new JsonResultEvent(methodID, data));
        } catch (Exception e) {
            error(methodID, e);
        }
    }

    /**
     * Constructs a the url(based on the service id provided) to retrieve the config json.
     *
     * @param serviceId service identifier
     * @return the url to config json
     * @throws Exception if the 'serviceId' parameter is invalid
     */
    public static String getConfigUrl(int serviceId) throws Exception {
        // Example: service id 42 gives the base URL followed by /config/42.json; zero or a
        // negative id throws.
        if (serviceId <= 0) throw new Exception("Invalid service id: " + serviceId);
        return SDK_BASE_URL + "/config/" + serviceId + ".json";
    }

    /**
     * Example: version "1.2.0" gives the base URL followed by /js/1.2.0.js; the version is not
     * checked or escaped.
     */
    public static String getJsUrl(String version) {
        return SDK_BASE_URL + "/js/" + version + ".js";
    }


    /**
     * The first successful call downloads and parses the config; afterwards the stored object is
     * returned as is, since nothing in this class clears it.
     */
    private JSONObject getConfig() throws TectonicException {

        try {
            if (config == null) {
                String configUrl = getConfigUrl(serviceId);
                log("Downloading config from " + configUrl);

                String configStr = downloadFile(configUrl);
                config = new JSONObject(configStr);

                // "apiVersion" is required; if it is missing, getInt throws JSONException, which
                // the last catch reports as CONFIG_DOWNLOAD_FAILED.
                API_VERSION = config.getInt("apiVersion");

                if (config.has("androidVersion")) {
                    if (TectonicSDK.DEBUG) Log.d(TAG, "Version: checking app version...");
                    // Example: androidVersion 12 with an installed versionCode of 10 throws
                    // TectonicMinimumVersionException carrying the googlePlayURL; as with every
                    // Exception in this try block, it leaves wrapped as the cause of a
                    // CONFIG_DOWNLOAD_FAILED TectonicException. getVersionCode returns 0 on
                    // failure, so any positive minimum then fails.
                    int minimumVersionCode = config.getInt("androidVersion");
                    int versionCode = getVersionCode();
                    String url = config.getString("googlePlayURL");

                    // config is assigned before this check, so a later call returns the cached
                    // object without repeating the check.
                    if (minimumVersionCode > versionCode) {
                        throw new TectonicMinimumVersionException(versionCode, minimumVersionCode, url);
                    }
                    //noinspection ConstantConditions
                } else if (TectonicSDK.DEBUG) {
                    Log.d(TAG, "Version: no app version check needed.");
                }
            }

            return config;
        } catch (UnknownHostException e) {
            // connection errors come through as DNS lookup issues
            throw new TectonicException("Connectivity error downloading config: " + e.getMessage(), TectonicException.CONFIG_DOWNLOAD_FAILED);
        } catch (SSLHandshakeException e) {
            // typically an ssl error
            if (TectonicSDK.DEBUG) Log.w(TAG, "SSL exception downloading config", e);
            // Handshake failures, including a certificate that does not match the pinned keys,
            // keep the original exception as the cause.
            throw new TectonicException("Error downloading config", e, TectonicException.CONFIG_DOWNLOAD_FAILED);
        } catch (Exception e) {
            throw new TectonicException("Error downloading config", e, TectonicException.CONFIG_DOWNLOAD_FAILED);
        }

    }


    /**
     * Downloads the config to extract the sdkCore.
     * Looks for the sdkCore in android resources, other a file with that name in the program directory,
     * If not found, downloads the sdkCore file and stores it.
     *
     * @return contents of the js file
     */
    private String retrieveJs() throws TectonicException {

        // Resolution order for the script is the bundled asset, then the cached copy in the files
        // directory, then a download that is cached for the next connect.
        try {
            JSONObject config = getConfig();
            String sdkVersionRequired;

            // assert the config is active
            if (!config.has("status") || config.getInt("status") != 0) {
                sdkVersionRequired = config.getString("sdkCore");
            } else {
                throw new TectonicException("Sorry this voting service (" + serviceId + ") is no longer active", TectonicException.CONFIG_DOWNLOAD_FAILED);
            }

            // use the forced version if specified
            if (TectonicSDK.FORCE_JS_VERSION != null) {
                sdkVersionRequired = TectonicSDK.FORCE_JS_VERSION;
            }

            // look in assets for the sdkVersionRequired
            String contents = getResourceFileAsString(sdkVersionRequired + ".js");
            if (GenUtils.isBlank(contents)) {
                log("No js found in resources, checking downloads...");

                // Reads the cached copy written by an earlier download, or gets null if none
                // exists.
                contents = readFile(sdkVersionRequired);

                if (GenUtils.isBlank(contents)) {
                    if (TectonicSDK.DEBUG)
                        Log.d(TAG, "not found: sdkVersionRequired(" + sdkVersionRequired + ")");

                    String sdkUrl = getJsUrl(sdkVersionRequired);
                    log("Downloading " + sdkUrl + "...");

                    // Download and cache happen only when both the asset and the cached file are
                    // blank.
                    contents = downloadFile(sdkUrl);
                    // The downloaded text is written under the version name, so a cached version
                    // is reused as is on later connects.
                    writeFile(sdkVersionRequired, contents);

                    log("...complete.");
                } else {
                    log("Using local js file...");
                }
            } else {
                log("Using embedded file from assets");
            }
            return contents;
        } catch (JSONException e) {
            // Covers a missing "sdkCore" or non-integer "status"; failures inside getConfig arrive
            // already as TectonicException.
            throw new TectonicException("Json parse exception", e, TectonicException.JAVASCRIPT_DOWNLOAD_FAILED);
        } catch (IOException e) {
            throw new TectonicException("Error reading/writing file", e, TectonicException.JAVASCRIPT_DOWNLOAD_FAILED);
        }
    }


    /**
     * Return contents of the file as string.
     *
     * @param fileName name of the file
     * @return contents of the file, or null if it could not be read
     */
    private String getResourceFileAsString(String fileName) {

        // Returns null when the asset cannot be opened, otherwise its text with lines rejoined by
        // "\n" and trimmed.
        BufferedReader reader = null;
        String contents = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));

            // do reading, usually loop until end of file reading
            StringBuilder sb = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine).append("\n");
            }
            if (TectonicSDK.DEBUG)
                GenUtils.printChunked(TAG, "got file (" + fileName + ") from resources: " + sb);
            contents = sb.toString().trim();
        } catch (IOException e) {
            //log the exception
            if (TectonicSDK.DEBUG) Log.i(TAG, "JS Not found in SDK resources: " + fileName);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //log the exception
                    error(e);
                }
            }
        }

        return contents;
    }

    /**
     * Downloads the file from the provided url with ssl pinning support.
     * <strong>Warning</strong> This method works on the same thread as the caller.
     *
     * @param urlStr url of the file to be downloaded
     * @return contents of the file
     * @throws IOException if file could not be downloaded or the pin error occurs
     */
    private String downloadFile(String urlStr) throws IOException {
        // Blocks the calling thread, which in this class is the worker thread during connect and
        // method calls.
        if (TectonicSDK.DEBUG) Log.d(TAG, "Downloading: " + urlStr);
        StringBuilder sb;

        InputStream stream = null;
        try {
            URL url = new URL(urlStr);
            // The cast limits downloads to https URLs; an http URL would give a connection that is
            // not an HttpsURLConnection and fail with ClassCastException.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            if (keyPinStore != null) {
                // TLS for this request uses the socket factory of the pin store's SSL context, so
                // certificate checking follows the pinned keys.
                urlConnection.setSSLSocketFactory(keyPinStore.getContext().getSocketFactory());
            } else {
                throw new IOException("No keyPinStore found");
            }

            // 10 seconds to read and 15 seconds to connect before a timeout exception ends the
            // download.
            urlConnection.setReadTimeout(10000);//milliseconds
            urlConnection.setConnectTimeout(15000);//milliseconds
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Starts the query
            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            if (TectonicSDK.DEBUG) Log.d(TAG, "The response is: " + response);
            // Any status of 400 or above is turned into an IOException that names the response
            // code.
            if (response >= 400) {
                throw new IOException("Error downloading file, response: " + response);
            }
            stream = urlConnection.getInputStream();


            BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
            String line;
            sb = new StringBuilder();
            // Every line, including the last, gets a trailing '\n', so the text always ends with a
            // newline and "\r\n" endings become "\n".
            while ((line = rd.readLine()) != null) {
                sb.append(line).append('\n');
            }

            String contentAsString = sb.toString();
            if (TectonicSDK.DEBUG)
                GenUtils.printChunked(TAG, "Downloaded: " + contentAsString);
            return contentAsString;
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Example: version "1.2.0" maps to 1.2.0.js inside the app's files directory; readFile and
     * writeFile both use this path.
     */
    private File createFileName(String version) {
        return new File(jsDir + "/" + version + ".js");
    }

    /**
     * Writes the contents to the file in program directory.
     *
     * @param fileName file name
     * @param txtValue contents for the file
     * @throws IOException if file could not be written
     */
    private void writeFile(String fileName, CharSequence txtValue) throws IOException {
        // Missing files are created first; FileOutputStream then overwrites any existing content
        // instead of appending.
        File txt = createFileName(fileName);
        if (!txt.exists()) {
            if (!txt.createNewFile()) {
                throw new IOException("File creation failed");
            }
        }

        FileOutputStream fop = null;
        try {

            fop = new FileOutputStream(txt);

            // get the content in bytes
            byte[] contentInBytes = txtValue.toString().getBytes();

            fop.write(contentInBytes);

        } finally {
            if (fop != null) {
                fop.close();
            }
        }
    }

    /**
     * Returns contents of the file with provided desired name.
     *
     * @param desiredName desired name of the file
     * @return contents of the file
     * @throws IOException if file could not be read
     */
    private String readFile(String desiredName) throws IOException {
        // Returns null when the cache file does not exist; otherwise its lines each followed by
        // "\n".
        String output;
        File txt = createFileName(desiredName);
        if (txt.exists()) {
            StringBuilder sb = new StringBuilder();

            FileInputStream fstream = new FileInputStream(txt);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
            String line;
            //Read File Line By Line
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            //Close the input stream
            reader.close();

            output = sb.toString();
        } else {
            output = null;
            if (TectonicSDK.DEBUG) Log.w(TAG, "Couldn't find " + txt);
        }
        return output;
    }

    /**
     * Exposes the service as its own Context to inner classes and callbacks.
     */
    public Context getCtx() {
        return this;
    }

    /**
     * true creates a new monitor bound to this service; false unregisters it, and errors during
     * that are only logged.
     */
    private void enableConnectionMonitor(boolean enable) {
        if (enable) {
            connMonitor = new ConnectivityMonitor(this);
        } else {
            try {
                if (connMonitor != null) connMonitor.disconnect(this);
                connMonitor = null;
            } catch (Exception e) {
                if (TectonicSDK.DEBUG)
                    Log.w(TAG, "Error enabling conn monitor: " + e.getMessage(), e);
            }
        }
    }

    /**
     * False while no socket exists yet, as in isConnected below.
     */
    private boolean isConnecting() {
        return socket != null && socket.isConnecting();
    }

    private boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * POSTING mode runs this on whichever thread posted the event, so only the connection type is
     * stored here and the script call is moved to the worker thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onConnectivityChange(final ConnectivityEvent ev) {
        if (TectonicSDK.DEBUG)
            Log.d(TAG, "Connectivity change: " + ev + " isConnecting:" + isConnecting() + ", isConnected:" + isConnected());

        // if we are in the process of connecting, ignore connectivity changes
        if (isConnecting()) {
            if (TectonicSDK.DEBUG)
                Log.w(TAG, "Ignoring connectivity change, we are in the process of connecting...");
            return;
        }

        // Stored for the script, which reads it through tecEnv.getConnectionType().
        env.setConnectionType(ev.getConnectionType());

        workerThread.post(new Runnable() {
            @Override
            public void run() {
                // Going offline calls TecApi.onOffline(), anything else calls TecApi.onOnline().
                String onlineOffline = "onOnline";
                try {
                    if (!ev.isConnected()) {
                        onlineOffline = "onOffline";
                    }
                    if (TectonicSDK.DEBUG) Log.d(TAG, "Calling " + onlineOffline);

                    if (runtime != null) {
                        runtime.executeScript("TecApi." + onlineOffline + "();");
                    } else {
                        // Without a runtime this exception is not a script error, so the catch
                        // below reconnects when the event says the device is online.
                        throw new Exception("Can't send " + onlineOffline + " - no runtime available");
                    }
                } catch (Throwable e) {
                    if (TectonicSDK.DEBUG)
                        Log.w(TAG, "Error calling " + onlineOffline + ": " + e.getMessage(), e);

                    // Script runtime errors are only reported through fatalError; other failures
                    // lead to a reconnect when online, and a failed reconnect releases the socket
                    // and runtime again.
                    if (isJsError(e)) {
                        // js runtime errors are fatal
                        fatalError(e);
                    } else {
                        // otherwise reconnect if we are back online
                        if (ev.isConnected()) {
                            try {
                                connect();
                            } catch (Throwable e2) {
                                if (TectonicSDK.DEBUG)
                                    Log.w(TAG, "Connect failed: " + e2.getMessage(), e2);
                                disconnect();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts a sticky connected or disconnected TectonicConnectionEvent only when the state differs
     * from the last one posted. A connected call with empty vars posts nothing and leaves the flag
     * false, so a later call tries again.
     */
    private void showUIConnected(boolean connected) {
        if (TectonicSDK.DEBUG)
            Log.d(TAG, "showUIConnected(connected:" + connected + ")");

        if (uiShowingConnected == connected) {
            if (TectonicSDK.DEBUG)
                Log.d(TAG, "no need to set ui to connected:" + connected + " we are already showing: uiShowingConnected:" + uiShowingConnected);
            return;
        }
        try {
            if (TectonicSDK.DEBUG)
                Log.i(TAG, "applying showUIConnected(" + connected + ")");

            if (connected) {
                // The connected event carries the script's current vars, fetched through
                // TecApi.getVars().
                V8Object tecApi = runtime.getObject("TecApi");
                V8Object varsObj = tecApi.executeObjectFunction("getVars", null);
                JSONObject vars = JsWrapper.convertObject(varsObj);
                varsObj.release();

                if (vars.length() > 0) {
                    if (TectonicSDK.DEBUG) Log.i(TAG, "posting TectonicConnectionEvent:connected");
                    TectonicSDK.eventBus.postSticky(new TectonicConnectionEvent(vars));
                    uiShowingConnected = true;
                } else {
                    if (TectonicSDK.DEBUG)
                        Log.i(TAG, "not posting TectonicConnectionEvent since vars are empty");
                }
            } else {
                if (TectonicSDK.DEBUG) Log.i(TAG, "posting TectonicConnectionEvent:disconnected");

                try {
                    // The disconnected event carries a NOT_CONNECTED TectonicException.
                    throw new TectonicException("Disconnected", TectonicException.NOT_CONNECTED);
                } catch (TectonicException e) {
                    TectonicSDK.eventBus.postSticky(new TectonicConnectionEvent(e));
                    uiShowingConnected = false;
                }
            }
        } catch (Exception e) {
            if (TectonicSDK.DEBUG)
                Log.w(TAG, "Error showing UI connected: " + e.getMessage(), e);
        }
    }

    /**
     * Returns 0 when the package info cannot be read, which fails any positive minimum version in
     * getConfig.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return versionCode;
    }


    /**
     * Simple local storage implementation for the js, using android SharedPreferences as data store.
     *
     */
    class LocalStorage {
        /**
         * All script storage lives in one private preferences file; each value is stored under the
         * script key, a "-", then a three-letter type tag.
         */
        SharedPreferences sp = getSharedPreferences("JS.localStorage", Context.MODE_PRIVATE);

        /**
         * Tags used as key suffixes; note that the JSON tag is stored as "JSN".
         */
        private static final String STR = "STR";
        private static final String ARR = "ARR";
        private static final String JSON = "JSN";
        private static final String INT = "INT";
        private static final String BOOL = "BOO";
        private static final String LONG = "LNG";
        private static final String DIV = "-";

        @SuppressWarnings("WeakerAccess")
        public LocalStorage() {
        }

        /**
         * Returns null when no typed key exists for this name, and also when more than one does.
         */
        public Object get(Object k) {
            if (TectonicSDK.DEBUG) Log.d(TAG, "get(" + k + ")");
            final String key = convertKey(k);
            Object out = null;

            // values are stored under the key suffixed with their type

            List<String> keys = getAllKeysWithPrefix(key + DIV);
            // Example: if "score-INT" and "score-STR" both exist, getItem("score") returns null.
            if (keys.size() < 1) out = null;
            else if (keys.size() > 1) {
                if (TectonicSDK.DEBUG)
                    Log.w(TAG, "Found multiple objects with '" + key + "': " + keys);
                out = null;
            } else {
                String typedKey = keys.get(0);

                // Example: setItem("score", 5) stores "score-INT" = 5. getItem("score") finds that
                // single key and takes "INT" after its last "-".
                String type = typedKey.substring(typedKey.lastIndexOf(DIV) + 1);
                // ARR falls through to JSON and then to the default branch when parsing fails; a
                // JSN that cannot be parsed ends in the default branch, which leaves out as null.
                switch (type) {
                    case LONG:
                        out = getLong(typedKey);
                        break;
                    case INT:
                        out = getInt(typedKey);
                        break;
                    case BOOL:
                        out = getBool(typedKey);
                        break;
                    case ARR:
                        try {
                            String json = getString(typedKey);
                            JSONArray j = new JSONArray(json);
                            // Each element is pushed as text via getString, so a stored [1, 2]
                            // comes back to the script as ["1", "2"].
                            V8Array array = new V8Array(runtime);
                            for (int i = 0; i < j.length(); i++) {
                                array.push(j.getString(i));
                            }
                            out = array;
                            break;
                        } catch (Exception e) {
                            if (TectonicSDK.DEBUG) Log.w(TAG, e);
                        }
                        // on failure, fall through and try it as json
                    case JSON:
                        try {
                            String json = getString(typedKey);
                            JSONObject j = new JSONObject(json);
                            // try to parse it out as json
                            V8Object v8Out = JsWrapper.convert(runtime, j);
                            log("Returning: " + GenUtils.print(v8Out));
                            out = v8Out;
                            break;
                        } catch (Exception e) {
                            if (TectonicSDK.DEBUG) Log.w(TAG, e);
                        }
                        // on failure, fall through to the unrecognised case
                    default:
                        // Unknown tags and unparseable ARR or JSN values return null to the
                        // script.
                        if (TectonicSDK.DEBUG) Log.w(TAG, "Don't recognise: " + typedKey);
                        break;
                    case STR:
                        out = getString(typedKey);
                        break;
                }
            }

            return out;
        }

        /**
         * Null values are ignored and leave any earlier value in place. A value stored with a
         * different type is added beside the old one, so setItem("score", 5) then setItem("score",
         * "x") leaves two typed keys and getItem("score") returns null until removeItem.
         */
        public void set(Object k, Object v) {
            if (v == null) {
                // null values are not stored
                log("setItem('" + k + ",null): Value is null, ignoring");
                return;
            }

            final String key = convertKey(k);

            // Tested before V8Object because V8Array is itself a V8Object, and would otherwise be
            // stored as JSN.
            if (v instanceof V8Array) {
                V8Array jo = (V8Array) v;

                JSONArray array = new JSONArray();
                for (int i = 0; i < jo.length(); i++) {
                    array.put(jo.get(i));
                }

                setString(key + DIV + ARR, array.toString());
            } else if (v instanceof String) {
                setString(key + DIV + STR, v.toString());
            } else if (v instanceof Integer) {
                setInt(key + DIV + INT, (Integer) v);
            } else if (v instanceof Long) {
                setLong(key + DIV + LONG, (Long) v);
            } else if (v instanceof Boolean) {
                // Booleans are stored through their text form, so true arrives as putBoolean(...,
                // true).
                setBool(key + DIV + BOOL, Boolean.valueOf(v.toString()));
            } else if (v instanceof V8Object) {
                V8Object jo = (V8Object) v;
                // Plain script objects are converted to JSON and stored as text under the JSN tag.
                Object json = JsWrapper.convert(jo);
                setString(key + DIV + JSON, json.toString());
            } else {
                if (TectonicSDK.DEBUG)
                    Log.w(TAG, "Couldn't find type for this: " + GenUtils.print(v));
                // Any other type, for example a Double, is stored as its toString() under STR and
                // comes back as a string.
                setString(key + DIV + STR, v.toString());
            }

        }

        /**
         * Removes every typed variant of the key in one edit, so it also clears the duplicate-type
         * case that makes get return null.
         */
        public void remove(Object k) {
            String key = convertKey(k);
            // Values are stored under the key with their type tag.
            SharedPreferences.Editor editor = sp.edit();
            for (String typedKey : getAllKeysWithPrefix(key + DIV))
                editor.remove(typedKey);
            editor.apply();
        }

        /**
         * Wipes the whole preferences file, so every key of every type disappears at once.
         */
        public void clear() {
            sp.edit().clear().apply();
        }


        // stored keys carry their type as a suffix
        private String getString(Object k) {
            // Missing keys give null here, 0 from getInt and getLong, and false from getBool.
            String key = convertKey(k);
            String str = sp.getString(key, null);
            if (TectonicSDK.DEBUG) Log.d(TAG, "getString(" + k + "): " + str);
            return str;
        }

        private void setString(Object k, String v) {
            String key = convertKey(k);
            if (TectonicSDK.DEBUG) Log.d(TAG, "setString(" + k + ", " + v + ")");
            sp.edit().putString(key, v).apply();
        }

        private Integer getInt(Object k) {
            String key = convertKey(k);
            return sp.getInt(key, 0);
        }

        private void setInt(Object k, int v) {
            String key = convertKey(k);
            sp.edit().putInt(key, v).apply();
        }

        private long getLong(Object k) {
            String key = convertKey(k);
            long o = sp.getLong(key, 0);
            if (TectonicSDK.DEBUG) Log.d(TAG, "getLong(" + k + "): " + o);
            return o;
        }

        private void setLong(Object k, long v) {
            if (TectonicSDK.DEBUG) Log.d(TAG, "setLong(" + k + ", " + v + ")");
            String key = convertKey(k);
            sp.edit().putLong(key, v).apply();
        }


        private Boolean getBool(Object k) {
            String key = convertKey(k);
            return sp.getBoolean(key, false);
        }

        private void setBool(Object k, boolean v) {
            String key = convertKey(k);
            sp.edit().putBoolean(key, v).apply();
        }


        /**
         * Strings are used as they are; any other key is logged with a stack trace and replaced by
         * its toString(), and a null key throws NullPointerException.
         */
        private String convertKey(Object k) {
            String out;
            if (TectonicSDK.DEBUG) Log.v(TAG, "convertKey(" + k + ")");

            if (k instanceof String) {
                out = (String) k;
            } else {
                GenUtils.printStack("Not sure what this is: " + k + " (" + k.getClass() + "): " + GenUtils.print(k));
                out = k.toString();
            }

            return out;
        }

        private List<String> getAllKeysWithPrefix(String prefix) {
            // Scans every stored key, so each get and remove costs time in proportion to the size
            // of the preferences file.
            Set<String> set = sp.getAll().keySet();
            List<String> out = new ArrayList<>();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = it.next();
                // Only the type tag may follow the prefix, so "a-" doesn't match "a-b-INT".
                if (key.startsWith(prefix) && !key.substring(prefix.length()).contains(DIV)) {
                    out.add(key);
                }
            }
            return out;
        }
    }

    /**
     * TecEnv - class which provides methods for javascript context.
     * <strong>Warning</strong> V8 requires the java methods to be called at the same thread
     * it's runtime is initialized at.
     */
    @SuppressWarnings({"unused"})
    class TecEnv {

        // Null until the first ConnectivityEvent reaches onConnectivityChange.
        private String connectionType;

        // Only logs and releases the handle it receives.
        public void create(V8Object self) {
            if (TectonicSDK.DEBUG) Log.d(TAG, "Calling TecEnv.create: " + self);
            self.release();
        }

        public String getDeviceId() {
            // Device id taken from TectonicSDK for this service's context.
            return TectonicSDK.getAndroidDeviceId(getCtx());
        }

        public V8Object getConfig() {
            // Converts the current config field, which connect has loaded before the script can
            // call this.
            return JsWrapper.convert(runtime, config);
        }

        public String getSource() {
            // Always reports the same fixed source string to the script.
            return "google";
        }

        /**
         * @return Version of the native sdk version.
         */
        public String getNativeSDKVersion() {
            return TectonicSDK.VERSION_NAME;
        }

        public int getServiceId() {
            // The id from the latest init intent.
            return serviceId;
        }

        public String getConnectionType() {
            return connectionType;
        }

        public void setConnectionType(String connectionType) {
            this.connectionType = connectionType;
        }

        // Joins all arguments with ", " and writes null ones as "null": logMessage('a', null, 3)
        // logs "a, null, 3" to the event logger.
        public JavaVoidCallback logMessage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < parameters.length(); i++) {
                        Object val = parameters.get(i);
                        String value = "null";
                        if (val != null) {
                            value = val.toString();
                        }

                        if (i != 0) {
                            sb.append(", ");
                        }

                        sb.append(value);
                    }

                    if (TectonicSDK.DEBUG) Log.d(TAG, "tecEnv.logMessage(" + sb + ")");

                    // append this message to our logs
                    EventLogger.log(sb.toString());

                    // The receiver and arguments are released after logging, so they cannot be
                    // used once the callback returns.
                    JsWrapper.release(receiver);
                    JsWrapper.releaseParameters(parameters);
                } catch (Exception e) {
                    if (TectonicSDK.DEBUG)
                        Log.w(TAG, "Couldn't log message: " + e.getMessage(), e);
                }
            }
        };

        JavaVoidCallback setConnected = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (TectonicSDK.DEBUG) Log.i(TAG, "setConnected(" + GenUtils.print(parameters) + ")");

                // The first argument must be a Boolean; anything else throws ClassCastException
                // out of this callback before the flag changes.
                isJsConnected = (Boolean) parameters.get(0);
                // The UI event is updated before the init answer, and a false value leaves
                // pendingInitMethodID waiting for a later true.
                showUIConnected(isJsConnected);
                JsWrapper.releaseParameters(parameters);

                // After a true value this answers any init intent that arrived before the script
                // finished connecting.
                sendInitResponseIfNeeded();
            }
        };


        // The script reports changed vars here; they are converted to JSON and posted as a
        // VarUpdateEvent on the default EventBus.
        public JavaVoidCallback variablesUpdated = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (TectonicSDK.DEBUG)
                    Log.i(TAG, "variablesUpdated(" + GenUtils.print(parameters) + ")");
                try {
                    V8Object jsonObj = (V8Object) parameters.get(0);
                    JSONObject vars = JsWrapper.convertObject(jsonObj);
                    jsonObj.release();
                    EventBus.getDefault().post(new VarUpdateEvent(vars));
                    JsWrapper.release(receiver);
                    JsWrapper.releaseParameters(parameters);
                } catch (Exception e) {
                    if (TectonicSDK.DEBUG)
                        Log.w(TAG, "Error in variablesUpdated: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Handler thread implementation in which we run the webservice.
     */
    public static class MyWorkerThread extends HandlerThread {

        /**
         * Null until prepareHandler runs; every post before then fails and is only logged.
         */
        private Handler mWorkerHandler;

        public MyWorkerThread(String name) {
            super(name);
        }

        /**
         * Exceptions are swallowed and logged, and after close the handler drops posted work
         * without an exception, so nothing reports a lost runnable.
         */
        public void post(Runnable r) {
            try {
                mWorkerHandler.post(r);
            } catch (Throwable t) {
                if (TectonicSDK.DEBUG) Log.w(TAG, "error posting to myWorkerHandler", t);
            }
        }

        public void prepareHandler() {
            // getLooper waits until the started thread has created its looper, which is why the
            // thread must be started first.
            mWorkerHandler = new Handler(getLooper());
        }

        public Handler getHandler() {
            return mWorkerHandler;
        }

        public void close() {
            // On API 18 and later, quitSafely still runs messages already due but drops delayed
            // ones such as pending timeouts; earlier versions drop everything still queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                quitSafely();
            } else {
                quit();
            }
        }
    }
}
