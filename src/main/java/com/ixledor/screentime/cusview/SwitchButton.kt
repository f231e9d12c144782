/*
 * Draws an on/off switch as a rounded track with a circular thumb and implements Checkable. The
 * state lives in checked. setChecked, toggle and performClick all change it through one path that
 * redraws and notifies the listener. onMeasure asks for a fixed size in dp, and onDraw places the
 * thumb by the state.
 */
package com.ixledor.screentime.cusview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

/**
 * An on/off switch drawn as a track and a thumb. A click on it flips it when it is clickable;
 * otherwise the row around it handles the touch.
 */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), Checkable {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: SwitchButton, isChecked: Boolean)
    }

    private var checked = false
    private var listener: OnCheckedChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the current value again returns early, so the listener hears only real changes.
        if (this.checked == checked) return
        this.checked = checked
        invalidate()
        listener?.onCheckedChanged(this, checked)
    }

    override fun toggle() {
        // Assigns through the isChecked property, which calls setChecked, so a toggle redraws and
        // notifies like any other change.
        isChecked = !checked
    }

    /**
     * Toggles before super.performClick, so an OnClickListener already sees the new state.
     */
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Asks for 48 x 28 dp; resolveSize lets an exact or smaller spec win. At density 2 the
        // request is 96 x 56 px.
        setMeasuredDimension(
            resolveSize((48 * density).toInt(), widthMeasureSpec),
            resolveSize((28 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        // Half the height rounds the track ends fully. With h = 56, radius is 28 and the thumb
        // radius 22.4, centred at 28 when off or width - 28 when on.
        val radius = h / 2
        paint.color = if (checked) Color.rgb(0x3F, 0x51, 0xB5) else Color.LTGRAY
        canvas.drawRoundRect(0f, 0f, width.toFloat(), h, radius, radius, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(if (checked) width - radius else radius, radius, radius * 0.8f, paint)
    }
}
