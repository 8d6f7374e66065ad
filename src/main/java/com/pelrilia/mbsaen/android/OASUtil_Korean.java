/*
 * Extends OASUtil with one JNI entry that shows the SDK's Plug page, passing true only when the
 * argument is exactly "true".
 */
package com.pelrilia.mbsaen.android;

import android.util.Log;

import com.rennono.gamekit.android.OasisGameKitJava;

public class OASUtil_Korean extends OASUtil
{
    private static final int PICK_VIDEO = 66;
    
    public static void ShowPlugJNI(String jsonParam) {
        Log.d(TAG, String.format("[Java] 展示PLUG论坛主页 param = %s", jsonParam));
        Log.d(TAG, String.format("[Java] 展示PLUG论坛主页 param = %s",  jsonParam));
        OasisGameKitJava.getPlug().show("true".equals(jsonParam));
    }


}
