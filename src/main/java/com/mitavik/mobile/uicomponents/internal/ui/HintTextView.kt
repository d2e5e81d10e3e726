/*
 * Shows hint text in a badge that fades between messages. Each new text runs through a chain of
 * ViewPropertyAnimator steps: fade the old text out, swap the text, fade in, wait the given time,
 * then either restore a remembered permanent text or fade out. The private State records whether a
 * temporary text is covering a permanent one.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewPropertyAnimator

import com.mitavik.mobile.uicomponents.R

import java.util.concurrent.TimeUnit

internal class HintTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private val DISAPPEARING_TIME = TimeUnit.MILLISECONDS.toMillis(300)
        private val APPEARING_TIME = TimeUnit.MILLISECONDS.toMillis(300)
        /**
         * A permanent text is still timed. After one day the chain ends, and the view fades out
         * unless a temporary override is pending.
         */
        private val PERMANENT_TEXT_TIME = TimeUnit.DAYS.toMillis(1)
    }

    private val backgroundGradientDrawable: GradientDrawable
    private var animation: ViewPropertyAnimator? = null

    private var state: State = State.None

    init {
        setBackgroundResource(R.drawable.uic_hint_textview)
        backgroundGradientDrawable = background as GradientDrawable

        val paddingVertical = resources.getDimensionPixelOffset(R.dimen.uic_hint_text_view_padding_vertical)
        val paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.uic_hint_text_view_padding_horizontal)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        alpha = 0f
    }

    fun setStrokeColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        val strokeWidthDimension = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_stroke_normal)
        backgroundGradientDrawable.setStroke(strokeWidthDimension, color)
    }

    fun setColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        backgroundGradientDrawable.setColor(color)
    }

    fun showTemporaryText(text: String, duration: Long) {
        showTextWithAnimation(text, duration)
        // The state is set after the chain starts, but still before any end action runs, because
        // those actions only run when the animations finish. A permanent text that is already
        // showing is kept inside TemporaryOverridePermanent so that onStateEnded can bring it
        // back.
        state = when (state) {
            State.None, State.Temporary -> State.Temporary
            is State.BasePermanent -> {
                val permanentText = (state as State.BasePermanent).permanentText
                State.BasePermanent.TemporaryOverridePermanent(permanentText)
            }
        }
    }

    fun showPermanentText(text: String) {
        state = when (state) {
            State.None, is State.BasePermanent.Permanent -> {
                // Repeating the same permanent text does not restart the fades. A first or
                // different permanent text is animated in.
                if ((state as? State.BasePermanent.Permanent)?.permanentText != text) {
                    showTextWithAnimation(text, PERMANENT_TEXT_TIME)
                }
                State.BasePermanent.Permanent(text)
            }
            is State.BasePermanent.TemporaryOverridePermanent, State.Temporary -> {
                State.BasePermanent.TemporaryOverridePermanent(text)
            }
        }
    }

    fun hideAllText() {
        // Cancelling also drops the pending end actions, because ViewPropertyAnimator runs
        // withEndAction only when an animation ends normally. No later step can therefore bring
        // the text back.
        animation?.cancel()
        alpha = 0f
        state = State.None
    }

    private fun showTextWithAnimation(text: String, duration: Long) {
        animation?.cancel()
        // The fade-out time scales with the current alpha. Fully shown (1.0) takes 300 ms and half
        // faded (0.5) takes 150 ms. The initial alpha of 0 swaps the text at once.
        val newDuration = (DISAPPEARING_TIME * alpha).toLong()
        animation = animate()
                .setDuration(newDuration)
                .setStartDelay(0)
                .alpha(0f)
                .withEndAction { onOldTextDisappeared(text, duration) }
        animation?.start()
    }

    private fun onOldTextDisappeared(text: String, duration: Long) {
        setText(text)
        animation = animate()
                .setDuration(APPEARING_TIME)
                .setStartDelay(0)
                .alpha(1f)
                .withEndAction { onNewTextAppeared(duration) }
        animation?.start()
    }

    private fun onNewTextAppeared(duration: Long) {
        // A zero-length animation with a start delay works as a timer for how long the text stays
        // up.
        animation = animate()
                .setDuration(0)
                .setStartDelay(duration)
                .withEndAction { onStateEnded() }
        animation?.start()
    }

    private fun onStateEnded() {
        // The state is copied to a local so the smart cast to TemporaryOverridePermanent holds,
        // since state is a mutable property.
        val tmpState = state
        if (tmpState is State.BasePermanent.TemporaryOverridePermanent) {
            // After a timeout, we need to return to permanent text that was displayed before showing temporary text.
            state = State.BasePermanent.Permanent(tmpState.permanentText)
            showTextWithAnimation(tmpState.permanentText, PERMANENT_TEXT_TIME)
        } else {
            state = State.None
            animation = animate()
                    .setStartDelay(0)
                    .alpha(0f)
                    .setDuration(DISAPPEARING_TIME)
            animation?.start()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops queued end actions from running and restarting the chain after the
        // view has left its window.
        animation?.cancel()
        super.onDetachedFromWindow()
    }

    private sealed class State {
        object None : State()
        sealed class BasePermanent : State() {
            abstract val permanentText: String
            class Permanent(override val permanentText: String) : BasePermanent()
            class TemporaryOverridePermanent(override val permanentText: String) : BasePermanent()
        }

        object Temporary : State()
    }
}
