/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge.BridgeWebView), which no registry here serves; a small working
 * replacement. A WebView through which page JavaScript calls the registered handlers by name with data and receives their answer:
 *   WebViewJavascriptBridge.callHandler(name, data, function (answer) { ... });
 *   WebViewJavascriptBridge.send(data, callback)   (to the default handler)
 * The page finds the object once the document fires 'WebViewJavascriptBridgeReady'. Calls come in
 * through addJavascriptInterface and run on the main thread; answers go back through
 * evaluateJavascript.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    private static final String NATIVE_NAME = "JsBridgeNative";
    private static final String BRIDGE_SCRIPT = "(function () {"
            + "if (window.WebViewJavascriptBridge) return;"
            + "var callbacks = {}, nextId = 1;"
            + "window.WebViewJavascriptBridge = {"
            + " callHandler: function (name, data, callback) {"
            + "  var id = 0;"
            + "  if (typeof callback === 'function') { id = nextId++; callbacks[id] = callback; }"
            + "  if (data !== undefined && data !== null && typeof data !== 'string') data = JSON.stringify(data);"
            + "  " + NATIVE_NAME + ".call(id, name ? String(name) : '', data === undefined ? null : data);"
            + " },"
            + " send: function (data, callback) { this.callHandler('', data, callback); },"
            + " _respond: function (id, data) { var cb = callbacks[id]; delete callbacks[id]; if (cb) cb(data); }"
            + "};"
            + "var event = document.createEvent('Events');"
            + "event.initEvent('WebViewJavascriptBridgeReady');"
            + "event.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(event);"
            + "})();";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
    }

    /** The handler for calls that name no handler. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    void injectBridge() {
        evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    /** Runs on the main thread: finds the handler and hands it a function that answers the page. */
    private void dispatch(final int callbackId, String handlerName, String data) {
        BridgeHandler handler = handlerName.isEmpty() ? defaultHandler : handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no handler for '" + handlerName + "'");
            return;
        }
        handler.handler(data, answer -> {
            if (callbackId != 0) {
                String script = "WebViewJavascriptBridge._respond(" + callbackId + ", "
                        + (answer == null ? "null" : JSONObject.quote(answer)) + ");";
                mainThread.post(() -> evaluateJavascript(script, null));
            }
        });
    }

    /** The object the page's script calls; WebView calls it on a background thread. */
    private final class NativeSide {
        @JavascriptInterface
        public void call(int callbackId, String handlerName, String data) {
            mainThread.post(() -> dispatch(callbackId, handlerName == null ? "" : handlerName, data));
        }
    }
}
