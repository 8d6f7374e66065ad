package com.rennono.gamekit.reasons

/**
 * Why an account call failed; message is the server's text, if any.
 */
class CredentialMismatchReason(message: String = "") : Throwable(message)

class PlayerAlreadyExistReason(message: String = "") : Throwable(message)

/**
 * The ID number was already used for a real-name verification.
 */
class ReRealNameVerificationReason(message: String = "") : Throwable(message)

/**
 * The server wants a reCAPTCHA challenge before it goes on.
 */
class RecaptchaChallengeAccountReason(message: String = "") : Throwable(message)

class UserNotExistReason(message: String = "") : Throwable(message)

class VerificationCodeInvalidReason(message: String = "") : Throwable(message)

/**
 * The player's play time limit is near; message says how much is left.
 */
class WillReachMaxTimeAntiAddictionReason(message: String = "") : Throwable(message)
