/*
 * Shared status codes (200 success, 201 fail, 202 cancel) and the tags that mark production and
 * sandbox.
 */
package com.rennono.gamekit.android.utils

class Constant {
    companion object {
        //状态码
        const val SUCCESS: Int = 200
        const val FAIL: Int = 201
        const val CANCEL: Int = 202
        const val PRODUCTION_TAG = "Sdk"
        const val SANDBOX_TAG = "Sdk-SandBox"
    }
}
