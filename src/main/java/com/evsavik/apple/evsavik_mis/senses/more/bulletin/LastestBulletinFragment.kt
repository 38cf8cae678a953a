/*
 * Shows a pageable list of bulletins in a RecyclerView backed by one Groupie adapter. Every resume
 * replaces the list with rows from 0 up to endRowIndex, fetched through _apiClass. Scrolling to
 * the last fully visible row calls loadMore, which shifts the row window by 20 and fetches the
 * next page with the OkHttp client. Both paths parse a JSON array of BulletinDataNew and change
 * the adapter only inside runOnUiThread. isLoading blocks further page loads until loadMoreToUI
 * clears it, an empty page moves the window back, and tapping a bulletin opens
 * BulletinDetailActivity.
 */
package com.evsavik.apple.evsavik_mis.senses.more.bulletin

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.superlht.htloading.view.HTLoading
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.BULLETIN_DATA
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.NullItem
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BulletinData
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BulletinDataNew
import com.evsavik.apple.evsavik_mis.model.view_holder.bulletin.BulletinItem

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LastestBulletinFragment : Fragment() {
    private val TAG = LastestBulletinFragment::class.java.simpleName
    /**
     * Created once in onCreate, so it outlives view recreation and keeps its rows until updateUI
     * clears them.
     */
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    private val client = ServerApi.getEvsavikHttpClient()
    private val expire = "0"
    /**
     * Row window of the latest page request; both ends move together in steps of 20, so 0 and 20
     * become 20 and 40 after one loadMore.
     */
    private var startRowIndex = 0
    private var endRowIndex = 20
    /**
     * Set by loadMore and cleared by loadMoreToUI; while it is true the scroll listener starts no
     * further page load.
     */
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(com.evsavik.apple.evsavik_mis.R.layout.fragment_lastest_bulletin, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerview = requireView().findViewById<RecyclerView>(R.id.latest_recyclerview)
        // The adapter is attached before initScrollListener, whose bottom check compares against
        // groupAdapter.itemCount.
        recyclerview.adapter = groupAdapter
        initScrollListener()
        groupAdapter.setOnItemClickListener { item, view ->

            if (item is BulletinItem) {
                var bulletinDataNew = item.item
                val intent = Intent(activity, BulletinDetailActivity::class.java)
                // The bulletin is passed under the BULLETIN_DATA key as a Parcelable extra for the
                // detail screen.
                intent.putExtra(BULLETIN_DATA, bulletinDataNew as Parcelable?)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and reloads from the first row up to endRowIndex, so the rows
        // loaded by paging come back too.
        fetchLatestBulletin()
    }

    /**
     * The URL always starts at row 0 and ends at the current endRowIndex, so after two loadMore
     * calls it asks for rows 0 through 60.
     */
    private fun fetchLatestBulletin() {
        val apiUrl =
            YAMANIAPI + "/api/Bulletin?Expire=" + expire + "&StartRowIndex=0&EndRowIndex=" + endRowIndex + "&returnJSON=true"
        urlGetRequestBuilder(apiUrl)
        // _apiClass keeps the activity and loading indicator in shared fields, so they are set
        // before each get; the host must be an AppCompatActivity or the cast throws.
        _apiClass._activity = activity as AppCompatActivity
        _apiClass._HTLoading = _apiClass._activity.let { HTLoading(it) }
        _apiClass.get(apiUrl, { _data ->
            println(_data)
            val gson = GsonBuilder().create()
            // A body that is not a JSON array holds no bulletins
            if (_data.startsWith('[')) {
                val bulletinData = gson.fromJson(_data, Array<BulletinData>::class.java).toList()
                val bulletinDataNew =
                    gson.fromJson(_data, Array<BulletinDataNew>::class.java).toList()
                updateUI(bulletinDataNew)
            } else {
                updateUI(emptyList())
            }
        }, { })
    }

    private fun updateUI(bulletinDataNew: List<BulletinDataNew>) {
        // Adapter changes are posted to the UI thread; clearing first means a reload replaces the
        // rows instead of adding duplicates.
        activity?.runOnUiThread {
            groupAdapter.clear()
            if (!bulletinDataNew.isNullOrEmpty()) {
                bulletinDataNew.forEach { bulletinDataNew ->
                    groupAdapter.add(BulletinItem(bulletinDataNew))
                }
            }
        }
    }


    private fun initScrollListener() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.latest_recyclerview)
        recyclerView
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val recyclerview =
                        requireView().findViewById<RecyclerView>(R.id.latest_recyclerview)
                    val linearLayoutManager =
                        recyclerview.layoutManager as LinearLayoutManager
                    if (!isLoading) {
                        // Fires only for a purely downward scroll whose last fully visible
                        // position is the adapter's last index, for example position 19 when there
                        // are 20 items.
                        if (dx == 0 && dy > 0 && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == groupAdapter.itemCount - 1) {
                            //bottom of list!
                            requireView().findViewById<RecyclerView>(R.id.latest_recyclerview).post {
                                // Posting defers the adapter change and loadMore until after the
                                // scroll callback returns, so the adapter is not changed from
                                // inside it.
                                groupAdapter.notifyDataSetChanged()
                                loadMore()
                            }
                        }
                    }
                }
            })
    }

    fun loadMore() {
        isLoading = true
        // Appended as the last group while the page loads; loadMoreToUI removes the last group on
        // the assumption that it is still this one.
        groupAdapter.add(NullItem())
        startRowIndex += 20
        endRowIndex += 20
        var url =
            YAMANIAPI + "/api/Bulletin?Expire=" + expire + "&StartRowIndex=" + startRowIndex + "&EndRowIndex=" + endRowIndex + "&returnJSON=true"
        val request = urlGetRequestBuilder(url)
        // enqueue runs the request off the main thread; the failure path and every branch of the
        // response path end in loadMoreToUI, which resets isLoading.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                loadMoreToUI(emptyList())
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                val body = response.getResponseBodyString()
                val gson = GsonBuilder().create()

                // A body that is not a JSON array holds no bulletins
                if (body != null) {
                    // Only the first character is checked; an empty body counts as no bulletins.
                    if (body.startsWith("[")) {
                        val bulletinData =
                            gson.fromJson(body, Array<BulletinData>::class.java).toList()
                        val bulletinDataNew =
                            gson.fromJson(body, Array<BulletinDataNew>::class.java).toList()
                        loadMoreToUI(bulletinDataNew)
                    } else {
                        loadMoreToUI(emptyList())
                    }
                } else {
                    loadMoreToUI(emptyList())
                }
            }
        })
    }

    private fun loadMoreToUI(moreMeetingList: List<BulletinDataNew>) {
        activity?.runOnUiThread {
            // Removes the placeholder added by loadMore: with 20 bulletins plus the placeholder,
            // itemCount is 21 and index 20 is removed.
            groupAdapter.removeGroup(groupAdapter.itemCount - 1)
            if (moreMeetingList.isNullOrEmpty()) {
                // Moves the window back so the next bottom scroll asks for the same rows again,
                // for example 20 and 40 return to 0 and 20.
                startRowIndex -= 20
                endRowIndex -= 20
                Toast.makeText(activity, "已無資料", Toast.LENGTH_SHORT).show()
            } else {
                moreMeetingList.forEach { bulletinDataNew ->
                    groupAdapter.add(BulletinItem(bulletinDataNew))
                }
            }
            // Cleared only here on the UI thread; a failed request or a null body also ends here.
            isLoading = false
        }
    }
}
