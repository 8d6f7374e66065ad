/*
 * Shows a modal consent dialog for the user and privacy agreements and reports the answer through
 * a Promise held in the companion object. showDialog stores a new promise, then starts this
 * activity with the FROM_TYPE extra. onCreate picks between a single-message dialog and a checkbox
 * dialog, based on the remote config. Agreeing resolves the promise and finishes the activity.
 * Disagreeing can open a second prompt whose exit button rejects the promise and ends the process,
 * and finishing while the promise is still pending rejects it in onDestroy.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.entities.AgreementType
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameKitDialogUtilsActivity : GameKitFragmentBaseActivity() {

    /**
     * These four are assigned only by the checkbox dialog. On the single-message path they stay
     * null, so the null-aware calls in onCheckboxClicked and checkStatus do nothing.
     */
    private var userCheckBox: CheckBox? = null
    private var privacyCheckBox: CheckBox? = null
    private var ageCheckBox: CheckBox? = null
    private var allCheckBox: CheckBox? = null

    /**
     * Read from the intent in onCreate and defaulting to FROM_FIRST_LOGIN when the extra is
     * absent. Only the checkbox dialog's disagree handler consults it.
     */
    private var fromType: Int = FROM_FIRST_LOGIN

    companion object {
        const val FROM_TYPE = "FROM_TYPE"
        const val FROM_FIRST_LOGIN = 1
        const val FROM_REGISTER = 2

        /**
         * The only link between the caller and the activity instance. Each showDialog call
         * overwrites it without settling the earlier promise. The handlers read it at click time,
         * so they settle whichever promise is current then.
         */
        private var confirmAgreementPromise: Promise<Unit>? = null

        fun getConfirmAgreementPromise() = confirmAgreementPromise

        fun setConfirmAgreementPromise(promise: Promise<Unit>?) {
            confirmAgreementPromise = promise
        }

        /**
         * Returns the promise at once. When no current activity exists, the promise is already
         * rejected on return; otherwise the dialog's buttons or onDestroy settle it later.
         */
        fun showDialog(fromType: Int): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            setConfirmAgreementPromise(promise)
            ActivityUtil.currentActivity?.let {
                it.startActivity(
                    Intent(
                        it,
                        GameKitDialogUtilsActivity::class.java
                    ).putExtra(FROM_TYPE, fromType)
                )
            } ?: run {
                promise.reject(Throwable("current activity is null"))
            }
            return promise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromType = intent.getIntExtra(FROM_TYPE, FROM_FIRST_LOGIN)

        val config = GameKitBridge.remoteConfig
        mdebug("SHOW_ConfirmAgreement -> $config")
        // The checkbox dialog appears only when a config exists and its show type is not MERGE. A
        // null config or MERGE falls through to the single-message dialog.
        if (config != null && config.licenceShowConfig.licenceShowType != LicenceShowType.MERGE) {
            showConfirmAgreementDialogForShowTypeWithSingle()
        } else {
            showConfirmAgreementDialog()
        }
    }

    override fun onDestroy() {
        // Left without an answer (back during the wait before the dialog): the caller hears of it.
        getConfirmAgreementPromise()?.let {
            // Checking isFinishing means a destroy for recreation, such as a configuration change,
            // leaves the promise pending. The new instance's onCreate then shows the dialog again.
            if (isFinishing && it.state == PromiseInterface.PromiseState.PENDING) it.reject(Throwable("User cancel"))
        }
        super.onDestroy()
    }

    private fun showConfirmAgreementDialog() {
        lifecycleScope.launch {
            // Shows the dialog 500 ms after onCreate, on the main thread; a destroyed activity
            // cancels the wait and shows nothing.
            delay(500)
            // Layout inflation and string lookups use the returned context, while the AlertDialog
            // itself is built on the activity.
            val context = LanguageUtil.attachBaseContext(this@GameKitDialogUtilsActivity)
            val contentView = LayoutInflater.from(context).inflate(R.layout.gamekit_confirm_agreement, null, false).apply {
                findViewById<PolicyTextView>(R.id.policyTextView).setContent(context.getString(R.string.gamekit_agreement_dialog_content_1))
            }
            // With both cancel flags off, back presses and outside taps cannot dismiss the dialog,
            // so only its two buttons settle the promise.
            val dialog = AlertDialog.Builder(this@GameKitDialogUtilsActivity).create().apply {
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                setView(contentView, 0, 0, 0, 0)
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
            ThemeUtil.refreshAllView(contentView)

            GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement")

            // Resolving happens only while the promise is pending, so a settled promise is left
            // alone. The later finish makes onDestroy find nothing pending.
            contentView.findViewById<AppCompatButton>(R.id.gamekit_confirm_agree).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement_agree")
                GameKitBridge.baseGameKit?.reportPrivacyAcceptance()
                dialog.dismiss()
                getConfirmAgreementPromise()?.let {
                    if (it.state == PromiseInterface.PromiseState.PENDING) {
                        it.resolve(Unit)
                    }
                }
                finish()
            }

            contentView.findViewById<View>(R.id.gamekit_confirm_disagree).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement_disagree")
                dialog.dismiss()
                GameKitBridge.baseGameKit?.trackingKit?.logEvent("sdk_reject_agreement", null)

                // On refusal this dialog is dismissed but the activity stays open. A pending
                // promise always gets the second prompt here, whatever fromType is. A settled
                // promise, or none at all, just finishes.
                getConfirmAgreementPromise()?.let {
                    if (it.state == PromiseInterface.PromiseState.PENDING) {
                        showConfirmAgreementDialog(it)
                    } else {
                        finish()
                    }
                } ?: finish()
            }
        }
    }

    /**
     * Empty content falls back to the content_2 string, and an empty agreeButtonText keeps the
     * layout's own label. For example, the single-message path passes neither argument, while the
     * checkbox path passes notice2 and btn_agree.
     */
    private fun showConfirmAgreementDialog(
        promise: Promise<Unit>,
        content: String = "",
        agreeButtonText: String = ""
    ) {
        val context = LanguageUtil.attachBaseContext(this)
        val contentView = LayoutInflater.from(context).inflate(R.layout.gamekit_confirm_agreement, null, false).apply {
            val policy = if (content.isEmpty()) {
                context.getString(R.string.gamekit_agreement_dialog_content_2)
            } else {
                content
            }
            findViewById<PolicyTextView>(R.id.policyTextView).setContent(policy)
        }
        val dialog = AlertDialog.Builder(this).create().apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setView(contentView, 0, 0, 0, 0)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            show()
        }
        ThemeUtil.refreshAllView(contentView)

        contentView.findViewById<AppCompatButton>(R.id.gamekit_confirm_agree).apply {
            if (agreeButtonText.isNotEmpty()) {
                text = agreeButtonText
            }
        }.setOnClickListener {
            // Here this is the activity, not the button, because the listener lambda sits outside
            // apply.
            confirmAgreeClick(dialog, promise, this)
        }

        contentView.findViewById<AppCompatButton>(R.id.gamekit_confirm_disagree).apply {
            // The relabelled button leads to disagreeClick, which ends the process rather than
            // returning to the caller.
            text = context.getString(R.string.gamekit_exit)
            setOnClickListener { disagreeClick(dialog, promise) }
        }
    }

    private fun confirmAgreeClick(dialog: AlertDialog, promise: Promise<Unit>, activity: GameKitDialogUtilsActivity) {
        dialog.dismiss()
        GameKitBridge.baseGameKit?.reportPrivacyAcceptance()
        if (promise.state == PromiseInterface.PromiseState.PENDING) {
            promise.resolve(Unit)
        }
        activity.finish()
    }

    /**
     * The rejection is issued before the exit calls. The activity is never finished normally, so
     * onDestroy's rejection is not relied on here.
     */
    private fun disagreeClick(dialog: AlertDialog, promise: Promise<Unit>) {
        dialog.dismiss()
        if (promise.state == PromiseInterface.PromiseState.PENDING) {
            promise.reject(Throwable("User reject"))
        }
        GameKitBridge.exitSdkActivity()
        System.exit(0)
    }

    /**
     * Each visible checkbox has to be confirmed before the agree button continues. The "all" box
     * is the gate that the agree handler checks.
     */
    private fun showConfirmAgreementDialogForShowTypeWithSingle() {
        val context = LanguageUtil.attachBaseContext(this)
        val contentView = LayoutInflater.from(context).inflate(R.layout.gamekit_confirm_agreement_single, null, false)
        val dialog = AlertDialog.Builder(this).create().apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setView(contentView, 0, 0, 0, 0)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            show()
        }
        ThemeUtil.refreshAllView(contentView)

        allCheckBox = contentView.findViewById(R.id.gamekit_confirm_agreement_check_all)
        ageCheckBox = contentView.findViewById(R.id.gamekit_confirm_agreement_check_age)
        userCheckBox = contentView.findViewById(R.id.gamekit_confirm_agreement_check_user)
        privacyCheckBox = contentView.findViewById(R.id.gamekit_confirm_agreement_check_privacy)
        val userContainer = contentView.findViewById<View>(R.id.gamekit_confirm_agreement_check_user_parent)
        val privacyContainer = contentView.findViewById<View>(R.id.gamekit_confirm_agreement_check_privacy_parent)

        val config = GameKitBridge.remoteConfig
        // With no config, no checkbox listeners are attached and visibilities keep their layout
        // defaults. Ticking the "all" box then changes only that box, yet agreeing still requires
        // it to be checked.
        if (config != null) {
            allCheckBox?.setOnClickListener { onCheckboxClicked(it) }
            ageCheckBox?.setOnClickListener { onCheckboxClicked(it) }
            userCheckBox?.setOnClickListener { onCheckboxClicked(it) }
            privacyCheckBox?.setOnClickListener { onCheckboxClicked(it) }
            if (config.licenceShowConfig.yearsOld <= 0) {
                ageCheckBox?.visibility = View.GONE
            } else {
                ageCheckBox?.visibility = View.VISIBLE
                val text = getString(R.string.gamekit_confirm_agreement_checkbox_age)
                    .replace("\$mark\$", config.licenceShowConfig.yearsOld.toString(), true)
                ageCheckBox?.text = text
            }
            userCheckBox?.visibility = if (config.licenceShowConfig.isMustConfirmUserLicence) View.VISIBLE else View.GONE
            privacyCheckBox?.visibility = if (config.licenceShowConfig.isMustConfirmSecureLicence) View.VISIBLE else View.GONE

            userContainer?.setOnClickListener {
                GameKitBridge.showAgreement(AgreementType.USER_AGREEMENT)
            }
            privacyContainer?.setOnClickListener {
                GameKitBridge.showAgreement(AgreementType.PRIVACY_AGREEMENT)
            }
        }

        GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement")

        contentView.findViewById<AppCompatButton>(R.id.gamekit_confirm_agree)?.setOnClickListener {
            // If the layout lacks the "all" box the click does nothing. An unchecked box shows a
            // toast and keeps the dialog open.
            val allBox = allCheckBox ?: return@setOnClickListener
            if (!allBox.isChecked) {
                ToastUtil.showL(getString(R.string.gamekit_confirm_agreement_notice))
                return@setOnClickListener
            }
            GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement_agree")
            GameKitBridge.baseGameKit?.reportPrivacyAcceptance()
            dialog.dismiss()
            getConfirmAgreementPromise()?.let {
                if (it.state == PromiseInterface.PromiseState.PENDING) {
                    it.resolve(Unit)
                }
            }
            finish()
        }

        contentView.findViewById<View>(R.id.gamekit_confirm_disagree)?.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_confirm_agreement_disagree")
            dialog.dismiss()
            GameKitBridge.baseGameKit?.trackingKit?.logEvent("sdk_reject_agreement", null)

            getConfirmAgreementPromise()?.let {
                // A second, stricter prompt is offered only on the first-login path while the
                // promise is unsettled; otherwise the activity finishes and a pending promise is
                // rejected, so the caller hears of the refusal.
                if (it.state == PromiseInterface.PromiseState.PENDING && fromType == FROM_FIRST_LOGIN) {
                    // The second prompt carries the stricter notice text and the btn_agree label,
                    // and its disagree button ends the process through disagreeClick.
                    val content = getString(R.string.gamekit_confirm_agreement_notice2)
                    val agreeButtonText = getString(R.string.gamekit_confirm_agreement_btn_agree)
                    showConfirmAgreementDialog(it, content, agreeButtonText)
                } else {
                    if (it.state == PromiseInterface.PromiseState.PENDING) it.reject(Throwable("User reject"))
                    finish()
                }
            } ?: finish()
        }
    }

    /**
     * Ticking or clearing "all" copies its state to the three other boxes. Clearing any other box
     * clears "all", and ticking one asks checkStatus whether "all" should now be ticked.
     */
    private fun onCheckboxClicked(childView: View) {
        if (childView is CheckBox) {
            val checked = childView.isChecked
            when (childView.id) {
                R.id.gamekit_confirm_agreement_check_all -> {
                    userCheckBox?.isChecked = checked
                    privacyCheckBox?.isChecked = checked
                    ageCheckBox?.isChecked = checked
                }
                R.id.gamekit_confirm_agreement_check_user -> {
                    if (checked) {
                        checkStatus()
                    } else {
                        allCheckBox?.isChecked = false
                    }
                }
                R.id.gamekit_confirm_agreement_check_privacy -> {
                    if (checked) {
                        checkStatus()
                    } else {
                        allCheckBox?.isChecked = false
                    }
                }
                R.id.gamekit_confirm_agreement_check_age -> {
                    if (checked) {
                        checkStatus()
                    } else {
                        allCheckBox?.isChecked = false
                    }
                }
            }
        }
    }

    /**
     * "All" is set only when both the user and privacy boxes are checked, whether or not they are
     * visible, and only when a config exists. With yearsOld = 18 and the age box unchecked, "all"
     * stays false; ticking age then sets it true. With yearsOld = 0 it is set true straight away.
     */
    private fun checkStatus() {
        if (userCheckBox?.isChecked == true && privacyCheckBox?.isChecked == true) {
            GameKitBridge.remoteConfig?.let {
                if (it.licenceShowConfig.yearsOld > 0) {
                    allCheckBox?.apply {
                        isChecked = ageCheckBox?.isChecked ?: false
                    }
                } else {
                    allCheckBox?.apply {
                        isChecked = true
                    }
                }
            }
        }
    }
}
