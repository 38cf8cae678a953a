/*
 * Spinner that also reports a repeated selection: each setSelection override calls the framework
 * first. It calls the listener directly only when the requested position equals the one last
 * passed in, then records that position.
 */
package com.evsavik.apple.evsavik_mis.senses.more.department_work

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

class MySpinner : AppCompatSpinner {
    /**
     * Starts at 0, so a first setSelection(0) also notifies the listener directly.
     */
    private var lastPosition = 0
    /**
     * Each constructor applies !! to the context, so a null context throws NullPointerException
     * before the superclass constructor runs.
     */
    constructor(context: Context?, mode: Int) : super(context!!, mode)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, mode: Int) : super(
        context!!,
        attrs,
        defStyleAttr,
        mode
    )

    // Notify the listener even when the same position is selected again
    override fun setSelection(position: Int, animate: Boolean) {
        super.setSelection(position, animate)
        if (position == lastPosition) {
            // The direct call passes a null view and id 0L, so listeners must not depend on either
            // argument.
            onItemSelectedListener?.onItemSelected(this, null, position,
                0L
            )
        }
        lastPosition = position
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
        if (position == lastPosition) {
            onItemSelectedListener?.onItemSelected(this, null, position,
                0L
            )
        }
        lastPosition = position
    }

    companion object {
        private const val TAG = "ybz_spinner"
    }
}
