package com.evsavik.apple.evsavik_mis.senses.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricMemberList

/**
 * Lists EricUser entries in a RecyclerView through a Groupie GroupAdapter, with one EricMemberList
 * item per user. setData builds the adapter and must be called before the view is created, because
 * onViewCreated attaches that adapter. setData returns the fragment itself so that it can be
 * chained onto construction.
 */
class ReadListFragment : Fragment() {

    /**
     * Assigned in setData; onViewCreated uses an empty adapter if setData has not run.
     */
    private lateinit var adapter: GroupAdapter<ViewHolder>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_read_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.rv_list)
        if (!::adapter.isInitialized) adapter = GroupAdapter()
        rv.adapter = adapter
    }

    /**
     * Each call replaces the adapter with a new one holding only the given users, and the context
     * is passed to every item.
     */
    fun setData(context: Context, list: List<EricUser>): ReadListFragment {
        adapter = GroupAdapter()
        list.forEach {
            adapter.add(EricMemberList(it, context))
        }
        return this
    }

}
