/*
 * Applies a chosen language to a context's resources and returns a ContextWrapper over that
 * context. The public wrap builds the Locale, and the private wrap updates the configuration and
 * makes the locale the process default on API 24 and up.
 */
package com.rennono.gamekit.android.utils

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import com.rennono.gamekit.logging.mdebug
import java.util.Locale

class GameKitContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            mdebug("GameKitContextWrapper wrap $language")
            // "tw" maps to Locale.TAIWAN. Any other code keeps the current country; for example,
            // "fr" on a device set to US gives Locale("fr", "US").
            return if (language == "tw") {
                wrap(context,Locale.TAIWAN)
            } else {
                wrap(context, Locale(language, context.resources.configuration.locale.country))
            }
        }

        /**
         * The passed context's Resources are updated in place through updateConfiguration. The
         * change therefore affects that context itself, and the wrapper only delegates to it.
         */
        private fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            val res = context.resources
            val configuration = res.configuration
            // The new locale becomes the process default; setLocale below then replaces the
            // configuration's locale with the new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.setDefault(LocaleList(newLocale))
                configuration.setLocales(configuration.locales)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(newLocale)
            } else {
                configuration.locale = newLocale
            }
            val wrapper = ContextWrapper(context)
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            wrapper.resources.flushLayoutCache()
            return wrapper
        }
    }
}
