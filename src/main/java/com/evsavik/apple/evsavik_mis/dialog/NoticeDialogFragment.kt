package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evsavik.apple.evsavik_mis.R

// 我知道你知道的 自定義彈跳視窗
class NoticeDialogFragment : DialogFragment() {

    // 設一個callback 函式 給點取不同按鈕時做不同的動作
    lateinit var comfirmCallback: () -> Unit

    /**
     * Both callbacks should be set before a button is tapped; a callback left unset is skipped.
     */
    lateinit var returnCallback: () -> Unit

    /**
     * Only inflates the layout; the buttons are wired in onViewCreated, once the view exists and
     * requireView can return it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 設定對話窗的layout
        return inflater.inflate(R.layout.dialog_fragment_14, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 設定按鈕callback
        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_comfirm).setOnClickListener {
            // Each button asks for dismissal first and then runs its own callback, so the callback
            // runs after the dialog has begun closing.
            this.dismiss()
            if (::comfirmCallback.isInitialized) comfirmCallback()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.btn_return).setOnClickListener {
            this.dismiss()
            // Same order as the confirm button, using returnCallback instead of comfirmCallback.
            if (::returnCallback.isInitialized) returnCallback()
        }
    }
}
