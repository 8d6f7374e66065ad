package com.rennono.gamekit.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.rennono.gamekit.android.adapter.OnItemClickListener
import com.rennono.gamekit.android.adapter.PhoneAreaCodeListAdapter
import com.rennono.gamekit.entities.PhoneAreaItem
import com.oasis.sdk.R
import java.util.Locale

/**
 * Phone number input: the country calling code (e.g. "+86"), which a tap lets the user pick from
 * the list of regions, and the national number. The code starts as the device region's.
 */
class PhoneNumberView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val codeView = TextView(context)
    private val numberView = EditText(context)

    /**
     * The calling code with its "+". A blank value is ignored, so an empty argument keeps the
     * current code.
     */
    var countryCode: String
        get() = codeView.text.toString()
        set(value) {
            if (value.isNotBlank() && value != "null") {
                codeView.text = if (value.startsWith("+")) value else "+$value"
            }
        }

    var phoneNumber: String
        get() = numberView.text.toString().trim()
        set(value) {
            numberView.setText(if (value == "null") "" else value)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val util = PhoneNumberUtil.getInstance()
        codeView.text = "+" + (util.getCountryCodeForRegion(Locale.getDefault().country).takeIf { it > 0 } ?: 1)
        codeView.setPadding(0, 0, 24, 0)
        codeView.setOnClickListener { showAreaList(it) }
        numberView.hint = context.getString(R.string.gamekit_hint_phone)
        numberView.inputType = InputType.TYPE_CLASS_PHONE
        numberView.setSingleLine()
        addView(codeView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(numberView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun showAreaList(anchor: View) {
        val util = PhoneNumberUtil.getInstance()
        val region = Locale.getDefault().country
        // The device region comes first as the recommended entry, then every region by name.
        val items = util.supportedRegions
            .map { PhoneAreaItem(Locale("", it).displayCountry, util.getCountryCodeForRegion(it).toString(), it) }
            .sortedWith(compareBy({ it.countryCode != region }, { it.countryName }))
        val list = ListView(context)
        val popup = PopupWindow(list, width, resources.displayMetrics.heightPixels / 2, true)
        list.adapter = PhoneAreaCodeListAdapter(context, items).apply {
            setOnItemClickListener(object : OnItemClickListener<PhoneAreaItem> {
                override fun onItemClick(v: View?, data: PhoneAreaItem) {
                    countryCode = data.code
                    popup.dismiss()
                }
            })
        }
        popup.showAsDropDown(anchor)
    }
}
