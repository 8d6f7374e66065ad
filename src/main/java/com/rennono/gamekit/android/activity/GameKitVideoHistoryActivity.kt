/*
 * Fills a list screen with the .mp4 files in the app's movies folder. onCreate binds an adapter to
 * the shared videos list once. Each onResume empties that list, refills it from loadVideos and
 * tells the adapter. loadVideos sorts the files by modification time and reads each file's
 * duration and a frame with MediaMetadataRetriever. A file that cannot be read gets a duration of
 * zero and no thumbnail.
 */
package com.rennono.gamekit.android.activity

import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.text.format.Formatter
import android.widget.ListView
import android.widget.TextView
import com.rennono.gamekit.android.adapter.VideoHistoryItemAdapter
import com.rennono.gamekit.android.entity.VideoHistory
import com.rennono.gamekit.android.utils.TimeUtil
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The recorded videos, newest first, from the folder the screen recording service writes to. Each
 * row can be played, saved to the gallery, shared or deleted.
 */
class GameKitVideoHistoryActivity : GameKitBaseActivity() {

    /**
     * This list is shared by reference with the adapter, so it must be changed in place and
     * followed by notifyDataSetChanged, never replaced.
     */
    private val videos = mutableListOf<VideoHistory>()
    private lateinit var adapter: VideoHistoryItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_video_history)
        initializeToolBar(getString(R.string.gamekit_video_history), null)
        adapter = VideoHistoryItemAdapter(this, videos)
        val list = findViewById<ListView>(R.id.gamekit_video_list)
        list.adapter = adapter
        list.emptyView = findViewById<TextView>(R.id.gamekit_video_empty)
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume, so a recording finished meanwhile shows up.
        videos.clear()
        videos.addAll(loadVideos())
        adapter.notifyDataSetChanged()
    }

    private fun loadVideos(): List<VideoHistory> {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder then takes its place.
        val folder = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        // listFiles returns null if the folder cannot be read, which gives an empty list and shows
        // the empty view.
        val files = folder.listFiles { file -> file.isFile && file.name.endsWith(".mp4") } ?: return emptyList()
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        return files.sortedByDescending { it.lastModified() }.map { file ->
            val retriever = MediaMetadataRetriever()
            var durationMillis = 0L
            val thumbnail = try {
                retriever.setDataSource(file.absolutePath)
                durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                retriever.frameAtTime
            } catch (e: Exception) {
                // A recording still being written has no readable header yet.
                mdebug("GameKitVideoHistoryActivity cannot read ${file.name}: $e")
                null
            } finally {
                // Released in finally, so each file's retriever is freed whether or not reading
                // failed.
                retriever.release()
            }
            VideoHistory(
                path = file.absolutePath,
                bitmap = thumbnail,
                bitmapPath = null,
                duration = TimeUtil.toMinute(durationMillis),
                time = format.format(Date(file.lastModified())),
                size = Formatter.formatFileSize(this, file.length())
            )
        }
    }
}
