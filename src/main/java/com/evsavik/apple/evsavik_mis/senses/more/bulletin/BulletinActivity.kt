/*
 * Shows bulletins as swipeable pages under a tab bar, with zoom-out page transitions and a custom
 * action bar title. Page content comes from BulletinPageViewAdapter, and the tabs are built from
 * it. When the second tab is selected, the adapter's previous-bulletins fragment fetches data, but
 * only while its _getDataBool flag is still false. The back button, the home arrow and the up
 * action all go through onBackPressed, which closes the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.bulletin

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar

import com.google.android.material.tabs.TabLayout
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.BulletinPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_bulletin.*

class BulletinActivity : BasicActivity() {
    // Kept as a field so the tab listener can reach the adapter's _previousFragment after onCreate
    // returns.
    lateinit var bulletinAdapter : BulletinPageViewAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulletin)
        bulletinAdapter = BulletinPageViewAdapter(supportFragmentManager,this)
        bulletin_viewpager.adapter = bulletinAdapter
        // Creates the tabs from the adapter's pages and keeps the tab selection and the current
        // page in sync.
        bulletin_tabbar1.setupWithViewPager(bulletin_viewpager)
        bulletin_viewpager.setPageTransformer(true, ZoomOutPageTransformer())
        // Must run after setContentView, because the title view it fills only exists once the
        // custom action bar view is set.
        initialAppBar()
        bulletin_tabbar1.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Throws a NullPointerException if the TabLayout passes a null tab.
                System.out.println(tab!!.position)
                // Tab positions start at zero, so 1 is the second tab.
                if (tab.position == 1){
                    // Load the previous bulletins only once, when their tab is first opened
                    if (!bulletinAdapter._previousFragment._getDataBool) {
                        bulletinAdapter._previousFragment.fetchLatestBulletin()
                    }
                }
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {

            }
        })
    }
    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0f)
        // tvTitle belongs to the abs_layout view attached on the line above, so this assignment
        // has to come after setCustomView.
        tvTitle.text = this.resources.getString(R.string.bulletin_title)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            // The home arrow is handled like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        } }
    // Calls finish() after the default back handling to end the activity.
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
