/*
 * Reports analytics events to Facebook and to Firebase, both through GameKitBridge.application.
 * Each method copies the params map into a Bundle. Only String, Boolean, Int, Long, Char, Float
 * and Double values are kept; any other value is dropped with a warning.
 */
package com.rennono.gamekit.android.utils

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.logging.mwarning

class GameKitEngine: BaseGameKitEngine() {

    override fun facebookLogEvent(name: String, params: Map<String, Any>?) {
        val logger: AppEventsLogger = AppEventsLogger.newLogger(GameKitBridge.application)
        logger.logEvent(name)
        val bundle = Bundle()
        if(params != null){
            for((key, value) in params){
                // The types are tested in order. A Short, a List or a nested Map falls to else and
                // is left out of the bundle.
                when(value){
                    is String -> bundle.putString(key,value)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Char -> bundle.putChar(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> mwarning("LogEvent","向Facebook上报${name}时，键($key)对应的值(value)不是基础数据类型，上报时将被舍弃")
                }
            }
        }
        minfo("sdk -> facebook -> LogEvent -> $name")
        logger.logEvent(name, bundle)
    }

    /**
     * Null or empty params give an empty bundle. The info log prints the original map, including
     * any values that were dropped.
     */
    override fun firebaseLogEvent(name: String, params: Map<String, Any>?) {
        val bundle = Bundle()
        if(params != null && params.isNotEmpty()){
            for((key, value) in params){
                when(value){
                    is String -> bundle.putString(key,value)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Char -> bundle.putChar(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> mwarning("LogEvent","向Firebase上报${name}时，键($key)对应的值(value)不是基础数据类型，上报时将被舍弃")
                }
            }
        }
        minfo("sdk -> firebase -> LogEvent -> $name -> $params")
        FirebaseAnalytics.getInstance(GameKitBridge.application).logEvent(name, bundle)
    }
}
