/*
 * Runs a share flow: a caller hands over one or more share entries, gets back a promise, and the
 * activity settles that promise with the platform shared to or with an error. Launch state lives
 * in the companion, so startSelf must set it before the activity starts. onCreate then either
 * shares the single entry at once or shows a chooser whose buttons pick one. share dispatches the
 * selected entry to a per-platform method, and most paths end by settling the promise, often also
 * posting a shareFinished background event, and finishing. Results from launched login or composer
 * screens come back through onActivityResult or the Twitter login launcher.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.utils.VKWallPostCommand
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.events.ShareFinishedEvent
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.tweetcomposer.ComposerActivity
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import java.io.File
import java.io.FileInputStream
import java.net.URL

class GameKitShareActivity: GameKitBaseActivity() {
    companion object {
        /**
         * Request code for the VK login screen; onActivityResult does not check it and routes VK
         * results by the selected platform instead.
         */
        const val REQUEST_CODE_SHARE_VK = 20002
        /**
         * Request code used for both the Twitter app's composer and the SDK composer;
         * onActivityResult forwards Twitter results only when they carry this code.
         */
        const val REQUEST_CODE_SHARE_TWITTER = 20003
        /**
         * Entries for this launch, kept in the companion because the activity is started by a
         * plain Intent with no extras; a later startSelf replaces them.
         */
        private lateinit var shareContents: Array<ShareContent>
        /**
         * Promise returned by startSelf and settled by the flow; a new startSelf replaces it,
         * after which an earlier promise is no longer reachable from here.
         */
        internal lateinit var activityPromise: Promise<SocialPlatform>;
        /**
         * This class only reads the session; when it is still null after a successful login, the
         * flow is reported as cancelled.
         */
        var session: TwitterSession? = null
        /**
         * True only after startSelf has run; onCreate and onBackPressed check it because reading
         * an unset lateinit property throws, for example when the activity is started without
         * startSelf.
         */
        val isLaunchStateInitialized
            get() = this::shareContents.isInitialized && this::activityPromise.isInitialized
        /**
         * Sets the companion state before starting the activity so that onCreate sees it, then
         * returns the promise the flow will settle.
         */
        fun startSelf(activity: Activity, contents: Array<ShareContent>): PromiseInterface<SocialPlatform> {
            activityPromise = Promise()
            shareContents = contents
            val intent = Intent(activity, GameKitShareActivity::class.java)
            activity.startActivity(intent)
            return activityPromise
        }
    }

    /**
     * Set in onCreate when there is a single entry, or by a chooser button; while it is null,
     * share treats the platform as unknown and onActivityResult ignores results.
     */
    private var selectedShareContent: ShareContent? = null
    /**
     * Created only on the SDK Facebook path; onActivityResult forwards to it so the ShareDialog
     * callback fires.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started. Runs after the SDK Twitter login that shareTwitter opens when the
     * Twitter app is missing. On Constant.SUCCESS it opens the SDK composer with the stored
     * session; any other code, or a missing session, goes to onActivityResultTwitter with
     * RESULT_CANCELED, which rejects with "twitter cancel".
     */
    private val twitterLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Constant.SUCCESS) {
            //Show twitter-sdk ComposerActivity;
            val composerActivityBuilder = ComposerActivity.Builder(this)
            // Only the text is passed to this composer; the entry's image and url are used only on
            // the Twitter-app path.
            if (!TextUtils.isEmpty(selectedShareContent!!.text)) {
                composerActivityBuilder.text(selectedShareContent!!.text) // 文本
            }

            // Copied to a local so the null check smart-casts, because the companion var could
            // change between the check and its use.
            val twitterSession = session
            if (twitterSession == null) {
                onActivityResultTwitter(RESULT_CANCELED)
                return@registerForActivityResult
            }
            composerActivityBuilder.session(twitterSession)
            // The composer's result comes back through onActivityResult, as the Twitter app's
            // does, and settles the Promise there.
            startActivityForResult(composerActivityBuilder.createIntent(), REQUEST_CODE_SHARE_TWITTER)
        } else {
            onActivityResultTwitter(RESULT_CANCELED)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no launch state or an empty array there is nothing to share, so the activity closes
        // without settling any promise.
        if (!isLaunchStateInitialized || shareContents.isEmpty()) {
            finish()
            return
        }

        // With a single entry the chooser is skipped and no layout is set; the share runs
        // directly.
        if (shareContents.count() == 1) {
            selectedShareContent = shareContents[0]
            share()
        } else {
            // Logged only when the chooser is shown.
            GAAnalytics.INSTANCE.logEvent("share_pop_up_window_show");
            setContentView(R.layout.gamekit_share)
            // Shows the button for each platform found in the entries; entries with any other
            // platform add no button.
            for (content in shareContents) {
                when (content.platform) {
                    SocialPlatform.FACEBOOK -> {
                        findViewById<Button>(R.id.share_facebook).visibility = View.VISIBLE
                    }
                    SocialPlatform.VK -> {
                        findViewById<Button>(R.id.share_vk).visibility = View.VISIBLE
                    }
                    SocialPlatform.TWITTER -> {
                        findViewById<Button>(R.id.share_twitter).visibility = View.VISIBLE
                    }
                    SocialPlatform.INSTAGRAM -> {
                        findViewById<Button>(R.id.share_instagram).visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Each platform method is responsible for settling the promise and finishing; only the else
     * branch settles here.
     */
    private fun share() {
        if (selectedShareContent == null) {
            mdebug("GameKitShareActivity unrealized platform")
            activityPromise.reject(Throwable("unrealized platform"))
            finish()
            return
        }
        // Logged before dispatch, so it counts attempts, including ones that later fail or are
        // cancelled.
        GAAnalytics.INSTANCE.logEvent("share_button", mapOf("share_platform" to selectedShareContent!!.platform.platform))
        when (selectedShareContent!!.platform) {
            SocialPlatform.FACEBOOK -> {
                shareFaceBook()
            }
            SocialPlatform.VK -> {
                shareVK()
            }
            SocialPlatform.TWITTER -> {
                shareTwitter()
            }
            SocialPlatform.INSTAGRAM -> {
                shareInstagram()
            }
            else -> {
                mdebug("GameKitShareActivity unrealized ${selectedShareContent!!.platform} platform")
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(selectedShareContent!!.platform, false))
                activityPromise.reject(Throwable("unrealized ${selectedShareContent!!.platform} platform"))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back on the chooser, before a platform is picked, reports as its cancel button does.
        GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(selectedShareContent?.platform ?: SocialPlatform.FACEBOOK, false))
        // Guarded because back can arrive without launch state. Only a still-pending promise is
        // rejected, so a flow that has already resolved or rejected is not settled twice.
        if (isLaunchStateInitialized) {
            if (activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise.reject(Throwable("User cancel"))
            }
        }
        // The default back handling finishes the activity.
        super.onBackPressed()
    }

    fun onClick(v: View) {
        when (v.id) {
            // Both views cancel the whole flow. The event names FACEBOOK because no platform has
            // been picked yet.
            R.id.view_parent, R.id.cancel_button -> {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                activityPromise.reject(Throwable("User cancel"))
                finish()
            }
            R.id.share_facebook -> {
                // Takes the first entry for this platform when several share it.
                selectedShareContent = shareContents.filter { it.platform == SocialPlatform.FACEBOOK }[0]
                share()
                // Hides the chooser after dispatch; if share already finished the activity, this
                // has no visible effect.
                findViewById<LinearLayout>(R.id.view_parent).visibility = View.GONE
            }
            R.id.share_vk -> {
                selectedShareContent = shareContents.filter { it.platform == SocialPlatform.VK }[0]
                share()
                findViewById<LinearLayout>(R.id.view_parent).visibility = View.GONE
            }
            R.id.share_twitter -> {
                selectedShareContent = shareContents.filter { it.platform == SocialPlatform.TWITTER }[0]
                share()
                findViewById<LinearLayout>(R.id.view_parent).visibility = View.GONE
            }
            R.id.share_instagram -> {
                selectedShareContent = shareContents.filter { it.platform == SocialPlatform.INSTAGRAM }[0]
                share()
                findViewById<LinearLayout>(R.id.view_parent).visibility = View.GONE
            }
        }
    }

    /**
     * Routes results by the selected platform rather than by request code, except for Twitter.
     * Facebook results go to the CallbackManager, which drives the ShareDialog callback registered
     * in shareFaceBook.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mdebug("onActivityResult $requestCode $resultCode")
        if (selectedShareContent != null) {
            when (selectedShareContent!!.platform) {
                SocialPlatform.FACEBOOK -> {
                    callbackManager?.onActivityResult(requestCode, resultCode, data)
                }
                SocialPlatform.VK -> {
                    // The VK login screen signals success only with Constant.SUCCESS; any other code,
                    // including back, counts as failed auth.
                    if (resultCode == Constant.SUCCESS) {
                        // executeVK reads the same selected entry, so the share continues as it
                        // would have for a user who was already logged in.
                        executeVK()
                    } else {
                        mdebug("VK error");
                        activityPromise.reject(Throwable("VK auth failed"))
                        finish()
                    }
                }
                SocialPlatform.TWITTER -> {
                    // Only the composer's request code is handled here; the result of the SDK
                    // login arrives through twitterLoginLauncher instead.
                    if (requestCode == REQUEST_CODE_SHARE_TWITTER) {
                        onActivityResultTwitter(resultCode)
                    }
                }
                else -> {}
            }
        }
        // Passed on after handling so the base activity still receives the result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun shareFaceBook() {
        // In a cloud game the share goes through CloudGame rather than the SDK dialog, sending the
        // url and the image as base64.
        if (CloudGame.isCloudGame) {
            if (selectedShareContent == null) {
                activityPromise.reject(Throwable("unrealized platform"))
                finish()
            } else {
                val filePath = selectedShareContent?.let {
                    if (!TextUtils.isEmpty(it.imagePath)) {
                        // Drops anything before the first slash. For example, "file:/data/x.png"
                        // has its first slash at index 5 and becomes "/data/x.png"; a path with no
                        // slash is kept whole.
                        var startIndex = it.imagePath.indexOf("/")
                        if (startIndex < 0) startIndex = 0
                        it.imagePath.substring(startIndex)
                    } else {
                        null
                    }
                }
                // A missing or unreadable file gives null, and the share still goes ahead with the
                // url alone.
                val imageBase64 = if (filePath != null) fileToBase64(filePath) else null
                // The overlay stays up until eventually runs, which hides it and finishes on both
                // success and failure.
                isShowLoadingOverlay(true)
                CloudGame.shareToFacebook(selectedShareContent!!.url, imageBase64)
                        .then {
                            activityPromise.resolve(SocialPlatform.FACEBOOK)
                        }.otherwise {
                            activityPromise.reject(it)
                        }.eventually {
                            isShowLoadingOverlay(false)
                            finish()
                        }
            }
            return
        }

        // A new manager for each share, so the forwarded result reaches only this dialog's
        // callback.
        callbackManager = CallbackManager.Factory.create()
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(callbackManager!!, object : FacebookCallback<Sharer.Result> {
            override fun onCancel() {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                activityPromise.reject(Throwable("User cancel"))
                finish()
            }

            override fun onError(error: FacebookException) {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, false))
                activityPromise.reject(Throwable("facebook share error: ${error.message}"))
                finish()
            }

            override fun onSuccess(result: Sharer.Result) {
                GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.FACEBOOK.platform));
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.FACEBOOK, true))
                activityPromise.resolve(SocialPlatform.FACEBOOK)
                finish()
            }
        })
        // The image takes priority: with an image path set, a photo is shared and the url is not
        // used; otherwise a link is shared, or an empty link when there is no url.
        val content = if (!TextUtils.isEmpty(selectedShareContent!!.imagePath)) {
            var startIndex = selectedShareContent!!.imagePath.indexOf("/")
            if (startIndex < 0) startIndex = 0
            val filePath = selectedShareContent!!.imagePath.substring(startIndex)
            val sharePhoto = SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(filePath)).build()
            val photoList = mutableListOf(sharePhoto)
            SharePhotoContent.Builder().setPhotos(photoList).build()
        } else {
            if (!TextUtils.isEmpty(selectedShareContent!!.url)) {
                ShareLinkContent.Builder().setContentUrl(Uri.parse(selectedShareContent!!.url)).build()
            } else {
                ShareLinkContent.Builder().build()
            }
        }
        // canShow checks whether the dialog can post this content; when it cannot, the promise is
        // rejected at once.
        if (shareDialog.canShow(content)) {
            mdebug("facebook can show true");
            shareDialog.show(content)
        } else {
            mdebug("facebook can show false");
            activityPromise.reject(Throwable("facebook can't show"))
            finish()
        }
    }

    private fun shareVK() {
        // Logged-in users post directly; otherwise the VK login screen runs first, and
        // onActivityResult calls executeVK on success.
        if (VK.isLoggedIn()) {
            executeVK()
        } else {
            //Show login VK page.
            val loginVKIntent = Intent(this, GameKitLoginByVK::class.java)
            startActivityForResult(loginVKIntent, REQUEST_CODE_SHARE_VK)
        }
    }

    private fun executeVK() {
        isShowLoadingOverlay(true)
        // The image path is parsed as a Uri as given, without the slash trimming the other
        // platforms apply, so the post carries zero or one image.
        val uris = mutableListOf<Uri>()
        if (!TextUtils.isEmpty(selectedShareContent!!.imagePath)) {
            val targetUri = Uri.parse(selectedShareContent!!.imagePath)
            uris.add(targetUri)
        }
        val text = selectedShareContent!!.text
        val postUrl = selectedShareContent!!.url
        // The Int result of the callback is only logged.
        VK.execute(VKWallPostCommand(text, uris, postUrl), object : VKApiCallback<Int> {
            override fun fail(error: Exception) {
                isShowLoadingOverlay(false)
                mdebug("VK error ${error.message}");
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.VK, false))
                activityPromise.reject(Throwable(error.message))
                finish()
            }

            override fun success(result: Int) {
                GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.VK.platform));
                isShowLoadingOverlay(false)
                mdebug("VK success $result");
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.VK, true))
                activityPromise.resolve(SocialPlatform.VK)
                finish()
            }
        })
    }

    private fun shareTwitter() {
        try {
            //Check twitter installed.
            val installed = ActivityUtil.checkAppInstalled(this, "com.twitter.android")
            if (installed) {
                //Show twitter-sdk TweetComposer.
                var composerActivityBuilder = TweetComposer.Builder(this)
                if (!TextUtils.isEmpty(selectedShareContent!!.imagePath)) {
                    val imagePath = selectedShareContent!!.imagePath
                    var startIndex = imagePath.indexOf("/")
                    if (startIndex < 0) startIndex = 0
                    val filePath = imagePath.substring(startIndex)
                    // getUriForFile throws when the file is not under a path configured for the
                    // "<package>.provider" authority; the catch below turns that into a rejection.
                    val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(filePath))
                    if (uri != null) {
                        composerActivityBuilder = composerActivityBuilder.image(uri)
                    }
                }
                if (!TextUtils.isEmpty(selectedShareContent!!.url)) {
                    // The URL constructor throws MalformedURLException on a bad url, which also
                    // ends in the catch.
                    composerActivityBuilder = composerActivityBuilder.url(URL(selectedShareContent!!.url))
                }
                if (!TextUtils.isEmpty(selectedShareContent!!.text)) composerActivityBuilder.text(selectedShareContent!!.text) // 文本
                val intent = composerActivityBuilder.createIntent()
                // Pins the intent to the Twitter app's composer component, so its result returns
                // through onActivityResult with REQUEST_CODE_SHARE_TWITTER.
                intent.setClassName("com.twitter.android", "com.twitter.composer.ComposerActivity")
                startActivityForResult(intent, REQUEST_CODE_SHARE_TWITTER)
            } else {
                //Show login twitter page when the twitter client is not installed;
                val loginTwitterIntent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByTwitter"))
                twitterLoginLauncher.launch(loginTwitterIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activityPromise.reject(Throwable("twitter share error:${e.message}"))
            finish()
        }
    }

    private fun shareInstagram() {
        // Instagram gets a plain ACTION_SEND image intent; no result is awaited.
        val installed = ActivityUtil.checkAppInstalled(this, "com.instagram.android")
        if (installed) {
            val imagePath = selectedShareContent!!.imagePath
            if (!imagePath.isNullOrEmpty()) {
                var startIndex = imagePath.indexOf("/")
                if (startIndex < 0) startIndex = 0
                val filePath = imagePath.substring(startIndex)
                val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(filePath))

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_TITLE, "share oneHope")
                intent.setPackage("com.instagram.android")
                // Started without asking for a result, so success is reported as soon as the
                // intent is sent, not when a post is actually made.
                startActivity(intent)

                GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.INSTAGRAM.platform))
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.INSTAGRAM, true))
                activityPromise.resolve(SocialPlatform.INSTAGRAM)
                finish()
            } else {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.INSTAGRAM, false))
                activityPromise.reject(Throwable("Image path cannot be empty"))
                finish()
            }
        } else {
            // The same not-installed message is shown as a toast and used as the rejection text.
            ToastUtil.showL(getString(R.string.gamekit_share_not_installed_ins))
            activityPromise.reject(Throwable(getString(R.string.gamekit_share_not_installed_ins)))
            finish()
        }
    }

    /**
     * Handles results from either Twitter composer. RESULT_OK resolves, RESULT_CANCELED rejects as
     * a cancel, and any other code rejects as an error; all three post shareFinished and finish.
     */
    private fun onActivityResultTwitter(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.TWITTER.platform))
            GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.TWITTER, true))
            activityPromise.resolve(SocialPlatform.TWITTER)
            finish()
        } else {
            if (resultCode == RESULT_CANCELED) {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.TWITTER, false))
                activityPromise.reject(Throwable("twitter cancel"))
                finish()
            } else {
                GameKitBridge.backgroundEvents.shareFinished.notify(ShareFinishedEvent(SocialPlatform.TWITTER, false))
                activityPromise.reject(Throwable("twitter share error"))
                finish()
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized from File.length and base64-encodes it. Any
     * exception, including one from a null or missing path, returns null.
     */
    private fun fileToBase64(path: String?): String? {
        var inStream: FileInputStream? = null
        try {
            inStream = FileInputStream(path)
            val buffer = ByteArray(File(path).length().toInt())
            inStream?.read(buffer)
            // On success the stream is closed here and again in finally; a second close on a
            // FileInputStream has no effect. Base64.DEFAULT wraps the output into lines of 76
            // characters.
            inStream?.close()
            // 开始编码
            return Base64.encodeToString(buffer, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
