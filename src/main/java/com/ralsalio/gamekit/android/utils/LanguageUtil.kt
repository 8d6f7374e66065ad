/*
 * Maps language strings to Locales and Contexts. attachBaseContext reads the language chosen
 * through GameKitBridge and, on API 24 and up, returns a new Context whose resources use the
 * matching locale. getLocaleByLanguage is separate and recognizes only two language-country tags.
 */
package com.ralsalio.gamekit.android.utils

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import com.ralsalio.gamekit.globals.Language
import com.ralsalio.gamekit.logging.mdebug
import java.util.Locale

object LanguageUtil {

    private const val TAG = "LanguageUtil"

    fun attachBaseContext(context: Context): Context {

        val language = GameKitBridge.getCurrentLanguage()
        // Below API 24 the context is returned unchanged, so its resources follow the system
        // locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, language.lang)
        } else context
    }

    /**
     * 获取当前系统语言格式如zh-CN
     */
    fun getSystemLanguage(): String {
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }

    fun getLocaleByLanguage(language: String): Locale {
        //获取默认语言
        var currentLocale: Locale = Locale.getDefault()
        // An empty string, or any tag other than the two below, returns the default locale; for
        // example "zh-CN" gives SIMPLIFIED_CHINESE and "fr-FR" gives the default.
        if (TextUtils.isEmpty(language)) {//未设置默认语言
            return currentLocale
        }
        //简体中文
        if (language == (Locale.SIMPLIFIED_CHINESE.language + "-" + Locale.SIMPLIFIED_CHINESE.country)) {
            currentLocale = Locale.SIMPLIFIED_CHINESE
        } else if (language == (Locale.US.language + "-" + Locale.US.country)) {
            currentLocale = Locale.US
        }
        mdebug("$TAG -> getLocaleByLanguage: ${currentLocale.displayLanguage}")
        return currentLocale
    }


    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String): Context {
        // The traditional Chinese code is mapped to Locale.TAIWAN rather than built from the
        // language string.
        val locale: Locale = if (language == Language.CHINESE_TRADITIONAL.lang) {
            Locale.TAIWAN
        } else if (language == Language.CHINESE_SIMPLIFIED.lang) {
            Locale.SIMPLIFIED_CHINESE
        } else {
            //拼接出来是en_us、de_de
            Locale(language, context.resources.configuration.locale.country)

        }
        val res = context.resources
        val configuration = res.configuration

        configuration.setLocale(locale)
        // A single-entry LocaleList leaves no fallback locales in the new configuration.
        configuration.setLocales(LocaleList(locale))
        // Callers must read resources from this returned Context, because the context passed in
        // keeps its own resources.
        return context.createConfigurationContext(configuration)
    }
}
