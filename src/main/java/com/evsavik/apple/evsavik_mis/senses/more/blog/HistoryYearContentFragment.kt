/*
 * Lists the months of one year that have blog posts, and opens BlogMonthlyActivity for a tapped
 * month with that month's first and last day. The year travels in the fragment arguments set by
 * newInstance and is read back in onAttach. onCreateView builds the adapter, onViewCreated binds
 * it and the click handler, and onResume fetches the month list. The reply is parsed on the OkHttp
 * thread and handed to updateUI, which rebuilds the rows on the UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.more.blog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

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
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogHistoryData
import com.evsavik.apple.evsavik_mis.model.view_holder.blog.BlogHistoryItem

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class HistoryYearContentFragment : Fragment() {
    /**
     * The year stays 0 unless arguments are present; it is read from them in onAttach.
     */
    private var year = 0


    private val TAG = HistoryYearContentFragment::class.java.simpleName

    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * This is a getter, so the client is requested from ServerApi on each access rather than kept
     * in a field.
     */
    private val client: OkHttpClient
        get() = ServerApi.getEvsavikHttpClient()

    companion object {
        private const val HISTORY_YEAR = "history_year"
        @JvmStatic
        fun newInstance(year: Int) =
                HistoryYearContentFragment().apply {
                    arguments = Bundle().apply {
                        putInt(HISTORY_YEAR, year)
                    }
                }
    }

    /*----------------------------------------- Android Lifecycle ------------------------------------------------*/
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // Falls back to 2018 only when the bundle lacks the key; with no bundle at all, year
            // stays 0.
            year = it.getInt(HISTORY_YEAR, 2018)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new adapter is made each time the view is created, so rows from an earlier view are
        // not carried over.
        groupAdapter = GroupAdapter()
        return inflater.inflate(R.layout.fragment_history_year_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.history_blog_recyclerview).apply {
            adapter = groupAdapter
        }

        groupAdapter.setOnItemClickListener(object: OnItemClickListener{
            override fun onItemClick(item: Item<ViewHolder>, view: View) {
                // The cast holds because updateUI adds only BlogHistoryItem rows.
                val dataPack = (item as BlogHistoryItem).item
                val dataYear = year
                val dataMonth = dataPack.dataMonth
                // Example: year 2018 with dataMonth "03" gives "2018.03", which parses as 1 March
                // 2018.
                val monthOnly = "$dataYear.$dataMonth"
                val formatter = SimpleDateFormat("yyyy.MM", Locale.ENGLISH)
                val date = formatter.parse(monthOnly)
                val calendar = Calendar.getInstance()
                calendar.time = date
                // The last day depends on the month and on leap years: 31 for "2018.03" and 29 for
                // "2020.02".
                val lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                val publishDateStart = "$dataYear$dataMonth"+"01"
                // The same example gives start "20180301" and end "20180331", with year, month and
                // day joined without separators.
                val publishDateEnd = "$dataYear$dataMonth$lastDay"

                val intent = Intent(activity, BlogMonthlyActivity::class.java)
                // The "2018.03" form becomes the title of the monthly screen.
                intent.putExtra(BLOG_HISTORY_YEAR_MONTH, "$dataYear.$dataMonth")
                intent.putExtra(BLOG_HISTORY_START, publishDateStart)
                intent.putExtra(BLOG_HISTORY_END, publishDateEnd)

                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again each time the fragment resumes, for example on return from the
        // monthly screen.
        fetchHistoryBolog()
    }

    /*-----------------------------------------  Helper ------------------------------------------------*/
    private fun fetchHistoryBolog() {
        // For year 2018 this builds /api/Paper?DataYear=2018&returnJSON=true after YAMANIAPI.
        val url = YAMANIAPI.plus("/api/Paper?DataYear=").plus(year).plus("&returnJSON=true")
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failure is only logged, and the current rows stay.
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.getResponseBodyString()
                val gson = GsonBuilder().create()

                // A body that does not start with '[' is treated as no data and clears the list.
                // A null or empty body is treated the same way.
                if(responseText != null && responseText.startsWith('[')) {
                    val blogList = gson.fromJson(responseText, Array<BlogHistoryData>::class.java).toList()
                    updateUI(blogList)
                } else {
                    updateUI(emptyList())
                }
            }
        })
    }

    private fun updateUI(historyBlogList: List<BlogHistoryData>) {
        // activity is null once the fragment is detached, so a late reply then changes nothing.
        activity?.runOnUiThread(object: Runnable{
            override fun run() {
                // Because the adapter is cleared first, an empty list leaves no rows on screen.
                groupAdapter.clear()
                if(historyBlogList.isNotEmpty()) {
                    historyBlogList.forEach { data ->
                        groupAdapter.add(BlogHistoryItem(data, requireContext()))
                    }
                }
            }
        })
    }


}
