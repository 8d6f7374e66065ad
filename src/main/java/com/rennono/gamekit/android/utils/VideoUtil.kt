/*
 * Copies a finished video file into the device's shared video collection through MediaStore, then
 * shows one toast saying whether the copy worked.
 */
package com.rennono.gamekit.android.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.oasis.sdk.R
import java.io.File

object VideoUtil {
    /**
     * Copies a recorded video into the shared Movies collection so it shows in the gallery, and
     * tells the user whether it worked.
     */
    fun saveVideoToSystemAlbum(path: String, context: Context) {
        val source = File(path)
        val saved = try {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, source.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH exists only from Android Q, so older versions insert the row
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            // saved is true only when the insert returned a uri, an output stream opened and the
            // copy ran to the end; a null uri or stream yields false without throwing.
            uri != null && context.contentResolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { it.copyTo(out) }
                true
            } == true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        ToastUtil.showL(if (saved) R.string.gamekit_vedio_save_success else R.string.gamekit_vedio_save_failed)
    }
}
