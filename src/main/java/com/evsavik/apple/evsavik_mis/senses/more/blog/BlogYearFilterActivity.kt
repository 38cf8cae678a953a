/*
 * Hosts the yearly blog history as pages of a ViewPager, with a linked tab bar and a custom action
 * bar title. onCreate sets the layout, attaches BlogPageviewAdapter, selects a starting page,
 * links the tabs and sets the page animation, and only then fills the action bar. Back, home and
 * up all close the screen through onBackPressed.
 */
package com.evsavik.apple.evsavik_mis.senses.more.blog

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.BlogPageviewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import kotlinx.android.synthetic.main.activity_blog_year_filter.*

class BlogYearFilterActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_year_filter)
        val manager = supportFragmentManager
        blog_year_viewpager.adapter = BlogPageviewAdapter(manager)
        // Opens on the page at index 3, the fourth page; ViewPager clamps the index to the last
        // page if there are fewer pages.
        blog_year_viewpager.currentItem = 3

        // The tabs take their labels and selection from the pager, so this runs after the adapter
        // is set.
        blog_year_tabbar1.setupWithViewPager(blog_year_viewpager)

        // Passing true makes ViewPager draw the pages in reverse order while the transform
        // animates.
        blog_year_viewpager.setPageTransformer(true, ZoomOutPageTransformer())

        initialAppBar()
    }

    private fun initialAppBar() {
        // Only the custom view is shown, so the default title is hidden and the heading comes from
        // abs_layout.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0F
        // tvTitle can only be found after setCustomView has inflated abs_layout into the action
        // bar.
        val mTitle = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        mTitle.text = resources.getString(R.string.evsavik_history_blog)
    }

    /* navigation bar button*/
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish() closes the screen even when super only popped a back-stack entry.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow follows the same path as back.
        onBackPressed()
        return true
    }
}
