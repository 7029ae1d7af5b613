/*
 * Plays a list of views as a timed slideshow in one container, driven by a main-thread Handler.
 * start shows item 0. Every 100 ms the tick adds time and moves the progress bar, and when the
 * item's duration is used up it shows the next item; after the last item it calls onReleased.
 * pause and resume stop and restart the tick without resetting the time already spent on the
 * current item.
 */
package com.pririrex.profilimebakanlar.helper.momentz

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * durationInSeconds is a var so that updateDuration can change it while the item is playing.
 */
class MomentzItem(val view: View, var durationInSeconds: Double, val data: Any?)

interface MomentzCallback {
    fun onBindMedia(view: View, momentz: Momentz, index: Int)
    fun onStoryChanged(index: Int)
    fun onReleased()
}

/** Shows the items one at a time in the container, each for its duration, with a progress bar over it. */
class Momentz(
    context: Context,
    private val items: List<MomentzItem>,
    private val container: ViewGroup,
    private val callback: MomentzCallback
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With max at 1000, the progress value is elapsed/duration in thousandths.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
    private var index = 0
    private var elapsed = 0.0
    private var paused = false
    private val tick = object : Runnable {
        override fun run() {
            elapsed += TICK_SECONDS
            val duration = items[index].durationInSeconds
            // For example, 2.0 s into a 5 s item gives 2.0*1000/5 = 400, so the bar is 40% full.
            progress.progress = (elapsed * 1000 / duration).toInt()
            // A duration of 0 or less ends the item on its first tick.
            if (elapsed >= duration) show(index + 1) else handler.postDelayed(this, TICK_MILLIS)
        }
    }

    fun start() = show(0)

    private fun show(position: Int) {
        // Cancelling first keeps at most one tick pending, so changing item never leaves two
        // timers running.
        handler.removeCallbacks(tick)
        // Past the end only onReleased fires, and index, the views and elapsed keep their last
        // values.
        if (position >= items.size) {
            callback.onReleased()
            return
        }
        index = position
        elapsed = 0.0
        // Clearing the container also detaches the shared progress bar, so adding it again below
        // does not fail because it already has a parent.
        container.removeAllViews()
        container.addView(items[position].view)
        container.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        callback.onBindMedia(items[position].view, this, position)
        callback.onStoryChanged(position)
        // While paused, the item is shown but its timer waits for resume.
        if (!paused) handler.postDelayed(tick, TICK_MILLIS)
    }

    fun pause(withLoader: Boolean) {
        paused = true
        handler.removeCallbacks(tick)
        progress.isIndeterminate = withLoader
    }

    fun resume() {
        paused = false
        progress.isIndeterminate = false
        // Removing first means repeated resume calls do not stack ticks and speed the bar up.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MILLIS)
    }

    fun updateDuration(index: Int, seconds: Double) {
        // The change takes effect on the next tick, and if the new duration is already below
        // elapsed, that tick moves on to the next item.
        items[index].durationInSeconds = seconds
    }

    private companion object {
        const val TICK_MILLIS = 100L
        const val TICK_SECONDS = 0.1
    }
}
