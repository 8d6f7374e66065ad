package com.rennono.gamekit.utils

import com.rennono.gamekit.entities.PasswordLevel

/**
 * Local checks of what the player typed, done before anything is sent.
 */
object DataValidUtil {
    private val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")
    private val passwordCharsRegex = Regex("^[\\x21-\\x7E]+$")
    private val idCardRegex = Regex("^[1-9]\\d{16}[\\dXx]$")
    private val idCardNameRegex = Regex("^[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*$")
    private val idCardWeights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val idCardCheckCodes = "10X98765432"

    fun checkEmailValid(email: String): Boolean = emailRegex.matches(email)

    /**
     * Printable ASCII without spaces; LOW needs 6 to 20 characters, HIGH 8 to 20 holding at least
     * one letter and one digit.
     */
    fun checkPasswordValid(password: String, level: PasswordLevel = PasswordLevel.LOW): Boolean {
        if (!passwordCharsRegex.matches(password)) return false
        return when (level) {
            PasswordLevel.LOW -> password.length in 6..20
            PasswordLevel.HIGH -> password.length in 8..20 &&
                password.any { it.isLetter() } && password.any { it.isDigit() }
        }
    }

    /**
     * Digits only, at least one.
     */
    fun checkNumber(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }

    /**
     * An 18-character mainland ID number whose last character matches its check code.
     */
    fun checkIdCardValid(id: String): Boolean {
        if (!idCardRegex.matches(id)) return false
        val sum = idCardWeights.indices.sumOf { idCardWeights[it] * (id[it] - '0') }
        return idCardCheckCodes[sum % 11] == id[17].uppercaseChar()
    }

    /**
     * Two to 20 Chinese characters; a middle dot may join the parts of a transcribed name.
     */
    fun checkNameOfIdCardValid(name: String): Boolean = name.length in 2..20 && idCardNameRegex.matches(name)
}
