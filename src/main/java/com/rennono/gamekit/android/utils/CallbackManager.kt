/*
 * Routes activity results by request code. Code 60001 goes to HuaWeiPayUtil's companion through
 * reflection, but only when that class is on the classpath. Code 60002 goes to ScreenCastUtil. Any
 * other code is only printed.
 */
package com.rennono.gamekit.android.utils

import android.content.Intent

object CallbackManager {

    /**
     * Activities must be started with these request codes for their results to be routed here.
     */
    const val HUAWEI_PAY_RESULT_CODE = 60001
    const val MEDIA_PROJECTION_REQUEST_CODE = 60002

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        println("CallbackManager ${requestCode} ${resultCode} ${data}")
        when(requestCode) {
            HUAWEI_PAY_RESULT_CODE -> {
               if(ClazzUtil.checkClazz("com.rennono.gamekit.support.HuaWeiPayUtil")){
                    // The method is looked up on the companion class, where Kotlin places
                    // companion members. Int::class.java is the primitive int, which matches
                    // Kotlin Int parameters.
                    ClazzUtil.invokeStaticMethod(
                        "com.rennono.gamekit.support.HuaWeiPayUtil\$Companion",
                        "onActivityResult",
                        arrayOf(requestCode, resultCode, data),
                        arrayOf(Int::class.java, Int::class.java, Intent::class.java)
                    )
                }
            }
            MEDIA_PROJECTION_REQUEST_CODE -> {
                ScreenCastUtil.onActivityResult(requestCode, resultCode, data)
            }
        }


    }

}
