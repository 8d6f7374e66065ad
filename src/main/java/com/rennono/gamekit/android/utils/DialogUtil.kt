/*
 * Shows the SDK's modal prompts and reports each user choice back through a Promise that is
 * returned to the caller before any dialog exists. Every public method launches a coroutine on
 * Dispatchers.Main, often after a 500 ms delay. It then builds an AlertDialog on the activity from
 * ActivityUtil.getCurrentActivity(), reads strings through the context
 * LanguageUtil.attachBaseContext returns, and settles the promise from button handlers. Companion
 * fields hold builders for the login, exit, real-name, delivery and verify prompts; while one is
 * non-null that prompt counts as open, so a repeat call updates it or rejects instead of building
 * a second dialog. The real-name flow hands off to showVerifyDialog or showExit depending on the
 * authentication result, and the exit and account-deletion paths end the process with
 * exitProcess(0).
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.entities.RestrictionRuleType
import com.rennono.gamekit.reasons.ReRealNameVerificationReason
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.DataValidUtil
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds only a companion object, so members are called as DialogUtil.showX() and every open-dialog
 * field is shared across the whole process.
 */
class DialogUtil {
    companion object {
        /**
         * Non-null while the login prompt is up; both of its buttons reset it, and showLogin
         * rejects immediately while it is set.
         */
        private var loginBuilder: AlertDialog.Builder? = null
        /**
         * Set while the exit prompt exists; only its OK button resets it, and that same handler
         * then ends the process.
         */
        private var exitBuilder: AlertDialog.Builder? = null
        /**
         * Marks the real-name form as open; reset after successful authentication or by the form's
         * close icon.
         */
        private var realNameBuilder: AlertDialog.Builder? = null
        /**
         * Non-null while the delivery prompt is up; both buttons reset it, and showDelivery
         * rejects immediately while it is set.
         */
        private var deliveryBuilder: AlertDialog.Builder? = null
        /**
         * Non-null while the verify dialog is up; reset by its OK button.
         */
        private var verifyBuilder: AlertDialog.Builder? = null
        /**
         * Promise from the most recent showRealName call; the form's listeners read this field
         * when tapped, so they always settle the latest caller's promise and then set it to null.
         */
        private var realNamePromise: Promise<Unit>? = null
        /**
         * Promise from the most recent showVerifyDialog call; the OK handler resolves whatever it
         * holds at tap time and then clears it.
         */
        private var verifyPromise: Promise<Unit>? = null

        /**
         * The inflated real-name layout, kept so that a repeat showRealName call can change the
         * text and close icon of the form already on screen.
         */
        private var realNameView: View? = null

        /**
         * Shows the gamekit_prompt_playertoken_invalid message with login-now and cancel buttons:
         * login now calls GameKitBridge.exitSdkActivity and resolves, cancel rejects with a bare
         * Throwable.
         */
        fun showLogin(activity: Activity): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            // Unlike most prompts here there is no delay; the dialog is built as soon as the main
            // thread runs the coroutine.
            CoroutineScope(Dispatchers.Main).launch {
                if (loginBuilder == null) {
                    // Strings come from the wrapped context of the current activity, while the
                    // dialog itself is attached to the activity passed in.
                    val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                    // Each button handler clears loginBuilder before dismissing, so the next
                    // showLogin call can build a fresh prompt.
                    loginBuilder = AlertDialog.Builder(activity)
                        .setMessage(ctx.getString(R.string.gamekit_prompt_playertoken_invalid))
                        .setPositiveButton(R.string.gamekit_login_now) { dialog, _ ->
                            loginBuilder = null
                            dialog.dismiss()
                            GameKitBridge.exitSdkActivity()
                            // Checking for PENDING keeps a promise from being settled twice; the
                            // same guard recurs throughout this class.
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.resolve(Unit)
                            }
                        }
                        .setNegativeButton(ctx.getString(R.string.gamekit_cancel)) { dialog, _ ->
                            loginBuilder = null
                            dialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.reject(Throwable())
                            }
                        }
                        .setCancelable(false)

                    // show() returns the live AlertDialog, so touch-outside cancelling is switched
                    // off on it as well as back-button cancelling on the builder, leaving the
                    // buttons as the only way out.
                    loginBuilder!!.show().setCanceledOnTouchOutside(false)
                } else {
                    // A login prompt is already open, so this caller is rejected at once instead
                    // of waiting on a second dialog.
                    if (promise.state == PromiseInterface.PromiseState.PENDING) {
                        promise.reject(Throwable())
                    }
                }
            }
            // Returned before the coroutine runs, so the caller always receives a pending promise
            // and settlement happens later on the main thread.
            return promise
        }

        /**
         * Shows the messageId notice with a close button and, depending on positiveMessage and
         * remote config, a button that opens url in GameKitWebActivity. Close runs onNegativeClick
         * and rejects; the positive button resolves, opens the page, then runs onPositiveClick. No
         * builder field is kept, so repeated calls each show their own dialog.
         */
        fun showBlocked(
            url: String,
            messageId: Int,
            onPositiveClick: (() -> Unit)?,
            onNegativeClick: (() -> Unit)?,
            isExit: Boolean = false,
            positiveMessage: Int = 0
        ): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            CoroutineScope(Dispatchers.Main).launch {
                // The current activity is read only after the 500 ms wait, so the dialog attaches
                // to whichever activity is current at that point.
                delay(500)
                val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                val builder = AlertDialog.Builder(ActivityUtil.getCurrentActivity())
                    .setMessage(ctx.getString(messageId))
                    .setNegativeButton(ctx.getString(R.string.gamekit_close)) { dialog, _ ->
                        dialog.dismiss()
                        onNegativeClick?.invoke()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.reject(Throwable())
                        }
                    }
                    .setCancelable(false)

                // positiveMessage 0 means no custom label. In that case the contact-service button
                // appears only when GameKitBridge.remoteConfig is non-null and supportAllowed is
                // true; for example, with remoteConfig null the dialog has only the close button,
                // so the promise can only reject.
                if (positiveMessage == 0) {
                    val remoteConfig = GameKitBridge.remoteConfig
                    if (remoteConfig != null) {
                        if (remoteConfig.supportAllowed) {
                            builder.setPositiveButton(ctx.getString(R.string.gamekit_contact_service)) { dialog, _ ->
                                dialog.dismiss()
                                if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                    promise.resolve(Unit)
                                }
                                // isExit is passed through to GameKitWebActivity.startSelf
                                // together with url; the promise is already resolved by this
                                // point.
                                GameKitWebActivity.startSelf(
                                    ActivityUtil.getCurrentActivity(),
                                    url, isExit
                                )
                                if (onPositiveClick != null) {
                                    onPositiveClick()
                                }
                            }
                        }
                    }
                } else {
                    // A non-zero positiveMessage is used as the button's string resource, and the
                    // button is added whatever the remote config says.
                    builder.setPositiveButton(positiveMessage) { dialog, _ ->
                        dialog.dismiss()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.resolve(Unit)
                        }
                        GameKitWebActivity.startSelf(
                            ActivityUtil.getCurrentActivity(),
                            url, isExit
                        )
                        if (onPositiveClick != null) {
                            onPositiveClick()
                        }
                    }
                }

                // Repeats the builder's setCancelable(false); together with the next line, the
                // dialog can only be closed through its buttons.
                builder.setCancelable(false)
                builder.show().setCanceledOnTouchOutside(false)
            }
            return promise
        }

        /**
         * Shows message with one OK button whose handler resolves the promise, calls
         * GameKitBridge.exitSdkActivity and then ends the process with exitProcess(0).
         */
        fun showExit(message: String): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                // The first call builds and shows the dialog; while exitBuilder is set, later
                // calls only pass their text to the stored builder.
                if (exitBuilder == null) {
                    val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                    exitBuilder = AlertDialog.Builder(ActivityUtil.getCurrentActivity())
                        .setMessage(message)
                        .setPositiveButton(ctx.getString(R.string.gamekit_ok)) { dialog, _ ->
                            exitBuilder = null
                            dialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.resolve(Unit)
                            }
                            GameKitBridge.exitSdkActivity()
                            exitProcess(0)
                        }
                        .setCancelable(false)

                    // GAAnalytics
                    GAAnalytics.INSTANCE.logEvent("Dialog_antiaddiction_exit_game")
                    // The analytics event is logged only when a new exit dialog is built, not on
                    // repeat calls.
                    exitBuilder!!.show().setCanceledOnTouchOutside(false)
                } else {
                    exitBuilder!!.setMessage(message)
                }
            }
            return promise
        }

        /**
         * Shows a custom form that takes a name and an ID number. The returned promise resolves
         * after authentication succeeds and any follow-up verify dialog is acknowledged. It
         * rejects with "user cancel" when the close icon is tapped or a newer call replaces it;
         * enableClose sets whether that icon is visible.
         */
        fun showRealName(message: String, enableClose: Boolean = true): PromiseInterface<Unit> {
            // A still-pending request from an earlier call is rejected before the field is
            // overwritten, so its caller does not wait forever.
            if (realNamePromise != null) {
                if (realNamePromise!!.state == PromiseInterface.PromiseState.PENDING) {
                    realNamePromise!!.reject(Throwable("user cancel"))
                }
            }
            // A new promise is created on every call, even when the form is already open and is
            // only updated below.
            realNamePromise = Promise()
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                // The first call builds the form; while realNameBuilder is set, later calls only
                // change the message and the close icon.
                if (realNameBuilder == null) {
                    val activity = ActivityUtil.getCurrentActivity()
                    realNameView =
                        LayoutInflater.from(activity).inflate(R.layout.gamekit_realname, null, false)
                    // The builder serves as the open marker; the dialog is created from it once,
                    // given the inflated view with zero spacing, and put on a transparent window
                    // so the layout draws its own background.
                    realNameBuilder = AlertDialog.Builder(activity).setCancelable(false)
                    val alertDialog = realNameBuilder!!.create()
                    alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    alertDialog.setView(realNameView, 0, 0, 0, 0)
                    alertDialog.setCanceledOnTouchOutside(false)
                    alertDialog.show()
                    // 刷新颜色
                    ThemeUtil.refreshAllView(realNameView!!)

                    GAAnalytics.INSTANCE.logEvent("Dialog_real_name_Verify")

                    realNameView!!.findViewById<TextView>(R.id.realname_content).text = message
                    val logoImage = realNameView!!.findViewById<ImageView>(R.id.logoImage)
                    // The logo loads through Glide only when remote config exists; otherwise the
                    // layout's own image stays.
                    if (GameKitBridge.remoteConfig != null) {
                        Glide.with(activity).load(GameKitBridge.remoteConfig!!.loginPageLogo)
                            .into(logoImage)
                    }

                    val realNameEdit =
                        realNameView!!.findViewById<AppCompatEditText>(R.id.input_realname_name)
                    // When an empty field loses focus it gets the error background; any other
                    // focus change restores the normal one.
                    realNameEdit.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus && realNameEdit.text.toString().isEmpty()) {
                            realNameEdit.setBackgroundResource(R.drawable.realname_edittext_error)
                        } else {
                            realNameEdit.setBackgroundResource(R.drawable.realname_edittext_normal)
                        }
                    }
                    val realIdEdit =
                        realNameView!!.findViewById<AppCompatEditText>(R.id.input_realname_id)
                    realIdEdit.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus && realIdEdit.text.toString().isEmpty()) {
                            realIdEdit.setBackgroundResource(R.drawable.realname_edittext_error)
                        } else {
                            realIdEdit.setBackgroundResource(R.drawable.realname_edittext_normal)
                        }
                    }
                    realNameView!!.findViewById<AppCompatButton>(R.id.gamekit_submit)
                        .setOnClickListener {
                            // Both inputs must pass the DataValidUtil checks before
                            // authenticationRealName is called; otherwise a toast is shown and no
                            // request is sent.
                            if (DataValidUtil.checkIdCardValid(realIdEdit.text.toString()) && DataValidUtil.checkNameOfIdCardValid(
                                    realNameEdit.text.toString()
                                )
                            ) {
                                val authPromise = GameKitBridge.baseGameKit
                                    .authenticationRealName(
                                        realNameEdit.text.toString(),
                                        realIdEdit.text.toString()
                                    )
                                // then and otherwise are attached to authPromise separately, so a
                                // failed attempt only shows a toast and leaves the form and
                                // realNamePromise open for another try.
                                authPromise.then { antiAddiction ->
                                        alertDialog.dismiss()
                                        // Clearing the builder after dismissing lets a later
                                        // showRealName build a fresh form.
                                        realNameBuilder = null

                                        // The rule is looked up by the authenticated age. Any
                                        // non-null rule selects the fixed notice text, while null
                                        // leaves antiMsg empty and takes the plain success branch.
                                        val ageRule = GameKitBridge.baseGameKit
                                            .remoteGameConfig!!.antiAddictionConfig.getIdentifiedUserRuleByAge(
                                                antiAddiction.age
                                            )

                                        val antiMsg = if (ageRule != null) {
                                            "根据国家政策规定，您的账号已被纳入防沉迷体系，" +
                                                    "请合理安排游戏时间。"
                                        } else {
                                            ""
                                        }
                                        if (antiMsg.isNotEmpty()) {
                                            // With a rule, FORBIDDEN_GAME_TIME or
                                            // leftActiveTimeDuration above 0 shows the notice in
                                            // showVerifyDialog. For example, another rule type
                                            // with leftActiveTimeDuration 0 goes to showExit,
                                            // whose OK button ends the process.
                                            if (antiAddiction.restrictionRuleType == RestrictionRuleType.FORBIDDEN_GAME_TIME) {
                                                // The verify promise is returned from then, and
                                                // realNamePromise resolves only after the user taps
                                                // OK on that dialog.
                                                return@then showVerifyDialog(antiMsg).then {
                                                    realNamePromise!!.resolve(Unit)
                                                    realNamePromise = null
                                                }
                                            } else {
                                                if (antiAddiction.leftActiveTimeDuration > 0) {
                                                    return@then showVerifyDialog(antiMsg).then {
                                                        realNamePromise!!.resolve(Unit)
                                                        realNamePromise = null
                                                    }
                                                } else {
                                                    showExit("根据国家政策规定，您的账号已被纳入防沉迷体系，您的游戏时长已达上限或当前时段禁止登录游戏。")
                                                }
                                            }
                                        } else {
                                            // No rule for this age: a success toast is shown and
                                            // the promise resolves straight away.
                                            ToastUtil.showL("实名认证成功")
                                            realNamePromise!!.resolve(Unit)
                                            realNamePromise = null
                                        }
                                    }
                                authPromise.otherwise {
                                        // A ReRealNameVerificationReason gets its own toast; every
                                        // other failure gets a generic retry toast.
                                        if (it is ReRealNameVerificationReason) {
                                            ToastUtil.showL("身份证号已被认证")
                                        } else {
                                            ToastUtil.showL("身份验证失败，请重试")
                                        }
                                    }
                            } else {
                                ToastUtil.showL("请输入正确的实名认证信息")
                            }
                        }

                    val closeView =
                        realNameView!!.findViewById<IconFontTextView>(R.id.realname_close)
                    if (enableClose) {
                        closeView.visibility = View.VISIBLE
                    } else {
                        closeView.visibility = View.GONE
                    }
                    closeView
                        .setOnClickListener {
                            // The close icon dismisses the form, clears the open marker and
                            // rejects the current promise with "user cancel".
                            alertDialog.dismiss()
                            realNameBuilder = null
                            realNamePromise!!.reject(Throwable("user cancel"))
                            realNamePromise = null
                        }
                } else {
                    // The form is already open, so the stored view is updated in place. Its
                    // listeners from the first call read realNamePromise when tapped, so they
                    // settle the promise returned by this call.
                    realNameView!!.findViewById<TextView>(R.id.realname_content).text = message
                    val closeView =
                        realNameView!!.findViewById<IconFontTextView>(R.id.realname_close)
                    if (enableClose) {
                        closeView.visibility = View.VISIBLE
                    } else {
                        closeView.visibility = View.GONE
                    }
                }
            }
            return realNamePromise!!
        }

        /**
         * Shows message with a single OK button and returns a promise that resolves on OK. A newer
         * call resolves any still-pending earlier promise, so earlier callers carry on rather than
         * fail, unlike showRealName, which rejects them.
         */
        fun showVerifyDialog(message: String): PromiseInterface<Unit> {
            if (verifyPromise != null) {
                if (verifyPromise!!.state == PromiseInterface.PromiseState.PENDING) {
                    verifyPromise!!.resolve(Unit)
                }
            }
            verifyPromise = Promise()
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                // The first call builds the dialog; while verifyBuilder is set, later calls only
                // pass the new text to the stored builder.
                if (verifyBuilder == null) {
                    val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                    verifyBuilder =
                        AlertDialog.Builder(ActivityUtil.getCurrentActivity())
                            .setMessage(message)
                            .setPositiveButton(ctx.getString(R.string.gamekit_ok)) { dialog, _ ->
                                dialog.dismiss()
                                verifyBuilder = null
                                // Resolves the promise from the latest call, which is the one
                                // still held in the field.
                                verifyPromise!!.resolve(Unit)
                                verifyPromise = null
                            }
                            .setCancelable(false)
                    verifyBuilder!!.show().setCanceledOnTouchOutside(false)
                } else {
                    verifyBuilder!!.setMessage(message)
                }
            }
            return verifyPromise!!
        }

        /**
         * Shows gamekit_order_status_error with try-again and cancel buttons: try again resolves,
         * cancel rejects, and a call made while the prompt is open is rejected at once.
         */
        fun showDelivery(activity: Activity): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            CoroutineScope(Dispatchers.Main).launch {
                if (deliveryBuilder == null) {
                    val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                    deliveryBuilder = AlertDialog.Builder(activity)
                        .setMessage(ctx.getString(R.string.gamekit_order_status_error))
                        .setPositiveButton(ctx.getString(R.string.gamekit_try_again)) { dialog, _ ->
                            deliveryBuilder = null
                            dialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.resolve(Unit)
                            }
                        }
                        .setNegativeButton(ctx.getString(R.string.gamekit_cancel)) { dialog, _ ->
                            deliveryBuilder = null
                            dialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.reject(Throwable())
                            }
                        }
                        .setCancelable(false)

                    // Repeats the builder's setCancelable(false); the next line also disables
                    // touch-outside cancelling on the shown dialog.
                    deliveryBuilder!!.setCancelable(false)
                    deliveryBuilder!!.show().setCanceledOnTouchOutside(false)
                } else {
                    promise.reject(Throwable())
                }
            }
            return promise
        }



        /**
         * Shows the account-deletion notice built from deregister. When status is true, the text
         * states when deletion was applied for, and the dialog offers cancel-deletion (resolves
         * once revokeAccountDeletion succeeds) and quit (ends the process). Otherwise the text
         * lists why deletion failed and a single confirm button resolves.
         */
        fun showAccountDeletionDialog(deregister: Deregister): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            CoroutineScope(Dispatchers.Main).launch {
                // Construct view
                delay(500)

                val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                val dialogView = LayoutInflater.from(ctx)
                    .inflate(R.layout.gamekit_account_deletion_dialog_notice, null, false)

                var content = ctx.getString(R.string.gamekit_account_deletion_description)
                // applyDeregisterTime is treated as seconds and multiplied by 1000 for
                // SimpleDateFormat; for example, 1700000000 becomes 1700000000000 ms. Every
                // "$mark$" in the description, matched without regard to case, is replaced by the
                // time formatted in the default locale.
                content = if (deregister.status) {
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                        .format(deregister.applyDeregisterTime.toLong() * 1000)
                        .let { content.replace("\$mark\$", it, ignoreCase = true) }
                } else {
                    // The failure text starts with the fail title and appends one part per flag;
                    // with both flags true it reads title, then repay, then subscribe.
                    var text = ctx.getString(R.string.gamekit_account_deletion_fail_title)
                    if (deregister.shouldRepay) {
                        text += ctx.getString(R.string.gamekit_account_deletion_fail_repay)
                    }
                    if (deregister.shouldUnsubscribe) {
                        text += ctx.getString(R.string.gamekit_account_deletion_fail_subscribe)
                    }
                    text
                }
                // The text is passed to PolicyTextView.setContent rather than set directly, both
                // here and in the failure dialog.
                dialogView.findViewById<PolicyTextView>(R.id.gamekit_account_deletion_description)
                    .setContent(content)

                // Construct Builder
                val alertDialog = AlertDialog.Builder(ActivityUtil.getCurrentActivity()).create()
                alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.setView(dialogView, 0, 0, 0, 0)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
                alertDialog.show()

                ThemeUtil.refreshAllView(dialogView)

                GAAnalytics.INSTANCE.logEvent("Dialog_deregister")
                // isRunning blocks further taps while revokeAccountDeletion is in progress, so
                // only one request runs at a time; either outcome resets it.
                var isRunning = false

                if (deregister.status) {
                    // Cancel Deletion Button
                    dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                        .let {
                            it.setOnClickListener { _ ->
                                if (isRunning) return@setOnClickListener
                                isRunning = true

                                GAAnalytics.INSTANCE.logEvent("Dialog_deregister_cancel")
                                GameKitBridge.baseGameKit
                                    .revokeAccountDeletion()
                                    .then {
                                        isRunning = false
                                        alertDialog.dismiss()
                                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                            promise.resolve(Unit)
                                        }
                                    }.otherwise {
                                        // On failure the notice is closed and
                                        // showAccountDeletionFailedDialog takes over; its only
                                        // visible button exits the process.
                                        isRunning = false
                                        alertDialog.dismiss()
                                        showAccountDeletionFailedDialog()
                                    }
                            }
                        }

                    // Exit Button
                    dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit)
                        .setOnClickListener {
                            GAAnalytics.INSTANCE.logEvent("Dialog_exit_game")
                            alertDialog.dismiss()
                            GameKitBridge.exitSdkActivity()
                            // Analytics is logged and the SDK activity exited before
                            // exitProcess(0) ends everything.
                            exitProcess(0)
                        }
                } else {
                    // In the failure case the continue button becomes a confirm button, and quit
                    // is hidden with INVISIBLE, which keeps its space in the layout.
                    dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue).text =
                        ctx.getString(R.string.gamekit_permission_confirm)

                    dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                        .setOnClickListener {
                            alertDialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.resolve(Unit)
                            }
                        }

                    dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit).visibility =
                        View.INVISIBLE
                }
            }
            return promise
        }

        /**
         * Reuses the deletion notice layout to report that cancelling deletion failed. Its only
         * visible button exits the SDK activity and the process, so there is no promise to return.
         */
        private fun showAccountDeletionFailedDialog() {
            CoroutineScope(Dispatchers.Main).launch {
                // Construct view
                delay(500)

                val ctx = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                val dialogView = LayoutInflater.from(ctx)
                    .inflate(R.layout.gamekit_account_deletion_dialog_notice, null, false)

                dialogView.findViewById<PolicyTextView>(R.id.gamekit_account_deletion_description)
                    .setContent(ctx.getString(R.string.gamekit_cancel_deregister_failed))

                // Construct Builder
                val alertDialog = AlertDialog.Builder(ActivityUtil.getCurrentActivity()).create()
                alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.setView(dialogView, 0, 0, 0, 0)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
                alertDialog.show()

                ThemeUtil.refreshAllView(dialogView)

                GAAnalytics.INSTANCE.logEvent("Dialog_deregister_failed")


                // The continue button is relabelled as exit, and quit is hidden below, which
                // leaves ending the process as the only action.
                dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue).text =
                    ctx.getString(R.string.gamekit_exit)

                dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                    .setOnClickListener {
                        alertDialog.dismiss()
                        GameKitBridge.exitSdkActivity()
                        exitProcess(0)
                    }

                dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit).visibility =
                    View.INVISIBLE
            }
        }

        /**
         * Offers to activate the account for playerToken, without the 500 ms delay the other
         * prompts use. Activation resolves the promise; the other button dismisses and rejects
         * with a bare Throwable.
         */
        fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            CoroutineScope(Dispatchers.Main).launch {
                // Construct view
                val dialogView =
                    LayoutInflater.from(LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext))
                        .inflate(R.layout.gamekit_account_activate_notice, null, false)

                // Construct Builder
                val alertDialog = AlertDialog.Builder(ActivityUtil.getCurrentActivity()).create()
                alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.setView(dialogView, 0, 0, 0, 0)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
                alertDialog.show()

                ThemeUtil.refreshAllView(dialogView)

                // A successful activation closes the dialog and resolves the promise.
                dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_activate)
                    .setOnClickListener {
                        GameKitBridge
                            .baseGameKit
                            .activateAccount(playerToken)
                            .then {
                                alertDialog.dismiss()
                                promise.resolve(Unit)
                            }.otherwise {
                                // A failed activation only shows a toast; the dialog stays open,
                                // so the user can tap activate again or choose the other button.
                                ToastUtil.showL(R.string.gamekit_account_deletion_apply_fail)
                            }
                    }

                dialogView.findViewById<AppCompatButton>(R.id.gamekit_account_other)
                    .setOnClickListener {
                        alertDialog.dismiss()
                        // Rejected with a Throwable that carries no message, which callers can
                        // tell apart from a successful activation only by the rejection itself.
                        promise.reject(Throwable())
                    }
            }
            return promise
        }


    }
}
