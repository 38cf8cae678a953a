/*
 * Shows the blog posts published between two dates passed in the starting Intent, and opens a
 * detail screen for a tapped post. onCreate reads the month title and the start and end dates,
 * sets up the toolbar, and binds an empty GroupAdapter. onResume then calls fetchBlogList, which
 * sends an asynchronous GET and, on a list reply, replaces blogList before calling updateUI.
 * updateUI switches to the main thread and rebuilds the adapter from blogList, so the dates must
 * be read before the first fetch. Back, home and up navigation all end in onBackPressed, which
 * finishes the activity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.blog

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.BLOG_HISTORY_END
import com.evsavik.apple.evsavik_mis.extension.BLOG_HISTORY_START
import com.evsavik.apple.evsavik_mis.extension.BLOG_HISTORY_YEAR_MONTH
import com.evsavik.apple.evsavik_mis.extension.BLOG_INDEX
import com.evsavik.apple.evsavik_mis.extension.BLOG_PPID
import com.evsavik.apple.evsavik_mis.extension.BLOG_SIZE
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogListData
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogContentItem
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogHeaderItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class BlogMonthlyActivity : BasicActivity() {

    private val TAG = BlogMonthlyActivity::class.java.simpleName
    /**
     * The client is taken once, when the activity is constructed, and every fetch shares it.
     */
    private val client = ServerApi.getEvsavikHttpClient()
    /**
     * Both dates stay "" if their extras are missing, and are then sent as empty query values.
     */
    private var publishDateStart = ""
    private var publishDateEnd = ""
    private var monthTitle = ""
    /**
     * Holds the last list that parsed. It is written on the OkHttp callback thread and read inside
     * the Runnable that updateUI posts.
     */
    private var blogList: MutableList<BlogListData> = ArrayList()
    /**
     * This is lateinit and set in onCreate, so the fetch and click callbacks must not run before
     * onCreate.
     */
    private lateinit var groupAdapter : GroupAdapter<ViewHolder>


    /*----------------------------------------- Android LifeCycle ------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_list)
        // Each extra is applied only when present; otherwise the field keeps its empty default.
        intent?.getStringExtra(BLOG_HISTORY_YEAR_MONTH)?.let { monthTitle = it }
        intent?.getStringExtra(BLOG_HISTORY_START)?.let { publishDateStart = it }
        intent?.getStringExtra(BLOG_HISTORY_END)?.let { publishDateEnd = it }

        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val blogText = resources.getString(R.string.blog)
        // For example, monthTitle "2018.03" is joined directly to the blog string, with no
        // separator added.
        supportActionBar?.title = "$monthTitle$blogText"

        groupAdapter = GroupAdapter()
        findViewById<RecyclerView>(com.evsavik.apple.R.id.blog_list_recyclerview).apply {
            adapter = groupAdapter
        }

        groupAdapter.setOnItemClickListener(object: OnItemClickListener {
            override fun onItemClick(item: Item<ViewHolder>, view: View) {

                // Header and content rows send the same three extras. Only these two item types
                // are handled, and a tap on any other item does nothing.
                when(item) {
                    is BlogHeaderItem -> {
                        val dataPack = item.item
                        val adapterCount = groupAdapter.itemCount
                        // Adapter positions start at 0, so the index passed on starts at 1: the
                        // header at position 0 gives 1, and the third row gives 3. After updateUI
                        // the item count equals the size of blogList.
                        val position = groupAdapter.getAdapterPosition(item)+1
                        val intent = Intent(this@BlogMonthlyActivity, BlogDetailActivity::class.java)
                        intent.putExtra(BLOG_INDEX, position)
                        intent.putExtra(BLOG_SIZE, adapterCount)
                        intent.putExtra(BLOG_PPID, dataPack.PP_ID)
                        startActivity(intent)
                    }

                    is BlogContentItem -> {
                        val dataPack = item.item
                        val adapterCount = groupAdapter.itemCount
                        val position = groupAdapter.getAdapterPosition(item)+1
                        val intent = Intent(this@BlogMonthlyActivity, BlogDetailActivity::class.java)
                        intent.putExtra(BLOG_INDEX, position)
                        intent.putExtra(BLOG_SIZE, adapterCount)
                        intent.putExtra(BLOG_PPID, dataPack.PP_ID)
                        startActivity(intent)
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the list every time the screen resumes,
        // for example on return from BlogDetailActivity.
        fetchBlogList()
    }

    /*-----------------------------------------  Helper ------------------------------------------------*/
    private fun fetchBlogList() {
        // With start "20180301" and end "20180331" this builds
        // /api/Paper?PublishDate_S=20180301&PublishDate_E=20180331&returnJSON=true after
        // YAMANIAPI, with the values appended as they are.
        val url = YAMANIAPI
                    .plus("/api/Paper?PublishDate_S=")
                    .plus(publishDateStart)
                    .plus("&PublishDate_E=")
                    .plus(publishDateEnd)
                    .plus("&returnJSON=true")

        val request = urlGetRequestBuilder(url)
        // enqueue runs the call off the main thread and delivers these callbacks there too, which
        // is why updateUI posts its work to the UI thread.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failed call is only logged; blogList and the rows on screen stay unchanged.
                e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
                val responseText = response.getResponseBodyString()!!
                val gson = GsonBuilder().create()

                // Only a body that starts with '[' is parsed as a list. Any other body leaves
                // blogList as it was and redraws it. An empty body is treated the same way.
                if(responseText.startsWith('[')) {
                    // The whole reply is parsed as an array of BlogListData. clear followed by
                    // addAll keeps the same list object that updateUI reads.
                    val fetchedList = gson.fromJson(responseText, Array<BlogListData>::class.java).toList()
                    blogList.clear()
                    blogList.addAll(fetchedList)
                    updateUI()
                } else {
                    updateUI()
                }
            }
        })
    }

    // The first entry of blogList is shown as the header
    private fun updateUI() {
        // Adapter changes must happen on the main thread. Clearing first means each call rebuilds
        // every row, so repeated fetches do not duplicate rows.
        runOnUiThread(object: Runnable {
            override fun run() {
                groupAdapter.clear()
                if(blogList.isNotEmpty()) {
                    // The header is read without removing it, so blogList stays whole across
                    // redraws.
                    val headerItem = blogList.first()
                    val url = headerItem.pictureFile_Main
                    if(isValidContextForGlide(this@BlogMonthlyActivity)) {
                        Glide.with(this@BlogMonthlyActivity)
                                .load(url)
                                .error(R.drawable.placeholder)
                    }
                    // The header always goes in first, at adapter position 0, and the click
                    // handler's index depends on that.
                    groupAdapter.add(BlogHeaderItem(headerItem))
                    if(blogList.isNotEmpty()) {
                        // drop(1) returns a new list of the remaining entries, so a list with one
                        // entry adds no content rows.
                        blogList.drop(1).forEach { data ->
                            groupAdapter.add(BlogContentItem(data, this@BlogMonthlyActivity))
                        }
                    }
                }
            }
        })

    }


    /* navigation bar button*/
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The action bar's home arrow is handled like back; any other item goes to the default
        // handling.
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
        // finish() closes the activity even when super only popped a back-stack entry.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation takes the same path as back, so the screen closes instead of going to a
        // parent activity.
        onBackPressed()
        return true
    }

}
