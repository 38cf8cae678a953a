/*
 * Shows the sort options as a list, marking the one equal to currentSortType as selected. The host
 * sets currentSortType before the view is built. It survives recreation through the saved-state
 * bundle. Each item reports its choice straight to the hosting activity, which must implement the
 * item's selection listener.
 */
package com.evsavik.apple.evsavik_mis.senses.more.ceo_mail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.view_holder.ceo_mail.CeoAnonymousSortItem

import kotlinx.android.synthetic.main.fragment_ceo_anonymous_sort_list.view.*

class CeoAnonymousSortListFragment : DialogFragment() {


    //setter
    lateinit var currentSortType: String


    //mutable
    private lateinit var sortTypeAdapter: GroupAdapter<ViewHolder>

    //lifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the host's setter is not called again, so the saved value is the only
        // source.
        savedInstanceState?.getString("currentSortType")?.let { currentSortType = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because a lateinit read before assignment would throw.
        if (::currentSortType.isInitialized) outState.putString("currentSortType", currentSortType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ceo_anonymous_sort_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListView()
    }

    private fun initListView() {
        sortTypeAdapter = GroupAdapter()
        requireView().rv_list.adapter = sortTypeAdapter

        resources.getStringArray(R.array.ceo_mailbox_optionals).forEach { type ->
            val item =
                CeoAnonymousSortItem(activity as CeoAnonymousSortItem.ItemSelectedListener, type)

            // An exact string match against the array entry, so at most one item is marked when
            // the entries differ.
            if (currentSortType == type) item.selected = true

            sortTypeAdapter.add(item)
        }
    }


}
