package com.rennono.gamekit.tracking

/**
 * The SDK feature an exception report belongs to (TrackingKit.logException).
 */
enum class GameKitFeatureName {
    GOOGLE_PAYMENT
}
