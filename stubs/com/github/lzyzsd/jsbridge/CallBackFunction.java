/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge.CallBackFunction), which no registry here serves; a small working
 * replacement. Sends a handler's answer back to the page.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
