/*
 * Hosts the SDK's login and registration screens as fragments in one activity and turns each
 * sign-in route into a call to GameKitBridge.baseGameKit.loginForPlatform. Callers use the
 * companion's show functions, which store a fresh shared activityPromise and start the activity
 * with a show type and an optional platform ordinal. onCreate reads those extras and either opens
 * a fragment or starts a login at once. Third-party routes launch a separate login activity and
 * come back through handleActivityResult and loginByToken, while device, email and phone routes
 * call loginHandlerResult, loginHandler or register directly. A successful path resolves the
 * pending promise once and finishes, and email sign-up can first fetch a reCAPTCHA token.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.fragment.GameKiRegisterEmailFragment
import com.rennono.gamekit.android.fragment.GameKiRegisterEmailVerifyCodeFragment
import com.rennono.gamekit.android.fragment.GameKiRegisterPhoneFragment
import com.rennono.gamekit.android.fragment.GameKitLoginEmailFragment
import com.rennono.gamekit.android.fragment.GameKitLoginHistoryFragment
import com.rennono.gamekit.android.fragment.GameKitLoginPhoneFragment
import com.rennono.gamekit.android.fragment.GameKitLoginQuickFragment
import com.rennono.gamekit.android.fragment.GameKitLoginSelectFragment
import com.rennono.gamekit.android.fragment.GameKitLoginVerifyCodeFragment
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.ClazzUtil
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.android.view.LoginView
import com.rennono.gamekit.entities.AccessTokenVerifiedCredentials
import com.rennono.gamekit.entities.DeviceVerifiedCredentials
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.PhoneCodeCredentials
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.QooappVerifiedCredentials
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.TwitterVerifiedCredentials
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.mwarning
import com.rennono.gamekit.reasons.CredentialMismatchReason
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.RecaptchaChallengeAccountReason
import com.rennono.gamekit.reasons.UserNotExistReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragments are added into R.id.fragment_content and each one is pushed on the back stack. Two
 * fields carry state between steps: selectedHistory, whose uuid goes to loginForPlatform, and
 * recaptchaClient, which initReCaptcha sets asynchronously.
 */
