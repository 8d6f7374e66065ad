package com.rennono.gamekit.android.utils

import android.net.Uri
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts on the signed-in user's VK wall: each image is uploaded to the wall upload server and
 * saved as a wall photo, then wall.post attaches the photos and postUrl to the text. The result
 * is the id of the new post.
 */
class VKWallPostCommand(
    private val text: String,
    private val uris: List<Uri>,
    private val postUrl: String,
) : ApiCommand<Int>() {

    override fun onExecute(manager: VKApiManager): Int {
        val attachments = uris.map { uploadPhoto(manager, it) }.toMutableList()
        if (postUrl.isNotEmpty()) {
            attachments.add(postUrl)
        }
        val call = VKMethodCall.Builder()
            .method("wall.post")
            .version(manager.config.version)
            .args("message", text)
            .args("attachments", attachments.joinToString(","))
            .build()
        return manager.execute(call, parser { it.getJSONObject("response").getInt("post_id") })
    }

    /** Returns the attachment name of the uploaded photo, e.g. "photo123_456". */
    private fun uploadPhoto(manager: VKApiManager, uri: Uri): String {
        val serverCall = VKMethodCall.Builder()
            .method("photos.getWallUploadServer")
            .version(manager.config.version)
            .build()
        val uploadUrl = manager.execute(serverCall, parser { it.getJSONObject("response").getString("upload_url") })

        val uploadCall = VKHttpPostCall.Builder()
            .url(uploadUrl)
            .args("photo", uri, "image.jpg")
            .build()
        val uploaded = manager.execute(uploadCall, VKApiProgressListener.EMPTY, parser { it })

        val saveCall = VKMethodCall.Builder()
            .method("photos.saveWallPhoto")
            .version(manager.config.version)
            .args("server", uploaded.getInt("server").toString())
            .args("photo", uploaded.getString("photo"))
            .args("hash", uploaded.getString("hash"))
            .build()
        return manager.execute(saveCall, parser {
            val photo = it.getJSONArray("response").getJSONObject(0)
            "photo${photo.getInt("owner_id")}_${photo.getInt("id")}"
        })
    }

    private fun <T> parser(read: (JSONObject) -> T) = VKApiResponseParser { response ->
        try {
            read(JSONObject(response))
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }
}
