/*
 * Shows a paged list of bulletins from the YAMANIAPI Bulletin endpoint in a RecyclerView backed by
 * a Groupie adapter. fetchLatestBulletin requests the current row window through _apiClass behind
 * a loading dialog and replaces the list contents. Scrolling down to the last fully visible row
 * calls loadMore, which moves the window forward by 20, appends a NullItem placeholder and
 * requests the next page through the shared OkHttp client. Only bodies starting with "[" are
 * parsed with Gson, and results are applied on the UI thread. Tapping a BulletinItem opens
 * BulletinDetailActivity with its data.
 */
package com.evsavik.apple.evsavik_mis.senses.more.bulletin

import android.content.Context
import android.content.Intent
import android.os.Bundle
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

class PreviousBulletinFragment : Fragment() {

    /**
     * Set to true when fetchLatestBulletin starts a request; nothing here sets it back to false.
     */
    var _getDataBool = false

    /**
     * Created in onCreate so it already exists when onViewCreated attaches it to the RecyclerView.
     */
    private lateinit var groupAdapter: GroupAdapter<ViewHolder>
    /**
     * True from the start of loadMore until its result is applied on the UI thread; onScrolled
     * checks it so no further page is requested meanwhile.
     */
    var isLoading = false
    /**
     * Together with endRowIndex this forms the requested row window, 0..20 at first; each loadMore
     * adds 20 to both (20..40, then 40..60), and a failed or empty page subtracts 20 again.
     */
    private var startRowIndex = 0

    private val TAG = PreviousBulletinFragment::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient

    private val expire = "1"
    private var endRowIndex = 20


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(com.evsavik.apple.evsavik_mis.R.layout.fragment_previous_bulletin, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val previous_recyclreview =
            requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.previous_recyclreview)
        previous_recyclreview.adapter = groupAdapter


        // The listener looks the RecyclerView up through requireView, so it can only be installed
        // once the view exists.
        initScrollListener()
        groupAdapter.setOnItemClickListener() { item, view ->
            if (item is BulletinItem) {

                val bulletinData = item.item

                val intent = Intent(activity, BulletinDetailActivity::class.java)
                intent.putExtra(BULLETIN_DATA, bulletinData)
                startActivity(intent)
            }

        }
    }

    override fun onResume() {
        super.onResume()
    }


    fun fetchLatestBulletin() {

        _getDataBool = true
        // With the defaults this gives
        // ".../api/Bulletin?Expire=1&StartRowIndex=0&EndRowIndex=20&returnJSON=true".
        val url = "$YAMANIAPI/api/Bulletin?Expire=$expire&StartRowIndex=" +
                "$startRowIndex" + "&EndRowIndex=" + "$endRowIndex&returnJSON=true"
        val urlGetRequest = url.urlGetRequestBuilder()

        // The `as AppCompatActivity` cast throws if the host activity is of another type.
        _apiClass._activity = this.activity as AppCompatActivity
        _apiClass._HTLoading = HTLoading(_apiClass._activity as Context)
        _apiClass._HTLoading.setDialogBackground(0).setLoadingText("").show()

        // The second lambda only dismisses the dialog, so on error the list stays as it was.
        _apiClass.get(url, { _body: String ->
            _apiClass._HTLoading.dismiss()
            val gson = GsonBuilder().create()
            // Any body that does not start with "[" is shown as an empty list rather than parsed.
            if (_body.startsWith("[")) {
                val BulletinData = gson.fromJson(_body, Array<BulletinData>::class.java).toList()
                val BulletinDetail =
                    gson.fromJson(_body, Array<BulletinDataNew>::class.java).toList()

                updateUI(BulletinDetail)

            } else {

                val emptyList = emptyList<BulletinDataNew>()
                updateUI(emptyList)
            }

        }, {
            _apiClass._HTLoading.dismiss()
        })
    }

    /**
     * Clears the adapter before adding, so it replaces the list rather than appending; if the
     * fragment has no activity, nothing happens.
     */
    private fun updateUI(list: List<BulletinDataNew>) {

        activity?.runOnUiThread {
            groupAdapter.clear()
            if (list.isNotEmpty()) {
                for (item in list) {
                    groupAdapter.add(BulletinItem(item))
                }
            }
        }
    }

    /**
     * 滑到最後一筆時重新整理列表
     * */

    private fun initScrollListener() {

        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.previous_recyclreview)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)


                    val recyclerView =
                        requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.previous_recyclreview)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    if (!isLoading) {
                        // Reacts only to a downward scroll with no horizontal movement.
                        if (dx == 0 && dy > 0) {
                            // Example: with 20 rows, loading starts once row 19 is fully visible.
                            if (layoutManager != null
                                && layoutManager.findLastCompletelyVisibleItemPosition() == groupAdapter.getItemCount() - 1
                            ) {
                                // Posting moves the adapter change out of the scroll callback,
                                // where RecyclerView rejects adapter updates.
                                requireView().findViewById<RecyclerView>(com.evsavik.apple.R.id.previous_recyclreview)
                                    .post {
                                        loadMore()
                                    }
                            }
                        }
                    }
                }
            })
    }

    private fun loadMore() {
        isLoading = true
        // The placeholder is the last row, and both completion paths remove it by index itemCount
        // - 1.
        groupAdapter.add(NullItem())
        startRowIndex += 20
        endRowIndex += 20

        val url = "$YAMANIAPI/api/Bulletin?Expire=$expire&StartRowIndex=" +
                "$startRowIndex" + "&EndRowIndex=" + "$endRowIndex&returnJSON=true"
        val urlGetRequest = url.urlGetRequestBuilder()

        // OkHttp runs these callbacks off the main thread, so every adapter and state change goes
        // through runOnUiThread.
        client.newCall(urlGetRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    // Removes the placeholder and rolls the window back, so the next scroll to the
                    // bottom retries the same page.
                    groupAdapter.removeGroup(groupAdapter.itemCount - 1)
                    startRowIndex -= 20
                    endRowIndex -= 20
                    isLoading = false
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // A null body takes the same path as a non-array body and counts as an empty page.
                val body: String? = response.getResponseBodyString()
                val gson = GsonBuilder().create()

                // A body that is not a JSON array, or none, holds no bulletins
                if (body != null && body.startsWith("[")) {
                    val bulletinData =
                        gson.fromJson(body, Array<BulletinData>::class.java).toList()
                    val bulletinDetail =
                        gson.fromJson(body, Array<BulletinDataNew>::class.java).toList()
                    loadMoreToUI(bulletinDetail)

                } else {
                    loadMoreToUI(emptyList())
                }
            }
        })
    }

    private fun loadMoreToUI(moreMeetingList: List<BulletinDataNew>) {

        activity?.runOnUiThread {
            // Assumes the NullItem added by loadMore is still the last row.
            groupAdapter.removeGroup(groupAdapter.itemCount - 1)

            if (moreMeetingList.isEmpty()) {
                // 加到沒資料了，把原本加的號數補回去
                startRowIndex -= 20
                endRowIndex -= 20
                Toast.makeText(this.activity, "已無資料", Toast.LENGTH_SHORT).show()

            } else {
                // 有資料，就加資料上去
                for (items in moreMeetingList) {
                    groupAdapter.add(BulletinItem(items))
                }
            }
            // Reset in both branches; after an empty page, the next scroll to the bottom requests
            // the same window again.
            isLoading = false
        }
    }


}
