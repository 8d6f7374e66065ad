package com.rennono.gamekit.payment.exceptions

/**
 * Why a payment step failed; message is the text the server or channel gave, if any.
 */
class CheckDeliveryResultFailReason(message: String = "") : Throwable(message)

class ForbiddenPlaceOrderReason(message: String = "") : Throwable(message)

/**
 * The player is too young to pay.
 */
class MinimumAgeLimitReason(message: String = "") : Throwable(message)

class NoRealNameAuthenticationReason(message: String = "") : Throwable(message)

/**
 * The player cancelled the operation.
 */
class OperationCancelReason(message: String = "") : Throwable(message)

class PaymentBlockReason(message: String = "") : Throwable(message)

/**
 * The monthly payment limit of the player's age group is reached.
 */
class ReachedMaxLimitReason(message: String = "") : Throwable(message)

/**
 * An earlier purchase was refunded and must be paid back first.
 */
class RepaymentReason(message: String = "") : Throwable(message)

/**
 * The package costs more than one payment of the player's age group may.
 */
class SingleTimeMaxLimitReason(message: String = "") : Throwable(message)

class UnknownReason(message: String = "") : Throwable(message)

class VerifyOrderFailReason(message: String = "") : Throwable(message)

/**
 * This purchase would pass the monthly limit; availableAmount is what the player may still pay.
 */
class WillReachMaxLimitReason(val availableAmount: String, message: String = "") : Throwable(message)
