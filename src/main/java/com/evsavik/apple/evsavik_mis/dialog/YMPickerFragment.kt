/*
 * Lets the user pick a year and a month on two NumberPickers and reports both as strings to the
 * host activity through MeetingTimePickerListener when Complete is tapped. onCreate reads the
 * initial year from argument "Y" and the month from "M". onViewCreated builds the year list from
 * that year counting back five, fills both pickers and tracks their selections in startTime and
 * endTime. Picker values are 1-based positions into the displayed arrays, so each change listener
 * maps newVal - 1 back to a string. Cancel closes without reporting.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.shawnlin.numberpicker.NumberPicker
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getNumbersMap

class YMPickerFragment: DialogFragment() {

    private val TAG = YMPickerFragment::class.java.simpleName

    private var listener: MeetingTimePickerListener? = null

    private var startTimeFromCurrent = ""
    /**
     * Current year and month as displayed strings; these are exactly what timePicked receives.
     */
    private var startTime = ""
    private var endTime = ""



    interface MeetingTimePickerListener {
        fun timePicked(startTime: String, endTime: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = activity as MeetingTimePickerListener
        } catch ( e: ClassCastException ){
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "Y" value seeds the year list and must parse as an Int in onViewCreated.
        arguments?.getString("Y")?.let { time ->
            startTimeFromCurrent = time
            startTime = time
        }

        // The "M" value must be a month number from 1 to 12, such as "03", because it is parsed
        // into the month picker position.
        arguments?.getString("M")?.let { time ->
            endTime = time
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

       return inflater.inflate(R.layout.dialog_fragment_ym_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dataStart = ArrayList<String>()
        val dataEnd = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
        dataStart.add(startTime)

        // For a start year of "2020" the list becomes 2020, 2019, 2018, 2017, 2016, 2015, newest
        // first, so position 1 is the given year.
        for (i in 1..5) {
            dataStart.add((startTime.toInt() - i).toString())
        }
        getNumbersMap().keys.toList()

        initialStartPicker(dataStart)
        initialEndPicker(dataEnd)

        val endPicker = requireView().findViewById<NumberPicker>(R.id.submit_time_picker_end)
        // Runs after initialEndPicker, which reset the position to 1. For example, "03" parses to
        // 3 and selects the third entry, "03".
        endPicker.setValue(endTime.toInt())

        // With the example list, picking position 3 sets startTime to dataStart[2], which is
        // "2018".
        requireView().findViewById<NumberPicker>(R.id.submit_time_picker_start).setOnValueChangedListener { picker, oldVal, newVal ->
            startTime = dataStart[newVal - 1]
        }

        // Maps the 1-based position back to the two-digit month, for example 12 to "12".
        requireView().findViewById<NumberPicker>(R.id.submit_time_picker_end).setOnValueChangedListener { picker, oldVal, newVal ->
            endTime = dataEnd[newVal - 1]
        }

        requireView().findViewById<TextView>(R.id.cancel_delete_tv).setOnClickListener {
            dismiss()
        }

        // Reports the current selections, which are still the argument strings if the user moved
        // neither picker, then closes.
        requireView().findViewById<TextView>(R.id.complete_tv).setOnClickListener {
            listener?.timePicked(startTime, endTime)
            dismiss()
        }
    }

    private fun initialStartPicker(startData: ArrayList<String>) {
        val startPicker = requireView().findViewById<NumberPicker>(R.id.submit_time_picker_start)

        // A minValue of 1 and a maxValue equal to the list size make each position match exactly
        // one displayedValues entry.
        startPicker.minValue = 1
        startPicker.maxValue = startData.size

        startPicker.displayedValues = startData.toTypedArray()
        startPicker.value = 1
        // Without wrapping, scrolling stops at the newest and oldest year.
        startPicker.wrapSelectorWheel = false
        startPicker.isFadingEdgeEnabled = true
        startPicker.setScrollerEnabled(true)
        startPicker.selectedTextColor = Color.parseColor("#007AFF")


    }

    /**
     * Uses the same settings as the year picker, over the twelve fixed month strings.
     */
    private fun initialEndPicker(endData: Array<String>) {
        val endPicker = requireView().findViewById<NumberPicker>(R.id.submit_time_picker_end)

        endPicker.minValue = 1
        endPicker.maxValue = endData.size
        endPicker.displayedValues = endData
        endPicker.value = 1
        endPicker.wrapSelectorWheel = false
        endPicker.isFadingEdgeEnabled = true
        endPicker.setScrollerEnabled(true)
        endPicker.selectedTextColor = Color.parseColor("#007AFF")
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }
}
