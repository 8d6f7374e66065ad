package com.rennono.gamekit.android.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.io.File

/**
 * Device facts for the device log, and phone number display. Sizes are in bytes.
 */
object PhoneUtil {
    /** Free bytes on the internal data partition. */
    fun getRomAvailableSize(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /** Total RAM in bytes, from the system memory info. */
    fun getFieldFromMemInfo(context: Context): Long = memoryInfo(context).totalMem

    /** RAM in bytes still available to apps. */
    fun getAvailMemory(context: Context): Long = memoryInfo(context).availMem

    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info
    }

    /**
     * The chipset named by the "Hardware" line of /proc/cpuinfo, or "" when the file or the line is
     * missing (x86 kernels have no such line).
     */
    fun getFieldFromCpuInfo(): String {
        return try {
            File("/proc/cpuinfo").readLines()
                .firstOrNull { it.startsWith("Hardware") }
                ?.substringAfter(":")?.trim() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Shows a stored phone number ("+8613800138000" or "8613800138000") in international form,
     * e.g. "+86 138 0013 8000". A value that is not a phone number is shown as it is.
     */
    fun phoneFormat(phone: String): String {
        val util = PhoneNumberUtil.getInstance()
        return try {
            val number = util.parse(if (phone.startsWith("+")) phone else "+$phone", null)
            util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            phone
        }
    }
}
