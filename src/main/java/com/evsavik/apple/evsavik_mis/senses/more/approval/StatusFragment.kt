/*
 * Lets the user filter by approval status (Approve, Reject or all) and exposes the choice through
 * companion fields and a host callback. The hosting context must implement StatusFragmentListener,
 * which onAttach casts to. Each row click runs clearAllSelect, highlights one row, sets
 * statusSelected and isChanged, then calls statusSelected on the host; an empty statusSelected
 * stands for the all row. Every onResume restores the all row.
 */
package com.evsavik.apple.evsavik_mis.senses.more.approval

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.evsavik.apple.R

class StatusFragment : Fragment() {

    /**
     * Shared across instances; statusSelected is empty both for the all row and after cancel, and
     * isChanged tells them apart: the all-row click sets it true, cancel sets it false, and
     * onResume leaves it as it was.
     */
    companion object {
        var statusSelected: String =""
        var isChanged:Boolean = false
    }

    private var statusFragmentListener: StatusFragmentListener? = null
    private val TAG = StatusFragment::class.java.simpleName
    /**
     * Values written to statusSelected by the accept and decline rows.
     */
    private val approve = "Approve"
    private val reject = "Reject"

    /**
     * Throws ClassCastException if the hosting context does not implement StatusFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        statusFragmentListener = context as StatusFragmentListener
    }

    /**
     * Runs on every resume, discarding an Approve or Reject choice in favour of the all row and
     * notifying the host.
     */
    override fun onResume() {
        super.onResume()
        clearAllSelect()
        setDefaultConditions()
        Log.d(TAG, "Status is onResume")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.evsavik.apple.evsavik_mis.R.layout.fragment_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Cancel calls statusClear first, then statusSelected after emptying the selection,
        // leaving no row highlighted.
        requireView().findViewById<Button>(R.id.status_cancel).setOnClickListener {
            statusFragmentListener?.statusClear()
            clearAllSelect()
            statusSelected = ""
            isChanged = false
            statusFragmentListener?.statusSelected()
        }
        requireView().findViewById<Button>(R.id.status_confirm).setOnClickListener {
            statusFragmentListener?.statusSubmit()
        }
        // The accept icon and label are highlighted after clearAllSelect, so only this row stays
        // marked.
        requireView().findViewById<ConstraintLayout>(R.id.accept).setOnClickListener {
            clearAllSelect()
            isChanged = true
            statusSelected = approve
            requireView().findViewById<ImageView>(R.id.accept_iv).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.accept_tv).setTextColor(Color.WHITE)
            statusFragmentListener?.statusSelected()
        }
        requireView().findViewById<ConstraintLayout>(R.id.decline).setOnClickListener {
            clearAllSelect()
            isChanged = true
            statusSelected = reject
            requireView().findViewById<ImageView>(R.id.decline_iv).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.decline_tv).setTextColor(Color.WHITE)
            statusFragmentListener?.statusSelected()
        }
        // setDefaultConditions already calls statusSelected, so this click notifies the host
        // twice, the second time after isChanged is true.
        requireView().findViewById<ConstraintLayout>(R.id.select_all).setOnClickListener {
            clearAllSelect()
            setDefaultConditions()
            isChanged = true
            statusFragmentListener?.statusSelected()
        }
    }

    /**
     * Hides the three check icons and sets the three labels to the same non-selected colour.
     */
    private fun clearAllSelect() {
        requireView().findViewById<ImageView>(R.id.decline_iv).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.accept_iv).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.select_all_iv).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.decline_tv).setTextColor(Color.parseColor("#88FFFFFF"))
        requireView().findViewById<TextView>(R.id.accept_tv).setTextColor(Color.parseColor("#88FFFFFF"))
        requireView().findViewById<TextView>(R.id.select_all_tv).setTextColor(Color.parseColor("#88FFFFFF"))
    }

    /**
     * Empties statusSelected and highlights the all row; isChanged is left untouched.
     */
    private fun setDefaultConditions(){
        statusSelected = ""
        requireView().findViewById<ImageView>(R.id.select_all_iv).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.select_all_tv).setTextColor(Color.WHITE)
        statusFragmentListener?.statusSelected()
    }

    /**
     * Clearing the reference turns the later ?. notifications into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        statusFragmentListener = null
    }

    /**
     * Implemented by the host: statusSelected fires on every change, statusSubmit on confirm and
     * statusClear on cancel.
     */
    interface StatusFragmentListener {
        fun statusSelected()
        fun statusSubmit()
        fun statusClear()
    }
}
