/*
 * Shows a share chooser for one or more ShareContent entries, carries out the share to Facebook,
 * VK, Twitter or Instagram, and settles a Promise that startSelf hands back to the caller. The
 * companion keeps the contents and the promise in static fields. startSelf sets them before it
 * launches the activity, and onCreate reads them. With one entry onCreate shares at once; with
 * more it shows a button for each platform, and onClick picks the entry and calls share, which
 * dispatches to a method for that platform. Shares that leave for a login, a dialog or a composer
 * end in onActivityResult, the Twitter login launcher or an SDK callback. Those paths resolve or
 * reject the promise and finish the activity, and many also notify shareFinished and log
 * analytics.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.activity.result.ActivityResult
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
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.android.utils.VKWallPostCommand
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.entities.ShareContent
import com.ralsalio.gamekit.entities.SocialPlatform
import com.ralsalio.gamekit.events.ShareFinishedEvent
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R
import com.ralsalio.sdk.databinding.GamekitShareBinding
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.tweetcomposer.ComposerActivity
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL

/**
 * Takes its input from the companion's static fields rather than from the launching intent. It
 * must therefore be started after startSelf has set them; otherwise onCreate finishes at once.
 */
internal class GameKitShareActivity : GameKitBaseActivity() {
    /**
     * Inflated on first use: when onCreate shows the chooser, or when onClick reads viewParent.
     */
    private val shareBinding: GamekitShareBinding by lazy {
        GamekitShareBinding.inflate(layoutInflater)
    }

