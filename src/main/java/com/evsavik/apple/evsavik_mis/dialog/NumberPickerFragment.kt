/*
 * The host activity is taken as the listener in onAttach and dropped in onDestroy. onCreate turns
 * the arguments into the starting number before the view exists. onViewCreated then sets up the
 * wheel from that number and keeps the number in step with each wheel change. The confirm button
 * sends that number to the listener, while cancel only closes the dialog.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.shawnlin.numberpicker.NumberPicker
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.COMPLETE_RATE

/**
 * One wheel from 0 to 100. It starts on the "Input" argument, or on COMPLETE_RATE when "Input" is
 * blank; confirming hands the value to the host's listener as a string.
 */
class NumberPickerFragment : DialogFragment() {

    /**
     * Stays null when the host activity does not implement NumberPickerListener, and then
     * confirming only closes the dialog.
     */
    private var listener: NumberPickerListener? = null

    private var number = 0

    interface NumberPickerListener {
        fun numberPicked(numberString: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = activity as? NumberPickerListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = arguments?.getString("Input")
        // "Input" wins whenever it holds non-blank text; otherwise the argument stored under the
        // COMPLETE_RATE key is used.
        val rate = if (input.isNullOrBlank()) arguments?.getString(COMPLETE_RATE) else input
        // Parsed as a double, truncated and clamped: "87.9" gives 87, "150" gives 100, "-3" gives
        // 0, and unparsable or missing text gives 0.
        number = rate?.toDoubleOrNull()?.toInt()?.coerceIn(0, 100) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_number_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val picker = requireView().findViewById<NumberPicker>(R.id.number_picker_wheel)
        picker.minValue = 0
        picker.maxValue = 100
        picker.value = number
        picker.wrapSelectorWheel = false
        picker.selectedTextColor = Color.parseColor("#007AFF")
        // Keeps number in step with the wheel, so an untouched wheel sends the starting value from
        // onCreate.
        picker.setOnValueChangedListener { _, _, newVal ->
            number = newVal
        }

        requireView().findViewById<TextView>(R.id.number_picker_cancel_tv).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.number_picker_complete_tv).setOnClickListener {
            // Sent before dismissing, as a string such as "42" for a wheel stopped at 42.
            listener?.numberPicked(number.toString())
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the reference to the host activity once the fragment is destroyed.
        listener = null
    }
}
