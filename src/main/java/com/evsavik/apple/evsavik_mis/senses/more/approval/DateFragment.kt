/*
 * Lets the user pick a date range from a week, month or year preset, or from a custom dialog, and
 * publishes the range through companion fields and a host callback. The hosting context must
 * implement DateFragmentListener, which onAttach casts to. Each preset click runs clearAllSelect,
 * highlights one row, writes selectedDateStart and selectedDateEnd, sets isChanged and calls
 * dateSelected. The custom row opens DatePickDialogFragment instead, and its range arrives in
 * onTimeSet. Every onResume resets the selection to the year preset.
 */
package com.evsavik.apple.evsavik_mis.senses.more.approval

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.dialog.DatePickDialogFragment
import com.evsavik.apple.evsavik_mis.extension.getCurrentDateString
import com.evsavik.apple.evsavik_mis.extension.getCurrentDateToMonth
import com.evsavik.apple.evsavik_mis.extension.getCurrentDateToWeek
import com.evsavik.apple.evsavik_mis.extension.getCurrentDateToYear
import com.evsavik.apple.evsavik_mis.extension.getDateReadalbeStringByCalendar

import kotlinx.android.synthetic.main.fragment_date.view.*

import java.util.Calendar

class DateFragment : Fragment(), DatePickDialogFragment.OnTimeDialogListener {

    /**
     * Shared across every instance and readable without one; the start value is overwritten by
     * setDefaultCondtions on each resume, and the end value is computed when the companion object
     * is first initialised.
     */
    companion object {
        var selectedDateStart: String = "20150101"
        var selectedDateEnd: String = getCurrentDateString()
        var isChanged: Boolean = false
    }

    /**
     * Receives the custom range: stores both strings as given and shows the two Calendars,
     * formatted by getDateReadalbeStringByCalendar and joined by a dash, in custom_tv; requireView
     * throws if there is no view.
     */
    override fun onTimeSet(
        startDate: String,
        endDate: String,
        start: Calendar,
        end: Calendar
    ) {
        selectedDateStart = startDate
        selectedDateEnd = endDate
        val startString: String = getDateReadalbeStringByCalendar(start)
        val endString: String = getDateReadalbeStringByCalendar(end)
        requireView().custom_tv.text = "$startString - $endString"
    }

    private var dateFragmentListner: DateFragmentListener? = null
    private val TAG = DateFragment::class.java.simpleName
    /**
     * Throws ClassCastException if the hosting context does not implement DateFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        dateFragmentListner = context as DateFragmentListener
    }

    /**
     * Runs after onViewCreated, so the year preset replaces whatever was chosen before the
     * fragment paused, and the host receives dateSelected again.
     */
    override fun onResume() {
        super.onResume()
        setDefaultCondtions()
        Log.d(TAG, "Date is onResume")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Start with no row highlighted; onResume then applies the year preset.
        clearAllSelect()

        // Cancel tells the host to clear, drops highlights, restores the custom label and marks
        // the range unchanged; selectedDateStart and selectedDateEnd keep their last values.
        requireView().time_cancel.setOnClickListener {
            dateFragmentListner?.dateClear()
            clearAllSelect()
            requireView().custom_tv.text =
                context!!.resources.getString(R.string.custom_date)
            isChanged = false
            dateFragmentListner?.dateSelected()
        }
        // Confirm only forwards to the host, since the range already sits in the companion fields.
        requireView().time_confirm.setOnClickListener {
            dateFragmentListner?.dateSubmit()
        }
        requireView().week.setOnClickListener {
            clearAllSelect()
            requireView().week_iv.visibility = View.VISIBLE
            requireView().week_tv.setTextColor(Color.WHITE)

            // The range runs from getCurrentDateToWeek up to getCurrentDateString; the month and
            // year rows below follow the same steps with their own start helper.
            selectedDateStart = getCurrentDateToWeek()
            selectedDateEnd = getCurrentDateString()

            isChanged = true

            // Resetting the label removes any custom range text that onTimeSet wrote earlier.
            requireView().custom_tv.text =
                context!!.resources.getString(R.string.custom_date)

            dateFragmentListner?.dateSelected()
        }
        requireView().month.setOnClickListener {
            clearAllSelect()
            requireView().month_iv.visibility = View.VISIBLE
            requireView().month_tv.setTextColor(Color.WHITE)

            selectedDateStart = getCurrentDateToMonth()
            selectedDateEnd = getCurrentDateString()

            requireView().custom_tv.text =
                context!!.resources.getString(R.string.custom_date)

            isChanged = true

            dateFragmentListner?.dateSelected()
        }
        requireView().year.setOnClickListener {
            clearAllSelect()
            requireView().year_iv.visibility = View.VISIBLE
            requireView().year_textview.setTextColor(Color.WHITE)

            selectedDateStart = getCurrentDateToYear()
            selectedDateEnd = getCurrentDateString()

            requireView().custom_tv.text =
                context!!.resources.getString(R.string.custom_date)

            isChanged = true

            dateFragmentListner?.dateSelected()
        }
        // dateSelected fires before the dialog returns, so at that moment the companion fields
        // still hold the previous range; onTimeSet updates them later without calling dateSelected
        // again.
        requireView().choosemonth.setOnClickListener {
            clearAllSelect()
            requireView().custom_iv.visibility = View.VISIBLE
            requireView().custom_tv.setTextColor(Color.WHITE)

            isChanged = true

            dateFragmentListner?.dateSelected()

            val datePickDialogFragment = DatePickDialogFragment()
            datePickDialogFragment.show(
                (this.childFragmentManager),
                "DatePickDialogFragment"
            )
        }


    }

    /**
     * The year preset is the default: the same steps as a year click, including isChanged set to
     * true.
     */
    private fun setDefaultCondtions() {
        clearAllSelect()
        requireView().year_iv.visibility = View.VISIBLE
        requireView().year_textview.setTextColor(Color.WHITE)

        selectedDateStart = getCurrentDateToYear()
        selectedDateEnd = getCurrentDateString()

        requireView().custom_tv.text =
            context!!.resources.getString(R.string.custom_date)

        isChanged = true

        dateFragmentListner?.dateSelected()
    }

    /**
     * Hides all four check icons and sets all four labels to the same non-selected colour; every
     * caller then highlights at most one row.
     */
    private fun clearAllSelect() {
        requireView().week_iv.visibility = View.GONE
        requireView().month_iv.visibility = View.GONE
        requireView().year_iv.visibility = View.GONE
        requireView().custom_iv.visibility = View.GONE

        requireView().week_tv.setTextColor(Color.parseColor("#88FFFFFF"))
        requireView().month_tv.setTextColor(Color.parseColor("#88FFFFFF"))
        requireView().year_textview.setTextColor(Color.parseColor("#88FFFFFF"))
        requireView().custom_tv.setTextColor(Color.parseColor("#88FFFFFF"))
    }

    /**
     * Dropping the host reference turns the later ?. notifications into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        dateFragmentListner = null
    }

    /**
     * Implemented by the host: dateSelected on each selection change, dateSubmit on confirm,
     * dateClear on cancel.
     */
    interface DateFragmentListener {
        fun dateSelected()
        fun dateSubmit()
        fun dateClear()
    }
}