    /**
     * Set only in the non-cloud branch of shareFaceBook. onActivityResult forwards Facebook
     * results to it, and the null-safe call skips forwarding while it is unset.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * The entry being shared. onCreate sets it for a single entry and onClick sets it from the
     * chooser. share, the platform methods, onActivityResult and onBackPressed all read it.
     */
    private var selectedShareContent: ShareContent? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. Each result goes to handleTwitterLoginResult.
     */
    private val twitterLoginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleTwitterLoginResult(it) }

    companion object {
        /**
         * Passed when starting the VK login activity. The VK branch of onActivityResult checks
         * only resultCode, not this request code.
         */
        const val REQUEST_CODE_SHARE_VK = 20002
        const val REQUEST_CODE_SHARE_TWITTER = 20003
        /**
         * Shared between startSelf and the running activity. A second startSelf call before the
         * first activity ends replaces both fields, so this class no longer settles the earlier
         * promise.
         */
        private var shareContents: Array<ShareContent>? = null
        private var activityPromise: Promise<SocialPlatform>? = null
        /**
         * Read by handleTwitterLoginResult. If it is still null when the login returns 200, the
         * share is reported as a Twitter cancel.
         */
        var session: TwitterSession? = null

        /**
         * Both fields are stored before startActivity so that they are already set when onCreate
         * runs. The returned promise resolves with the platform that was shared to.
         */
        fun startSelf(activity: Activity, contents: Array<ShareContent>): PromiseInterface<SocialPlatform> {
            val promise = Promise<SocialPlatform>()
            activityPromise = promise
            shareContents = contents
            val intent = Intent(activity, GameKitShareActivity::class.java)
            activity.startActivity(intent)
            return promise
        }

        /**
         * True only when startSelf has set both the contents and the promise.
         */
        fun isThingInitialized(): Boolean {
            return shareContents != null && activityPromise != null
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A local copy, so the null check and every later read see the same array.
        val contents = shareContents
        contents?.let {
            // An empty array rejects and finishes immediately, so share() never sees an unset
            // selection from this path.
            if (!GameKitShareActivity.isThingInitialized() || contents.isEmpty()) {
                activityPromise?.reject(Throwable("no share contents"))
                this.finish()
                return@let
            }
            // A single entry skips the chooser and never inflates the layout.
            if (contents.size == 1) {
                selectedShareContent = contents.first()
                this.share()
            } else {
                GAAnalytics.INSTANCE.logEvent("share_pop_up_window_show")
                setContentView(shareBinding.root)
                // Makes a button visible only for platforms present in the contents. The else
                // branch gives other platforms, such as TIKTOK or LINE, no button.
                contents.forEach { shareContent ->
                    when (shareContent.platform) {
                        SocialPlatform.FACEBOOK -> {
                            shareBinding.shareFacebook.visibility = View.VISIBLE
                        }
                        SocialPlatform.VK -> {
                            shareBinding.shareVk.visibility = View.VISIBLE
                        }
                        SocialPlatform.TWITTER -> {
                            shareBinding.shareTwitter.visibility = View.VISIBLE
                        }
                        SocialPlatform.INSTAGRAM -> {
                            shareBinding.shareInstagram.visibility = View.VISIBLE
                        }
                        else -> {
                        }
                    }
                }
            }
        } ?: finish()
    }

    /**
     * Logs the tapped platform, then hands off to the method for that platform. Each of those
     * methods is responsible for settling the promise and finishing.
     */
    private fun share() {
        this.selectedShareContent?.let {
            GAAnalytics.INSTANCE.logEvent("share_button", mapOf("share_platform" to it.platform.platform))
            when (it.platform) {
                SocialPlatform.FACEBOOK -> this.shareFaceBook()
                SocialPlatform.VK -> this.shareVK()
                SocialPlatform.TWITTER -> this.shareTwitter()
                SocialPlatform.INSTAGRAM -> this.shareInstagram()
                else -> {
                    mdebug("GameKitShareActivity unrealized ${it.platform} platform")
                    GameKitBridge.backgroundEvents?.shareFinished?.notify(
                        ShareFinishedEvent(it.platform, false)
                    )
                    activityPromise?.reject(Throwable("unrealized ${it.platform} platform"))
                    finish()
                }
            }
        } ?: run {
            mdebug("GameKitShareActivity unrealized platform")
            activityPromise?.reject(Throwable("unrealized platform"))
            finish()
        }
    }

    /**
     * Notifies shareFinished only if a platform was chosen. The promise is rejected only while
     * still PENDING, so one that an SDK callback has already settled is left as it is.
     */
    override fun onBackPressed() {
        selectedShareContent?.let {
            GameKitBridge.backgroundEvents?.shareFinished?.notify(
                ShareFinishedEvent(it.platform, false)
            )
        }
        if (isThingInitialized()) {
            if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise?.reject(Throwable("User cancel"))
            }
        }
        super.onBackPressed()
    }

    /**
     * Dispatches on the tapped view's id. Each platform button selects the first entry for that
     * platform, calls share, then hides the chooser.
     */
    fun onClick(v: View) {
        val viewParent = shareBinding.viewParent
        when (v.id) {
            // Tapping the backdrop or cancel counts as a user cancel, reported for the first
            // platform offered.
            R.id.view_parent, R.id.cancel_button -> {
                GameKitBridge.backgroundEvents?.shareFinished?.notify(
                    ShareFinishedEvent(shareContents?.first()?.platform ?: SocialPlatform.FACEBOOK, false)
                )
                activityPromise?.reject(Throwable("User cancel"))
                this.finish()
            }
            R.id.share_facebook -> {
                shareContents?.let { shareContents ->
                    selectedShareContent = shareContents.filter { it.platform == SocialPlatform.FACEBOOK }.first()
                }
                share()
                shareBinding.viewParent.visibility = View.GONE
            }
            R.id.share_vk -> {
                shareContents?.let { shareContents ->
                    selectedShareContent = shareContents.filter { it.platform == SocialPlatform.VK }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
            R.id.share_twitter -> {
                shareContents?.let { shareContents ->
                    selectedShareContent = shareContents.filter { it.platform == SocialPlatform.TWITTER }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
            R.id.share_instagram -> {
                shareContents?.let { shareContents ->
                    selectedShareContent = shareContents.filter { it.platform == SocialPlatform.INSTAGRAM }.first()
                }
                share()
                viewParent.visibility = View.GONE
            }
        }
    }

    /**
     * Routes the result by the selected platform. Facebook results go to callbackManager, which
     * calls the FacebookCallback registered in shareFaceBook. Twitter results are handled only for
     * the composer request code. Instagram, TikTok and Line results are ignored. super is still
     * called afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mdebug("onActivityResult $requestCode $resultCode")
        selectedShareContent?.let {
            when (it.platform) {
                SocialPlatform.FACEBOOK -> callbackManager?.onActivityResult(requestCode, resultCode, data)
                SocialPlatform.VK -> {
                    // the VK login activity reports success with 200
                    if (resultCode == 200) {
                        this.executeVK()
                    } else {
                        mdebug("VK error")
                        // This reject path does not notify shareFinished.
                        activityPromise?.reject(Throwable("VK auth failed"))
                        this.finish()
                    }
                }
                SocialPlatform.TWITTER -> {
                    if (requestCode == REQUEST_CODE_SHARE_TWITTER) {
                        this.onActivityResultTwitter(resultCode)
                    }
                }
                SocialPlatform.INSTAGRAM -> {
                }
                SocialPlatform.TIKTOK -> {}
                SocialPlatform.LINE -> {}
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Leaves through one of two paths, chosen by CloudGame.isCloudGame(). Outside a cloud game it
     * opens the Facebook ShareDialog, whose callback settles the promise.
     */
    private fun shareFaceBook() {
        //check if it is Cloud Game
        // Cloud games send the image as Base64 through CloudGame instead of opening the Facebook
        // dialog. The activity finishes whatever the outcome.
        if (CloudGame.isCloudGame()) {
            selectedShareContent?.let {
                var imageBase64: String? = null
                if (!TextUtils.isEmpty(it.imagePath)) {
                    // Keeps the text from the first '/' onward: "file:/data/shot.png" becomes
                    // "/data/shot.png", while "shot.png" has no slash and is kept whole. The other
                    // platforms repeat this trimming, except VK.
                    var pathStart = it.imagePath.indexOf("/")
                    if (pathStart < 0) {
                        pathStart = 0
                    }
                    val filePath = it.imagePath.substring(pathStart)
                    // fileToBase64 returns null on any read error, so the cloud share then goes
                    // ahead without an image.
                    imageBase64 = fileToBase64(filePath)
                }
                isShowLoadingOverlay(true);
                // On this path the cloud share neither notifies shareFinished nor logs
                // share_succeed.
                CloudGame.shareToFacebook(it.url, imageBase64)
                    .then { _, _ -> activityPromise?.resolve(SocialPlatform.FACEBOOK) }
                    .otherwise { _, e -> activityPromise?.reject(e) }
                    .eventually{
                        isShowLoadingOverlay(false)
                        finish()
                    }
            } ?: run {
                activityPromise?.reject(Throwable("unrealized platform"))
                finish()
            }
        } else {
            // A fresh manager for each share, stored so that onActivityResult can forward the
            // dialog's result to it.
            val manager = CallbackManager.Factory.create()
            callbackManager = manager
            val shareDialog = ShareDialog(this)
            shareDialog.registerCallback(manager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        GAAnalytics.INSTANCE.logEvent(
                            "share_succeed",
                            mapOf("share_platform" to SocialPlatform.FACEBOOK.platform)
                        )
                        GameKitBridge.backgroundEvents?.shareFinished?.notify(
                            ShareFinishedEvent(SocialPlatform.FACEBOOK, true)
                        )
                        activityPromise?.resolve(SocialPlatform.FACEBOOK)
                        finish()
                    }

                    override fun onCancel() {
                        GameKitBridge.backgroundEvents?.shareFinished?.notify(
                            ShareFinishedEvent(SocialPlatform.FACEBOOK, false)
                        )
                        activityPromise?.reject(Throwable("User cancel"))
                        this@GameKitShareActivity.finish()
                    }

                    override fun onError(error: FacebookException) {
                        GameKitBridge.backgroundEvents?.shareFinished?.notify(
                            ShareFinishedEvent(SocialPlatform.FACEBOOK, false)
                        )
                        activityPromise?.reject(Throwable("facebook share error: ${error.message}"))
                        this@GameKitShareActivity.finish()
                    }
                })
            selectedShareContent?.let { shareContent ->
                val shareContentResult = if (!TextUtils.isEmpty(shareContent.imagePath)) {
                    var pathStart = shareContent.imagePath.indexOf("/")
                    if (pathStart < 0) {
                        pathStart = 0
                    }
                    val filePath = shareContent.imagePath.substring(pathStart)
                    // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                    // decoded.
                    val photo = SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(filePath)).build()
                    SharePhotoContent.Builder().setPhotos(mutableListOf(photo)).build()
                } else {
                    if (!TextUtils.isEmpty(shareContent.url)) {
                        ShareLinkContent.Builder().setContentUrl(
                            Uri.parse(shareContent.url)
                        ).build()
                    } else {
                        ShareLinkContent.Builder().build()
                    }
                }
                // When canShow is false, the promise is rejected without notifying shareFinished.
                if (shareDialog.canShow(shareContentResult)) {
                    mdebug("facebook can show true")
                    shareDialog.show(shareContentResult)
                } else {
                    mdebug("facebook can show false")
                    activityPromise?.reject(Throwable("facebook can't show"))
                    finish()
                }
            }
        }
    }

    /**
     * When not logged in, the VK login activity runs first. Its result reaches the VK branch of
     * onActivityResult, which calls executeVK on 200.
     */
    private fun shareVK() {
        if (!VK.isLoggedIn()) {
            startActivityForResult(Intent(this, GameKitLoginByVK::class.java), REQUEST_CODE_SHARE_VK)
        } else {
            this.executeVK()
        }
    }

    /**
     * Shows the loading overlay before the request; both callbacks hide it before settling the
     * promise.
     */
    private fun executeVK() {
        isShowLoadingOverlay(true);
        selectedShareContent?.let { shareContent ->
            val imageUris = mutableListOf<Uri>()
            if (!TextUtils.isEmpty(shareContent.imagePath)) {
                // Passes imagePath unchanged, without the '/' trimming the other platforms apply.
                imageUris.add(Uri.parse(shareContent.imagePath))
            }
            VK.execute(VKWallPostCommand(shareContent.text, imageUris, shareContent.url), object : VKApiCallback<Int> {
                // The Int result is logged only; any success settles the promise with VK.
                override fun success(result: Int) {
                    GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.VK.platform))
                    isShowLoadingOverlay(false);
                    mdebug("VK success $result")
                    GameKitBridge.backgroundEvents?.shareFinished?.notify(
                        ShareFinishedEvent(SocialPlatform.VK, true)
                    )
                    activityPromise?.resolve(SocialPlatform.VK)
                    finish()
                }

                override fun fail(error: Exception) {
                    isShowLoadingOverlay(false);
                    mdebug("VK error ${error.message}")
                    GameKitBridge.backgroundEvents?.shareFinished?.notify(
                        ShareFinishedEvent(SocialPlatform.VK, false)
                    )
                    activityPromise?.reject(Throwable(error.message))
                    finish()
                }
            })
        }
    }

    /**
     * With the Twitter app installed, it opens the app's composer and the result returns through
     * onActivityResult. Otherwise it opens the login activity through twitterLoginLauncher. Any
     * exception thrown here rejects the promise and finishes.
     */
    private fun shareTwitter() {
        try {
            if (ActivityUtil.checkAppInstalled(this, "com.twitter.android")) {
                selectedShareContent?.let { shareContent ->
                    val builder = TweetComposer.Builder(this)
                    if (!TextUtils.isEmpty(shareContent.imagePath)) {
                        var pathStart = shareContent.imagePath.indexOf("/")
                        if (pathStart < 0) {
                            pathStart = 0
                        }
                        val filePath = shareContent.imagePath.substring(pathStart)
                        // The authority must match a FileProvider declared for this package.
                        // getUriForFile throws IllegalArgumentException for a file outside the
                        // provider's paths, and the catch below handles it.
                        val uri = FileProvider.getUriForFile(this@GameKitShareActivity, "$packageName.provider", File(filePath))
                        if (uri != null) {
                            builder.image(uri)
                        }
                    }
                    if (!TextUtils.isEmpty(shareContent.url)) {
                        // URL throws MalformedURLException for a malformed url; this is also
                        // caught below.
                        builder.url(URL(shareContent.url))
                    }
                    if (!TextUtils.isEmpty(shareContent.text)) {
                        builder.text(shareContent.text)
                    }
                    val intent = builder.createIntent().apply {
                        // Targets the app's composer class directly, in place of whatever
                        // component createIntent chose.
                        setClassName("com.twitter.android", "com.twitter.composer.ComposerActivity")
                    }
                    this.startActivityForResult(intent, REQUEST_CODE_SHARE_TWITTER)
                }
            } else {
                // Loaded by name, so a missing class raises ClassNotFoundException, which the
                // catch below turns into a rejection.
                twitterLoginLauncher.launch(Intent(this, Class.forName("com.ralsalio.gamekit.android.activity.GameKitLoginByTwitter")))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activityPromise?.reject(Throwable("twitter share error:${e.message}"))
            finish()
        }
    }

    /**
     * On 200, opens the SDK composer with the text and the stored session. Any other result is
     * treated as a Twitter cancel.
     */
    private fun handleTwitterLoginResult(result: ActivityResult) {
        // the Twitter login activity reports success with 200
        if (result.resultCode == 200) {
            this.selectedShareContent?.let { shareContent ->
                val builder = ComposerActivity.Builder(this)
                if (!TextUtils.isEmpty(shareContent.text)) {
                    builder.text(shareContent.text)
                }
                if (session == null) {
                    this.onActivityResultTwitter(Activity.RESULT_CANCELED)
                    return@let
                }
                builder.session(session)
                // The composer's result comes back through onActivityResult, as the Twitter app's
                // does, and settles the promise there.
                this.startActivityForResult(builder.createIntent(), REQUEST_CODE_SHARE_TWITTER)
            }
        } else {
            this.onActivityResultTwitter(Activity.RESULT_CANCELED)
        }
    }
    /**
     * Resolves as soon as the send intent has been started. No result is requested from Instagram,
     * so success here means only that the app was opened.
     */
    private fun shareInstagram() {
        if (ActivityUtil.checkAppInstalled(this, "com.instagram.android")) {
            // A missing selection falls back to "", which is then rejected as an empty path.
            val imagePath = this.selectedShareContent?.imagePath ?: ""
            if (imagePath.isEmpty()) {
                GameKitBridge.backgroundEvents?.shareFinished?.notify(ShareFinishedEvent(SocialPlatform.INSTAGRAM, false))
                activityPromise?.reject(Throwable("Image path cannot be empty"))
                finish()
                return
            }
            var pathStart = imagePath.indexOf("/")
            if (pathStart < 0) {
                pathStart = 0
            }
            val filePath = imagePath.substring(pathStart)
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(filePath))
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, "share oneHope")
                setPackage("com.instagram.android")
            }
            startActivity(shareIntent)
            GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.INSTAGRAM.platform))
            GameKitBridge.backgroundEvents?.shareFinished?.notify(
                ShareFinishedEvent(SocialPlatform.INSTAGRAM, true)
            )
            activityPromise?.resolve(SocialPlatform.INSTAGRAM)
            finish()
        } else {
            // A missing app shows a toast and rejects the promise without notifying shareFinished.
            ToastUtil.showL(getString(R.string.gamekit_share_not_installed_ins))
            activityPromise?.reject(Throwable(getString(R.string.gamekit_share_not_installed_ins)))
            finish()
        }
    }

    /**
     * RESULT_OK resolves and RESULT_CANCELED rejects as a cancel. Every other code rejects as an
     * error. Each branch notifies shareFinished and finishes.
     */
    private fun onActivityResultTwitter(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                GAAnalytics.INSTANCE.logEvent("share_succeed", mapOf("share_platform" to SocialPlatform.TWITTER.platform))
                GameKitBridge.backgroundEvents?.shareFinished?.notify(
                    ShareFinishedEvent(SocialPlatform.TWITTER, true)
                )
                activityPromise?.resolve(SocialPlatform.TWITTER)
                finish()
            }
            Activity.RESULT_CANCELED -> {
                GameKitBridge.backgroundEvents?.shareFinished?.notify(
                    ShareFinishedEvent(SocialPlatform.TWITTER, false)
                )
                activityPromise?.reject(Throwable("twitter cancel"))
                finish()
            }
            else -> {
                GameKitBridge.backgroundEvents?.shareFinished?.notify(
                    ShareFinishedEvent(SocialPlatform.TWITTER, false)
                )
                activityPromise?.reject(Throwable("twitter share error"))
                finish()
            }
        }
    }

    /**
     * Reads the whole file into one array sized by File.length and encodes it. Any exception
     * returns null.
     */
    private fun fileToBase64(filePath: String): String? {
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(filePath)
            // toInt narrows the Long length, so the array size is only correct for files under 2
            // GiB.
            val bytes = ByteArray(File(filePath).length().toInt())
            inputStream.read(bytes)
            inputStream.close()
            // Base64.DEFAULT breaks the output into lines of 76 characters.
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closes the stream on the exception paths as well. On the success path it was
                // already closed above, and closing it again has no effect.
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
