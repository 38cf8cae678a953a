/*
 * An ImageView that works out its own size from its drawable's shape whenever one side of the
 * measure spec is zero. With no drawable it measures 0 by 0. A zero height gives one of three size
 * rules, a zero width is scaled from the height, and any exception falls back to the default
 * ImageView measuring.
 */
package com.evsavik.apple.evsavik_mis.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import com.evsavik.apple.evsavik_mis.extension.dpToPx

class ScaleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, detStyleAttr:Int = 0) : ImageView(context, attrs, detStyleAttr){
    private val TAG = ScaleImageView::class.java.simpleName

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var mWidth: Int
            var mHeight: Int

            val drawable = drawable
            // Without a drawable the view takes no space.
            if (drawable == null) {
                mWidth = 0
                mHeight = 0
                setMeasuredDimension(mWidth, mHeight)
            } else {
                mWidth = MeasureSpec.getSize(widthMeasureSpec)
                mHeight = MeasureSpec.getSize(heightMeasureSpec)

                if (mHeight == 0 && mWidth == 0)
                    setMeasuredDimension(mWidth, measuredHeight)
                else if (mHeight == 0) {
                    // Pick the height from the drawable's aspect: landscape, tall portrait, or a fixed 216dp box
                    mHeight = if (drawable.intrinsicHeight < drawable.intrinsicWidth){
                        val tempHeight = Math.round(mWidth * 0.75f)
                        Log.d(TAG, "$mWidth > $tempHeight")
                        tempHeight
                    } else if(drawable.intrinsicHeight > 1.5*drawable.intrinsicWidth){
                        val tempHeight = Math.round(mWidth / 0.75f)
                        tempHeight
                    } else {
                        val tempHeight = dpToPx(216, context)
                        mWidth = Math.round(tempHeight * 0.75f)
                        Log.d(TAG, "$mWidth < $tempHeight")
                        tempHeight
                    }
                    setMeasuredDimension(mWidth, mHeight)
                }
                else if (mWidth == 0)
                    // Example: height 300 with a 200 by 100 drawable gives width 600.
                    setMeasuredDimension(mHeight * drawable.intrinsicWidth / drawable.intrinsicHeight, mHeight)
                else
                    setMeasuredDimension(mWidth, mHeight)
            }
        } catch (e: Exception) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
