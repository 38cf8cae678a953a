/*
 * Shows three task pages in a tabbed, swipeable pager and loads a page's data when its tab is
 * selected. onViewCreated builds the adapter and links the tab bar to the pager. The tab listener
 * then records the selected index in _position, which init() later uses to reload the page the
 * user last picked. onResume reads one-shot flags from arguments to open page 1, and removes each
 * flag so it takes effect only once.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.TaskPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.extension.CANCEL_PROJECT
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_JOB
import kotlinx.android.synthetic.main.fragment_task.view.*

class TaskFragment : Fragment() {

    // Index of the last tab the user selected. It stays 0 until a tab is picked, so init() reloads
    // the progress page by default.
    private var _position : Int = 0
    // Both the tab listener and init() call through this instance to reach the page fragments.
    // Reading it before onViewCreated throws, because it is lateinit.
    lateinit var _taskPageViewAdapter : TaskPageViewAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_task, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // childFragmentManager nests the page fragments inside this fragment's lifecycle.
        _taskPageViewAdapter = TaskPageViewAdapter(childFragmentManager, context!!)
        requireView().task_viewpager.adapter = _taskPageViewAdapter
        // Builds the tabs from the adapter's pages and keeps tab selection and the pager position
        // in step.
        requireView().task_tabbar.setupWithViewPager(requireView().task_viewpager)
        requireView().task_viewpager.setPageTransformer(true, ZoomOutPageTransformer())
        requireView().task_tabbar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Positions 0, 1 and 2 map to progress, management and KPI. Any other position is
                // ignored and leaves _position unchanged.
                when (tab!!.position){
                    0->{
                        _position = tab.position
                        _taskPageViewAdapter._myProgress.fetchMyProgress()
                    }

                    1->{
                        _position = tab.position
                        _taskPageViewAdapter._myManagement.fetchMyManagement()
                    }
                    2->{
                        _position = tab.position
                        _taskPageViewAdapter._myKPIFragment.fetchMyKpiYearScope()
                    }
                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        arguments?.apply {
            // The flag is removed once handled, so a later resume does not jump to page 1 again.
            if(getBoolean(FROM_ADD_JOB,false)){
                requireView().task_viewpager.currentItem = 1
                remove(FROM_ADD_JOB)
            }else if(getBoolean(CANCEL_PROJECT,false)){
                // A fresh adapter gets setBundle() before it is attached, so the rebuilt pages see
                // that state, and then page 1 is shown.
                val taskAdapter = TaskPageViewAdapter(childFragmentManager, context!!)
                taskAdapter.setBundle()
                requireView().task_viewpager.adapter = taskAdapter
                requireView().task_viewpager.currentItem = 1
                remove(CANCEL_PROJECT)
            }
        }
    }

    // Reloads the page for the last selected tab. For example, after tab 2 was picked, this calls
    // fetchMyKpiYearScope().
    fun init(){
        when(_position){
            0 -> _taskPageViewAdapter._myProgress.fetchMyProgress()
            1 -> _taskPageViewAdapter._myManagement.fetchMyManagement()
            2 -> _taskPageViewAdapter._myKPIFragment.fetchMyKpiYearScope()
        }
    }

}
