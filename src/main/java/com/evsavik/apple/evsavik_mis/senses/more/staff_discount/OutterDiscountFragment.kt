/*
 * Shows the outside discount list with the same flow as the in-house list. On each resume it
 * requests the welfare list with DataType=Out, parses the JSON array on OkHttp's worker thread,
 * and posts the records to updateUI. updateUI rebuilds the Groupie adapter on the UI thread with
 * one DiscountOutterName row per record. The records use the same DiscountInner model as the
 * in-house list; only the row type differs. Tapping a row opens WalfareDetailActivity keyed by the
 * record's WF_ID.
 */
package com.evsavik.apple.evsavik_mis.senses.more.staff_discount

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.WF_ID
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.DiscountOutterName
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountInner
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_outter_discount.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class OutterDiscountFragment : Fragment() {
    private val TAG = OutterDiscountFragment::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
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
        return inflater.inflate(R.layout.fragment_outter_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        outter_recycler_view.run {
            adapter = groupAdapter
        }
        // Only DiscountOutterName rows react to taps; the WF_ID extra is what
        // WalfareDetailActivity reads to choose which record to load.
        groupAdapter.setOnItemClickListener { item, _ ->
            if (item is DiscountOutterName){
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
        // Reloads on every resume, so the list refreshes when the user comes back from the detail
        // screen.
        fetchOutterInfo()
    }

    private fun fetchOutterInfo() {
        val request = urlGetRequestBuilder(pathUrl = "$YAMANIAPI/api/welfare/GetList?DataType=Out&returnJSON=true")
        client.newCall(request)
            .enqueue(object : Callback {
                // A network failure only prints the trace, and the rows already shown stay as they
                // were.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.getResponseBodyString()
                    val gson = GsonBuilder().create()
                    // A null or empty body, malformed JSON, or any body not starting with '[' is
                    // treated as no data, and the list is cleared.
                    val list = when(body?.firstOrNull()){
                        '[' -> try {
                            gson.fromJson(body, Array<DiscountInner>::class.java).toList()
                        } catch (e: JsonParseException) {
                            emptyList<DiscountInner>()
                        }
                        else -> listOf()
                    }
                    updateUI(list)
                }
            })

    }

    private fun updateUI(list: List<DiscountInner>) {
        // Skipped when the fragment is detached and activity is null; otherwise the adapter is
        // cleared and refilled, so repeated loads do not stack.
        activity?.runOnUiThread(object : Runnable{
            override fun run() {
                groupAdapter.clear()
                if (list.isNotEmpty()) {
                    list.forEach {
                        groupAdapter.add(DiscountOutterName(it, context!!))
                    }
                }
            }
        })
    }
}
