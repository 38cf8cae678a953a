// Stand-in for PageIndicatorView (com.rd.PageIndicatorView): a View, usable as a layout tag, that
// draws one dot per page of a ViewPager and fills the selected one.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 3 * resources.displayMetrics.density
    private var count = 0
    private var selection = 0

    fun setViewPager(pager: ViewPager) {
        count = pager.adapter?.count ?: 0
        setSelected(pager.currentItem)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setSelected(position)
        })
        requestLayout()
    }

    fun setSelected(position: Int) {
        selection = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((count * 4 * radius).toInt(), widthMeasureSpec),
            resolveSize((4 * radius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val left = (width - count * 4 * radius) / 2
        for (i in 0 until count) {
            paint.color = if (i == selection) Color.WHITE else Color.GRAY
            canvas.drawCircle(left + (4 * i + 2) * radius, height / 2f, radius, paint)
        }
    }
}
