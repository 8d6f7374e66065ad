/*
 * Maps language strings to Locale objects and builds contexts whose resources use GameKit's
 * current language instead of the device's language. attachBaseContext wraps the context only on
 * API 24 and above; on older versions the context is returned unchanged, so its resources stay in
 * the device's language.
 */
package com.rennono.gamekit.android.utils

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import androidx.annotation.RequiresApi
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.logging.mdebug
import java.util.Locale

object LanguageUtil {
    private val TAG ="LanguageUtil"

    fun getSystemLanguage(): String {
        // Returns "language-COUNTRY", such as "en-US"; a locale with no country gives a trailing
        // dash, as in "fr-".
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }

    fun getLocaleByLanguage(language: String): Locale {
        var locale = Locale.getDefault()
        if (TextUtils.isEmpty(language)) return locale
        // Only an exact "zh-CN" or "en-US" is recognized; any other string, like an empty one,
        // falls back to the default locale.
        if (language == Locale.SIMPLIFIED_CHINESE.language + "-"
            + Locale.SIMPLIFIED_CHINESE.country
        ) {
            locale = Locale.SIMPLIFIED_CHINESE
        } else if (language == Locale.US.language + "-" + Locale.US.country) {
            locale = Locale.US
        }
        mdebug("LanguageUtil -> getLocaleByLanguage: " + locale.displayLanguage)
        return locale
    }

    fun attachBaseContext(context: Context): Context {
        val language = GameKitBridge.currentLanguage.lang
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, language)
        } else context
    }


    /**
     * Traditional Chinese maps to Locale.TAIWAN and Simplified Chinese to
     * Locale.SIMPLIFIED_CHINESE. Any other code is paired with the current configuration's
     * country, so "ja" with country US gives ja_US.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String?): Context {
        val resources = context.resources
        var locale: Locale
        if (language == Language.CHINESE_TRADITIONAL.lang) {
            locale = Locale.TAIWAN
        } else if (language == Language.CHINESE_SIMPLIFIED.lang) {
            locale = Locale.SIMPLIFIED_CHINESE
        } else {
            locale = Locale(language, context.resources.configuration.locale.country)
        }

        val configuration = resources.configuration
        configuration.setLocale(locale)
        val localeList = LocaleList(locale)
        configuration.setLocales(localeList)
        // Callers must use the returned context to see the localized resources.
        return context.createConfigurationContext(configuration)
    }
}
