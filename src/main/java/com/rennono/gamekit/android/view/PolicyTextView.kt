package com.rennono.gamekit.android.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitWebActivity

/**
 * Agreement text with tappable links. The content is HTML; a link opens its page in the SDK's web
 * screen. The hrefs "terms" and "privacy" stand for the terms of service and the privacy policy,
 * whose addresses come from the server; any other href is opened as it is.
 */
class PolicyTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setContent(content: String) {
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY))
        for (link in text.getSpans(0, text.length, URLSpan::class.java)) {
            val url = when (link.url) {
                "terms" -> WebURLKit.termsServiceUrl
                "privacy" -> WebURLKit.privacyPolicyUrl
                else -> link.url
            }
            val start = text.getSpanStart(link)
            val end = text.getSpanEnd(link)
            text.removeSpan(link)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    GameKitWebActivity.startSelf(widget.context, url, showBack = true)
                }
            }, start, end, 0)
        }
        setText(text)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
