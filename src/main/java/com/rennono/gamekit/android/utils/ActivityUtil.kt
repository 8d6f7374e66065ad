/*
 * Static helpers for a game activity's window, screen orientation, navigation bar, loading dialog,
 * soft keyboard and installed-package checks, all held in a companion object. setScreenOrientation
 * locks the activity to the orientation that getCurrentOrientation works out.
 * getNavigationBarHeight asks checkDeviceHasNavigationBar whether the device has a bar before
 * reading the system dimension. isNavigationBarVisible combines window flags with insets read by
 * reflection from the decor view. The only state read from outside the activity is
 * GameKitBridge.currentActivity, which this class passes through.
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import com.oasis.sdk.R
import java.lang.reflect.Field

class ActivityUtil {
    companion object {
        /**
         * Sets the window flag and the decor view's system UI flags together; assigning
         * systemUiVisibility replaces any flags set on the decor view before.
         */
        fun setFullScreen(activity: Activity){
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        /**
         * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect, and
         * FLAG_TRANSLUCENT_STATUS is cleared because it would override that color.
         */
        fun setTranslucent(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            activity.window.statusBarColor = Color.TRANSPARENT
        }

        /**
         * Any exception is printed and swallowed, so on failure the requested orientation stays as
         * it was.
         */
        fun setScreenOrientation(activity: Activity) {
            try {
                activity.requestedOrientation = getCurrentOrientation(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * An activity already requesting portrait or sensor portrait stays portrait. Otherwise the
         * display rotation picks the orientation: 90 gives LANDSCAPE, 270 REVERSE_LANDSCAPE, 180
         * REVERSE_PORTRAIT, and 0 keeps the PORTRAIT default. Below API 30, or when there is no
         * display, rotation is taken as ROTATION_90. For example, an activity on API 29 always
         * gets LANDSCAPE, whatever the real rotation.
         */
        private fun getCurrentOrientation(activity: Activity): Int {
            var currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val requestedOrientation = activity.requestedOrientation
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val rotation =if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.display != null) activity.display!!.rotation else Surface.ROTATION_90
            when (rotation) {
                Surface.ROTATION_90 -> currentOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_270 -> currentOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_180 -> currentOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
            return currentOrientation
        }

        /**
         * Starts from the framework bool config_showNavigationBar, which is false if the resource
         * is missing. The system property qemu.hw.mainkeys then overrides it: "1" gives false, "0"
         * gives true, and any other value keeps the resource result. If the reflective lookup
         * fails, the resource result also stands.
         */
        private fun checkDeviceHasNavigationBar(context: Context): Boolean {
            //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
            var hasNavigationBar = false
            val rs = context.resources
            val id = rs.getIdentifier("config_showNavigationBar", "bool", "android")
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id)
            }
            try {
                val systemPropertiesClass =
                    Class.forName("android.os.SystemProperties")
                val getProperty =
                    systemPropertiesClass.getMethod("get", String::class.java)
                val navBarOverride =
                    getProperty.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
                hasNavigationBar = if ("1" == navBarOverride) {
                    false
                } else if ("0" == navBarOverride) {
                    true
                } else {
                    hasNavigationBar
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return hasNavigationBar
        }

        /**
         * Returns true only when the window flags allow a navigation bar and some inset read from
         * the decor view is above zero.
         */
        fun isNavigationBarVisible(window: Window): Boolean { // true: show!
            val result = booleanArrayOf(true, true)
            val params = window.attributes
            result[0] = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != WindowManager.LayoutParams.FLAG_FULLSCREEN
            // Named infix calls bind tighter than ==, so this reads ((decor flags or params flags)
            // and HIDE_NAVIGATION) == 0. Neither source may hide navigation, and the window must
            // also draw system bar backgrounds.
            result[1] = window.decorView.windowSystemUiVisibility or params.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0 && params.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0
            val decorView = window.decorView
            var bottomDistance = 0
            var rightDistance = 0
            var leftDistance = 0
            val decorViewClass =
                decorView.javaClass // com.android.internal.policy.DecorView
            // These private DecorView fields are read by reflection; each failed read leaves its
            // distance at 0.
            try {
                val declaredField: Field =
                    decorViewClass.getDeclaredField("mLastBottomInset")
                declaredField.isAccessible = true
                // navigation bar height
                bottomDistance = declaredField.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val declaredField: Field = decorViewClass.getDeclaredField("mLastRightInset")
                declaredField.isAccessible = true
                // navigation bar height
                rightDistance = declaredField.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val declaredField: Field = decorViewClass.getDeclaredField("mLastLeftInset")
                declaredField.isAccessible = true
                // navigation bar height
                leftDistance = declaredField.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // When the bar sits at the side, the bottom inset is 0, so the right inset and then
            // the left one are used. For example, bottom 0 and right 126 give 126, and the result
            // is true. If no inset can be read, the result is false.
            if (bottomDistance == 0) {
                if (rightDistance > 0) {
                    bottomDistance = rightDistance
                } else if (leftDistance > 0) {
                    bottomDistance = leftDistance
                }
            }
            result[1] = result[1] && bottomDistance > 0
            return result[1]
        }

        /**
         * Gives the framework navigation_bar_height in pixels, or 0 if the device check finds no
         * bar or the dimen is missing. It does not check whether the bar is currently shown.
         */
        fun getNavigationBarHeight(context: Context): Int {
            if (checkDeviceHasNavigationBar(context)) {
                val rs = context.resources
                val id = rs.getIdentifier("navigation_bar_height", "dimen", "android")
                return if (id > 0) {
                    rs.getDimensionPixelSize(id)
                } else 0
            }
            return 0
        }

        /**
         * Without this JvmName, the property getter would compile to getCurrentActivity() and
         * clash with the function below on the JVM.
         */
        @get:JvmName("currentActivity")
        val currentActivity: Activity get() = GameKitBridge.currentActivity

        fun getCurrentActivity() : Activity {
            return currentActivity
        }

        /**
         * Returns null for a restricted or finishing activity. The dialog cannot be cancelled, and
         * the key listener consumes every back-key event. The caller owns the returned dialog and
         * must dismiss it.
         */
        fun showLoadingDialog(activity: Activity): Dialog? {
            if(activity.isRestricted || activity.isFinishing){
                return null
            }
            val dialog = Dialog(activity, R.style.progress_dialog)
            dialog.setContentView(ProgressBar(activity))
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnKeyListener { dialog, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
            dialog.show()
            return dialog
        }

        fun hideSoftKeyboard(context: Activity){
            // Returns early when no view has focus, because there is then no window token to hide
            // the keyboard from.
            val focus = context.currentFocus ?: return
            val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        /**
         * Returns true when PackageManager resolves pkgName. A NameNotFoundException leaves info
         * null, so the result is false.
         */
        fun checkAppInstalled(context: Context, pkgName: String): Boolean {
            var info: PackageInfo? = null
            try {
                info = context.packageManager.getPackageInfo(pkgName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return if (info == null) {
                false
            } else true
        }
    }
}
