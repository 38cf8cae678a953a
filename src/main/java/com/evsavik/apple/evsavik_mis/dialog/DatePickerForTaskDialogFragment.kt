/*
 * Shows a date-range calendar in a dialog and hands the chosen range back to the hosting activity.
 * Callers may set startDate and endDate before showing it. onViewCreated then preselects that
 * range, with its start moved up to now if it began in the past. Without a preset it selects a
 * default range from now to two months ahead. Calendar taps, reset and confirm keep the two
 * strings and the two Calendar fields in step, and confirm passes all four to onDateSet before
 * dismissing.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.archit.calendardaterangepicker.customviews.CalendarListener
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getDateReadalbeStringByCalendar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DatePickerForTaskDialogFragment : DialogFragment() {
    private val TAG = DatePickerForTaskDialogFragment::class.java.simpleName
    /**
     * Set only when the hosting activity implements DatePickerDialogListener; otherwise it stays
     * null and confirming just closes the dialog.
     */
    private var listener: DatePickerDialogListener? = null
    /**
     * Can be set before the view is created to preselect a range; it must then parse with the
     * yyyy/MM/dd pattern used in setData.
     */
    var startDate = ""
    var endDate = ""
    private var mStart: Calendar? = null
    private var mEnd: Calendar? = null
    /**
     * Taken once when the fragment is constructed, so "today" in setData and setDefaultData means
     * construction time, not display time.
     */
    private val current = Calendar.getInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = activity as DatePickerDialogListener
        } catch (e: ClassCastException) {
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.date_picker_2, container, false)
    }

    interface DatePickerDialogListener {
        fun onDateSet(startDate: String, endDate: String, start: Calendar, end: Calendar)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view from the fragment's own layout is looked up with ids from com.evsavik.apple.R,
        // not the imported R.
        requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setCalendarListener(object : CalendarListener {
            override fun onFirstDateSelected(startDate: Calendar) {
                // A first tap starts a new range, so the previous one is dropped and confirm does
                // nothing until a second date completes it.
                clearSelection()
            }

            override fun onDateRangeSelected(startDate: Calendar, endDate: Calendar) {
                this@DatePickerForTaskDialogFragment.startDate = getDateReadalbeStringByCalendar(startDate!!)
                this@DatePickerForTaskDialogFragment.endDate = getDateReadalbeStringByCalendar(endDate!!)
                this@DatePickerForTaskDialogFragment.mStart = startDate
                this@DatePickerForTaskDialogFragment.mEnd = endDate

                requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(startDate, endDate)
            }

        })

        requireView().findViewById<Button>(com.evsavik.apple.R.id.calendar_reset).setOnClickListener {
            requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).resetAllSelectedViews()
            clearSelection()
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.calendar_confirm).setOnClickListener {
            // All four values must be present; after a lone first tap or a reset the click is
            // ignored and the dialog stays open.
            if (startDate.isNotEmpty() && endDate.isNotEmpty() && mStart != null && mEnd != null) {
                listener?.onDateSet(startDate, endDate, mStart!!, mEnd!!)
                dismiss()
            }

        }

        // Both preset strings are needed to restore a range; if either is empty the default range
        // is used.
        if (this.startDate != "" && this.endDate != "") {
            this.setData()
        } else {
            this.setDefaultData()
        }
    }

    private fun setData() {
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
        val start = sdf.parse(startDate)
        val end = sdf.parse(endDate)

        // Formatting and reparsing drops the time of day, so a current time of 15:30 becomes 00:00
        // of the same day and a start dated today still counts as not past.
        val today = sdf.parse(sdf.format(current.time))
        val todayTime = today.time
        val startTime = start.time
        val endTime = end.time

        if (startTime >= todayTime) { // start 與現在時間差是正常之內
            val temp = Calendar.getInstance()
            temp.time = start
            val temp2 = Calendar.getInstance()
            temp2.time = end
            this.mStart = temp
            this.mEnd = temp2

            requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(this.mStart!!, this.mEnd!!)
        } else if (endTime >= todayTime) {
            val cal = current.clone() as Calendar
            this.startDate = getDateReadalbeStringByCalendar(cal)
            this.mStart = cal

            val temp = Calendar.getInstance()
            temp.time = end
            this.mEnd = temp
            requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(this.mStart!!, this.mEnd!!)
        } else {
            println("")
            // The whole range lies before today, so the preset is replaced by the default.
            this.setDefaultData()
        }

    }

    private fun setDefaultData() {
        val cal = current.clone() as Calendar
        // the range ends two months after today; current itself is moved forward
        current.add(Calendar.MONTH, 2)
        requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(cal, current)
        this.startDate = getDateReadalbeStringByCalendar(cal)
        this.endDate = getDateReadalbeStringByCalendar(current)
        this.mStart = cal
        // mEnd is the same object as current, not a copy, so later changes to current also change
        // it.
        this.mEnd = current
    }

    private fun clearSelection() {
        // Empty strings and nulls are what the confirm check and onViewCreated treat as no range.
        this.startDate = ""
        this.endDate = ""
        this.mStart = null
        this.mEnd = null
    }

    override fun onDestroy() {
        super.onDestroy()
        this.listener = null
    }


}
