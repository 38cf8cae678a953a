/*
 * Collects a written reason for interrupting either one job item or a whole project, then posts it
 * to the SaveStatus_Interrupt endpoint. Callers use one of the two startForResult helpers; the
 * TERMINATE_PROJECT_IMMIDIEATELY extra picks the mode, with JOB_DATA serving task mode and
 * PROJECT_ID serving project mode. Typing a non-blank reason enables the confirm menu item, which
 * shows CancelTaskFragment; the activity implements that fragment's delegate through
 * postToCancelTask. Once the server answers, finishCancel dismisses the dialog on the UI thread
 * and either reopens MainActivity or returns RESULT_OK.
 */
package com.evsavik.apple.evsavik_mis.senses.work

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.r0adkll.slidr.Slidr
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.CancelTaskFragment
import com.evsavik.apple.evsavik_mis.extension.CANCEL_PROJECT
import com.evsavik.apple.evsavik_mis.extension.JOB_DATA
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import com.evsavik.apple.evsavik_mis.extension.TERMINATE_PROJECT_IMMIDIEATELY
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CancelWorkActivity : BasicActivity(),CancelTaskFragment.CanclTaskDelegage {
    private val TAG = this::class.java.simpleName
    private val client = ServerApi.evsavikHttpClient
    /**
     * Set only when JOB_DATA was passed; interruptTask reads it, so task mode needs that extra or
     * the lateinit access throws.
     */
    private lateinit var mJobData:JobData
    /**
     * Assigned in onCreateOptionsMenu; the text watcher in initialUi writes to it, so the menu
     * must exist before the user types.
     */
    private lateinit var completeMenuItem:MenuItem
    private lateinit var dialog : CancelTaskFragment
    private var projId:String=""
    private var isTerminateProject:Boolean=false
    /**
     * Holds the last non-blank trimmed text; clearing the field later disables the confirm item
     * but does not reset this value.
     */
    private var interuptReason:String=""
    /**
     * Never changed in this class, so every request sends IsInterrupt=true.
     */
    private var isInterrupt  = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_work)
        Slidr.attach(this)

        if(intent!=null ){
            val jobData = intent.getSerializableExtra(JOB_DATA)
            if(jobData!=null){
                mJobData = jobData as JobData
                // Each extra is removed from the intent once copied into a field.
                intent?.removeExtra(JOB_DATA)
            }
        }
        intent?.getStringExtra(PROJECT_ID)?.let {
            projId = it
            intent?.removeExtra(PROJECT_ID)
        }
        intent?.apply {
            // A missing flag reads as false, which selects task mode.
            isTerminateProject = getBooleanExtra(TERMINATE_PROJECT_IMMIDIEATELY,false)
            intent?.removeExtra(TERMINATE_PROJECT_IMMIDIEATELY)
        }
        // One dialog instance is created per activity and reused by both show and dismiss.
        dialog = CancelTaskFragment()
        initialAppBar()
        initialUi()
    }

    private fun initialUi(){
        findViewById<EditText>(R.id.content_cancen_et).afterTextChanged {
            // For example "  late  " is stored as "late", while "   " only disables the confirm
            // item.
            if(it.trim().isNotEmpty()){
                interuptReason = it.trim()
                completeMenuItem.isEnabled = true
            }else{
                completeMenuItem.isEnabled = false
            }
        }

    }

    private fun initialAppBar(){
        supportActionBar?.apply {
            setDisplayOptions(
                ActionBar
                    .DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
        }
        findViewById<AppCompatTextView>(R.id.tvTitle).apply {
            text = resources.getString(R.string.terminate_reason)
        }
    }

    /**
     * The mode flag read in onCreate decides which request is sent.
     */
    override fun postToCancelTask() {
        if(isTerminateProject){
            interruptProject()
       }else{
            interruptTask()
        }
    }


    /**
     * Called from the OkHttp callback thread, so dialog and navigation work is posted to the main
     * thread.
     */
    private fun finishCancel(){
        this.runOnUiThread {
            dialog.dismiss()
            if(isTerminateProject){
                // Project mode navigates to MainActivity with CANCEL_PROJECT set, instead of
                // returning a result to the caller.
                val intent = Intent(this,MainActivity::class.java)
                intent.putExtra(CANCEL_PROJECT,true)
                startActivity(intent)
                finish()
            }else{
                // Task mode returns RESULT_OK with an empty intent to the activity that started
                // it.
                val intent = Intent()
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        }

    }

    private fun failCancel(){
        this.runOnUiThread {
            dialog.dismiss()
            Toast.makeText(this, "Could not save the interruption, please try again", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.confrim_menu_1, menu)
        completeMenuItem = menu.findItem(R.id.confirm_item_1)
        // Stays disabled until the text watcher sees a non-blank reason.
        completeMenuItem.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home -> {
              onBackPressed()
                true
            }R.id.confirm_item_1->{
                  // Confirm does nothing while no reason is stored; every branch still falls
                  // through to the superclass result.
                  if(interuptReason!=""){
                      if(isTerminateProject){
                          dialog.show(supportFragmentManager,"CancelTaskFragment")
                      }else{
                          dialog.show(supportFragmentManager,"CancelTaskFragment")
                          // show() commits its fragment transaction asynchronously, so setTitle is
                          // posted on this thread's looper 100 ms later rather than called at
                          // once.
                          val handler = Handler()
                          handler.postDelayed(Runnable {
                              dialog.setTitle()
                          }, 100)
                      }

                  }
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    private fun interruptTask(){
        // The reason is URL-encoded as UTF-8, so "late delivery" is sent as "late+delivery"; the
        // IDs come from the job data.
        val req = "$YAMANIAPI/api/Job/SaveStatus_Interrupt?" +
                "Proj_ID=${mJobData.proj_ID}&JI_ID=${mJobData.JI_ID}" +
                "&IsInterrupt=${isInterrupt}&InterruptReason=${URLEncoder.encode(interuptReason, "UTF-8")}"
        val request = urlRequestBuilderForPost(req)
        // The call runs asynchronously; on failure the dialog is dismissed and a message is
        // shown.
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure( call: Call,  e: IOException) {
                e.printStackTrace()
                failCancel()
            }
            override fun onResponse(call: Call,  response: Response) {
                // The body string is not used; OkHttp calls onResponse for any HTTP status, so
                // only a successful status leads to finishCancel.
                response.getResponseBodyString()
                if(response.isSuccessful) finishCancel() else failCancel()
            }
        })
    }

    private fun interruptProject(){
        // Project mode sends the stored project ID with JI_ID fixed at 0, for example
        // Proj_ID=42&JI_ID=0.
        val req = "$YAMANIAPI/api/Job/SaveStatus_Interrupt?" +
                "Proj_ID=$projId&JI_ID=${0}" +
                "&IsInterrupt=${isInterrupt}&InterruptReason=${URLEncoder.encode(interuptReason, "UTF-8")}"
        val request = urlRequestBuilderForPost(req)
        client.newCall(request).enqueue(object:Callback{
            override fun onFailure( call: Call,  e: IOException) {
                e.printStackTrace()
                failCancel()
            }
            override fun onResponse(call: Call,  response: Response) {
                response.getResponseBodyString()
                if(response.isSuccessful) finishCancel() else failCancel()
            }
        })
    }

  companion object{
      /**
       * Task-mode launcher; a null jobData leaves mJobData unset in the started activity.
       */
      fun startForResult(activity:Activity,code:Int,jobData:JobData?){
          val intent = Intent(activity,CancelWorkActivity::class.java)
          intent.putExtra(JOB_DATA,jobData)
          activity.startActivityForResult(intent,code)
      }
      /**
       * Project launcher; with terminateProject false and no JOB_DATA, task mode would find
       * mJobData unset.
       */
      fun startForResult(activity:Activity,code:Int,projId:String,terminateProject:Boolean){
          val intent = Intent(activity,CancelWorkActivity::class.java).apply {
              putExtra(PROJECT_ID,projId)
              putExtra(TERMINATE_PROJECT_IMMIDIEATELY,terminateProject)
          }
          activity.startActivityForResult(intent,code)
      }
  }
}
