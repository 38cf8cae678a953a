/*
 * Shows a dialog with two wheel pickers for choosing a start and end time from the keys of
 * numbersMap, beginning at the slot given by the START_TIME_FROM_CURRENT argument. onCreate reads
 * that argument. onViewCreated slices the key list into start and end choices, sets up both wheels
 * and keeps startTime and endTime in step with them. Each wheel change rebuilds the summary text
 * and enables the complete button only while the start lies before the end in the key list.
 * Complete passes both times to the activity through MeetingTimePickerListener, if the activity
 * implements it, and then closes the dialog.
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
import com.evsavik.apple.evsavik_mis.extension.START_TIME_FROM_CURRENT
import com.evsavik.apple.evsavik_mis.extension.numbersMap

class MeetingTimePickerFragment : DialogFragment() {

    private val TAG = MeetingTimePickerFragment::class.java.simpleName

    /**
     * Set in onAttach from the host activity and cleared in onDestroy; it stays null when the
     * activity doesn't implement the interface, and then complete only dismisses.
     */
    private var listener: MeetingTimePickerListener? = null

    /**
     * Default first slot, replaced in onCreate only when the arguments carry a
     * START_TIME_FROM_CURRENT string.
     */
    private var startTimeFromCurrent = "07:00"

    /**
     * startTime and endTime hold the current picks as key strings; they are seeded in
     * onViewCreated, rewritten by the wheel listeners and handed unchanged to timePicked.
     */
    private var startTime = ""

    private var endTime = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws for a host without the interface; the catch logs it and leaves
            // listener null.
            listener = activity as MeetingTimePickerListener
        } catch (e: ClassCastException) {
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString(START_TIME_FROM_CURRENT)?.let {
                startTimeFromCurrent = it
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout of the fragment
        return inflater.inflate(R.layout.dialog_fragment_meeting_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val startPickerStringList = numbersMap.keys.toList()
        // If startTimeFromCurrent is not a key (before 07:00), the pickers begin from the first
        // slot; from the last key (22:00) they begin one slot before it.
        val index = startPickerStringList.indexOf(startTimeFromCurrent).coerceIn(0, startPickerStringList.size - 2)
        startTime = startPickerStringList[index]
        // The end time defaults to the slot right after the start, so the first shown range is one
        // step long.
        endTime = startPickerStringList[index + 1]
        // 開始時間後可用時間長 , 提供給結束時間選取
        val startTimePicker = startPickerStringList.subList(index, startPickerStringList.size).toTypedArray()
        // Both arrays follow the same key order, offset by one. With index 2 and ten keys, starts
        // hold keys 2..9 and ends hold keys 3..9, and in each wheel the value v maps to array
        // entry v - 1.
        val endTimePicker = startPickerStringList.subList(index + 1, startPickerStringList.size).toTypedArray()

        // Read once and reused by both wheel listeners to rebuild the summary as prefix, start,
        // "~", end.
        val descPrefix = context?.let { context -> context.getString(R.string.booking_desc) }
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.time_desc).text = "$descPrefix$startTime~$endTime"
        initialStartPicker(startTimePicker)
        initialEndPicker(endTimePicker)

        requireView().findViewById<NumberPicker>(com.evsavik.apple.R.id.submit_time_picker_start).setOnValueChangedListener { _, _, newVal ->
            startTime = startTimePicker[newVal - 1]
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.time_desc).text = "$descPrefix$startTime~$endTime"

            // start time should be less than end time
            if (startPickerStringList.indexOf(startTime) >= (startPickerStringList.indexOf(endTime))) {
                // An equal or later start disables complete and draws it in the muted color;
                // otherwise it is re-enabled in the same color as the pickers' selected text.
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).isEnabled = false
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).setTextColor(Color.parseColor("#cccccc"))
            } else {
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).isEnabled = true
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).setTextColor(Color.parseColor("#007AFF"))
            }
        }

        requireView().findViewById<NumberPicker>(com.evsavik.apple.R.id.submit_time_picker_end).setOnValueChangedListener { _, _, newVal ->
            endTime = endTimePicker[newVal - 1]
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.time_desc).text = "$descPrefix$startTime~$endTime"

            // start time should be less than end time
            if (startPickerStringList.indexOf(startTime) >= (startPickerStringList.indexOf(endTime))) {
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).isEnabled = false
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).setTextColor(Color.parseColor("#cccccc"))
            } else {
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).isEnabled = true
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).setTextColor(Color.parseColor("#007AFF"))
            }
        }

        // cancel delete tv -> dismiss
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.cancel_delete_tv).setOnClickListener {
            this.dismiss()
        }

        requireView().findViewById<TextView>(com.evsavik.apple.R.id.complete_tv).setOnClickListener {
            // Sends the last values set by the wheels, or the seeded defaults if neither wheel
            // moved; the dialog closes whether or not a listener exists.
            listener?.timePicked(startTime, endTime)
            this.dismiss()
        }
    }

    private fun initialStartPicker(displayValues: Array<String>) {
        val mNumberPickerStart = requireView().findViewById<NumberPicker>(com.evsavik.apple.R.id.submit_time_picker_start)
        mNumberPickerStart.apply {
            // 在第零個位置的 不可顯示, 占空位
            minValue = 1
            // maxValue is one below the array size, so the last key can never be picked as a
            // start, which leaves at least one later key for the end wheel.
            maxValue = displayValues.size - 1
            displayedValues = displayValues
            // Value 1 shows displayValues[0], matching the startTime seeded in onViewCreated.
            value = minValue
            wrapSelectorWheel = false
            isFadingEdgeEnabled = true
            setScrollerEnabled(true)
            // selected text color
            setSelectedTextColor(Color.parseColor("#007AFF"))
        }
    }

    private fun initialEndPicker(displayValues: Array<String>) {
        val mNumberPickerEnd = requireView().findViewById<NumberPicker>(com.evsavik.apple.R.id.submit_time_picker_end)
        mNumberPickerEnd.apply {
            // 在第零個位置的 不可顯示, 占空位
            minValue = 1
            // Unlike the start wheel, maxValue equals the array size, so every remaining key,
            // including the last, can be picked as an end.
            maxValue = displayValues.size
            displayedValues = displayValues
            value = minValue
            wrapSelectorWheel = false
            isFadingEdgeEnabled = true
            setScrollerEnabled(true)
            setSelectedTextColor(Color.parseColor("#007AFF"))
        }
    }

    interface MeetingTimePickerListener {
        fun timePicked(startTime: String, endTime: String)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity reference so the fragment doesn't hold it after destruction.
        listener = null
    }

}
