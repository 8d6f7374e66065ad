/*
 * Shows an SDK web page in a bridged WebView and lets that page call back into the app. startSelf
 * stores one shared promise and passes the page options as intent extras. onCreate picks the
 * toolbar from the URL and the head flag, and on the customer service page it pushes each
 * screenshot into the page as a base64 data URL. initWeb then loads the URL and registers named JS
 * handlers that reply with player, role, client or image data, or close the page. File inputs in
 * the page go through two result launchers, each holding the page's callback until a pick returns.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.KeyBoardListener
import com.rennono.gamekit.android.utils.ScreenShotListenManager
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitWebviewLayoutBinding
import java.io.File
import java.io.FileInputStream

class GameKitWebActivity : GameKitBaseActivity() {

    companion object {
        const val EXT_PARAMETER = "extparameter"
        const val IS_EXIT = "isExit"
        const val IS_PAY_WEB = "isPayWeb"
        const val IS_SHOW_HEAD = "isShowHead"
        const val TAG = "GameKitWebActivity"
        const val URL = "url"

        /**
         * Shared by every instance, and each startSelf replaces it. Nothing here sets it back to
         * null, so after the first launch hasActivityPromise stays true and only the PENDING check
         * stops a second resolve.
         */
        private var activityPromise: Promise<Unit>? = null
        /**
         * Public copy of the URL set in initWeb; a missing extra becomes the text "null" through
         * toString.
         */
        var currentURL: String = ""

        fun hasActivityPromise(): Boolean {
            return activityPromise != null
        }

        /**
         * showBack and topDialog ask for the head bar with its back button, as isShowHead does;
         * finishActivityOnCancel marks a payment page, as isPayWeb does.
         */
        fun startSelf(
            activity: Context,
            url: String,
            isExit: Boolean = false,
            isShowHead: Boolean = false,
            isPayWeb: Boolean = false,
            extparameter: String = "",
            showBack: Boolean = false,
            topDialog: Boolean = false,
            finishActivityOnCancel: Boolean = false
        ): PromiseInterface<Unit> {
            // The promise is stored before the launch and returned at once, so the caller waits
            // for back or closeWebView rather than for startActivity.
            val promise = Promise<Unit>()
            activityPromise = promise
            // Flags are merged before they go into the intent, e.g. showBack=true with
            // isShowHead=false still sends isShowHead=true; the activity reads only the merged
            // extras.
            activity.startActivity(
                Intent(
                    activity, GameKitWebActivity::class.java
                ).putExtra(URL, url).putExtra(IS_EXIT, isExit).putExtra(IS_SHOW_HEAD, isShowHead || showBack || topDialog)
                    .putExtra(IS_PAY_WEB, isPayWeb || finishActivityOnCancel).putExtra(EXT_PARAMETER, extparameter)
            )
            return promise
        }
    }

    /**
     * Inflated on first use, which is the setContentView call, so every later use gets the same
     * views.
     */
    private val webViewLayoutBinding: GamekitWebviewLayoutBinding by lazy {
        GamekitWebviewLayoutBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(webViewLayoutBinding.root)
        KeyBoardListener().init(this)
        // Terms and privacy are matched by exact equality and get a titled toolbar; their toolbar
        // visibility is left as the layout sets it, and isShowHead is not read for them.
        if (intent.getStringExtra(URL) == WebURLKit.termsServiceUrl) {
            initializeToolBar(getString(R.string.gamekit_terms_service),
                { onBackPressed() })
        } else if (intent.getStringExtra(URL) == WebURLKit.privacyPolicyUrl) {
            initializeToolBar(getString(R.string.gamekit_privacy_policy),
                { onBackPressed() })
        } else {
            var commonActionToolbar: View = findViewById(R.id.gamekit_common_action_toolbar)
            val isShowHead = intent.getBooleanExtra(IS_SHOW_HEAD, false)
            // A head with an empty title still gets a back arrow that routes through
            // onBackPressed, so the promise resolves.
            if (isShowHead) {
                commonActionToolbar.visibility = View.VISIBLE
                initializeToolBar(
                    "", { onBackPressed() })
            } else {
                commonActionToolbar.visibility = View.GONE
            }
        }

        // Analytics and the screenshot manager use exact URL equality, but the listener below uses
        // contains, so a URL with extra text gets the listener without newInstance being called
        // here.
        if (intent.getStringExtra(URL) == WebURLKit.accountInfoUrl) {
            GAAnalytics.INSTANCE.logEvent("user_center_accountinfo_open")
        } else if (intent.getStringExtra(URL) == WebURLKit.customerServiceUrl) {
            ScreenShotListenManager.newInstance(this)
            GAAnalytics.INSTANCE.logEvent("user_center_support_open")
        }
        if (GameKitBridge.isInitializedScreenShot()) {
            if (intent.getStringExtra(URL)?.contains(WebURLKit.customerServiceUrl) == true) {
                GameKitBridge.screenShotListenManager
                    ?.setListener(object : ScreenShotListenManager.OnScreenShotListener {
                        // Reads the whole shot into a buffer sized by the file length, encodes it
                        // with NO_WRAP so the text has no line breaks inside the JS string
                        // literal, and labels it jpeg whatever the file type; e.g. 3 bytes give 4
                        // base64 characters.
                        override fun onShot(imagePath: String?) {
                            mdebug("webview onShot $imagePath")
                            imagePath?.let {
                                val file = File(it)
                                if (file.exists()) {
                                    try {
                                        val inputStream = FileInputStream(file)
                                        val buffer = ByteArray(file.length().toInt())
                                        // 读取文件内容
                                        inputStream.read(buffer)
                                        inputStream.close()
                                        val base64 = Base64.encodeToString(buffer, Base64.NO_WRAP)

                                        // A javascript: URL runs setAlbumImage in the page already
                                        // loaded instead of navigating away.
                                        webViewLayoutBinding.webView.loadUrl("javascript:setAlbumImage(\"data:image/jpeg;base64,$base64\")")
                                    } catch (e: Exception) {
                                        // A read failure is only printed, and the page gets no
                                        // image for that shot.
                                        e.printStackTrace()
                                    }
                                } else {
                                    mdebug("setAlbumImage file not exexistsit")
                                }
                            }
                        }

                    })
            }
        }

        initWeb()
    }

    /**
     * Back resolves the promise only while it is PENDING, so a page already closed by closeWebView
     * does not resolve it twice.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (hasActivityPromise()) {
            if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise?.resolve(Unit)
            }
        }
        finish()
    }

    /**
     * Runs each time the page stops being visible, including when a file picker covers it, not
     * only on close.
     */
    override fun onStop() {
        super.onStop()
        GameKitBridge.baseGameKit.fetchNews()
    }

    override fun onDestroy() {
        // The customer service page's screenshot listener holds this page; it goes with the page.
        if (intent.getStringExtra(URL)?.contains(WebURLKit.customerServiceUrl) == true) {
            GameKitBridge.screenShotListenManager?.setListener(null)
        }
        super.onDestroy()
    }

    /**
     * JavaScript must be enabled for the bridge to work, and both clients are set before loadUrl
     * so the first page load goes through them.
     */
    private fun initWeb() {
        webViewLayoutBinding.webView.apply {
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Answers page messages that name no registered handler.
            setDefaultHandler(DefaultHandler())
            // This is the inner bridge client declared below, built on the same WebView.
            setWebViewClient(WebViewClient(webViewLayoutBinding.webView))
            setWebChromeClient(ChromeClient())
            mdebug("GameKitWebActivity " + intent.getStringExtra(URL))
            currentURL = intent.getStringExtra(URL).toString()
            loadUrl(intent.getStringExtra(URL).toString())
            // Replies with an empty string when no player is logged in, so the page always gets an
            // answer.
            registerHandler("getPlayerToken") { data, function ->
                mdebug("GameKitWebActivity getPlayerToken " + data)
                val player = GameKitBridge.baseGameKit.currentPlayer
                if (player != null) {
                    function.onCallBack(player.playerToken)
                } else {
                    function.onCallBack("")
                }
            }
            registerHandler("closeWebView") { data, function ->
                mdebug("GameKitWebActivity closeWebView " + data)
                // With isExit set, the SDK activities are closed and the process ends, so the
                // promise is never resolved on this path.
                if (intent.getBooleanExtra(IS_EXIT, false)) {
                    GameKitBridge.exitSdkActivity()
                    System.exit(0)
                } else {
                    if (hasActivityPromise()) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.resolve(Unit)
                        }
                    }
                    finish()
                }
            }

            registerHandler(
                "getClientInfo",
            ) { data, function ->
                val clientInfo = GameKitBridge.baseGameKit.clientInfo
                // Passes null through when no client info is set, unlike the other handlers, which
                // reply with "".
                function.onCallBack(clientInfo?.serialized)
            }

            registerHandler(
                "showRepayPage",
            ) { data, function ->
                mdebug("GameKitWebActivity showRepayPage " + WebURLKit.repaymentUrl)
                // Navigates this same WebView and never calls function, so the page gets no reply
                // to this call.
                loadUrl(WebURLKit.repaymentUrl)
            }

            registerHandler(
                "getAgreement",
            ) { data, function ->
                mdebug("GameKitWebActivity getAgreement " + WebURLKit.dynamicTerms)
                function.onCallBack(WebURLKit.dynamicTerms)
            }

            // Replies with the role in serialized form, or "" when no role is set.
            registerHandler(
                "getGameRole",
            ) { data, function ->
                mdebug("GameKitWebActivity getGameRole " + data)
                val currentGameRole = GameKitBridge.baseGameKit.currentGameRole
                if (currentGameRole != null) {
                    function.onCallBack(currentGameRole.serialized)
                } else {
                    function.onCallBack("")
                }
            }

            registerHandler(
                "getPlayerInfo",
            ) { data, function ->
                mdebug("GameKitWebActivity getPlayerInfo " + data)
                val player = GameKitBridge.baseGameKit.currentPlayer
                if (player != null) {
                    function.onCallBack(player.serialized)
                } else {
                    function.onCallBack("")
                }
            }


            // The image path comes from the extparameter extra, not from data. Every path replies:
            // "" when no player is logged in, the path is empty, the file is missing or the read
            // fails. Otherwise it replies with a jpeg data URL.
            registerHandler(
                "getAlbumImage",
            ) { data, function ->
                val extparameter = intent.getStringExtra(EXT_PARAMETER)
                mdebug("GameKitWebActivity getAlbumImage $data $extparameter")
                val player = GameKitBridge.baseGameKit.currentPlayer
                if (player != null) {

                    if (extparameter.isNullOrEmpty()) {
                        function.onCallBack("")
                    } else {
                        val file = File(extparameter)
                        if (file.exists()) {
                            try {
                                val inputStream = FileInputStream(file)
                                val buffer = ByteArray(file.length().toInt())
                                // 读取文件内容
                                inputStream.read(buffer)
                                inputStream.close()
                                val base64 = Base64.encodeToString(buffer, Base64.NO_WRAP)
                                function.onCallBack("data:image/jpeg;base64,$base64")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                function.onCallBack("")
                            }
                        } else {
                            function.onCallBack("")
                        }
                    }
                } else {
                    function.onCallBack("")
                }
            }
        }
    }


    /**
     * Holds the one single-file request in progress; a new request replaces it without answering
     * the old one.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Registered as a field initializer, because AndroidX requires launchers to be registered
     * before the activity reaches STARTED.
     */
    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback<ActivityResult> { result: ActivityResult ->
            if (mUploadMessage == null) {
                return@ActivityResultCallback
            }
            // The subject and branch are swapped: this tests resultCode == RESULT_OK, and a cancel
            // or any other code gives null.
            val uri = when (Activity.RESULT_OK) {
                result.resultCode -> result.data?.data
                else -> null
            }

            // Use MediaStore to get the image path from the URI
            if (uri != null) {
                // Asks MediaStore for a file path behind the picked URI, so the page gets a file
                // URI when one exists.
                val projection = arrayOf(
                    MediaStore.Images.Media.DATA
                )
                val cursor: Cursor? = getContentResolver().query(uri, projection, null, null, null)
                if (cursor != null) {
                    val columnIndex = cursor.getColumnIndex(projection.first())
                    // No row or no path column: the picked uri itself goes to the page.
                    val imagePath = if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
                    cursor.close()
                    // E.g. a path "/sdcard/a.jpg" is sent as the file URI for it, and a null path
                    // sends the picked URI unchanged.
                    mUploadMessage?.onReceiveValue(if (imagePath != null) Uri.fromFile(File(imagePath)) else uri)
                } else {
                    mUploadMessage?.onReceiveValue(uri)
                }
            } else {
                // A cancel still answers null, so the page's file input does not wait forever.
                mUploadMessage?.onReceiveValue(null)
            }
            // Cleared so any later result stops at the null check above.
            mUploadMessage = null
        }
    )


    /**
     * Callback for the multi-URI file chooser path; one pending request at a time, replaced the
     * same way.
     */
    private var mUploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null
    private val fileLauncherForAndroid5 = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback<ActivityResult> { result: ActivityResult ->
            if (mUploadMessageForAndroid5 == null) {
                return@ActivityResultCallback
            }
            val imagePath = when (Activity.RESULT_OK) {
                // Only the single returned data string is used, so at most one URI reaches the
                // page even when the page allows several.
                result.resultCode -> result.data?.dataString
                else -> null
            }
            val results = when (imagePath) {
                null -> null
                else -> arrayOf(Uri.parse(imagePath))
            }
            // Null on cancel, or an array of one URI, e.g. a picked content URI becomes a
            // one-element array.
            mUploadMessageForAndroid5?.onReceiveValue(results)
            mUploadMessageForAndroid5 = null
        }
    )

    /**
     * The callback must be stored before launch, because the result callback reads it and drops
     * results when it is null.
     */
    private fun openFileChooserImpl(uploadFile: ValueCallback<Uri>?) {
        this.mUploadMessage = uploadFile
        val imagePicker = Intent(Intent.ACTION_GET_CONTENT)
        imagePicker.addCategory(Intent.CATEGORY_OPENABLE)
        imagePicker.setType("image/*")
        fileLauncher.launch(imagePicker)
    }

    private fun openFileChooserImplForAndroid5(uploadMsg: ValueCallback<Array<Uri>>?) {
        mUploadMessageForAndroid5 = uploadMsg
        // Wrapping the picker in ACTION_CHOOSER shows an app chooser. The page's accept types are
        // not read: only images are offered.
        val contentSelectionIntent = Intent(Intent.ACTION_CHOOSER)
        val imagePicker = Intent(Intent.ACTION_GET_CONTENT)
        imagePicker.addCategory(Intent.CATEGORY_OPENABLE)
        imagePicker.setType("image/*")
        contentSelectionIntent.putExtra(Intent.EXTRA_INTENT, imagePicker)
        fileLauncherForAndroid5.launch(contentSelectionIntent)
    }

    /**
     * Replies with the fixed text "response data" whatever data holds.
     */
    inner class DefaultHandler : BridgeHandler {
        override fun handler(data: String?, function: CallBackFunction?) {
            function?.onCallBack("response data")
        }
    }


    /**
     * The three openFileChooser variants all send the page's single-file request to
     * openFileChooserImpl.
     */
    inner class ChromeClient() : WebChromeClient() {
        fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String) {
            this@GameKitWebActivity.openFileChooserImpl(uploadFile)
        }

        fun openFileChooser(uploadFile: ValueCallback<Uri>) {
            this@GameKitWebActivity.openFileChooserImpl(uploadFile)
        }

        override fun openFileChooser(
            uploadFile: ValueCallback<Uri>,
            acceptType: String,
            capture: String
        ) {
            this@GameKitWebActivity.openFileChooserImpl(uploadFile)
        }

        override fun onShowFileChooser(
            webView: WebView,
            uploadFile: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning true takes ownership of the request, so the callback must be answered,
            // which the launcher does on both pick and cancel.
            this@GameKitWebActivity.openFileChooserImplForAndroid5(uploadFile)
            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Only adds a log line; the super call keeps WebChromeClient's default handling.
            super.onProgressChanged(view, newProgress)
            mdebug("ChromeClient -> onProgressChanged")
        }
    }

    /**
     * Named after the platform class but is this bridge subclass; the supers must run so
     * BridgeWebViewClient keeps its own page-load handling.
     */
    inner class WebViewClient(webView: BridgeWebView) : BridgeWebViewClient(webView) {

        /**
         * Logs the start of each page load after the bridge client's own handling runs.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mdebug("WebViewClient -> onPageStarted")
        }

        /**
         * Logs the end of each page load after the bridge client's own handling runs.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            mdebug("WebViewClient -> onPageFinished")
        }
    }
}
