/*
 * Shows a filter date picker whose calendar, two labels and Reset/Confirm buttons share one
 * pending range held in startDate, endDate, mStart and mEnd. Calendar callbacks and setDate fill
 * that state and mirror it into the filter_start_month and filter_end_month labels, while Reset
 * clears it. Confirm passes a complete range to the hosting activity's DatePickerDialogListener
 * via onDateSet, otherwise it calls onCancel, and it dismisses the dialog in both cases. setDate
 * works only after the view exists.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.archit.calendardaterangepicker.customviews.CalendarListener
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getBookDateCalendar
import com.evsavik.apple.evsavik_mis.extension.getDateStringForFilterParasByCalendar

import java.util.Calendar

class DatePickerForFilterDialogFragment : DialogFragment() {

    private val TAG = DatePickerForFilterDialogFragment::class.java.simpleName
    /**
     * Formatted range ends; an empty string means that end is not chosen, which Confirm checks.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * The Calendar form of the same range, kept in step with the strings and null after Reset.
     */
    private var mStart: Calendar? = null
    private var mEnd: Calendar? = null
    private val current = Calendar.getInstance()

    private var listener: DatePickerDialogListener? = null

    interface DatePickerDialogListener {
        fun onDateSet(startDate: String, endDate: String,start: Calendar,end: Calendar)
        fun onCancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the activity lacks the interface, the failure is only logged, leaving listener
            // null so Confirm just dismisses.
            listener = activity as DatePickerDialogListener
        } catch (ex: ClassCastException) {
            // activity doesn't implement DatePickerDialogListener
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.date_picker_3, container, false)
    }

    // toggles whether the next single selected date fills the start or the end field
    private var isFirstSelect = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setCalendarListener(object: CalendarListener {
            override fun onFirstDateSelected(startDate: Calendar) {
                // Single taps alternate between the two labels. With isFirstSelect true, a tap
                // fills the start label and flips the flag; the next tap fills the end label and
                // flips it back. These taps change only the label text, not the stored range.
                if(isFirstSelect){
                    requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_start_month).text = startDate!!.getDateStringForFilterParasByCalendar()
                    isFirstSelect = false
                }else{
                    isFirstSelect = true
                    requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_end_month).text = startDate!!.getDateStringForFilterParasByCalendar()
                }
            }

            override fun onDateRangeSelected(startDate:Calendar, endDate: Calendar) {
                // A completed range updates the strings and the calendars together, then
                // redisplays both labels and reapplies the selection on the calendar view.
                this@DatePickerForFilterDialogFragment.startDate = startDate!!.getDateStringForFilterParasByCalendar()
                this@DatePickerForFilterDialogFragment.endDate = endDate!!.getDateStringForFilterParasByCalendar()
                mStart = startDate
                mEnd = endDate
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_start_month).text = this@DatePickerForFilterDialogFragment.startDate
                requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_end_month).text = this@DatePickerForFilterDialogFragment.endDate
                requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(startDate,endDate)
            }
        })

        requireView().findViewById<Button>(com.evsavik.apple.R.id.calendar_reset).setOnClickListener {
            // Clears the calendar highlight and the stored range; the labels then show empty text.
            requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).resetAllSelectedViews()
            startDate =""
            endDate = ""
            mStart = null
            mEnd = null
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_start_month).text = startDate
            requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_end_month).text = endDate
        }

        requireView().findViewById<Button>(com.evsavik.apple.R.id.calendar_confirm).setOnClickListener {
            // Example: after Reset both strings are empty, so Confirm calls onCancel. After a
            // range is chosen, both strings and both calendars are set, and onDateSet receives
            // them.
            if((startDate.length > 0 && endDate.length > 0) && mStart != null && mEnd != null){
                listener?.onDateSet(startDate, endDate,mStart!!,mEnd!!)
                dismiss()
            }else {
                listener?.onCancel()
                dismiss()
            }

        }
    }

    /**
     * Applies two date strings as if the user had picked that range. Both strings must parse
     * through getBookDateCalendar to a non-null Calendar for the !! to pass. Calling this before
     * the view exists makes requireView throw IllegalStateException.
     */
    fun setDate(startStr: String,endStr: String){
        val startDate = getBookDateCalendar(startStr)
        val endDate = getBookDateCalendar(endStr)

        this@DatePickerForFilterDialogFragment.startDate = startDate!!.getDateStringForFilterParasByCalendar()
        this@DatePickerForFilterDialogFragment.endDate = endDate!!.getDateStringForFilterParasByCalendar()
        mStart = startDate
        mEnd = endDate
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_start_month).text = this@DatePickerForFilterDialogFragment.startDate
        requireView().findViewById<TextView>(com.evsavik.apple.R.id.filter_end_month).text = this@DatePickerForFilterDialogFragment.endDate
        requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setSelectedDateRange(startDate,endDate)
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }
}
