// Stand-in for HTLoading (com.superlht.htloading.view.HTLoading): a loading dialog built in code,
// a spinner above a line of text, with the setters the app chains, show() and dismiss().
package com.superlht.htloading.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class HTLoading(context: Context) {
    private val text = TextView(context).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val pad = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            addView(text)
        })
    }

    var loadingText: String
        get() = text.text.toString()
        @JvmName("putLoadingText") set(value) { text.text = value }

    fun setDialogBackground(color: Int): HTLoading {
        dialog.window?.setBackgroundDrawable(ColorDrawable(color))
        return this
    }

    fun setLoadingText(text: String): HTLoading {
        loadingText = text
        return this
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
