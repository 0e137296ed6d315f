/*
 * Stand-in for the Tectonic SDK's JavaScript core (TecApi), which the vendor serves and which is
 * not in the tree. TecService runs it in J2V8 with the globals WebSocket/bindws, setTimeout,
 * localStorage, tecEnv and returnJson. It keeps one websocket to the voting service named by the
 * config's socketUrl, holds the service's variables, and passes calls through as JSON messages:
 *   to the service:   {type: "hello", deviceId, source, serviceId, nativeVersion}
 *                     {type: "call", id, name, params}
 *   from the service: {type: "vars", vars}            all variables
 *                     {type: "update", vars}          changed variables, keyed by dotted path
 *                     {type: "result", id, error, data}
 */
var TecApi = (function () {
    var api = {};
    var vars = {};
    var pending = {};
    var nextId = 1;
    var initCallback = null;
    var online = true;
    var retryMillis = 2000;

    function setPath(target, path, value) {
        var parts = path.split('.');
        for (var i = 0; i < parts.length - 1; i++) {
            if (typeof target[parts[i]] !== 'object' || target[parts[i]] === null) target[parts[i]] = {};
            target = target[parts[i]];
        }
        target[parts[parts.length - 1]] = value;
    }

    function finishInit(connected) {
        if (initCallback) {
            var callback = initCallback;
            initCallback = null;
            callback(connected);
        }
    }

    function failPending(message) {
        for (var id in pending) {
            if (pending.hasOwnProperty(id)) {
                pending[id]({details: {code: -1002, message: message}, message: message}, null);
            }
        }
        pending = {};
    }

    function onMessage(event) {
        var message = JSON.parse(event.data);
        if (message.type === 'vars') {
            vars = message.vars;
            finishInit(true);
        } else if (message.type === 'update') {
            for (var path in message.vars) {
                if (message.vars.hasOwnProperty(path)) setPath(vars, path, message.vars[path]);
            }
            tecEnv.variablesUpdated(message.vars);
        } else if (message.type === 'result' && pending[message.id]) {
            var callback = pending[message.id];
            delete pending[message.id];
            callback(message.error || null, message.error ? null : (message.data || {}));
        }
    }

    function connect() {
        var ws = new WebSocket(tecEnv.getConfig().socketUrl);
        api._ws = ws;
        ws.onopen = function () {
            retryMillis = 2000;
            ws.send(JSON.stringify({
                type: 'hello',
                deviceId: tecEnv.getDeviceId(),
                source: tecEnv.getSource(),
                serviceId: tecEnv.getServiceId(),
                nativeVersion: tecEnv.getNativeSDKVersion()
            }));
        };
        ws.onmessage = onMessage;
        ws.onclose = function () {
            tecEnv.logMessage('socket closed');
            failPending('Disconnected');
            if (online) setTimeout(connect, retryMillis);
            retryMillis = Math.min(retryMillis * 2, 60000);
        };
        ws.onerror = function (error) {
            tecEnv.logMessage('socket error', error.code, error.reason);
            finishInit(false);
            failPending('Connection error');
        };
        bindws(ws);
    }

    api.init = function (callback) {
        initCallback = callback;
        connect();
    };

    api.call = function (name, params, callback) {
        if (!api._ws || api._ws.readyState !== 1) {
            callback({details: {code: -1002, message: 'Vote is disconnected'}, message: 'Vote is disconnected'}, null);
            return;
        }
        var id = nextId++;
        pending[id] = callback;
        api._ws.send(JSON.stringify({type: 'call', id: id, name: name, params: params}));
    };

    api.getVars = function () {
        return vars;
    };

    api.getOverrides = function () {
        return localStorage.getItem('overrides') || {};
    };

    api.setOverrides = function (overrides) {
        localStorage.setItem('overrides', overrides);
    };

    api.onOnline = function () {
        online = true;
        if (!api._ws || api._ws.readyState === 3) connect();
    };

    api.onOffline = function () {
        online = false;
    };

    return api;
})();
