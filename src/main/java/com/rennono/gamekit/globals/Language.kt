package com.rennono.gamekit.globals

/**
 * Languages the SDK shows; lang is the code its locale lookup uses ("tw" stands for Taiwan).
 */
enum class Language(val lang: String) {
    ENGLISH("en"),
    CHINESE_TRADITIONAL("tw"),
    CHINESE_SIMPLIFIED("zh");

    companion object {
        /**
         * Matches the constant name ignoring case and underscores, so "CHINESE_TRADITIONAL" and
         * "ChineseTraditional" both match; an unknown name gives ENGLISH.
         */
        fun getEnumByName(name: String): Language {
            val needle = name.replace("_", "")
            return values().firstOrNull { it.name.replace("_", "").equals(needle, ignoreCase = true) }
                ?: ENGLISH
        }
    }
}