class GameKitFragmentLoginActivity : GameKitFragmentBaseActivity() {

    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * Activity Result API requires. Every third-party login activity launched by the loginBy
     * methods reports back here.
     */
    private val thirdLoginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it)
        }

    /**
     * Handles the result returned by a third-party login activity.
     */
    private fun handleActivityResult(result: ActivityResult) {
        // Only Constant.SUCCESS can lead to a login; FAIL, CANCEL and any other code all go
        // through loginFail. A SUCCESS whose intent has no ThirdInfo under "data" does nothing, so
        // the current screen stays as it is.
        when(result.resultCode){
            // ThirdInfo.message is passed as the secret, which loginByToken uses only for TWITTER
            // and QOOAPP.
            Constant.SUCCESS -> if (result.data is Intent) {
                (result.data?.getSerializableExtra("data") as? ThirdInfo)?.let { thirdInfo ->
                    loginByToken(
                        thirdInfo.token,
                        Platform.getEnumFromRevealedPlatform(thirdInfo.platform),
                        thirdInfo.name,
                        thirdInfo.message
                    )
                }
            }
            Constant.FAIL->{
                loginFail()
            }
            Constant.CANCEL->{
                loginFail()
            }
            else -> loginFail()
        }
    }

    /**
     * State here is static, so it outlives any one activity instance and is shared by all of them.
     * Each show call overwrites activityPromise and abandons any earlier promise that was still
     * pending.
     */
    companion object {
        const val SHOW_TYPE = "showType"
        //登录方式显示
        const val SHOW_TYPE_LOGIN = "login"
        //历史账号显示
        const val SHOW_TYPE_HISTORY = "loginHistory"
        //快捷登录展示
        const val SHOW_TYPE_LOGIN_QUICK = "quickLogin"

        const val PLATFORM_TYPE = "platformType"
        const val IS_BACK = "isBack"
        /**
         * Set by showLoginHistory and showLogin but not by quickLogin, which keeps whatever the
         * previous call left. loginFail reads the IS_BACK intent extra, not this field.
         */
        var isBack = true
        /**
         * Resolved only in this class's success paths, and each of them first checks
         * isActivityPromiseInitialized and that the state is still PENDING, so a second success
         * cannot resolve it twice.
         */
        lateinit var activityPromise: Promise<Player>

        /**
         * Lets code that may run before any show call check the lateinit first; reading it
         * uninitialized would throw UninitializedPropertyAccessException.
         */
        val isActivityPromiseInitialized: Boolean
            get() = ::activityPromise.isInitialized

        /**
         * Sets isBack in the companion and in the launch intent. It returns immediately with a pending
         * promise, which settles only from inside the started activity.
         */
        fun showLoginHistory(activity: Activity, isBack: Boolean = true): PromiseInterface<Player> {
            // The promise is created before startActivity, so the new activity's callbacks find it
            // initialized.
            activityPromise = Promise()
            this.isBack = isBack
            Intent(activity, GameKitFragmentLoginActivity::class.java)
                .putExtra(SHOW_TYPE, SHOW_TYPE_HISTORY)
                .putExtra(IS_BACK, isBack)
                .let {
                    activity.startActivity(it)
                }
            return activityPromise
        }


        /**
         * Starts the activity on the quick-login fragment. No IS_BACK extra is written, so
         * loginFail sees its default of true.
         */
        fun quickLogin(activity: Activity): PromiseInterface<Player> {
            activityPromise = Promise()
            Intent(activity, GameKitFragmentLoginActivity::class.java)
                .putExtra(SHOW_TYPE, SHOW_TYPE_LOGIN_QUICK)
                .let {
                    activity.startActivity(it)
                }
            return activityPromise
        }
        /**
         * A null platform opens the selection screen, and a non-null one makes onCreate start that
         * platform's route at once. Example: showLogin(activity, RevealedPlatform.EMAIL) stores
         * EMAIL.ordinal, and onCreate then opens the email login fragment with an empty address.
         */
        fun showLogin(
            activity: Activity,
            platform: RevealedPlatform?,
            isBack: Boolean = true
        ): PromiseInterface<Player> {
            mdebug("GameKitFragmentLoginActivity startSelf $platform")
            activityPromise = Promise()
            this.isBack = isBack
            Intent(activity, GameKitFragmentLoginActivity::class.java)
                .putExtra(SHOW_TYPE, SHOW_TYPE_LOGIN)
                .putExtra(PLATFORM_TYPE, platform?.ordinal)
                .putExtra(IS_BACK, isBack)
                .let {
                    activity.startActivity(it)
                }
            return activityPromise
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_fragment_activity)
        // With no SHOW_TYPE extra, or a value not matched below, no fragment is added and the
        // container stays empty.
        intent.getStringExtra(SHOW_TYPE)?.let {
            //显示登录方式
            when(it){
                SHOW_TYPE_LOGIN ->{
                    // -1 stands for a missing or null platform and leads to the method selection
                    // screen.
                    intent.getIntExtra(PLATFORM_TYPE, -1).let { platformOrdinal ->
                        if (platformOrdinal == -1) {
                            toLoginSelect()
                        }else{
                            // An ordinal not matched by any branch adds no fragment and starts no
                            // login.
                            when{
                                platformOrdinal == RevealedPlatform.DEVICE.ordinal ->{
                                    loginByDevice()
                                }
                                platformOrdinal == RevealedPlatform.EMAIL.ordinal ->{
                                    toLoginEmail("")
                                }
                                platformOrdinal == RevealedPlatform.PHONE.ordinal ->{
                                    toLoginPhone("","")
                                }
                                platformOrdinal == RevealedPlatform.FACEBOOK.ordinal->{
                                    // A bare View carrying the selector button's id is handed to
                                    // buttonOnClick, so this path takes the same dispatch and
                                    // analytics event as a real tap.
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_facebook
                                    buttonOnClick(view)
                                }
                                platformOrdinal == RevealedPlatform.GOOGLE.ordinal ->{
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_google
                                    buttonOnClick(view)
                                }
                                platformOrdinal == RevealedPlatform.LINE.ordinal ->{
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_line
                                    buttonOnClick(view)
                                }
                                platformOrdinal == RevealedPlatform.VK.ordinal ->{
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_vk
                                    buttonOnClick(view)
                                }
                                platformOrdinal == RevealedPlatform.TWITTER.ordinal ->{
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_twitter
                                    buttonOnClick(view)
                                }
                                platformOrdinal == RevealedPlatform.QOOAPP.ordinal ->{
                                    val view = View(this)
                                    view.id = R.id.gamekit_login_style_selector_qooapp
                                    buttonOnClick(view)
                                }
                            }
                        }
                    }
                }
                SHOW_TYPE_HISTORY->{
                    toLoginHistory()
                }
                SHOW_TYPE_LOGIN_QUICK->{
                    toQuickLogin()
                }
            }
        }
    }

    /**
     * Every screen switch in this class uses add rather than replace and pushes the transaction on
     * the back stack. Earlier fragments stay underneath, and back pops one screen at a time.
     */
    private fun toQuickLogin(){
        val fragment = GameKitLoginQuickFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Stays null until initReCaptcha succeeds. executeRecaptcha checks it to choose between
     * sign-up with or without a token, and register checks it to decide whether a challenge opens
     * the code screen.
     */
    var recaptchaClient: RecaptchaClient? = null

    fun toRegisterEmail(){
        // Starting the client here gives the asynchronous init time to finish before the user
        // submits the form. If it has not finished, registerHandler signs up without a token.
        initReCaptcha()
        val fragment = GameKiRegisterEmailFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Reached only from register when the server answers with a challenge; the email and password
     * are handed to the code screen as arguments.
     */
    private fun toRegisterEmailVerifyCode(emailText:String,passwordText:String){
        val fragment = GameKiRegisterEmailVerifyCodeFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("register_email", emailText)
        bundle.putString("password", passwordText)
        fragment.arguments = bundle
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * With no remoteConfig nothing is shown. Under LicenceShowType.SINGLE the licence dialog comes
     * first, and the form opens only when its promise resolves; any other type opens the form
     * directly.
     */
    fun toRegisterPhone(phoneNumber: String, countryCode: String) {
        GameKitBridge.remoteConfig?.let {
            if(it.licenceShowConfig.licenceShowType == LicenceShowType.SINGLE){
                GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.FROM_REGISTER)
                    .then {
                        showRegisterPhone(this, phoneNumber, countryCode)
                    }
            }else{
                showRegisterPhone(this, phoneNumber, countryCode)
            }
        }

    }

    private fun showRegisterPhone(
        activity: GameKitFragmentLoginActivity,
        phoneNumber: String,
        countryCode: String
    ) {
        val fragment = GameKiRegisterPhoneFragment()
        val transaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("phonenumber", phoneNumber)
        bundle.putString("countrycode", countryCode)
        fragment.arguments = bundle
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }


    /**
     * Empty strings open a blank form. loginByLoginHistory passes a parsed national number and a
     * "+"-prefixed country code.
     */
    fun toLoginPhone(phoneNumber: String,countryCode: String){
        val fragment = GameKitLoginPhoneFragment()
        val bundle = Bundle()
        bundle.putString("phonenumber", phoneNumber)
        bundle.putString("countrycode", countryCode)
        fragment.arguments = bundle
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }


    /**
     * email may be null, and the fragment then receives a null "email" argument.
     */
    fun toLoginEmail(email: String?){
        val fragment = GameKitLoginEmailFragment()
        val bundle = Bundle()
        bundle.putString("email", email)
        fragment.arguments = bundle
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun toLoginEmailVerifyCode(email: String){
        val fragment = GameKitLoginVerifyCodeFragment()
        val bundle = Bundle()
        bundle.putString("login_email", email)
        fragment.arguments = bundle
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun toLoginSelect(){
        val fragment = GameKitLoginSelectFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun toLoginHistory(){
        val fragment = GameKitLoginHistoryFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * The secret's role depends on the platform: TWITTER stores it as the token secret, QOOAPP as
     * the uid, and every other platform drops it. Example: the FACEBOOK cloud path passes
     * "facebook login success", which AccessTokenVerifiedCredentials never receives.
     */
    private fun loginByToken(token: String, platform: Platform, nickname: String, secret: String = "") {
        mdebug("loginByToken")
        val credentials = when (platform) {
            Platform.TWITTER -> TwitterVerifiedCredentials(token, secret, nickname)
            Platform.QOOAPP -> QooappVerifiedCredentials(uid = secret, name = nickname, accessToken = token)
            else -> AccessTokenVerifiedCredentials(token, nickname)
        }
        loginHandlerResult(platform, credentials)
    }

    private fun loginByDevice() {
        loginHandlerResult(Platform.DEVICE, DeviceVerifiedCredentials())
    }

    /**
     * Set only while a saved account is used to sign in. loginHandlerResult sends its uuid, and
     * both its eventually block and loginFail clear it, so a later fresh login sends an empty
     * uuid.
     */
    private var selectedHistory: LoginHistory?  = null

    fun loginByLoginHistory(loginHistory: LoginHistory) {
        selectedHistory = loginHistory
        // Third-party entries reuse buttonOnClick with the matching selector id, so they relaunch
        // that provider's login flow. EMAIL and PHONE only prefill a form, and DEVICE logs in
        // directly.
        when (loginHistory.platform) {
            RevealedPlatform.FACEBOOK -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_facebook
                buttonOnClick(view)
            }
            RevealedPlatform.GOOGLE -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_google
                buttonOnClick(view)
            }
            RevealedPlatform.LINE -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_line
                buttonOnClick(view)
            }
            RevealedPlatform.DEVICE -> {
                loginByDevice()
            }
            RevealedPlatform.VK -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_vk
                buttonOnClick(view)
            }
            RevealedPlatform.TWITTER -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_twitter
                buttonOnClick(view)
            }
            RevealedPlatform.QOOAPP -> {
                val view = View(this)
                view.id = R.id.gamekit_login_style_selector_qooapp
                buttonOnClick(view)
            }
            RevealedPlatform.EMAIL -> {
                toLoginEmail(loginHistory.nickname)
            }
            RevealedPlatform.PHONE -> {
                try {
                    // A "+" is added when missing, so the number is parsed as international and
                    // its country code comes from the digits; the locale region below is then only
                    // a fallback. Example: nickname 15551234567 becomes +15551234567, which gives
                    // countryCode 1 and nationalNumber 5551234567, so the form opens with
                    // "5551234567" and "+1".
                    val phone = if(loginHistory.nickname.contains("+"))loginHistory.nickname else "+"+loginHistory.nickname
                    val number = PhoneNumberUtil.getInstance().parse(phone,
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            // On API 24 and later the first entry of the user's locale list
                            // supplies the region; older versions use the default Locale.
                            LocaleList.getDefault()[0].country
                        }else{
                            Locale.getDefault().country
                        })
                    toLoginPhone(number.nationalNumber.toString(),"+${number.countryCode}")
                }catch (e : Exception){
                    e.printStackTrace()
                    // An unreadable stored number opens an empty phone login instead.
                    selectedHistory = null
                    toLoginPhone("","")
                }
            }
            else -> {}
        }
    }

    private fun loginByFacebook() {
        // Inside a cloud game the login goes through CloudGame and its promise. The overlay covers
        // the wait and is removed in eventually whether the login succeeds or fails.
        if (CloudGame.isCloudGame) {
            isShowLoadingOverlay(true)
            CloudGame.facebookLogin()
                .then() { data ->
                    loginByToken(data.token, Platform.FACEBOOK, data.name, "facebook login success")
                }
                .otherwise {
                    loginFail()
                }
                .eventually {
                    isShowLoadingOverlay(false)
                }
        } else {
            // The provider activity is launched only if ClazzUtil.checkClazz accepts the class
            // name; otherwise the tap does nothing and no result arrives.
            if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByFacebook")) {
                val intent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByFacebook"))
                thirdLoginLauncher.launch(intent)
            }
        }
    }

    private fun loginByTwitter() {
        if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByTwitter")) {
            val intent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByTwitter"))
            thirdLoginLauncher.launch(intent)
        }
    }

    private fun loginByGoogle() {
        if (CloudGame.isCloudGame) {
            isShowLoadingOverlay(true)
            CloudGame.googleLogin()
                .then() { data ->
                    loginByToken(data.idToken, Platform.GOOGLE, data.email, "google login success")
                }
                .otherwise {
                    loginFail()
                }
                .eventually {
                    isShowLoadingOverlay(false)
                }
        } else {
            if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByGoogle")) {
                val intent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByGoogle"))
                thirdLoginLauncher.launch(intent)
            }
        }
    }

    private fun loginByLine() {
        if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByLine")) {
            val intent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByLine"))
            thirdLoginLauncher.launch(intent)
        }
    }

    private fun loginByVK() {
        if (ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByVK")) {
            val intent = Intent(this, Class.forName("com.rennono.gamekit.android.activity.GameKitLoginByVK"))
            thirdLoginLauncher.launch(intent)
        }
    }

    private fun loginByQooapp() {
        // Unlike the other providers, this activity is looked up in the support package.
        if (ClazzUtil.checkClazz("com.rennono.gamekit.support.GameKitLoginByQooapp")) {
            val intent = Intent(this, Class.forName("com.rennono.gamekit.support.GameKitLoginByQooapp"))
            thirdLoginLauncher.launch(intent)
        }
    }

    /**
     * Used by the token and device routes. The overlay stays up until eventually runs, and a
     * success resolves the caller's promise and then ends the activity.
     */
    private fun loginHandlerResult(platform: Platform, platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        // An empty uuid means no saved account was chosen.
        val uuid = (selectedHistory?.uuid) ?: ""
        val loginPromise = GameKitBridge.baseGameKit.loginForPlatform(platform, platformCredentials, uuid)
        loginPromise.then { player ->
            mdebug("then $player")
            ToastUtil.showL(R.string.gamekit_login_success)
            if (isActivityPromiseInitialized && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise.resolve(player)
            }
            finish()
        }
        loginPromise.otherwise { throwable ->
            mdebug("otherwise $throwable")
            // This coroutine runs the toasts, and the onBackPressed call inside loginFail, on the
            // main thread. Each failure reason only changes the message. All of them end in
            // loginFail, which may close the screen for third-party or device launches.
            CoroutineScope(Dispatchers.Main).launch {
                if(throwable is UserNotExistReason){
                    ToastUtil.showL(R.string.gamekit_reason_account_unexist)
                    loginFail()
                }else if(throwable is CredentialMismatchReason){
                    ToastUtil.showL(R.string.gamekit_Incorrect_info)
                    loginFail()
                }else{
                    ToastUtil.showL(R.string.gamekit_login_failed)
                    loginFail()
                }
            }
        }
        loginPromise.eventually {
            // Clearing here means a retry without choosing an account again does not reuse the old
            // uuid.
            this.selectedHistory = null
            isShowLoadingOverlay(false)
        }

    }

     /**
      * Only launches that named a third-party or DEVICE platform in PLATFORM_TYPE go back. Email,
      * phone, history, quick and select launches keep the current screen so the user can try
      * again. IS_BACK defaults to true when the extra was never written, as with quickLogin.
      */
     fun loginFail() {
        selectedHistory = null
        val loginType = intent.getIntExtra(PLATFORM_TYPE, -1)
        if (loginType == RevealedPlatform.FACEBOOK.ordinal ||
            loginType == RevealedPlatform.LINE.ordinal ||
            loginType == RevealedPlatform.VK.ordinal ||
            loginType == RevealedPlatform.GOOGLE.ordinal ||
            loginType == RevealedPlatform.TWITTER.ordinal ||
            loginType == RevealedPlatform.QOOAPP.ordinal ||
            loginType == RevealedPlatform.DEVICE.ordinal ){
            if(intent.getBooleanExtra(IS_BACK,true)){
                onBackPressed()
            }
        }
    }

    //<editor-fold desc="点击事件">
    fun buttonOnClick(v: View) {
        // The event is logged for every call, including the synthetic views from onCreate and
        // loginByLoginHistory. recommend_login_method is "" when the remote config or its
        // recommendation is missing.
        val attributes: MutableMap<String, String> = mutableMapOf()
        val recommendLoginMethodString = GameKitBridge.remoteConfig?.recommendLoginPlatform?.platform ?: ""
        attributes["recommend_login_method"] = recommendLoginMethodString
        when(v.id){
            R.id.gamekit_login_style_selector_facebook->{
                attributes["login_method"] ="facebook"
                loginByFacebook()
            }
            R.id.gamekit_login_style_selector_twitter->{
                attributes["login_method"] ="twitter"
                loginByTwitter()
            }
            R.id.gamekit_login_style_selector_google->{
                attributes["login_method"] ="google"
                loginByGoogle()
            }
            R.id.gamekit_login_style_selector_line->{
                attributes["login_method"] ="line"
                loginByLine()
            }
            R.id.gamekit_login_style_selector_vk->{
                attributes["login_method"] ="vk"
                loginByVK()
            }
            R.id.gamekit_login_style_selector_qooapp->{
                attributes["login_method"] ="qooapp"
                loginByQooapp()
            }
            R.id.gamekit_login_with_email->{
                attributes["login_method"] ="email"
                toLoginEmail("")
            }
            R.id.gamekit_login_with_phone,R.id.gamekit_login_with_phone_layout->{
                attributes["login_method"] ="mobile"
                toLoginPhone("","")
            }
            // Registration sets no login_method, so its event carries only the recommendation, as
            // does any id not matched here.
            R.id.gamekit_regist_with_phone->{
                toRegisterPhone("","")
            }
            R.id.gamekit_quick_play->{
                attributes["login_method"] = "quick_play"
                loginByDevice()
            }
        }
        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_choose_method",attributes)
    }
    //</editor-fold>

    // Resolves the pending login promise with the current player once the set-password screen returns.
    val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored. Whatever the set-password screen returns, the player
            // already signed in is taken from baseGameKit, and the activity finishes even when
            // there is none.
            val currentPlayer = GameKitBridge.baseGameKit.currentPlayer
            if (currentPlayer != null && isActivityPromiseInitialized && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise.resolve(currentPlayer)
            }
            finish()
        }

    /**
     * Phone-code credentials log in as VERIFICATION_CODE and everything else as PASSWORD. Unlike
     * loginHandlerResult, a failure shows a toast only for three known reasons, stays silent for
     * the rest and never calls loginFail, so the form stays open.
     */
    fun loginHandler(platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this@GameKitFragmentLoginActivity)
        val loginPromise = if (platformCredentials is PhoneCodeCredentials) {
            GameKitBridge.baseGameKit.loginForPlatform(Platform.VERIFICATION_CODE, platformCredentials)
        } else {
            GameKitBridge.baseGameKit.loginForPlatform(Platform.PASSWORD, platformCredentials)
        }
        loginPromise.then { player ->

            mdebug(LoginView.TAG + " -> loginHandlerResult then " + player)
            ToastUtil.showL(R.string.gamekit_login_success)
            // A phone-code user without a password is sent to set one. The promise is then
            // resolved through launcher when that screen returns, and this activity stays open
            // meanwhile.
            if(player.shouldSetPassword  && platformCredentials is PhoneCodeCredentials){
                //这里跳转到设置密码页
                GameKitSetPasswordActivity.startSelf(
                    launcher,
                    this@GameKitFragmentLoginActivity,
                    BaseGameKit.VerificationCodeType.PHONE_LOGIN,
                    platformCredentials.verificationCode,
                    platformCredentials.phone
                )
            }else{
                if (isActivityPromiseInitialized && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise.resolve(player)
                }
                finish()
            }
        }
        loginPromise.otherwise { throwable ->
            mdebug(LoginView.TAG + " ->loginHandlerResult otherwise " + throwable)
            if(throwable is UserNotExistReason){
                ToastUtil.showL(R.string.gamekit_reason_account_unexist)
            }else if(throwable is VerificationCodeInvalidReason){
                ToastUtil.showL(R.string.gamekit_code_error)
            }else if(throwable is CredentialMismatchReason){
                ToastUtil.showL(R.string.gamekit_Incorrect_info)
            }
        }
        loginPromise.eventually {
            isShowLoadingOverlay(false)
            mdebug(LoginView.TAG + " ->eventually")
        }
    }

    /**
     * register
     */

    //确认验证码
    fun registerEmailVerifyCodeHandler(platformCredentials: PlatformCredentials) {
        // Skips reCAPTCHA and marks the attempt as a challenge, so a success logs
        // reg_challenge_success.
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this@GameKitFragmentLoginActivity)
        register(platformCredentials, true)
    }
    //检查邮箱
    fun registerHandler(platformCredentials: PlatformCredentials) {
        isShowLoadingOverlay(true)
        ActivityUtil.hideSoftKeyboard(this@GameKitFragmentLoginActivity)
        // The overlay shown here is hidden by register's eventually block, which every
        // executeRecaptcha path reaches.
        executeRecaptcha(platformCredentials)
    }

    private fun register(platformCredentials: PlatformCredentials, isChallenge: Boolean = false) {
        // Sign-up goes through loginForPlatform with Platform.REGISTRATION, so a success yields a
        // signed-in player.
        val registerPromise = GameKitBridge.baseGameKit.loginForPlatform(Platform.REGISTRATION, platformCredentials)
        registerPromise.then { player ->
            mdebug(LoginView.TAG + " -> registerHandler then " + player)
            if(isChallenge){
                GAAnalytics.INSTANCE.logEvent("reg_challenge_success")
            }
            ToastUtil.showL(resources.getString(R.string.gamekit_regist_success))
            // For email-code credentials that need a password, the set-password screen opens, and
            // launcher resolves the promise when that screen returns.
            if(player.shouldSetPassword && platformCredentials is EmailCodeCredentials){
                //这里跳转到设置密码页 -- 邮箱

                GameKitSetPasswordActivity.startSelf(
                    launcher,
                    this@GameKitFragmentLoginActivity,
                    BaseGameKit.VerificationCodeType.EMAIL_LOGIN,
                    platformCredentials.verificationCode,
                    platformCredentials.email
                )
            }else {
                if (isActivityPromiseInitialized && activityPromise.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise.resolve(player)
                }
                finish()
            }
        }
        registerPromise.otherwise { throwable ->
            mdebug(LoginView.TAG + " ->registerHandler otherwise " + throwable)
            // A challenge with a ready reCAPTCHA client opens the email code screen, and
            // return@otherwise skips the toast. Without a client the user is asked to register
            // again.
            val message = if (throwable is RecaptchaChallengeAccountReason) {
                if(recaptchaClient == null){
                    resources.getString(R.string.gamekit_try_reregist)
                }else{
                    toRegisterEmailVerifyCode(platformCredentials.email,platformCredentials.password)
                    return@otherwise
                }
            } else if (throwable is PlayerAlreadyExistReason) {
                resources.getString(R.string.gamekit_direct_login)
            }else if(throwable is VerificationCodeInvalidReason){
                resources.getString(R.string.gamekit_code_error)
            } else {
                resources.getString(R.string.gamekit_try_reregist)
            }
            ToastUtil.showL(message)
        }
        registerPromise.eventually {
            isShowLoadingOverlay(false)
            mdebug(LoginView.TAG + " ->eventually")
        }
    }



    /**
     * Recaptcha Enterprise
     *
     */

    private fun initReCaptcha() {
        mwarning("Recaptcha init start... ")
        // An empty site key skips init entirely, so recaptchaClient stays null and sign-up
        // proceeds without a token.
        val siteKey = PackageSettings.get("recaptcha_site_key_signup")
        if (siteKey.isNotEmpty()) {
            // lifecycleScope cancels the init if the activity is destroyed first; until the init
            // completes, recaptchaClient stays null.
            lifecycleScope.launch {
                val application = GameKitBridge.application
                // Initialize the reCAPTCHA client.
                Recaptcha.getClient(application, siteKey)
                    .onSuccess {
                        mwarning("Recaptcha init success. ")
                        recaptchaClient = it
                    }.onFailure {
                        // Failures are only logged. The field stays null, so later sign-ups go
                        // without a token.
                        when (it) {
                            is ApiException -> {
                                // If the error is of type ApiException, extract error code from the
                                // status code. Status code maps to error code defined in the
                                // RecaptchaClient class.
                                val errorCode = it.status.statusCode
                                mwarning("Recaptcha init failure. errorCode(${errorCode}). ${it.message}")
                            }

                            else -> {
                                mwarning("Recaptcha init failure. ${it.message}")
                            }
                        }
                    }
            }
        }
    }

    private fun executeRecaptcha(platformCredentials: PlatformCredentials) {
        // Every branch calls register exactly once, so a reCAPTCHA failure never blocks sign-up;
        // the only difference is that no token is attached.
        if(recaptchaClient == null){
            mwarning("Recaptcha execute failure. Recaptcha handler is null")
            register(platformCredentials)
        }else{
            lifecycleScope.launch {
                // Execute the reCAPTCHA client for the given action.
                recaptchaClient!!.execute(RecaptchaAction.SIGNUP)
                    .onSuccess {
                        mwarning("Recaptcha execute success. Token：${it}")
                        // The token and the site key it was issued for are stored on the
                        // credentials before register sends them.
                        platformCredentials.reCaptchaToken = it
                        platformCredentials.recaptchaSiteKey = PackageSettings.get("recaptcha_site_key_signup")
                        register(platformCredentials)
                    }.onFailure {
                        when (it) {
                            is ApiException -> {
                                // If the error is of type ApiException, extract error code from the
                                // status code. Status code maps to error code defined in the
                                // RecaptchaClient class.
                                val errorCode = it.status.statusCode
                                mwarning("Recaptcha execute failure. errorCode(${errorCode}). ${it.message}")
                                register(platformCredentials)
                            }
                            else -> {
                                mwarning("Recaptcha execute failure. ${it.message}")
                                register(platformCredentials)
                            }
                        }
                    }
            }
        }
    }
}
