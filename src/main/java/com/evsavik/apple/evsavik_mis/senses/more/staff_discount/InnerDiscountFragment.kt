/*
 * Shows the in-house discount list: each time the fragment resumes it requests the welfare list
 * with DataType=In, parses the JSON array into DiscountInner records on OkHttp's worker thread,
 * and hands them to updateUI. updateUI rebuilds the Groupie adapter on the UI thread with one
 * DiscountInnerLogo row per record. Tapping a row opens WalfareDetailActivity with that record's
 * WF_ID. The adapter is created in onCreate, so it already exists when onViewCreated binds it and
 * when a response arrives.
 */
package com.evsavik.apple.evsavik_mis.senses.more.staff_discount

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.WF_ID
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.DiscountInnerLogo
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountInner
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_inner_discount.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InnerDiscountFragment : Fragment() {
    private val TAG = InnerDiscountFragment::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    /**
     * Assigned in onCreate, which runs before onViewCreated and onResume, so both the view binding
     * and the network callback find it initialised.
     */
    private lateinit var groupAdapter : GroupAdapter<ViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupAdapter = GroupAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_inner_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Synthetic view lookup needs the layout that onCreateView returned, so the adapter is
        // bound here rather than in onCreate.
        inner_recycler_view.run {
            adapter = groupAdapter
        }
        // Only DiscountInnerLogo rows react to taps; the WF_ID extra is what WalfareDetailActivity
        // reads to choose which record to load.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is DiscountInnerLogo){
                val data = item.item
                Intent(activity, WalfareDetailActivity::class.java).also {
                    it.putExtra(WF_ID, data.WF_ID)
                    startActivity(it)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume reloads the list whenever the fragment comes back to the
        // foreground, such as after returning from the detail screen.
        fetchInnerInfo()
    }

    private fun fetchInnerInfo() {
        val request = urlGetRequestBuilder(pathUrl = "$YAMANIAPI/api/welfare/GetList?DataType=In&returnJSON=true")
        client.newCall(request)
            .enqueue(object : Callback{
                // A network failure only prints the trace, and the rows already shown stay as they
                // were.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                // Called on OkHttp's worker thread, so parsing happens here and only the view
                // changes go through updateUI.
                override fun onResponse(call: Call, response: Response) {
                    val body = response.getResponseBodyString()
                    val gson = GsonBuilder().create()
                    // A null or empty body, or any body that does not start with '[', such as an
                    // error object, yields an empty list, which clears the screen.
                    val list = when(body?.firstOrNull()){
                        '[' -> gson.fromJson(body, Array<DiscountInner>::class.java).toList()
                        else -> listOf()
                    }
                    updateUI(list)
                }
            })
    }

    /**
     * Clearing before adding replaces the rows instead of appending, so repeated resumes do not
     * duplicate them; activity?. skips the update when the fragment is no longer attached.
     */
    private fun updateUI(list : List<DiscountInner>){
        activity?.runOnUiThread(object : Runnable{
            override fun run() {
                groupAdapter.clear()
                if (list.isNotEmpty()) {
                    list.forEach {
                        groupAdapter.add(DiscountInnerLogo(it, context!!))
                    }
                }
            }
        })
    }
}
