/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge.BridgeHandler), which no registry here serves; a small working
 * replacement. A handler that page JavaScript calls by name.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** Handles data sent by the page; the function sends the answer back to the page. */
    void handler(String data, CallBackFunction function);
}
