/*
 * Shows a swipeable pager of pages from WarefarePageviewAdapter, with a tab strip bound to the
 * pager and a zoom-out transition between pages. It sits under a custom action bar whose title
 * comes from resources, and the up and back actions both close the screen.
 */
package com.evsavik.apple.evsavik_mis.senses.more.staff_discount

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.WarefarePageviewAdapter
import com.evsavik.apple.evsavik_mis.animation.ZoomOutPageTransformer
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_warefare.*

class WarefareActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warefare)


        with(warefare_viewpager) {
            // Giving the adapter supportFragmentManager means its pages are fragments hosted by
            // this activity; setupWithViewPager below then builds the tabs from this adapter's
            // pages.
            adapter = WarefarePageviewAdapter(supportFragmentManager, this@WarefareActivity)
        }
        warefare_tabbar1.setupWithViewPager(warefare_viewpager)
        // Passing true asks ViewPager to draw pages in reverse order, from last to first, while
        // the transformer scales and fades them.
        warefare_viewpager.setPageTransformer(true, ZoomOutPageTransformer())

        initialAppBar()

    }

    /*
      Initialise custom ActionBar
       */
    private fun initialAppBar() {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            // Zero elevation removes the action bar's shadow.
            this.elevation = 0F
        }

        // tvTitle belongs to abs_layout, which only exists once setCustomView above has inflated
        // it, so this line has to come after the apply block.
        tvTitle.text = resources.getString(R.string.warefare)
    }

    /*
     Go back when clicking the home button on ActionBar
      */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item may be null; only the home id is handled here, and anything else falls through to
        // the superclass.
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish() runs after the default back handling, so the activity is closed either way.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses onBackPressed, so it behaves exactly like the back key.
        onBackPressed()
        return true
    }
}
