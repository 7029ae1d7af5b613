/*
 * Two small animated views. FadingTextView fades each new text in over 600 ms, and PulseView runs
 * an endless scale-and-fade pulse once startPulse is called.
 */
package com.pririrex.profilimebakanlar.ui.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/** A text view that fades each new text in. */
class FadingTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun showText(value: String) {
        text = value
        // Each call starts a fresh animation from alpha 0, so a quick second call restarts the
        // fade.
        ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).setDuration(600).start()
    }
}

/** A view that keeps growing and fading while the analysis runs. */
class PulseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun startPulse() {
        ValueAnimator.ofFloat(1f, 1.3f).apply {
            duration = 1000
            // INFINITE with REVERSE makes the view grow for one second, shrink for one second, and
            // repeat.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                val scale = it.animatedValue as Float
                scaleX = scale
                scaleY = scale
                // Alpha falls as the view grows: scale 1.0 gives 0.8 and scale 1.3 gives 0.35.
                alpha = 2.3f - scale * 1.5f
            }
        }.start()
    }
}
