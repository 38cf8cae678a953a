/*
 * Lists blog papers published between a fixed start bound and today's date. Each resume requests
 * the list from the server. The OkHttp callback parses the body as a Gson array only when it
 * starts with '[', then replaces the contents of blogList. updateUI then rebuilds the Groupie
 * adapter on the UI thread: the first paper becomes the header and the rest become content rows.
 * Tapping any row opens BlogDetailActivity with the row's 1-based position, the total row count
 * and the paper's PP_ID, and the menu's year item opens BlogYearFilterActivity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.blog

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.BLOG_INDEX
import com.evsavik.apple.evsavik_mis.extension.BLOG_PPID
import com.evsavik.apple.evsavik_mis.extension.BLOG_SIZE
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.helper.TimeUtil
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogListData
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogContentItem
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogHeaderItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class BlogListActivity : BasicActivity() {
    private val TAG = BlogListActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * Both bounds use the yyyyMMdd form and are sent as PublishDate_S and PublishDate_E. The end
     * bound is computed once, when the activity is constructed, so it keeps that day for as long
     * as the instance lives.
     */
    private var publishDateStart = "19990101"
    private var publishDateEnd = TimeUtil.getTodayString("yyyyMMdd")
    private var dataYear = "2018"
    /**
     * The network callback writes blogList and updateUI reads it. After updateUI has run, the list
     * no longer holds the header paper, because updateUI removes it.
     */
    private var blogList : MutableList<BlogListData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.evsavik_blog)

        groupAdapter = GroupAdapter()
        findViewById<RecyclerView>(com.evsavik.apple.R.id.blog_list_recyclerview).adapter = groupAdapter

        // Header rows and content rows send identical extras; only the type of the clicked item
        // differs.
        groupAdapter.setOnItemClickListener { item, _ ->

            when (item) {
                is BlogHeaderItem -> {
                    val blogListData = item.item
                    // itemCount includes the header row. With 10 papers there are 10 rows, and
                    // tapping the third row (adapter position 2) sends BLOG_INDEX 3 and BLOG_SIZE
                    // 10, which the detail screen shows as "3/10".
                    val itemSize = groupAdapter.itemCount
                    val clickPosition = groupAdapter.getAdapterPosition(item) + 1
                    val intent = Intent(this, BlogDetailActivity::class.java)
                    intent.putExtra(BLOG_INDEX, clickPosition)
                    intent.putExtra(BLOG_SIZE, itemSize)
                    intent.putExtra(BLOG_PPID, blogListData.PP_ID)
                    startActivity(intent)
                }
                is BlogContentItem -> {
                    val blogData = item.item
                    val itemSize = groupAdapter.itemCount
                    val clickPosition = groupAdapter.getAdapterPosition(item) + 1
                    val intent = Intent(this, BlogDetailActivity::class.java)
                    intent.putExtra(BLOG_INDEX, clickPosition)
                    intent.putExtra(BLOG_SIZE, itemSize)
                    intent.putExtra(BLOG_PPID, blogData.PP_ID)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is refetched on every resume, including when returning from the detail or year
        // screens.
        fetchBlogList()
    }

    private fun fetchBlogList() {
        // Both date bounds and returnJSON=true travel as query parameters on a plain GET.
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Paper?PublishDate_S=$publishDateStart&PublishDate_E=$publishDateEnd&returnJSON=true")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                // A body that does not start with '[' leaves blogList as it was, but updateUI is
                // still called.
                if (responseString!!.startsWith('[')) {
                    val list = gson.fromJson(responseString, Array<BlogListData>::class.java).toList()
                    // Clearing before addAll makes each fetch replace the stored papers rather
                    // than add to them.
                    blogList.clear()
                    blogList.addAll(list)
                    updateUI()
                } else {
                    updateUI()
                }
            }
        })
    }

    private fun updateUI() {

        // UI changes on Main thread
        runOnUiThread() {
            // Clearing first means the adapter only ever shows the rows built in this pass.
            groupAdapter.clear()

            if (blogList.isNotEmpty()) {
                // removeAt(0) takes the first paper out of blogList itself, so the loop below adds
                // only the remaining papers. The next successful fetch refills the list.
                val headerData = blogList.removeAt(0)
                val headerPic = headerData.pictureFile_Main
                // The Glide request is built only when isValidContextForGlide returns true; the
                // header row is added either way.
                if (this.isValidContextForGlide()) {
                    Glide.with(this@BlogListActivity).load(headerPic).error(R.drawable.placeholder)
                }
                groupAdapter.add(BlogHeaderItem(headerData))

                // With a single paper, only the header row is shown.
                if (blogList.isNotEmpty()) {
                    blogList.forEach { data ->
                        groupAdapter.add(BlogContentItem(data, this))
                    }

                }
            }

        }
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0F

        val text = findViewById<AppCompatTextView>(com.evsavik.apple.R.id.tvTitle)
        text.text = resources.getString(R.string.evsavik_blog)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The inflated blog_menu provides the blog_year item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.blog_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.blog_year -> {
                // The year filter screen is started without extras, and this activity reads no
                // result from it.
                val intent = Intent(this, BlogYearFilterActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar Up arrow takes the same path as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
