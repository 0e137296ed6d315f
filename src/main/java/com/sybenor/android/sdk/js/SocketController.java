/*
 * Connects a WebSocket-like JavaScript object in a V8 runtime to a Java WebSocket. start must run
 * first to record the url, because bindMethods takes the JS onopen/onclose/onerror/onmessage
 * functions, registers send and close on the JS object, and then opens the socket with that url.
 * The socket's listener callbacks update state, copy it into TecApi._ws.readyState, and call the
 * bound JS functions. All V8 work from those callbacks is posted to the handler, so it runs on the
 * handler's thread and not the socket's.
 */
package com.sybenor.android.sdk.js;

import android.os.Handler;
import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.sybenor.android.sdk.TectonicSDK;
import com.sybenor.android.sdk.utils.GenUtils;
import com.sybenor.android.sdk.utils.KeyPinStore;

public class SocketController extends JsWrapper implements WebSocket.SocketListener {
	private static String TAG = SocketController.class.getSimpleName();

	/**
	 * These values are written to TecApi._ws.readyState and match the standard WebSocket
	 * readyState numbers 0 to 3.
	 */
	static final public int SOCKET_INIT = 0;
	static final public int SOCKET_CONNECTED = 1;
	static final public int SOCKET_DISCONNECTING = 2;
	static final public int SOCKET_DISCONNECTED = 3;

	private WebSocket socket;
	private V8 runtime;
	private Handler handler;
	private int state = SOCKET_INIT;
	/* JS methods that might be executed.*/
	private V8Function onopen;
	private V8Function onclose;
	private V8Function onerror;
	private V8Function onmessage;
	private KeyPinStore keyPinStore;
	private String url;

	public SocketController(V8 runtime, Handler handler, KeyPinStore keyPinStore) {
		this.runtime = runtime;
		this.handler = handler;
		this.keyPinStore = keyPinStore;
	}

	public void setState(int i) {
		state = i;
		// The field changes at once, but the JS readyState changes only when the posted script
		// runs.
		updateSocketReadyState(i);
	}

