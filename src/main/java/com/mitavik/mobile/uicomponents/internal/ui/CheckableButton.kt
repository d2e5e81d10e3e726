/*
 * Draws a button as a layered frame: its own shape background, a full-size overlay view holding a
 * second copy of that shape for the checked look, and a fixed-size image pinned to the top center.
 * Callers style the base shape with setColor and setStrokeColor, style the overlay with
 * setCheckedColor, and switch the overlay with showEnabled. All of these rely on the constructor
 * having already built both shape drawables.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.mitavik.mobile.uicomponents.R

class CheckableButton : FrameLayout {

    private val imageView: ImageView
    private val backgroundGradientDrawable: GradientDrawable
    private val checkedGradientDrawable: GradientDrawable
    private val checkedView: View

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Both casts to GradientDrawable throw ClassCastException unless the resource inflates to
        // a shape drawable. mutate() gives this view its own drawable state, so later color and
        // stroke changes do not reach other users of the same resource.
        setBackgroundResource(R.drawable.uic_checkable_button)
        backgroundGradientDrawable = background as GradientDrawable
        backgroundGradientDrawable.mutate()

        checkedView = View(context)
        checkedView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        checkedView.setBackgroundResource(R.drawable.uic_checkable_button)
        // The overlay is added before the image, and FrameLayout draws its children in the order
        // they were added, so the image stays on top of the checked tint.
        addView(checkedView)
        checkedGradientDrawable = checkedView.background as GradientDrawable
        checkedGradientDrawable.mutate()

        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        val imageSize = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_size)
        val layoutParams = FrameLayout.LayoutParams(imageSize, imageSize)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_top_margin)
        imageView.layoutParams = layoutParams
        addView(imageView)
    }

    fun showEnabled(isEnabled: Boolean) {
        // The overlay is hidden with INVISIBLE, so it keeps its layout slot while it is not drawn.
        checkedView.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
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

    fun setCheckedColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        val strokeWidthDimension = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_stroke_checked)
        checkedGradientDrawable.setStroke(strokeWidthDimension, color)
        // An alpha of 127 out of 255 gives a roughly half-transparent fill in the stroke's color,
        // while the stroke stays opaque. For example, opaque 0xFFFF0000 becomes 0x7FFF0000.
        val semitransparentColor = Color.argb(
                127,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        )
        checkedGradientDrawable.setColor(semitransparentColor)
    }

    fun setImageResWithTint(@DrawableRes drawableRes: Int, @ColorRes colorRes: Int) {
        imageView.setImageResource(drawableRes)
        val tintColor = ContextCompat.getColor(context, colorRes)
        imageView.imageTintList = ColorStateList.valueOf(tintColor)
    }
}
