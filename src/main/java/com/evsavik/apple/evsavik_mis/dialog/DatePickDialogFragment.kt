/*
 * Lets the user pick a date range on a DateRangeCalendarView and passes it to the enclosing
 * DateFragment, both as formatted strings and as the raw Calendar objects. The listener is the
 * parent fragment, set in onAttach, so the dialog has to be shown as a child of that fragment for
 * parentFragment to be present. Only a complete range triggers the callback, after which the
 * dialog closes itself.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.archit.calendardaterangepicker.customviews.CalendarListener
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getDateStringByCalendar
import com.evsavik.apple.evsavik_mis.senses.more.approval.DateFragment

import java.util.Calendar

class DatePickDialogFragment : DialogFragment(){
    private var datePickupListener: OnTimeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The parent fragment is cast to DateFragment, which serves as the
            // OnTimeDialogListener here.
            datePickupListener = parentFragment as DateFragment
        } catch (ex: TypeCastException){
            ex.printStackTrace()
        }
    }

    interface OnTimeDialogListener {
        /**
         * Called when a date range has been picked, with the formatted dates and the calendars
         */
        fun onTimeSet(startDate: String, endDate: String, start: Calendar, end: Calendar)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.date_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<DateRangeCalendarView>(com.evsavik.apple.R.id.calendar).setCalendarListener(object:
            CalendarListener {
            // A single tap is ignored; nothing is reported until a second date completes the
            // range.
            override fun onFirstDateSelected(startDate: Calendar) {
            }

            override fun onDateRangeSelected(startDate:Calendar, endDate: Calendar) {
                // Both ends are formatted with getDateStringByCalendar. The original Calendar
                // values are passed along too, so the listener has the exact dates as well as the
                // display text.
                val startDateString = startDate!!.getDateStringByCalendar()
                val endDateString = endDate!!.getDateStringByCalendar()

                if (datePickupListener != null) {
                    datePickupListener?.onTimeSet(startDateString, endDateString,startDate, endDate)
                }
                dismiss()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        datePickupListener = null

    }
}
