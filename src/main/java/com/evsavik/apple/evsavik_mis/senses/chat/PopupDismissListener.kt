/*
 * Whenever the popup menu is dismissed, calls the activity's restoreLongClickView.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.widget.PopupMenu

class PopupDismissListener(private val chatDetailActivity: ChatDetailActivity) : PopupMenu.OnDismissListener {
    override fun onDismiss(menu: PopupMenu?) {
        chatDetailActivity.restoreLongClickView()
    }
}
