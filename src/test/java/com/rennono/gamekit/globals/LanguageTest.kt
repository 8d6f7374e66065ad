/*
 * Checks Language.getEnumByName against an exact enum name, a camel-case name and an unknown name,
 * which falls back to English.
 */
package com.rennono.gamekit.globals

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTest {
    @Test
    fun getEnumByNameMatchesKnownNamesAndFallsBackToEnglish() {
        assertEquals(Language.CHINESE_TRADITIONAL, Language.getEnumByName("CHINESE_TRADITIONAL"))
        assertEquals(Language.CHINESE_SIMPLIFIED, Language.getEnumByName("ChineseSimplified"))
        assertEquals(Language.ENGLISH, Language.getEnumByName("Klingon"))
        // LanguageUtil and GameKitContextWrapper both rely on Traditional Chinese being "tw".
        assertEquals("tw", Language.CHINESE_TRADITIONAL.lang)
    }
}
