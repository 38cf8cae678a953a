/*
 * Shows the signed-in employee's name, department pair and photo, and turns each menu card, plus
 * the button inside it, into a launcher for another screen. The profile is copied from
 * MainActivity.currentEmployeeProfile in onAttach, and both onViewCreated and onResume read that
 * copy. The CEO entry follows a chain. openCeoDialog fetches a GetFakeAccount name and looks for
 * an existing dialog of type 1. If one exists it is reopened; otherwise createCeoDialog calls
 * createFakeAccount, builds a dialog with a fixed user id, stores it in EricDialogHolder and opens
 * it with REQ_UPDATE_PROFILE. A shared RotateLoading spinner is started before these network calls
 * and stopped on most of their outcomes.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.victor.loading.rotate.RotateLoading
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.Brook.get_apiClass
import com.evsavik.apple.evsavik_mis.Brook.get_modeHRNO
import com.evsavik.apple.evsavik_mis.api.HttpAPiServer
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.api.StringEcho
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.senses.more.PushNotificationActivity
import com.evsavik.apple.evsavik_mis.senses.more.VersionActivity
import com.evsavik.apple.evsavik_mis.senses.more.approval.ApprovalRecordActivity
import com.evsavik.apple.evsavik_mis.senses.more.blog.BlogListActivity
import com.evsavik.apple.evsavik_mis.senses.more.bulletin.BulletinActivity
import com.evsavik.apple.evsavik_mis.senses.more.ceo_mail.CeoAnonymousDialogListActivity
import com.evsavik.apple.evsavik_mis.senses.more.department_kpi.DeptKpiActivity
import com.evsavik.apple.evsavik_mis.senses.more.department_work.DeptTaskActivity
import com.evsavik.apple.evsavik_mis.senses.more.document_manage.DocumentManagementActivity
import com.evsavik.apple.evsavik_mis.senses.more.staff_discount.WarefareActivity
import com.evsavik.apple.evsavik_mis.senses.more.user_profile.UserProfileActivity
import com.evsavik.apple.evsavik_mis.view.LoadingView

import de.hdodenhof.circleimageview.CircleImageView

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class MoreFragment : Fragment() {

    /**
     * Tag for every Log.d call in this fragment.
     */
    val TAG = MoreFragment::class.java.simpleName

    private val client = ServerApi.getEvsavikHttpClient()
    /**
     * Snapshot of the employee taken at attach time; it stays null if MainActivity had no profile
     * then, in which case the header views keep their layout defaults.
     */
    private var profile: Employee? = null

    /**
     * onAttach runs before onCreateView, so the profile is already set when onViewCreated fills
     * the header; the let leaves an earlier value in place when the static profile is null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        MainActivity.currentEmployeeProfile?.let {
            profile = it
        }
    }

    /**
     * Reloads the photo every time the fragment comes back to the foreground. view!! holds because
     * onResume falls between onViewCreated and onDestroyView.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "More Fragment is called..")

        // The load is skipped when the extension rejects the context, so Glide is not started on a
        // context the app considers unusable.
        if (context.isValidContextForGlide()) {
            Glide.with(this)
                .load(profile?.empPic)
                .error(com.evsavik.apple.evsavik_mis.R.drawable.chat_profilepic_one)
                .into(view!!.findViewById<CircleImageView>(R.id.profile_photo_imageview))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(com.evsavik.apple.evsavik_mis.R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // apply runs only with a profile; the elvis branch runs when profile is null and logs the
        // string "null".
        profile?.apply {
            view.findViewById<TextView>(R.id.profile_name_tv).text = profile?.user_name
            // For department names "Sales" and "North" this shows "Sales • North"; a null name is
            // printed as the text "null" by the string template.
            view.findViewById<TextView>(R.id.profile_depart_tv).text =
                "${profile?.user_dept_name1} • ${profile?.user_dept_name2}"

            if (context.isValidContextForGlide()) {
                Glide.with(this@MoreFragment)
                    .load(profile?.empPic ?: null)
                    .error(com.evsavik.apple.evsavik_mis.R.drawable.chat_profilepic_one)
                    .into(view.findViewById<CircleImageView>(R.id.profile_photo_imageview))
            }
        } ?: run { Log.d(TAG, profile.toString()) }

        // When get_modeHRNO() is true, four cards are hidden: department, KPI, approval and file.
        if (get_modeHRNO()) {
            view.findViewById<CardView>(R.id.department_btn).visibility = View.GONE
            view.findViewById<CardView>(R.id.kpi_btn).visibility = View.GONE
            view.findViewById<CardView>(R.id.approval_btn).visibility = View.GONE
            view.findViewById<CardView>(R.id.file_btn).visibility = View.GONE
        }

        // Most destinations get two listeners, the card and the button inside it, each starting
        // the same activity, so retargeting a destination means changing both.
        view.findViewById<Button>(R.id.profile_modify_profile_button).setOnClickListener {
            startActivity(Intent(activity, UserProfileActivity::class.java))
        }
        view.findViewById<Button>(R.id.approval_btn_btn).setOnClickListener {
            startActivity(Intent(activity, ApprovalRecordActivity::class.java))
        }
        view.findViewById<CardView>(R.id.approval_btn).setOnClickListener {
            startActivity(Intent(activity, ApprovalRecordActivity::class.java))
        }
        view.findViewById<Button>(R.id.department_btn_btn).setOnClickListener {
            startActivity(Intent(activity, DeptTaskActivity::class.java))
        }
        view.findViewById<CardView>(R.id.department_btn).setOnClickListener {
            startActivity(Intent(activity, DeptTaskActivity::class.java))
        }
        view.findViewById<Button>(R.id.kpi_btn_btn).setOnClickListener {
            startActivity(Intent(activity, DeptKpiActivity::class.java))
        }
        view.findViewById<CardView>(R.id.kpi_btn).setOnClickListener {
            startActivity(Intent(activity, DeptKpiActivity::class.java))
        }
        view.findViewById<Button>(R.id.post_btn_btn).setOnClickListener {
            startActivity(Intent(activity, BulletinActivity::class.java))
        }
        view.findViewById<CardView>(R.id.post_btn).setOnClickListener {
            startActivity(Intent(activity, BulletinActivity::class.java))
        }
        view.findViewById<CardView>(R.id.note_btn).setOnClickListener {
            startActivity(Intent(activity, BlogListActivity::class.java))
        }
        view.findViewById<Button>(R.id.note_btn_btn).setOnClickListener {
            startActivity(Intent(activity, BlogListActivity::class.java))
        }
        view.findViewById<CardView>(R.id.about_btn).setOnClickListener {
            startActivity(Intent(activity, VersionActivity::class.java))
        }
        view.findViewById<Button>(R.id.about_btn_btn).setOnClickListener {
            startActivity(Intent(activity, VersionActivity::class.java))
        }
        view.findViewById<Button>(R.id.file_btn_btn).setOnClickListener {
            startActivity(Intent(activity, DocumentManagementActivity::class.java))
        }
        view.findViewById<CardView>(R.id.file_btn).setOnClickListener {
            startActivity(Intent(activity, DocumentManagementActivity::class.java))
        }
        // The card opens the CEO chat only when IS_FORMAL_API is true; the icon button below calls
        // openCeoDialog in either case.
        view.findViewById<CardView>(R.id.ceo_btn).setOnClickListener {
            if (!HttpApiGun.IS_FORMAL_API) return@setOnClickListener
            openCeoDialog()
        }
        view.findViewById<Button>(R.id.ceo_btn_icon).setOnClickListener {
            HttpApiGun.IS_FORMAL_API
            openCeoDialog()
        }
        view.findViewById<CardView>(R.id.welfare_btn).setOnClickListener {
            startActivity(Intent(activity, WarefareActivity::class.java))
        }
        view.findViewById<Button>(R.id.welfare_btn_btn).setOnClickListener {
            startActivity(Intent(activity, WarefareActivity::class.java))
        }
        view.findViewById<CardView>(R.id.push_btn).setOnClickListener {
            startActivity(Intent(activity, PushNotificationActivity::class.java))
        }
        view.findViewById<Button>(R.id.push_btn_btn).setOnClickListener {
            startActivity(Intent(activity, PushNotificationActivity::class.java))
        }
    }

    private fun proceedCreateCeoDialog() {
        val request = urlGetRequestBuilder(
            YAMANIAPI + "/api/Employee/GetFakeAccount"
        )

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val username = response.getResponseBodyString() ?: ""
                val str = username.substring(1, username.length - 1)

                if (str.contains("Auth Wrong")) {
                    return
                }
            }
        })
    }

    /**
     * Opens the CEO chat for the current user by reusing an existing type 1 dialog, or by creating
     * one through createCeoDialog.
     */
    private fun openCeoDialog() {
        // the CEO account opens the list of anonymous dialogs instead of a single dialog
        if (MainActivity.currentEmployeeProfile?.user_mail == "ceo@mail.example") {
            startActivity(Intent(activity, CeoAnonymousDialogListActivity::class.java))
        } else {
            // The spinner starts before the request. It is stopped on timeout, on lookup error and
            // when an existing dialog is found; on the creation path it keeps running into
            // createCeoDialog.
            LoadingView.start(view!!.findViewById<RotateLoading>(R.id.loading_view))

            // The response body is the account name wrapped in quotes; all double quotes are
            // stripped, so "\"abc\"" becomes abc before it is used as the dialog name.
            get_apiClass().get(
                HttpAPiServer.Evsavik.rootUrl + "Employee/GetFakeAccount",
                _callback = {
                    println(it)
                    val _name = it.replace("\"", "").replace("\"", "")
                    EricChatHelper.getEricDialog( object : EricEntityCallback<List<EricDialog>> {
                        // Work is posted to the UI thread because it stops the spinner and starts
                        // an activity.
                        override fun onSuccess(ericDialog: List<EricDialog>?) {
                            activity?.runOnUiThread {
                                Log.d(TAG, "call updateDialogsAdapter from loadUpdatedDialog")

                                // The first dialog with type 1 is reopened and
                                // return@runOnUiThread skips creation; a null or empty list, or
                                // one with no type 1 dialog, falls through to createCeoDialog.
                                ericDialog?.forEach { ds ->
                                    if (ds.type == 1) {
                                        LoadingView.stop()
                                        ChatDetailActivity.startCeoDialogForResult(
                                            activity!!,
                                            REQ_UPDATE_PROFILE,
                                            ds
                                        )
                                        return@runOnUiThread
                                    }
                                }

                                createCeoDialog(_name)
                            }
                        }

                        // Only the spinner is stopped and the trace printed; no message reaches
                        // the user on this path.
                        override fun onError(e: Exception?) {
                            LoadingView.stop()
                            e?.printStackTrace()
                        }

                    })
                },
                _timeout = {
                    LoadingView.stop()
                }
            )
        }
    }

    /**
     * Creates the fake account, then a dialog between the given name and the CEO user, and opens
     * it. It restarts the spinner, which openCeoDialog may already have running.
     */
    fun createCeoDialog(_name: String) {
        LoadingView.start(view!!.findViewById<RotateLoading>(R.id.loading_view))
        HttpApiGun.createFakeAccount(object : StringEcho() {
            override fun onSuccess(body: String) {

                // Picks the CEO's user id: 15 when IS_FORMAL_API is false, 2 when it is true.
                val usersId =
                    listOf(if (!HttpApiGun.IS_FORMAL_API) 15 else 2)//list id of ceo

                // Looks up the user objects for those ids; the mutable copy is what
                // createEricDialogWithCEO receives.
                val users =
                    EricUsersHolder.getUsersByIds(usersId).toMutableList()

                EricChatHelper.createEricDialogWithCEO(users, _name, object : EricEntityCallback<EricDialog> {
                    override fun onSuccess(eDialog: EricDialog?) {
                        activity?.runOnUiThread {
                            Log.d(TAG, "Creating Dialog Successful")
                            LoadingView.stop()
                            // The new dialog is added to EricDialogHolder before the chat opens;
                            // eDialog!! throws if the callback delivers null.
                            EricDialogHolder.addDialog(eDialog)
                            ChatDetailActivity.startCeoDialogForResult(
                                activity!!,
                                REQ_UPDATE_PROFILE,
                                eDialog!!
                            )
                        }
                    }

                    // The loading view is stopped on this path as well, and the error is shown.
                    override fun onError(e: Exception?) {
                        // Logged from the calling thread; the spinner and toast go through the UI
                        // thread, and a null message shows an empty toast.
                        Log.d(TAG, "Creating Dialog Error: ${e?.message}")
                        activity?.runOnUiThread {
                            LoadingView.stop()
                            activity?.let { it.showLongToast(it, e?.message ?: "") }
                        }
                    }
                })
            }

            // Failure of createFakeAccount itself: the spinner stops and HttpFailureHandler turns
            // the error object into the text shown in a long toast.
            override fun onError(call: Call, error: Any) {
                LoadingView.stop()

                val errHandler = HttpFailureHandler()
                val errorDesc = errHandler.parse(error)
                activity?.let { it.showLongToast(it, errorDesc) }
            }
        })
    }

    companion object {
        /**
         * Request code passed with both CEO chat launches, so the returning chat screen can be
         * recognised in the result callback.
         */
        const val REQ_UPDATE_PROFILE = 165
    }
}
