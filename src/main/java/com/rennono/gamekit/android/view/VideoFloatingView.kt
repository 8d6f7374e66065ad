/*
 * A draggable floating bar that starts and stops screen recording and shows how long the recording
 * has run. When the layout is inflated, findView wires up the buttons. When the view is attached,
 * it registers a local receiver for the "com.gamekit.screencast" action, and each broadcast's
 * "status" extra switches the bar between the recording and idle layouts through changeStatus.
 * Touch handling is split: onInterceptTouchEvent takes a gesture away from the child buttons once
 * it has moved 5 px, and onTouch moves the bar by translation, clamped to the screen and the
 * cutout width. Detaching cancels the timer coroutine and unregisters the receiver.
 */
package com.rennono.gamekit.android.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.rennono.gamekit.android.activity.GameKitVideoHistoryActivity
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.DisplayUtil
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.ScreenCastUtil
import com.rennono.gamekit.android.utils.TimeUtil
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registers itself as its own OnTouchListener in init, so gestures this layout intercepts from its
 * buttons are delivered to onTouch and drag the bar.
 */
internal class VideoFloatingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Read once in init and not refreshed afterwards; they bound the drag area and the idle-state
     * right-edge clamp.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    private var videoStartButton: AppCompatImageButton? = null

    private var videoMyButton: AppCompatImageButton? = null
    private var videoMyButtonParent: ConstraintLayout? = null
    private var redIcon: TextView? = null

    private var videoStopButton: AppCompatImageButton? = null

    private var videoDurationText: TextView? = null
    private var videoDurationParent: LinearLayout? = null
    private var videoDurationRed: ImageView? = null

    private var isTouch = false

    /**
     * moveX/moveY hold the down point in view-local coordinates, used as the grab offset while
     * dragging. originX/originY hold raw screen coordinates, used to measure total travel against
     * the 5 px threshold.
     */
    private var moveX = 0f
    private var moveY = 0f
    private var originX = 0f
    private var originY = 0f

    /**
     * The per-second timer coroutine; changeStatus(1) starts it, and the idle state or detaching
     * cancels it.
     */
    private var job: Job? = null

    /**
     * The width of the first cutout rectangle, found in landscape on attach, and 0 otherwise; it
     * acts as the left limit for translationX.
     */
    private var notchWidth = 0

    private var localBroadcastManager: LocalBroadcastManager? = null
    private var localReceiver: BroadcastReceiver? = null

    init {
        screenWidth = DisplayUtil.getScreenWidth(context)
        screenHeight = DisplayUtil.getScreenHeight(context)

        mdebug("screenWidth $screenWidth screenHeight $screenHeight")

        // Starts near the top right: 120dp in from the screen's right edge and 24dp down from the
        // top.
        translationX = screenWidth - resources.getDimension(R.dimen.gamekit_dimen_120dp)
        translationY = resources.getDimension(R.dimen.gamekit_dimen_24dp)

        setOnTouchListener(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findView()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The timer stops with the view; the receiver is registered again on the next attach.
        job?.cancel()
        localBroadcastManager?.let {
            localReceiver?.let { receiver ->
                it.unregisterReceiver(receiver)
            }
        }
    }

    /**
     * A new receiver is built on each attach, matching the unregister on detach. Any status other
     * than "start", including a missing extra or null intent, shows the idle layout.
     */
    private fun registerBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                mdebug("onReceive ${intent?.getStringExtra("status")}")
                if (intent?.getStringExtra("status") == "start") {
                    changeStatus(1)
                } else {
                    changeStatus(0)
                }
            }
        }
        val filter = IntentFilter("com.gamekit.screencast")

        localReceiver?.let {
            localBroadcastManager?.registerReceiver(it, filter)
        }
    }

    /**
     * Sets the idle layout: start and history are visible, and stop, duration and the red badge
     * are hidden. Tapping start only resets the text to 00:00 and asks for recording; the layout
     * switches only when the "start" broadcast arrives.
     */
    private fun findView() {
        videoStartButton = findViewById(R.id.gamekit_videofloating_start)
        videoStartButton?.visibility = View.VISIBLE
        videoStartButton?.setOnClickListener {
            videoDurationText?.text = "00:00"
            ActivityUtil.getCurrentActivity()?.let {
                ScreenCastUtil.start(it)
            }
        }

        videoMyButton = findViewById(R.id.gamekit_videofloating_my)
        videoMyButton?.setOnClickListener {
            ActivityUtil.getCurrentActivity()?.startActivity(
                Intent(
                    ActivityUtil.getCurrentActivity(),
                    GameKitVideoHistoryActivity::class.java
                )
            )

            // Opening the history hides the red badge that changeStatus(0) shows after each
            // recording ends.
            redIcon?.visibility = View.GONE
        }

        videoMyButtonParent = findViewById(R.id.gamekit_videofloating_my_parent)
        videoMyButtonParent?.visibility = View.VISIBLE

        redIcon = findViewById(R.id.gamekit_videofloating_my_red)
        redIcon?.visibility = View.GONE

        videoStopButton = findViewById(R.id.gamekit_videofloating_stop)
        videoStopButton?.visibility = View.GONE
        videoStopButton?.setOnClickListener {
            ActivityUtil.getCurrentActivity()?.let {
                // Stopping makes the stop button unclickable and swaps the red dot for a
                // processing message until a non-start broadcast restores the idle layout. The
                // message is loaded through a context built by LanguageUtil, not through the
                // view's own resources.
                videoStopButton?.isClickable = false
                videoDurationParent?.visibility = View.VISIBLE
                videoDurationRed?.visibility = View.GONE


                val localizedContext =
                    LanguageUtil.attachBaseContext(it.baseContext)
                videoDurationText?.text = localizedContext.getText(R.string.gamekit_vedio_processing)

                ScreenCastUtil.stop(it)
            }

        }

        videoDurationText = findViewById(R.id.gamekit_videofloating_duration)

        videoDurationParent = findViewById(R.id.gamekit_videofloating_duration_parent)
        videoDurationParent?.visibility = View.GONE

        videoDurationRed = findViewById(R.id.gamekit_videofloating_duration_red)
    }

    /**
     * A status of 1 means recording; any other value means idle.
     */
    private fun changeStatus(status: Int) {
        if (status == 1) {
            videoStartButton?.visibility = View.GONE

            videoMyButtonParent?.visibility = View.GONE

            videoStopButton?.visibility = View.VISIBLE
            videoStopButton?.isClickable = true
            videoDurationParent?.visibility = View.VISIBLE
            videoDurationRed?.visibility = View.VISIBLE

            // Updates the elapsed recording time once per second
            job = CoroutineScope(Dispatchers.Main).launch {
                // i counts seconds and is passed to TimeUtil.toMinute as milliseconds, so at i =
                // 75 it receives 75000. The text is set right away for i = 0 and then once a
                // second on the main thread.
                for (i in 0 until Int.MAX_VALUE) {
                    videoDurationText?.text = TimeUtil.toMinute(i * 1000L)
                    delay(1000)
                }
            }
            // launch already starts the coroutine, so start() returns false here.
            job?.start()

        } else {
            videoStartButton?.visibility = View.VISIBLE
            videoStartButton?.isClickable = true
            videoMyButtonParent?.visibility = View.VISIBLE
            redIcon?.visibility = View.VISIBLE
            videoStopButton?.visibility = View.GONE
            videoDurationParent?.visibility = View.GONE
            job?.cancel()

            val barWidth = resources.getDimension(R.dimen.gamekit_dimen_82dp)
            mdebug("?! $translationX $barWidth $screenWidth ")
            // In the idle state the start and history controls are shown again and the bar is 82dp
            // wide, so it is pulled left to keep its right edge on screen. Example: screenWidth
            // 1080 and barWidth 246 give translationX at most 834.
            if (translationX + barWidth > screenWidth) {
                translationX = screenWidth - barWidth
            }
        }
    }

    /**
     * The receiver is registered here, not in init, so that each attach pairs with the unregister
     * in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerBroadcast()

        // Keep the view clear of the display cutout in landscape
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Cutout data needs API 28 or higher and window insets, which is why it is read on
                // attach. Only the width of the first rectangle is used, as a left inset.
                val areas = rootWindowInsets.displayCutout?.boundingRects
                if (areas != null && areas.isNotEmpty()) {
                    notchWidth = areas.first().width()
                    if (translationX <= notchWidth) {
                        translationX = notchWidth.toFloat()
                    }
                    mdebug("notchWidth $notchWidth")
                }
            }
        }

    }

    /**
     * The down point is recorded here as well, because a down on a child button goes to the button
     * and never reaches onTouch. Until the move threshold is reached, the parent's default lets
     * the button keep the gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouch = true
                moveX = ev.x
                moveY = ev.y
                originX = ev.rawX
                originY = ev.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    // Once the summed raw distance from the down point reaches 5 px, this layout
                    // takes the gesture from its buttons, so the move drags the view and the
                    // button's click never fires.
                    Math.abs(ev.rawX - originX) + Math.abs(ev.rawY - originY) >= 5 -> {
                        return true
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Returns true only for an ACTION_UP that travelled at least 5 px, consuming it. Every other
     * event returns false and falls through to the view's own onTouchEvent.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouch = true
                moveX = event.x
                moveY = event.y
                originX = event.rawX
                originY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // x already includes translationX, so the bar moves by however far the finger has
                // shifted from its grab point inside the view. For example, grabbing at local x 40
                // and moving to local x 55 shifts the bar 15 px right.
                translationX = x + (event.x - moveX)
                translationY = y + (event.y - moveY)

                // Clamps the bar so its left edge stays at or right of notchWidth, its top at or
                // below 0, and its right and bottom edges within the stored screen size.
                if (translationX < 0 + notchWidth) {
                    translationX = 0 + notchWidth.toFloat()
                }
                if (translationY < 0) {
                    translationY = 0f
                }
                if (translationX > screenWidth - width) {
                    translationX = screenWidth.toFloat() - width
                }
                if (translationY > screenHeight - height) {
                    translationY = screenHeight.toFloat() - height
                }
            }
            MotionEvent.ACTION_UP -> {
                isTouch = false

                when {
                    Math.abs(event.rawX - originX) + Math.abs(event.rawY - originY) >= 5 -> {
                        return true
                    }
                }

            }

        }
        return false
    }
}
