/*
 * Plays a recorded video from the path extra in an ExoPlayer view and offers close, save-to-album
 * and TikTok share buttons. onCreate only stores the path and creates the TikTok API. Each resume
 * schedules showShareDialog, which replaces any earlier player with a new one and rebinds all
 * three buttons to it. Sharing turns the file into a FileProvider content URI, grants read access
 * to both TikTok packages, and sends a share request naming TikTokEntryActivity as the entry for
 * the reply. The player is released by the close button or in onDestroy.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi
import com.bytedance.sdk.open.tiktok.base.MediaContent
import com.bytedance.sdk.open.tiktok.base.VideoObject
import com.bytedance.sdk.open.tiktok.share.Share
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.utils.VideoUtil
import com.rennono.gamekit.events.PlaybackFinishedEvent
import com.rennono.gamekit.events.PlaybackStartedEvent
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class GameKitVideoDetailActivity : GameKitBaseActivity() {
    private var path = ""
    private var tikTokApi: TikTokOpenApi? = null
    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_video_dialog)
        path = intent.getStringExtra("path") ?: ""
        tikTokApi = TikTokOpenApiFactory.create(this)
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the share app, so each resume builds
        // another player after 500 ms, in place of the earlier one. The wait runs on the main
        // thread and a destroyed activity cancels it.
        lifecycleScope.launch {
            delay(500)
            runOnUiThread {
                showShareDialog()
            }
        }
    }

    override fun onDestroy() {
        // Leaving by back, or any way but the close button, releases the player too.
        player?.release()
        super.onDestroy()
    }

    /**
     * Releasing the field's player first keeps at most one live player in this activity. The new
     * player is then held in a local that the close listener captures.
     */
    private fun showShareDialog() {
        //show video
        this.player?.release()
        val player = SimpleExoPlayer.Builder(this).build()
        this.player = player
        val playerView: PlayerView = findViewById(R.id.gamekit_playerView)
        playerView.player = player
        val mediaItem: MediaItem = MediaItem.fromUri(path)

        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
        // playbackStarted fires on every rebuild, while playbackFinished below fires only from the
        // close button, so the two counts can differ.
        OasisGameKit.backgroundEvents?.playbackStarted?.notify(PlaybackStartedEvent(true))
        //close dlg
        val btnClose: TextView = findViewById(R.id.gamekit_video_detail_close)
        // The listeners are set again on each call, replacing the previous ones, so close always
        // stops the newest player.
        btnClose.setOnClickListener {
            player.stop()
            player.release()
            OasisGameKit.backgroundEvents?.playbackFinished?.notify(PlaybackFinishedEvent())
            finish()
        }
        //save video
        val btnSave: Button = findViewById(R.id.gamekit_video_dialog_save)
        btnSave.setOnClickListener {
            VideoUtil.saveVideoToSystemAlbum(path, this)
        }
        //share video
        val btnShare: Button = findViewById(R.id.gamekit_video_dialog_share)
        btnShare.setOnClickListener {
            shareTikTok(path)
        }
    }

    private fun shareTikTok(path: String) {
        mdebug("shareTikTok $path")
        // Either of the two TikTok package names counts as installed. When neither is found, a
        // toast is shown and nothing is shared.
        val tikTokInstalled = if (ActivityUtil.checkAppInstalled(this, "com.zhiliaoapp.musically") ||
            ActivityUtil.checkAppInstalled(this, "com.ss.android.ugc.trill")
        ) true else {
            ToastUtil.showL(getString(R.string.gamekit_share_not_installed_tiktok))
            false
        }

        if (tikTokInstalled) {
            // getUriForFile needs a FileProvider declared with the authority "<package>.provider"
            // whose paths cover this file. Otherwise it throws IllegalArgumentException.
            val videoUri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                File(path)
            )
            // Read access is granted to both packages regardless of which one was found, so
            // whichever app receives the request can open the URI.
            grantUriPermission(
                "com.zhiliaoapp.musically",
                videoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            grantUriPermission(
                "com.ss.android.ugc.trill",
                videoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            mdebug("shareTikTok videoUri $videoUri")
            val mediaUriList = ArrayList<String>()
            mediaUriList.add(videoUri.toString())
            val video = VideoObject()
            video.mVideoPaths = mediaUriList
            val content = MediaContent()
            content.mMediaObject = video
            // With no API instance nothing is sent. callerLocalEntry names the activity that the
            // TikTok SDK returns its response to.
            tikTokApi?.share(Share.Request().apply {
                mShareFormat = Share.Format.DEFAULT
                mMediaContent = content
                callerLocalEntry = TikTokEntryActivity::class.java.name
            })
        }

    }
}
