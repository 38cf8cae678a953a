package com.evsavik.apple.evsavik_mis.animation

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.absoluteValue

private const val MIN_SCALE = 0.85f

private const val MIN_ALPHA = 0.5f

class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val viewWidth: Int = view.width
        val viewHeight: Int = view.height
        when {
            position < -1 ->    // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f
            position <= 1 -> { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                val scaleFactor = MIN_SCALE.coerceAtLeast(1 - position.absoluteValue)
                // Worked numbers: at position 0.5 the scale is 0.85 (the floor wins over 0.5), so
                // a 1000px-tall page gets a 75px vertical margin.
                val vertMargin = viewHeight * (1 - scaleFactor) / 2
                val horzMargin = viewWidth * (1 - scaleFactor) / 2
                // Pages left of centre shift right and pages right of centre shift left by half
                // the vertical margin, pulling shrunken neighbours in towards the centre.
                view.translationX = if (position < 0) {
                    horzMargin - vertMargin / 2
                } else {
                    -horzMargin + vertMargin / 2
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

                // Fade the page relative to its size.
                view.alpha = (MIN_ALPHA +
                        (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)))

            }
            else ->    // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 0f
        }
    }
}
