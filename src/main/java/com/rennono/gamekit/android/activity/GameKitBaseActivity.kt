/*
 * A base activity that makes its window fullscreen and lets content draw into the display cutout,
 * then pads tagged views so they clear the cutout. attachBaseContext wraps the context with the
 * language configuration from LanguageUtil. onCreate applies the window flags, and each
 * setContentView refreshes the theme of the content tree. onAttachedToWindow then shifts the
 * toolbar and the views tagged "offset" or "offset_toolbar". Subclasses must call
 * initializeToolBar before any other toolbar helper, because those helpers read views through the
 * toolbar it finds. The loading overlay shares one dialog and the isPageClose flag with onDestroy.
 */
package com.rennono.gamekit.android.activity

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.RendererUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitCommonToolbarBinding
import com.tencent.mmkv.MMKV

open class GameKitBaseActivity : AppCompatActivity() {

    /**
     * The single loading dialog. It is created lazily by showLoadingOverlay, reused on every later
     * call, and dismissed in onDestroy.
     */
    private var dialog: Dialog? = null

    private var toolbar: Toolbar? = null//toolbar
    /**
     * Each lazy lookup runs once, on first read. If read while toolbar is still null, the lazy
     * caches null and the view stays unreachable, so read these only after initializeToolBar.
     */
    private val gamekitCommonHeadTitleCenter: TextView? by lazy{
        toolbar?.findViewById(R.id.gamekit_common_head_title_center)
    }//toolbar title center
    private val gamekitCommonHeadFunctionIcon: ImageView? by lazy{
        toolbar?.findViewById(R.id.gamekit_common_head_function_icon)
    }//toolbar right button
    private val gamekitCommonHeadFunctionText: AppCompatTextView? by lazy{
        toolbar?.findViewById(R.id.gamekit_common_head_function_text)
    }//toolbar right text
    /**
     * Set in onDestroy. Once true, isShowLoadingOverlay and showLoadingOverlay stop showing the
     * dialog on a finishing activity.
     */
    private var isPageClose: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the fullscreen flags and cutout mode are already set when
        // subclasses later call setContentView.
        initWindow()

        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        val rootView: ViewGroup = findViewById(android.R.id.content)
        // The theme refresh walks the whole content frame, so it runs after the layout is
        // attached.
        ThemeUtil.refreshAllView(rootView)
        //init gpu type
        val gpu = MMKV.defaultMMKV().decodeString("gpu_type", "")
        // The probe runs only while no non-blank "gpu_type" value is stored under that MMKV key.
        // Once a value exists, later setContentView calls skip it.
        if (gpu.isNullOrBlank()) {
            // A 1x1-pixel GLES 1 surface with RGBA8888, no depth and no stencil drives a
            // RendererUtil renderer for the short time it is attached.
            val glSurfaceView = GLSurfaceView(this)
            glSurfaceView.setEGLContextClientVersion(1)
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            glSurfaceView.setRenderer(RendererUtil())
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.width = 1
            layoutParams.height = 1
            // The removal is posted, so it runs on a later main-loop turn, after the surface has
            // been added to the content frame (addContentView), which it is removed from.
            glSurfaceView.postDelayed(
                {
                    rootView.removeView(
                        glSurfaceView
                    )
                }, 0
            )
            runOnUiThread {
                addContentView(glSurfaceView, layoutParams)
            }

        }

    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        // Same steps as the layout-id overload: a theme refresh, then the GL probe while
        // "gpu_type" is unset.
        val rootView: ViewGroup = findViewById(android.R.id.content)
        ThemeUtil.refreshAllView(rootView)
        //init gpu type
        val gpu = MMKV.defaultMMKV().decodeString("gpu_type", "")
        if (gpu.isNullOrBlank()) {
            val glSurfaceView = GLSurfaceView(this)
            glSurfaceView.setEGLContextClientVersion(1)
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            glSurfaceView.setRenderer(RendererUtil())
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.width = 1
            layoutParams.height = 1
            // The zero-delay post makes the removal run on a later main-loop turn, after the
            // surface has been added by addContentView below.
            glSurfaceView.postDelayed(
                {
                    rootView.removeView(
                        glSurfaceView
                    )
                }, 0
            )
            runOnUiThread {
                addContentView(glSurfaceView, layoutParams)
            }

        }

    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only API 28 and later expose cutout data. Below that, no view is padded.
            val displayCutout = window.decorView.rootWindowInsets.displayCutout
            // 如果是全面屏手机 那么边界矩形是有值的
            if (displayCutout == null || displayCutout.boundingRects == null || displayCutout.boundingRects.size == 0) {

            } else {
                val orientation = resources.configuration.orientation
                when (orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        // The notch height is taken from the first bounding rect only. With an
                        // 80px notch and a toolbar 144px tall, the toolbar becomes 224px tall with
                        // a top padding of 80px, so its content sits below the notch.
                        val notchHeight = displayCutout.boundingRects[0].height()
                        mdebug("onAttachedToWindow notchHeight $notchHeight")
                        val contentView = findViewById<ViewGroup>(android.R.id.content)
                        if (toolbar != null) {
                            // The toolbar is shifted only when the content tree contains a view
                            // tagged "offset_toolbar". Without that tag it keeps its height.
                            if (contentView?.findViewWithTag<View>("offset_toolbar") != null) {
                                val layoutParams = toolbar!!.layoutParams
                                layoutParams.height = layoutParams.height + notchHeight
                                toolbar!!.setLayoutParams(layoutParams)
                                toolbar!!.requestLayout()
                                toolbar!!.setPadding(
                                    toolbar!!.paddingLeft,
                                    notchHeight,
                                    toolbar!!.paddingRight,
                                    toolbar!!.paddingBottom
                                )
                            }
                        }
                        val takeOffsetView = contentView?.findViewWithTag<View>("offset")
                        if (takeOffsetView != null) {
                            val webView = takeOffsetView.findViewById<View>(R.id.webView)
                            if (webView != null) {
                                // The "offset" view is padded only when it holds R.id.webView and
                                // no visible toolbar already absorbs the notch. Otherwise the
                                // notch would be counted twice.
                                if ((toolbar != null && toolbar!!.visibility == View.GONE) || toolbar == null) {
                                    takeOffsetView.setPadding(
                                        takeOffsetView.paddingLeft,
                                        notchHeight,
                                        takeOffsetView.paddingRight,
                                        takeOffsetView.paddingBottom
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        // In any orientation other than portrait, the cutout is on a side. Its
                        // width becomes the padding of that side instead: the right one in
                        // reverse landscape, else the left one.
                        val notchWidth = displayCutout.boundingRects[0].width()
                        // safeInsetRight is positive when the cutout sits on the right edge. For
                        // example, with notchWidth 90 and safeInsetRight 0, the left padding
                        // becomes 90 and the right padding is kept.
                        val onRight = displayCutout.safeInsetRight > 0
                        mdebug("onAttachedToWindow notchWidth $notchWidth")

                        val mainContentView = findViewById<ViewGroup>(android.R.id.content)
                        if (toolbar != null) {
                            if (mainContentView?.findViewWithTag<View>("offset_toolbar") != null) {
                                toolbar!!.setPadding(
                                    if (onRight) toolbar!!.paddingLeft else notchWidth,
                                    toolbar!!.paddingTop,
                                    if (onRight) notchWidth else toolbar!!.paddingRight,
                                    toolbar!!.paddingBottom
                                )
                            }
                        }
                        val offsetView = mainContentView?.findViewWithTag<View>("offset")
                        offsetView?.apply {
                            setPadding(
                                if (onRight) paddingLeft else notchWidth,
                                paddingTop,
                                if (onRight) notchWidth else paddingRight,
                                paddingBottom
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        isPageClose = true
        super.onDestroy()
    }

    /**
     * 初始化 toolbar
     *
     * @param title           标题
     * @param backKeyListener title 左侧返回按钮点击事件
     */
    fun initializeToolBar(
        title: String,
        backKeyListener: View.OnClickListener?,
        backIcon: Int = R.drawable.gamekit_common_head_back
    ) {
        // The toolbar must exist in the current content view. If it is missing, toolbar stays null
        // and every later helper does nothing.
        toolbar = findViewById(R.id.gamekit_common_action_toolbar)
        this.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = title
            // The title goes to the action bar, and the centred text is cleared so only one title
            // is shown.
            gamekitCommonHeadTitleCenter?.text = ""
        }
        // A backIcon of 0 removes the navigation icon. Any other value takes the glyph path below.
        if (backIcon == 0) {
            toolbar?.navigationIcon = null
        } else {
            val iconFont = Typeface.createFromAsset(assets, "iconfont.ttf")
            val paint = TextPaint()
            paint.strokeWidth = 7f
            paint.typeface = iconFont
            // The glyph colour follows the light title colour from the remote config when one is
            // loaded. Otherwise the paint keeps its default colour.
            GameKitBridge.remoteConfig?.apply {
                paint.color = Color.parseColor(gameTheme.title.textColor.light)
            }
            paint.textSize = resources.getDimension(R.dimen.gamekit_dimen_64dp)
            paint.textAlign = Paint.Align.CENTER

            // The glyph is drawn into a square bitmap 120dp wide, with a text size of 64dp,
            // centred horizontally through Align.CENTER.
            val size = resources.getDimension(R.dimen.gamekit_dimen_120dp).toInt()
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val glyph = "\ue633"
            val bound = Rect(0, 0, size, size)
            paint.getTextBounds(glyph, 0, glyph.length, bound)
            // This baseline centres the glyph's bounds vertically. With size 120, bound height 50
            // and bound.bottom 5, y = 60 + 25 - 5 = 80, so the glyph spans 35 to 85 around the
            // middle at 60.
            val y = size / 2 + bound.height() / 2 - bound.bottom
            canvas.drawText(glyph, size / 2f, y.toFloat(), paint)

            toolbar?.navigationIcon = BitmapDrawable(bitmap)
        }
        // A supplied listener replaces the default back behaviour. Without one, the click falls
        // back to onBackPressed.
        toolbar?.setNavigationOnClickListener { view ->
            if (backKeyListener != null) {
                backKeyListener.onClick(view)
            } else {
                onBackPressed()
            }
        }
    }


    /**
     * 初始化 Toolbar 的右键
     *
     * @param rightIconId 右键icon资源id
     * @param listener      右键点击监听器
     */
    fun initializeRightButtonForToolbar(
        rightIconId: Int,
        listener: View.OnClickListener?
    ) {
        // The icon is shown only when both an icon and a listener are given. Otherwise it is
        // hidden, so a stale icon from an earlier call disappears.
        if (rightIconId == 0 || listener == null) {
            gamekitCommonHeadFunctionIcon?.visibility = View.GONE
        } else {
            gamekitCommonHeadFunctionIcon?.visibility = View.VISIBLE
            // The resource is decoded to a bitmap, so rightIconId must refer to a bitmap image
            // resource.
            gamekitCommonHeadFunctionIcon?.setImageBitmap(
                BitmapFactory.decodeResource(
                    resources, rightIconId
                )
            )
            gamekitCommonHeadFunctionIcon?.setOnClickListener(listener)
        }
    }

    /**
     * 初始化 Toolbar 的右键
     *
     * @param text     右键文字
     * @param listener 右键点击监听器
     */
    fun initializeRightTextForToolbar(
        text: String,
        listener: View.OnClickListener?
    ) {
        // An empty or null text, or a null listener, hides the right text instead of showing an
        // inert label.
        if (TextUtils.isEmpty(text) || listener == null) {
            gamekitCommonHeadFunctionText?.visibility = View.GONE
        } else {
            gamekitCommonHeadFunctionText?.visibility = View.VISIBLE
            gamekitCommonHeadFunctionText?.text = text
            gamekitCommonHeadFunctionText?.setOnClickListener(listener)
        }
    }

    fun setRightText(stringId: Int) {
        // Only the text changes. Visibility and the listener stay as initializeRightTextForToolbar
        // left them.
        gamekitCommonHeadFunctionText?.text = getString(stringId)
    }

    /**
     * 设置 Toolbar 中央的标题
     *
     * @param titleId
     */
    fun setCenterTitleForToolbar(titleId: Int) {
        // 隐藏原标题
        super.setTitle("")
        // Both the activity title and the toolbar title are blanked so the default title does not
        // show beside the centred one.
        toolbar?.setTitle("")
        gamekitCommonHeadTitleCenter?.setText(titleId)
    }

    /**
     * 设置标题颜色
     *
     * @param color
     */
    fun setCenterTitleColor(color: Int) {
        gamekitCommonHeadTitleCenter?.setTextColor(color)
    }

    /**
     * 设置toolbar 颜色
     *
     * @param color
     */
    fun setTitleBgColor(color: Int) {
        toolbar?.setBackgroundColor(color)
    }


    /**
     * 启动/隐藏加载覆盖
     *
     * @param isShow
     */
    fun isShowLoadingOverlay(isShow: Boolean) {
        // Calls that arrive after onDestroy are ignored, so async callbacks can call this safely
        // after the page closes.
        if (isPageClose) return
        if (isShow) {
            showLoadingOverlay()
        } else {
            hideLoadingOverlay()
        }
    }

    private fun showLoadingOverlay() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.progress_dialog)
            dialog?.setContentView(ProgressBar(this))
            // The overlay is modal. Touches outside it do not cancel it, and the key listener
            // below consumes BACK, so only hideLoadingOverlay or onDestroy can close it.
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return@setOnKeyListener true
                }
                false
            }
        }
        // Repeated show requests while the dialog is visible do nothing.
        if (dialog != null && dialog!!.isShowing) return
        if (!isPageClose)
            dialog?.show()
    }

    private fun hideLoadingOverlay() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }


    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed through unchanged, with no language wrapping.
        if (newBase == null) {
            super.attachBaseContext(newBase)
            return
        }
        val context = LanguageUtil.attachBaseContext(newBase)
        // This configuration is captured once here. The wrapper below copies it into any override
        // configuration that AppCompat applies later, so the locale set by LanguageUtil survives
        // that step.
        val configuration = context.resources.configuration
        // Keep the language configuration when AppCompat applies its override configuration
        val wrappedContext: Context = object : ContextThemeWrapper(context, R.style.Theme_AppCompat_Empty) {
            override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
                overrideConfiguration?.setTo(configuration)
                super.applyOverrideConfiguration(overrideConfiguration)
            }
        }
        super.attachBaseContext(wrappedContext)
    }

    private fun initWindow() {
        //全屏展示 和 隐藏虚拟按键
        window.decorView.setOnSystemUiVisibilityChangeListener {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or  //### 隐藏虚拟按键
                        View.SYSTEM_UI_FLAG_FULLSCREEN or    //### 隐藏状态栏
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // The first flags only hide the status bar and lay content under it. Navigation hiding
        // comes from the listener above on the first visibility change.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or  //隐藏状态栏
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN          //状态栏的布局占据屏幕的全屏区域

        val layoutParams = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window draw into the cutout area. That is why
            // onAttachedToWindow adds padding to the tagged views.
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.attributes = layoutParams
    }

    private fun getViewBinding(layoutId: Int, context: Context): GamekitCommonToolbarBinding? {
        // The binding class name is the layout's entry name with only its first letter
        // capitalised, plus "Binding", inside "<package>.databinding". For example, a layout entry
        // "toolbar" gives "<package>.databinding.ToolbarBinding".
        val className =
            "${context.resources.getResourceEntryName(layoutId)
                .capitalize()}Binding"
        val packageName = context.packageName
        val fullName = "$packageName.databinding.$className"
        var viewBinding: GamekitCommonToolbarBinding? = null
        try {
            val clazz = Class.forName(fullName)
            // The static inflate(LayoutInflater) is called by reflection. A missing class or
            // method, or a failed call, is printed and leads to a null return, and so does a
            // result of any other binding type.
            val inflate = clazz.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater)
            if (inflate is GamekitCommonToolbarBinding) {
                viewBinding = inflate
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return viewBinding
    }

    private fun getViewBindingFromViewGroup(rootView: ViewGroup): GamekitCommonToolbarBinding? {
        // rootView.id must be a real resource id. getResourceEntryName runs outside the try, so an
        // id with no resource entry throws to the caller instead of returning null.
        val className = "${resources.getResourceEntryName(rootView.id).capitalize()}Binding"
        val packageName = getPackageName()
        val fullName = "$packageName.databinding.$className"
        var viewBinding: GamekitCommonToolbarBinding? = null
        try {
            val clazz = Class.forName(fullName)
            // The static bind(View) is called by reflection on the existing tree. The result is
            // returned only when it is a GamekitCommonToolbarBinding, and is null otherwise.
            val bind = clazz.getMethod("bind", View::class.java).invoke(null, rootView)
            if (bind is GamekitCommonToolbarBinding) {
                viewBinding = bind
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return viewBinding
    }

}
