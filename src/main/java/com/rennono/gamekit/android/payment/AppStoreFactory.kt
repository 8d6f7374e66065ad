/*
 * Maps a store code to a billing class name, loads that class through ClazzUtil.invokeClass and
 * returns the object cast to GameKitBilling.
 */
package com.rennono.gamekit.android.payment

import com.rennono.gamekit.android.utils.ClazzUtil
import com.rennono.gamekit.android.utils.cloud.CloudGame

internal class AppStoreFactory(private val appStoreCode: String) {
    fun getInstance():GameKitBilling {
       // A null from any branch makes the elvis throw with the code in the message. For example,
       // code "abc" reaches else and gives "Not support store: abc". A loaded object that is not a
       // GameKitBilling fails the cast with ClassCastException.
       return (when(appStoreCode){
            "google" ->  if (CloudGame.isCloudGame){
                ClazzUtil.invokeClass("com.rennono.gamekit.support.CloudGoogleBilling")
            }else {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.GoogleBilling")
            }
             "samsung" -> ClazzUtil.invokeClass("com.rennono.gamekit.support.SamsungBilling")
             "xiaomi" -> ClazzUtil.invokeClass("com.rennono.gamekit.support.XiaoMiBilling")
             "huawei" -> ClazzUtil.invokeClass("com.rennono.gamekit.support.HuaWeiBilling")
             "onestore" -> ClazzUtil.invokeClass("com.rennono.gamekit.support.OneStoreBilling")
             "qooapp" -> ClazzUtil.invokeClass("com.rennono.gamekit.support.QooappBilling")
             else ->
                 null
        }?:throw Exception("Not support store: ${this.appStoreCode}")) as GameKitBilling
    }

}
