package com.evsavik.apple.evsavik_mis.Brook

import android.view.View
import android.view.ViewTreeObserver

/**
 * Calls onKeyboardToggleAction only when the open/closed state changes, so the many layout passes
 * between toggles produce no repeat calls.
 */
class KeyboardToggleListener(private val root: View?, private val onKeyboardToggleAction: (isOpen: Boolean) -> Unit) :
    ViewTreeObserver.OnGlobalLayoutListener {
    private var isShown: Boolean = false

    override fun onGlobalLayout() {
        root ?: return
        // The keyboard is considered open when the root view is noticeably shorter than the window's root view
        val isOpen: Boolean = root.rootView.height - root.height > root.dpToPx(200f)
        // Without this guard the action would fire on every global layout, not just on a toggle.
        if (isShown == isOpen) return
        onKeyboardToggleAction.invoke(isOpen)
        isShown = isOpen
    }

}
