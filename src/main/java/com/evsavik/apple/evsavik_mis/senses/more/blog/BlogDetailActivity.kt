/*
 * Shows one blog paper. The launching Intent supplies a position, a total count and a paper id,
 * and the toolbar title is built from the first two. Each resume fetches the paper from the
 * server. The OkHttp callback runs off the main thread and parses the body with Gson only when it
 * looks like a JSON object. The result, or null, goes to updateUI, which rebuilds the Groupie list
 * on the UI thread: one header followed by one item per context entry, while Glide loads the main
 * picture into the header image.
 */
package com.evsavik.apple.evsavik_mis.senses.more.blog

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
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
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogDetailData
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogContentListItem
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogDetailHeader
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class BlogDetailActivity : BasicActivity() {

    private val TAG = BlogDetailActivity::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * blogIndex and blogSize are used only for the toolbar title; ppId becomes the last path
     * segment of the request URL.
     */
    private var blogIndex = 0
    private var blogSize = 0
    private var ppId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_detail)

        // A missing extra or a null intent falls back to 0 or to an empty string, so the title
        // becomes "0/0".
        blogIndex = intent?.getIntExtra(BLOG_INDEX, 0) ?: 0
        blogSize = intent?.getIntExtra(BLOG_SIZE, 0) ?: 0
        ppId = intent?.getStringExtra(BLOG_PPID) ?: ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // For example, index 3 and size 10 show as "3/10".
        supportActionBar?.title = "$blogIndex/$blogSize"

        groupAdapter = GroupAdapter()
        // The adapter must be attached before the first fetch, because updateUI clears and fills
        // this same instance.
        findViewById<RecyclerView>(com.evsavik.apple.R.id.blog_list_recyclerview).adapter = groupAdapter
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes the content after returning to this screen, and
        // updateUI clears first, so items are never duplicated.
        fetchBlogDetail()
    }

    private fun fetchBlogDetail() {
        val request = urlGetRequestBuilder("$YAMANIAPI/api/Paper/$ppId?returnJSON=true")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
                val responseString = if (response.isSuccessful) response.getResponseBodyString() else { response.close(); null }
                val gson = GsonBuilder().create()
                // A body that does not start with '{' goes to updateUI(null), which only empties
                // the list.
                if (!responseString.isNullOrEmpty() && responseString[0] == '{') {
                    val data = try {
                        gson.fromJson<BlogDetailData>(responseString, BlogDetailData::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }
                    updateUI(data)
                } else {
                    updateUI(null)
                }
            }
        })
    }

    private fun updateUI(blogDetailData: BlogDetailData?) {
        // UI changes on Main thread
        runOnUiThread() {
            // Clearing first makes each response replace the previous list rather than append to
            // it.
            groupAdapter.clear()
            blogDetailData?.let {
                // When isValidContextForGlide returns false, the image load is skipped but the
                // list items are still added; a failed load shows the placeholder drawable.
                if (this.isValidContextForGlide()) {
                    Glide.with(this@BlogDetailActivity).load(it.pictureFile_Main).error(R.drawable.placeholder)
                        .into(findViewById<ImageView>(com.evsavik.apple.R.id.header_image))
                }
                groupAdapter.add(BlogDetailHeader(it))

                // A null or empty context list leaves the header as the only row.
                if (!it.context.isNullOrEmpty()) {
                    it.context?.forEach { content ->
                        groupAdapter.add(BlogContentListItem(content, this))
                    }

                }
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.home -> {
                onBackPressed()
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
