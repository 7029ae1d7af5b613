// Stands in for the Alerter banner library: a TextView on top of the activity's content for the duration.
package com.tapadoo.alerter

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

class Alerter private constructor(private val activity: Activity) {
    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var duration = 3000L
    private var titleStyle = 0
    private var textStyle = 0
    private var color = 0

    fun setTitle(s: CharSequence) = apply { title = s }
    fun setText(s: CharSequence) = apply { text = s }
    fun setDuration(ms: Long) = apply { duration = ms }
    fun setTitleAppearance(res: Int) = apply { titleStyle = res }
    fun setTextAppearance(res: Int) = apply { textStyle = res }
    fun setBackgroundColorRes(res: Int) = apply { color = res }

    /**
     * Adds a plain TextView to the content view, without the slide animation, icon or
     * tap-to-dismiss that Alerter gives its banner.
     */
    fun show() = activity.runOnUiThread {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val banner = TextView(activity).apply {
            setTextAppearance(textStyle)
            setBackgroundColor(ContextCompat.getColor(activity, color))
            text = SpannableStringBuilder(title).apply {
                setSpan(TextAppearanceSpan(activity, titleStyle), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append('\n').append(this@Alerter.text)
            }
        }
        content.addView(banner, -1, -2)
        content.postDelayed({ content.removeView(banner) }, duration)
    }

    companion object {
        fun create(activity: Activity) = Alerter(activity)
    }
}
