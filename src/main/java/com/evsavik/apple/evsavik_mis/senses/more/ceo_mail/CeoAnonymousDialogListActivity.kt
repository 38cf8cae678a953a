/*
 * Hosts a ChatFragment set to the anonymous room type and lets the user re-sort it with options
 * from the ceo_mailbox_optionals string array. currentSortType is the shared state. It starts at
 * the array's first entry and is handed to a CeoAnonymousSortListFragment shown in
 * ly_ceo_sort_area. That fragment's items call back onCeoSortItemSelected on this activity, which
 * stores the title, removes the sort list and calls chatFragment.sortBy.
 */
package com.evsavik.apple.evsavik_mis.senses.more.ceo_mail

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBar

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.model.view_holder.ceo_mail.CeoAnonymousSortItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.ChatFragment

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_ceo_anonymous_dialog_list.*

class CeoAnonymousDialogListActivity : BasicActivity(),
    CeoAnonymousSortItem.ItemSelectedListener {

    //mutable
    private var chatFragment: ChatFragment = ChatFragment().apply { charRoomType = ChatRoomType.Anonymous }
    private lateinit var currentSortType: String

    private lateinit var sortFragment: CeoAnonymousSortListFragment


    //lifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceo_anonymous_dialog_list)

        // Defaults to the first option so the sort list always has a value to mark, since the
        // fragment reads it without a null check.
        currentSortType = resources.getStringArray(R.array.ceo_mailbox_optionals)[0]

        initToolBar()
        initChatFragment()
    }

    fun initToolBar() {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
            initBarTitleView()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the activity, but the superclass result is still returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun initBarTitleView() {
        tvTitle.setText(R.string.ceo_mailbox_1)
        tvTitle.setOnClickListener {
        }
    }



    //callBack
    override fun onCeoSortItemSelected(title: String) {
        // Stored before hiding so the next sort list opened marks this choice as selected.
        currentSortType = title
        hideSortFragment()

        chatFragment.sortBy(currentSortType)
    }

    private fun showSortFragment() {
        val containerView = ly_ceo_sort_area
        containerView.visibility = View.VISIBLE

        // A new fragment is built each time, and replace keeps at most one sort list in the
        // container.
        sortFragment = CeoAnonymousSortListFragment()
        sortFragment.currentSortType = currentSortType
        supportFragmentManager.beginTransaction().replace(R.id.ly_ceo_sort_area, sortFragment)
            .commitAllowingStateLoss()

    }

    private fun hideSortFragment() {
        val containerView = ly_ceo_sort_area
        containerView.visibility = View.GONE

        // Needs showSortFragment to have run first; otherwise the lateinit sortFragment throws
        // UninitializedPropertyAccessException.
        supportFragmentManager.beginTransaction().remove(sortFragment).commitAllowingStateLoss()

    }


    private fun initChatFragment() {
        // Uses add rather than replace, placing the chat list once in its own container, separate
        // from the sort area.
        supportFragmentManager.beginTransaction()
            .add(R.id.ly_fragment_container, chatFragment)
            .commitAllowingStateLoss()
    }

}
