package com.rennono.gamekit.android.activity

import android.app.Activity
import android.os.Bundle
import com.rennono.gamekit.logging.mdebug

/**
 * The caller entry that the TikTok app returns to after a video share. It only records the reply
 * and closes, which brings the video screen back.
 */
class TikTokEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mdebug("TikTokEntryActivity share reply ${intent?.extras?.keySet()?.joinToString()}")
        finish()
    }
}
