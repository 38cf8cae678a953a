// Stand-in for RotateLoading (com.victor.loading.rotate.RotateLoading): a View, usable as a layout
// tag, that draws a turning arc between start() and stop() and nothing otherwise.
package com.victor.loading.rotate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RotateLoading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val oval = RectF()
    private var angle = 0f
    private var isStart = false

    fun start() {
        isStart = true
        invalidate()
    }

    fun stop() {
        isStart = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!isStart) return
        val inset = paint.strokeWidth
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, angle, 100f, false, paint)
        canvas.drawArc(oval, angle + 180, 100f, false, paint)
        angle = (angle + 10) % 360
        postInvalidateOnAnimation()
    }
}
