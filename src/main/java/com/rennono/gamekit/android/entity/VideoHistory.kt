package com.rennono.gamekit.android.entity

import android.graphics.Bitmap

/**
 * One recorded video in the history list: the file, its thumbnail (and the thumbnail's file, if
 * one was saved) and the texts shown for it.
 */
data class VideoHistory(
    val path: String,
    val bitmap: Bitmap?,
    val bitmapPath: String?,
    val duration: String,
    val time: String,
    val size: String,
)
