/*
 * Binds VideoHistory entries to recorded-video rows showing thumbnail, duration, time and size,
 * and wires each row's buttons. Save passes the file path to VideoUtil.saveVideoToSystemAlbum. The
 * thumbnail and the share button both start GameKitVideoDetailActivity with that path. Delete asks
 * for confirmation, then removes the files and the entry and refreshes the list. The host must be
 * a GameKitVideoHistoryActivity, which serves as inflation context, dialog owner and launcher.
 */
package com.rennono.gamekit.android.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rennono.gamekit.android.activity.GameKitVideoDetailActivity
import com.rennono.gamekit.android.activity.GameKitVideoHistoryActivity
import com.rennono.gamekit.android.entity.VideoHistory
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.VideoUtil
import com.oasis.sdk.R
import java.io.File

/**
 * Rows for recorded videos. videos is the caller's own list, so deletions here also change it.
 */
class VideoHistoryItemAdapter(var activity: GameKitVideoHistoryActivity, var videos: MutableList<VideoHistory>) :
    BaseAdapter() {

    override fun getCount(): Int = videos.size

    override fun getItem(position: Int): Any = videos[position]

    /**
     * Ids are positions, so they shift when an entry is deleted.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row keeps its old listeners until they are replaced below, so every listener
        // is set again on each bind to act on the current entry.
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.gamekit_video_item, parent, false)
        val info = videos[position]
        view.findViewById<ImageView>(R.id.gamekit_video_image).setImageBitmap(info.bitmap)
        view.findViewById<TextView>(R.id.gamekit_video_duration).text = info.duration
        view.findViewById<TextView>(R.id.gamekit_video_time).text = info.time
        view.findViewById<TextView>(R.id.gamekit_video_size).text = info.size
        // Each lambda captures the entry bound at this call, not the position, so later list
        // changes do not redirect it.
        view.findViewById<Button>(R.id.gamekit_video_save).setOnClickListener {
            VideoUtil.saveVideoToSystemAlbum(
                info.path,
                activity
            )
        }
        view.findViewById<RelativeLayout>(R.id.gamekit_video_image_parent).setOnClickListener {
            activity.startActivity(
                Intent().setClass(
                    activity,
                    GameKitVideoDetailActivity::class.java
                ).putExtra("path", info.path)
            )
        }
        // This sends the same intent as the thumbnail tap, with the path under the key "path".
        view.findViewById<Button>(R.id.gamekit_video_share).setOnClickListener {
            activity.startActivity(
                Intent().setClass(
                    activity,
                    GameKitVideoDetailActivity::class.java
                ).putExtra("path", info.path)
            )
        }
        view.findViewById<Button>(R.id.gamekit_video_del).setOnClickListener {
            AlertDialog.Builder(activity)
                .setMessage(R.string.gamekit_vedio_delete_confirm)
                .setNegativeButton(R.string.gamekit_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.gamekit_ok) { dialog, _ ->
                    val videoFile = File(info.path)
                    // The result of delete is not checked, so the entry leaves the list even if
                    // the file stays on disk.
                    if (videoFile.exists()) {
                        videoFile.delete()
                    }
                    // An entry may have no thumbnail file, and only an existing one is deleted.
                    if (info.bitmapPath != null) {
                        val bitmapFile = File(info.bitmapPath!!)
                        if (bitmapFile.exists()) {
                            bitmapFile.delete()
                        }
                    }
                    // remove drops the first element equal to info, and notifyDataSetChanged then
                    // rebinds the rows at their shifted positions.
                    videos.remove(info)
                    notifyDataSetChanged()
                    dialog.dismiss()
                }.show()
        }
        // This runs last on every bind, recycled rows included, so it sees the fully bound row.
        ThemeUtil.refreshAllView(view)
        return view
    }

}
