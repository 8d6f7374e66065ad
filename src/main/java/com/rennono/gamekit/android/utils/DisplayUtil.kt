package com.rennono.gamekit.android.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

class DisplayUtil {
    companion object {
        /**
         * 获取屏幕的真实显示参数
         */
        fun getDisplayMetrics(activity: Activity): DisplayMetrics {
            val metrics = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Real metrics include system bar areas, unlike getMetrics. Throws if the activity
                // is not attached to a display.
                activity.display!!.getRealMetrics(metrics)
            } else {
                activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            return metrics
        }

        fun getScreenWidth(context: Context): Int {
            val size = getRealScreenSize(context)
            return size.x
        }

        /**
         * 获取屏幕高度
         */
        fun getScreenHeight(context: Context): Int {
            val size = getRealScreenSize(context)
            return size.y
        }

        private fun getRealScreenSize(context: Context): Point {
            val size = Point()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context !is Activity) {
                // On API 30+ this needs a context tied to a display; an Application context throws
                // here. An activity asks its window manager, since an SDK screen's base context is
                // a language configuration context that has no display.
                context.display!!.getRealSize(size)
            } else {
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(
                    size
                )
            }
            return size
        }

        /**
         * 根据手机的分辨率从 dp 的单位 转成为 px
         */
        fun dip2px(dipValue: Float, scale: Float): Int {
            // Adding 0.5 rounds to nearest: 10dp at scale 2.75 gives 27.5+0.5 = 28px.
            return (dipValue * scale + 0.5f).toInt()
        }

        /**
         * 根据手机的分辨率从 px 的单位 转成为 dp
         */
        fun px2dip(pxValue: Float, scale: Float): Int {
            // Rounds to nearest: 28px at scale 2.75 gives 10.18+0.5, truncated to 10dp.
            return (pxValue / scale + 0.5f).toInt()
        }

        /**
         * 屏幕像数 转 SPDP
         */
        fun px2sp(pxValue: Float, fontScale: Float): Int {
            return (pxValue / fontScale + 0.5f).toInt()
        }

        /**
         * sp转px
         */
        fun sp2px(spValue: Float, fontScale: Float): Int {
            return (spValue * fontScale + 0.5f).toInt()
        }
    }
}