	private void updateSocketReadyState(final int state) {
		if (TectonicSDK.DEBUG) Log.d(TAG, "updateSocketReadyState(state:" + state + ")");
    	handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The guard makes this a no-op until the JS side has created TecApi._ws.
					runtime.executeScript("if (TecApi._ws) TecApi._ws.readyState = "+state+";");
				} catch (IllegalStateException e) {
					if (TectonicSDK.DEBUG) Log.w(TAG, "Error updating SocketReadyState: " + e.getMessage());
				} catch (Throwable t) {
					if (TectonicSDK.DEBUG) Log.w(TAG, "Error updating SocketReadyState: " + t.getMessage(), t);
				}
			}
    	});
	}

	/**
	 * Only closes the socket; the state and the bound JS functions stay as they are.
	 */
	public void destroy() {
    	if (TectonicSDK.DEBUG) Log.d(TAG, "destroying socket controller");
    	if (socket != null) {
    		socket.close();
    	}
	}

	/* ---------------------------------------------------------- *
	 * Socket methods..
	 * ---------------------------------------------------------- */

	public void start(V8Object webSocket, String... params) {
    	if (TectonicSDK.DEBUG) Log.d(TAG, "!!! start (e.g create WebSocket with url:" + params[0] + ")");
		// Only the first parameter is used; calling with no parameters throws.
		url = params[0];
		// The JS object handle is not kept here, so it is released at once.
		webSocket.release();
	}

	public void bindMethods(V8Object webSocket) {
		if (TectonicSDK.DEBUG) Log.d(TAG, "bindMethods, webSocket: " + webSocket + ", this:" + this);

		// These handles are kept until unbind releases them.
		onopen = bind(webSocket, "onopen");
		onclose = bind(webSocket, "onclose");
		onerror = bind(webSocket, "onerror");
		onmessage = bind(webSocket, "onmessage");

		// JS calls to webSocket.send(x) and webSocket.close() now run send(Object) and close() on
		// this controller.
		webSocket.registerJavaMethod(this, "send", "send", new Class<?>[] { Object.class });
		webSocket.registerJavaMethod(this, "close", "close", new Class<?>[] {});

		// The registered methods stay on the JS object after the Java handle is released.
		webSocket.release();

		//NOTE: Initiate connecting
		open();
	}

	public void unbind() {
		if (TectonicSDK.DEBUG) Log.v(TAG, "Releasing V8Functions...");
		release(onopen);
		release(onclose);
		release(onerror);
		release(onmessage);

		onopen = null;
		onclose = null;
		onerror = null;
		onmessage = null;
	}

	/**
	 * The listener is attached only after safeCreate has detached the old socket, so events from
	 * the stale socket never reach this controller.
	 */
	private void open() {
		if (TectonicSDK.DEBUG) Log.d(TAG, "opening new socket...");
    	safeCreate(url);
    	socket.setListener(this);
    	socket.open();
	}

	public void close() {
		if (TectonicSDK.DEBUG) Log.d(TAG, "closing socket: " + socket);
		// Does nothing unless connected, so calling close during the handshake has no effect.
		if (isConnected()) {
			setState(SOCKET_DISCONNECTING);
			if (socket != null) {
				socket.close();
			}
			// Because the JS functions are released here, a later onClose from the socket still
			// updates readyState but has no onclose to run.
			unbind();
			socket = null;
		}
	}

	public void send(Object o) {
		try {
			if (TectonicSDK.DEBUG) {
				Log.d(TAG, "sending: " + o);
				Log.d(TAG, "to: " + socket + " on " + this);
			}

			// Any value from JS is sent as text through toString; a null socket or argument is
			// only logged.
			String s = o.toString();
			socket.send(s);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}
	}

	public boolean isConnecting() {
		if (TectonicSDK.DEBUG) {
			if (socket == null) {
				Log.v(TAG, "isConnecting - false, socket is null");
			} else {
				Log.v(TAG, "isConnecting: " + socket.isConnecting());
			}
		}
		return socket != null && socket.isConnecting();
	}

	public boolean isConnected() {
		if (TectonicSDK.DEBUG) {
			if (socket == null) {
				Log.v(TAG, "isConnected - false, socket is null");
			} else {
				Log.v(TAG, "isConnected: " + socket.isConnected());
			}
		}
		return socket != null && socket.isConnected();
	}

	/* ---------------------------------------------------------- */
	/**
	 * Creates a connection and assures that old connections are properly closed.
	 */
	private void safeCreate(String url) {
		Log.i(TAG, "safeCreate: " + url);
		Log.i(TAG, "safeCreate: socket != null " + (socket != null));
		if (socket != null) {
			Log.i(TAG, "safeCreate: socket.isConnecting " + socket.isConnecting());
			Log.i(TAG, "safeCreate: isConnected " + isConnected());
			// The old socket's events are detached before waiting on it.
			socket.setListener(null);
			// Blocks the calling thread, checking every 50 ms, until the old handshake ends.
			while (socket.isConnecting()) {
				if (TectonicSDK.DEBUG) Log.v(TAG, "Waiting for connecting to finish...");
				sleep(50);
			}
			if (isConnected()) {
				if (TectonicSDK.DEBUG) Log.v(TAG, "Closing stale socket");
				socket.close();
				// Waits again, in 50 ms steps, until the closed socket stops reporting connected.
				while (isConnected()) {
					if (TectonicSDK.DEBUG) Log.v(TAG, "Waiting for connected to finish...");
					sleep(50); //Wait for it...
				}
				if (TectonicSDK.DEBUG) Log.v(TAG, "Existing socket is closed");
				socket = null;
			} else {
				if (TectonicSDK.DEBUG) Log.v(TAG, "safeCreate: closing not connected socket.");
				socket.close();
				socket = null;
			}
		}
		// Both branches above clear socket, so a new WebSocket is always created here.
		if (socket == null) {
			socket = new WebSocket(url, keyPinStore);
			if (TectonicSDK.DEBUG) Log.v(TAG, "Created new socket: " + socket);
		}
	}

	/* ---------------------------------------------------------- *
	 * Response handlers
	 * ---------------------------------------------------------- */

	@Override
	public void onOpen() {
		// The state is set before the JS onopen callback, which runs later on the handler.
		setState(SOCKET_CONNECTED);
		run(onopen);
	}

	@Override
	public void onClose() {
		setState(SOCKET_DISCONNECTED);
		run(onclose);
	}

	@Override
	public void onMessage(final String msg) {
		if (TectonicSDK.DEBUG) GenUtils.printChunked(TAG, "onMessage(" + msg + ")");
    	handler.post(new Runnable() {
    		@Override
    		public void run() {
    			try {

    				// Wraps the text as {data: msg}, the field a browser MessageEvent exposes.
    				V8Object message = new V8Object(getRuntime()).add("data", msg);
	    			V8Array parameters = new V8Array(getRuntime()).push(message);

					// If no onmessage is bound, or it has been unbound, the message is dropped.
					if (onmessage != null) {
						onmessage.call(null, parameters);
					}
					// Frees the parameters, then the message handle that was created separately.
					releaseParameters(parameters);
					message.release();
    			} catch (Throwable t) {
    				Log.e(TAG, t.getMessage(), t);
    			}
    		}
    	});
	}

	@Override
	public void onError(final String error, final int code) {
		if (TectonicSDK.DEBUG) Log.d(TAG, "onError(error:" + error + ", code:" + code + ")");

		// Errors that arrive while connected are ignored, as coming from an older socket.
		if (isConnected()) {
			if (TectonicSDK.DEBUG) Log.d(TAG, "We are connected so assuming the failed socket has been abandoned");
		} else {
			// On the handler this calls onerror with {code, reason}, then close(), which does
			// nothing because the socket is not connected, and then onClose, which sets
			// DISCONNECTED again and runs onclose.
			setState(SOCKET_DISCONNECTED);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						V8Object errorObj = new V8Object(getRuntime()).add("code", code);
						errorObj.add("reason", error);
						V8Array args = new V8Array(getRuntime()).push(errorObj);
						if (onerror != null) {
							onerror.call(null, args);
						}
						releaseParameters(args);
						errorObj.release();

						close();
						onClose();
					} catch (Throwable t) {
						Log.e(TAG, t.getMessage(), t);
					}
				}
			});
		}
	}

	/* ---------------------------------------------------------- *
	 * Util methods
	 * ---------------------------------------------------------- */

	private void run(final V8Function fcn) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (TectonicSDK.DEBUG) Log.v(TAG, "running: " + fcn);
					if (fcn != null) {
						// JS callbacks run with no receiver and no arguments.
						fcn.call(null, null);
					}
				} catch (Throwable t) {
					Log.w(TAG, t.getMessage());
				}
			}
		});
	}

	private V8 getRuntime() {
		return runtime;
	}

	private static void sleep(int ms) {
		try {
			// An interrupt ends only the current wait, and the calling loops keep polling.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			if (TectonicSDK.DEBUG) Log.w(TAG, "error sleeping");
		}
	}

}
