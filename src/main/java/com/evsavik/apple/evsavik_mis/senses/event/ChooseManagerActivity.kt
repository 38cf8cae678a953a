/*
 * Lets the user pick one or more employees and returns them to the calling screen as the activity
 * result. Company and department popups narrow the list, and a search box adds a keyword filter.
 * Every change calls fetchEmployees, which rebuilds groupAdapter and the parallel
 * employeeListForIndex. Tapping a row toggles it in seletectedItems and in the chosen-members
 * strip (chooseGroupAdapter), which are kept index-aligned. chooseType can cap the choice at one
 * person, and callingFrom decides which fetched employees are listed. The complete menu item sends
 * seletectedItems back with RESULT_OK.
 */
package com.evsavik.apple.evsavik_mis.senses.event

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook.hideKeyboard
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.CompanyListEcho
import com.evsavik.apple.evsavik_mis.api.DepartmentListEcho
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.HttpFailureHandler
import com.evsavik.apple.evsavik_mis.api.QbEmployeeListEcho
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.AmountLimitWarningDialogFragment
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM_ADD_CHAT
import com.evsavik.apple.evsavik_mis.extension.CALLING_FROM_ADD_TASK
import com.evsavik.apple.evsavik_mis.extension.CALLING_Repost
import com.evsavik.apple.evsavik_mis.extension.REQUEST_TYPE
import com.evsavik.apple.evsavik_mis.extension.REQUREST_MEMBER_LIST
import com.evsavik.apple.evsavik_mis.extension.SELECTED_MEMBRER
import com.evsavik.apple.evsavik_mis.extension.getClientDispatcher
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.showLongToast
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Company
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Department
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.AssignEmployeeItem
import com.evsavik.apple.evsavik_mis.model.view_holder.employee.ListOfAssignEmployeeItem
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.chat.ChatMessageTransferActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.senses.meeting.AddMeetingMemberMainActivity
import com.evsavik.apple.evsavik_mis.view.LoadingView

import kotlinx.android.synthetic.main.activity_choose_manager.*

import java.io.IOException
import java.io.Serializable

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ChooseManagerActivity : BasicActivity() {
    private val TAG=ChooseManagerActivity::class.java.simpleName

    /**
     * Rows for the currently fetched employees. Adapter position i always shows
     * employeeListForIndex[i], because both are cleared and appended together in fetchEmployees.
     */
    lateinit var groupAdapter:GroupAdapter<ViewHolder>
    /**
     * Strip of chosen members. Group i always corresponds to seletectedItems[i], so removal by one
     * index must be applied to both.
     */
    private lateinit var chooseGroupAdapter:GroupAdapter<ViewHolder>
    /**
     * Assigned only in onCreateOptionsMenu. The row and strip click handlers write to it, so they
     * rely on the menu having been created first.
     */
    private lateinit var completeItem: MenuItem
    private val client= ServerApi.evsavikHttpClient
    private lateinit var departmentPopupMenu:PopupMenu
    private lateinit var companyPopupMenu:PopupMenu
    private lateinit var departmentPopupMenu_2:PopupMenu
    /**
     * Titles for the first department popup, taken from user_Dept_Name2 of the level-1 download.
     */
    var departmentList = mutableListOf<String>()
    var companyListForMenu = mutableListOf<String>()
    /**
     * Maps a level-1 department name to its user_Dept_ID2. If a name repeats, the last ID wins.
     */
    var departmentMap =mutableMapOf<String, String>()
    private var departmentList_2 = listOf<String>()
    /**
     * Level-2 departments keyed by their user_Dept_Name2, used to fill the second popup after a
     * level-1 pick.
     */
    var departmentMap_2 =mutableMapOf<String, MutableList<Department>>()
    private var deptId=""
    /**
     * Last search text that was sent to the server. The layout listener compares against it to
     * decide whether a refetch is needed.
     */
    private var keyword=""
    /**
     * Chosen employees in selection order. Lookups use indexOf, so matching follows
     * EvsavikEmployeeWithQB's equals.
     */
    var seletectedItems=mutableListOf<EvsavikEmployeeWithQB>()
    /**
     * Mirrors groupAdapter's items so that an employee can be turned into an adapter position.
     */
    var employeeListForIndex=mutableListOf<EvsavikEmployeeWithQB>()
    var callingFrom:String=""
    private var hasJoinedMemberQBIds:List<String> = arrayListOf()
    private lateinit var currentEricUser: EricUser
    /**
     * True whenever a "chatType" extra is present, whatever its value. It only matters for the
     * empty-list toast in fetchEmployees.
     */
    var _chattype:Boolean=false
    var chooseType:String=""
    private var toolbarTitle:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_manager)

        // Picks the toolbar title from the request type. An unmatched type leaves toolbarTitle
        // empty, and initialAppBar then keeps its default title.
        intent.getStringExtra(REQUEST_TYPE)?.let {
            chooseType = it
            if(chooseType == AddMeetingMemberMainActivity.TYPE_OF_CHAIRMAN) toolbarTitle = resources.getString(R.string.chairman)
            else if(chooseType== AddMeetingMemberMainActivity.TYPE_OF_RECORD) toolbarTitle = resources.getString(R.string.record)
            else if(chooseType== AddMeetingMemberMainActivity.TYPE_OF_MEMBER) toolbarTitle = resources.getString(R.string.meeting_member)
            else if(chooseType == AddMeetingMemberMainActivity.TYPE_OF_ASSIGN) toolbarTitle =  resources.getString(R.string.assign_owner)
            else if(chooseType == AddMeetingMemberMainActivity.TYPE_OF_PROJECT_ASSIGN) toolbarTitle =  resources.getString(R.string.assign_owner)
            else if(chooseType == ChatMessageTransferActivity.chooseType) toolbarTitle =  resources.getString(R.string.transfer_opponent)
        }
        groupAdapter=GroupAdapter()
        chooseGroupAdapter=GroupAdapter()

        // The override to "CALLING_Repost" happens only when a CALLING_FROM extra is present and
        // the transfer title was chosen above. That is why this block must run after the
        // REQUEST_TYPE block.
        intent.getStringExtra(CALLING_FROM)?.let {
            callingFrom=it
            if(toolbarTitle == this?.resources?.getString(R.string.transfer_opponent)){
                callingFrom = "CALLING_Repost"
            }
        }

        // Throws NullPointerException if no current user was set on MainActivity before this
        // screen opened.
        currentEricUser =MainActivity.currentEricUser!!
        intent?.getParcelableExtra<EricDialog>("eric_users")?.let {
            val usersList = it.occupant
            hasJoinedMemberQBIds = usersList.map { it.user_id.toString() }
        }

        intent.getStringExtra("chatType")?.let {
            _chattype=true
        }
        // This extra is required: a missing one fails the non-null cast. startForResult always
        // supplies it.
        val selected_member=intent.getSerializableExtra(SELECTED_MEMBRER) as ArrayList<*>
        Log.d(TAG,"selected_member is proceed")
        // Restores the earlier choice into seletectedItems and chooseGroupAdapter in the same
        // order, which sets up their index alignment.
        selected_member.forEach { item ->
            (item as EvsavikEmployeeWithQB).let{
                seletectedItems.add(it)
                chooseGroupAdapter.add(ListOfAssignEmployeeItem(it,this))
                if (seletectedItems.size>0){
                    Log.d(TAG,seletectedItems.toString())
                    member_choosed_recyclerview.visibility=View.VISIBLE
                }
            }
        }

        findViewById<EditText>(R.id.search_et).setOnEditorActionListener { v, actionId, event ->
            if(actionId==EditorInfo.IME_ACTION_SEARCH) {
                // The field is updated before fetching. When the keyboard then hides, the global
                // layout listener sees no difference and does not fetch a second time.
                var keyword = search_et.text.toString()
                this@ChooseManagerActivity.keyword = keyword
                hideKeyboard(this@ChooseManagerActivity)
                fetchEmployees(tv_company.text.toString(),tv_department.text.toString(), this@ChooseManagerActivity.keyword)
                true
            }
            else{
                false
            }
        }

        // Both department menus are anchored to tv_department, so the level-2 menu opens in the
        // same place right after a level-1 pick.
        departmentPopupMenu= PopupMenu(this, tv_department)
        departmentPopupMenu_2= PopupMenu(this, tv_department)
        companyPopupMenu= PopupMenu(this, tv_company)
        // Runs after callingFrom and toolbarTitle are set, since initialAppBar reads both to
        // choose the title.
        initialAppBar()
        fetchCompanies()
        initializeUI()
        setUpPopupMenu()

        // Fires on every layout pass. A fetch happens only while the keyboard is hidden and the
        // text differs from the last keyword. So clearing the box and dismissing the keyboard also
        // reloads the list.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val imeShown = isSoftInputShown(search_et.rootView)
            if(!imeShown){
                if(keyword != search_et.text.toString()){
                    keyword = search_et.text.toString()
                    fetchEmployees(tv_company.text.toString(),tv_department.text.toString(), keyword)
                }
            }
        }
        search_et.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Compares the root view's bottom with the bottom of the visible window frame. The gap is the
     * space taken by the keyboard or by system bars.
     */
    private fun isSoftInputShown(rootView: View): Boolean {
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = rootView.bottom - r.bottom

        // The threshold is 100dp in pixels. For example, at density 2.0 it is 200px, so a 600px
        // gap counts as shown and a 96px navigation bar does not.
        return keypadHeight > 100 * rootView.resources.displayMetrics.density
    }

    /**
     * The add-chat title is the default for CALLING_FROM_ADD_CHAT, and the assign title is used
     * otherwise. Any non-empty chooseType overrides both with toolbarTitle.
     */
    private fun initialAppBar(){
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout)
        supportActionBar?.setHomeButtonEnabled(true);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0.toFloat())
        if(callingFrom == CALLING_FROM_ADD_CHAT){
            findViewById<AppCompatTextView>(R.id.tvTitle).setText(R.string.add_chat)
        }else{
            findViewById<AppCompatTextView>(R.id.tvTitle).setText(resources.getString(R.string.assign_person_of_charge))
        }
        if(chooseType.length>0){
            findViewById<AppCompatTextView>(R.id.tvTitle).text = toolbarTitle
        }
    }


    /**
     * selectedIndex is the member's position in seletectedItems, or -1 if not yet chosen. The
     * row's check mark is flipped, then the member is appended to both lists or removed from both
     * at that index. The complete item is enabled while anything is chosen.
     */
    private fun handleSelectedMember(selectedItem: EvsavikEmployeeWithQB, view:View, selectedIndex: Int) {
        val itemVisiable=view.findViewById<ImageView>(R.id.status_selected).visibility
        view.findViewById<ImageView>(R.id.status_selected).visibility=if (itemVisiable==View.VISIBLE) View.GONE else View.VISIBLE
        if (selectedIndex==-1){
            seletectedItems.add(selectedItem)
            Log.d(TAG,"add: $seletectedItems")
            chooseGroupAdapter.add(ListOfAssignEmployeeItem(selectedItem,this))
            if (seletectedItems.size>0){
                member_choosed_recyclerview.visibility=View.VISIBLE
                completeItem.isEnabled=true
            }
        }else{
            // Removing from the adapter and the list at the same index keeps group i matched to
            // seletectedItems[i].
            chooseGroupAdapter.removeGroup(selectedIndex)
            seletectedItems.removeAt(selectedIndex)
            Log.d(TAG,"add: $seletectedItems")
            if (seletectedItems.size==0){
                member_choosed_recyclerview.visibility=View.GONE
                completeItem.isEnabled=false
            }
        }
    }

    private fun initializeUI(){
        groupAdapter.setOnItemClickListener { item, view ->
            val selectedMember=(item as AssignEmployeeItem).evsavikEmployeeWithQB
            // -1 means this tap adds the member, and any other value means it removes them.
            val selectedIndex=seletectedItems.indexOf(selectedMember)
            val chairman_warning_message = resources.getString(R.string.chairman_limit)
            val record_warning_message = resources.getString(R.string.record_limit)
            val taskAssign_warning_message = resources.getString(R.string.amount_limit_for_task_assign)
            when(chooseType){
                AddMeetingMemberMainActivity.TYPE_OF_CHAIRMAN -> {
                    // Single-choice rule: once someone is chosen, only a tap on that same person
                    // (index 0) gets through, to deselect them. For example, with A chosen,
                    // tapping B shows the limit dialog and tapping A clears the choice.
                    if(seletectedItems.size >= 1 && selectedIndex != 0){
                        val bubbleWarningDialogFragment = AmountLimitWarningDialogFragment.newInstance(chairman_warning_message)
                        bubbleWarningDialogFragment.show(supportFragmentManager, "AmountLimitWarningDialogFragment" )
                    }else{
                        handleSelectedMember(selectedMember, view, selectedIndex)
                    }
                }
                AddMeetingMemberMainActivity.TYPE_OF_RECORD -> {
                    if(seletectedItems.size >= 1 && selectedIndex != 0){
                        val bubbleWarningDialogFragment = AmountLimitWarningDialogFragment.newInstance(record_warning_message)
                        bubbleWarningDialogFragment.show(supportFragmentManager, "AmountLimitWarningDialogFragment" )
                    }else{
                        handleSelectedMember(selectedMember, view, selectedIndex)
                    }
                }
                AddMeetingMemberMainActivity.TYPE_OF_ASSIGN -> {
                    if(seletectedItems.size >= 1 && selectedIndex != 0){
                        val bubbleWarningDialogFragment = AmountLimitWarningDialogFragment.newInstance(taskAssign_warning_message)
                        bubbleWarningDialogFragment.show(supportFragmentManager, "AmountLimitWarningDialogFragment" )
                    }else{
                        // Choosing yourself as assignee is allowed at once. Anyone else must first
                        // pass the server-side chief check.
                        val isTheEmployeeAboutMe=MainActivity.currentEmployeeProfile!!.user_Account == selectedMember.user_Account
                        if (isTheEmployeeAboutMe){
                            handleSelectedMember(selectedMember, view, selectedIndex)
                        }else {
                            checkChief(selectedMember, view, selectedIndex)
                        }
                    }
                }
                AddMeetingMemberMainActivity.TYPE_OF_PROJECT_ASSIGN -> {
                    if(seletectedItems.size >= 1 && selectedIndex != 0){
                        val bubbleWarningDialogFragment = AmountLimitWarningDialogFragment.newInstance(taskAssign_warning_message)
                        bubbleWarningDialogFragment.show(supportFragmentManager, "AmountLimitWarningDialogFragment" )
                    }else{
                        handleSelectedMember(selectedMember, view, selectedIndex)
                    }
                }
                // Meeting members and any other request type have no limit, so every tap toggles.
                AddMeetingMemberMainActivity.TYPE_OF_MEMBER -> {
                        handleSelectedMember(selectedMember, view, selectedIndex)
                }
                else -> handleSelectedMember(selectedMember, view, selectedIndex)
            }
        }

        // Tapping a chip removes it from both selection lists. If that employee is in the current
        // list, changeStatus is called on the matching row so it agrees with the selection.
        chooseGroupAdapter.setOnItemClickListener { item, view ->
            val selectedMember=(item as ListOfAssignEmployeeItem).evsavikEmployeeWithQB
            val selectedIndex=seletectedItems.indexOf(selectedMember)
            chooseGroupAdapter.removeGroup(selectedIndex)
            seletectedItems.removeAt(selectedIndex)
            var index=employeeListForIndex.indexOf(selectedMember)
            if (index != -1){
                // This lookup is valid because groupAdapter positions match employeeListForIndex
                // indices.
                val replaceItem=groupAdapter.getItem(index) as AssignEmployeeItem
                replaceItem.changeStatus()
            }

            if (seletectedItems.size==0){
                member_choosed_recyclerview.visibility=View.GONE
                completeItem.isEnabled=false
            }
        }

        member_list.adapter=groupAdapter
        member_choosed_recyclerview.adapter=chooseGroupAdapter
    }

    override fun onPause() {
        super.onPause()
        // Cancels every queued and running call on the shared client's dispatcher, including ones
        // started by this screen.
        client.getClientDispatcher().cancelAll()
    }

    /**
     * Sends the employee's account and company as query parameters. On network failure the trace
     * is printed and the tap has no further effect.
     */
    private fun checkChief(selectedMember: EvsavikEmployeeWithQB, selectView: View, selectedIndex: Int) {
        val url =
            YAMANIAPI + "/api/Employee/GetEmployee_CheckChief?StaffAccount=" + selectedMember.user_Account +
                    "&StaffCompany=" + selectedMember.company
        val request = urlGetRequestBuilder(url)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, HttpFailureHandler().parse(e))
                }
            }
            override fun onResponse(call: Call, response: Response) {
                val result = response.getResponseBodyString()!!
                // The callback runs on an OkHttp worker thread, which is why checkChiefResult
                // moves its work onto the UI thread.
                checkChiefResult(result, selectedMember, selectView, selectedIndex)
            }
        })
    }

    private fun checkChiefResult(result: String, selectedMember: EvsavikEmployeeWithQB, view: View, selectedIndex: Int) {
        runOnUiThread {
            when(result){
                "\"\"" -> {
                    handleSelectedMember(selectedMember, view, seletectedItems.indexOf(selectedMember))
                }
                else -> {
                    Toast.makeText(this, resources.getString(R.string.no_authorize), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }
    /**
     * Both popups are refilled from the latest lists each time they open, so data that arrives
     * later from the server still shows up.
     */
    private fun setUpPopupMenu(){
        findViewById<TextView>(R.id.tv_department).setOnClickListener {
            departmentPopupMenu.menu.clear()
            departmentList.forEach { departmentPopupMenu.menu.add(it) }
            departmentPopupMenu.show()
        }
        findViewById<TextView>(R.id.tv_company).setOnClickListener {
            companyPopupMenu.menu.clear()
            companyListForMenu.forEach { companyPopupMenu.menu.add(it) }
            companyPopupMenu.show()
        }
        departmentPopupMenu.setOnMenuItemClickListener {
            val d1 = it.title.toString()
            findViewById<TextView>(R.id.tv_department).text = d1
            // Throws if the title is missing from departmentMap. Both come from the same level-1
            // download, so normally it is present.
            this@ChooseManagerActivity.deptId =  departmentMap[d1]!!
            // The employee list is reloaded with the level-1 name straight away, before any
            // level-2 choice is made.
            fetchEmployees(tv_company.text.toString(),tv_department.text.toString(), this@ChooseManagerActivity.keyword)
            var isContainDepartment = false
            departmentPopupMenu_2.menu.clear()
            val dList = departmentMap_2[d1].orEmpty()
            for(d in dList){
                departmentPopupMenu_2.menu.add(d.user_Dept_Name3)
                isContainDepartment = true
            }
            // The second popup is shown only when the picked department has level-2 entries listed
            // under it.
            if(isContainDepartment){
                departmentPopupMenu_2.show()
            }
            true
        }
        departmentPopupMenu_2.setOnMenuItemClickListener {
            val d2 = it.title.toString()
            // Appends the level-2 name, so tv_department becomes "Level1/Level2". That combined
            // text is sent as the department filter.
            findViewById<TextView>(R.id.tv_department).text = findViewById<TextView>(R.id.tv_department).text.toString() + "/" + d2
            fetchEmployees(tv_company.text.toString(),tv_department.text.toString(), this@ChooseManagerActivity.keyword)
            true
        }
        // Sets the company label before companies load. Two full company names are replaced with
        // short labels, the same mapping that fetchCompanies applies.
        findViewById<TextView>(R.id.tv_company).text = MainActivity.currentEmployeeProfile!!.user_dept_name1
        if(MainActivity.currentEmployeeProfile!!.user_dept_name1 == "EVSAVIK DYNASTY CO.,LTD"){
            findViewById<TextView>(R.id.tv_company).text = "YD"
        }else if(MainActivity.currentEmployeeProfile!!.user_dept_name1 == "AIBI TECH"){
            findViewById<TextView>(R.id.tv_company).text = "AIBI"
        }
        // Switching company clears the employee rows and resets the department text to its
        // placeholder. It then reloads both department levels; employees are not fetched until a
        // department is picked or a search is made.
        companyPopupMenu.setOnMenuItemClickListener {
            val company = it.title.toString()
            findViewById<TextView>(R.id.tv_company).text = company
            groupAdapter.clear()
            employeeListForIndex.clear()
            val defaultDepartement = resources.getString(R.string.change_department)
            findViewById<TextView>(R.id.tv_department).text = defaultDepartement
            fetchDepartments_1(company)
            fetchDepartments_2(company)
            true
        }

    }

    /**
     * Called once from onCreate. On success it fills the company popup and sets the default
     * company. That default then triggers the two department downloads.
     */
    private fun fetchCompanies(){
        choose_rotateloading.let {
            LoadingView.start(it)
        }
        HttpApiGun.downloadCompanies(object : CompanyListEcho(){
            override fun onSuccess(body: Array<Company>) {
                runOnUiThread {
                    LoadingView.stop()
                    // Appends without clearing, which relies on this method running only once per
                    // screen.
                    body.forEach {
                        companyListForMenu.add(it.co_ename0)
                    }
                    var company = MainActivity.currentEmployeeProfile!!.user_dept_name1
                    if(MainActivity.currentEmployeeProfile!!.user_dept_name1 == "EVSAVIK DYNASTY CO.,LTD"){
                        company = "YD"
                    }else if(MainActivity.currentEmployeeProfile!!.user_dept_name1 == "AIBI TECH"){
                        company = "AIBI"
                    }
                    findViewById<TextView>(R.id.tv_company).text = company
                    fetchDepartments_1(company)
                    fetchDepartments_2(company)
                }
            }

            override fun onError(call: Call, error: Any) {
                runOnUiThread {
                    LoadingView.stop()
                    this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, HttpFailureHandler().parse(error))
                }
            }
        })
    }

    /**
     * Downloads level-1 departments for a company and rebuilds departmentList and departmentMap on
     * the UI thread. On error both are emptied, so the popup opens empty.
     */
    fun fetchDepartments_1(companyName: String){
        choose_rotateloading.let {
            LoadingView.start(it)
        }
        HttpApiGun.downloadDepartments(companyName, 1, object : DepartmentListEcho(){
            override fun onSuccess(body: Array<Department>) {
                runOnUiThread {
                    LoadingView.stop()
                    departmentList.clear()
                    departmentMap.clear()
                    body.forEach {
                        departmentList.add(it.user_Dept_Name2)
                        departmentMap[it.user_Dept_Name2] = it.user_Dept_ID2
                    }
                    println("")
                }
            }

            override fun onError(call: Call, error: Any) {
                runOnUiThread {
                    LoadingView.stop()
                    departmentList.clear()
                    departmentMap.clear()
                    this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, HttpFailureHandler().parse(error))
                }
            }
        })
    }

    /**
     * Downloads level-2 departments and rebuilds departmentMap_2 under each record's
     * user_Dept_Name2.
     */
    fun fetchDepartments_2(companyName: String){
        choose_rotateloading.let {
            LoadingView.start(it)
        }
        HttpApiGun.downloadDepartments(companyName, 2, object : DepartmentListEcho(){
            override fun onSuccess(body: Array<Department>) {
                runOnUiThread {
                    LoadingView.stop()
                    departmentMap_2.clear()
                    body.forEach {
                        // The first record seen for a name only creates that key's empty list.
                        // Later records with the same name are appended to it.
                        if(departmentMap_2[it.user_Dept_Name2] == null){
                            departmentMap_2[it.user_Dept_Name2] = mutableListOf()
                        }else{
                            departmentMap_2[it.user_Dept_Name2]!!.add(it)
                        }
                    }
                    println("")
                }
            }

            override fun onError(call: Call, error: Any) {
                runOnUiThread {
                    LoadingView.stop()
                    departmentMap_2.clear()
                    this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, HttpFailureHandler().parse(error))
                }
            }
        })
    }


    /**
     * The department placeholder text is sent as an empty string, meaning no department filter. On
     * success, groupAdapter and employeeListForIndex are rebuilt together, and which employees are
     * kept depends on callingFrom.
     */
    private fun  fetchEmployees(companyName:String,department:String,keyword:String){
        choose_rotateloading.let{
            LoadingView.start(it)
        }
        var dep=if(department==resources.getString(R.string.change_department)) "" else department
        HttpApiGun.downloadEmployees(companyName, dep, keyword, object : QbEmployeeListEcho() {
            override fun onSuccess(body: Array<EvsavikEmployeeWithQB>) {
                runOnUiThread {
                    LoadingView.stop()
                    groupAdapter.clear()
                    employeeListForIndex.clear()
                    // For plain chat or transfer picks opened with a chatType extra, a result
                    // where nobody has a quickBlox_ID shows a toast. The list is left empty, since
                    // it was cleared just above.
                    if((chooseType == "" || chooseType == "ChatMessageTransfer") && body.count{it.quickBlox_ID.isNotEmpty()}==0){
                        if(_chattype) {
                            this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, resources.getString(R.string.noOneInTheUnit))
                            return@runOnUiThread
                        }
                    }
                    body.forEach t@{
                        // A row is pre-checked when the employee is already in seletectedItems.
                        val isSelected=seletectedItems.indexOf(it)!=-1
                        val item=AssignEmployeeItem(it,isSelected,this@ChooseManagerActivity)
                        if(callingFrom == CALLING_FROM_ADD_CHAT) {
                            println(MainActivity.currentDialog)
                            if(MainActivity.currentDialog!=null) {
                                // Employees whose quickBlox_ID matches an occupant of
                                // MainActivity.currentDialog are skipped. If the response held
                                // only that one person, a toast explains why the list is empty.
                                for (index in 0 until MainActivity.currentDialog!!.occupant.count()) {
                                    if (it.quickBlox_ID.length > 0) {
                                        if (MainActivity.currentDialog!!.occupant[index].user_id == it.quickBlox_ID.toInt()) {
                                            if (body.count() == 1) {
                                                this@ChooseManagerActivity.showLongToast(this@ChooseManagerActivity, resources.getString(R.string.hasOneInTheUnit))
                                            }
                                            return@t
                                        }
                                    }
                                }
                            }

                            // For chat or transfer picks, an employee needs a quickBlox_ID to be
                            // listed. Other request types accept anyone, and the current user is
                            // always left out.
                            var isQualifiedEmployee: Boolean = (chooseType != "" && chooseType != "ChatMessageTransfer") || it.quickBlox_ID.isNotEmpty()
                            if(isQualifiedEmployee and !MainActivity.isMe(it)) {
                                groupAdapter.add(item)
                                employeeListForIndex.add(it)
                            }
                        }
                        else if (callingFrom == CALLING_Repost){
                            // The transfer path uses the same quickBlox_ID requirement and
                            // self-exclusion as the chat path, but does not check current dialog
                            // occupants.
                            if((chooseType == "" || chooseType == "ChatMessageTransfer") && it.quickBlox_ID.isEmpty()){
//                                do nothing
                            }else if(MainActivity.isMe(it)) {
//                                do nothing
                            }else{
                                groupAdapter.add(item)
                                employeeListForIndex.add(it)
                            }
                        } else if(callingFrom == CALLING_FROM_ADD_TASK){
                            // Task assignment lists everyone. The order of the two adds differs
                            // from the other branches, but both lists still grow together.
                            employeeListForIndex.add(it)
                            groupAdapter.add(item)
                        }
                        else{
                            groupAdapter.add(item)
                            employeeListForIndex.add(it)
                        }
                    }
                }
            }

            // On failure the list is simply emptied, with no message to the user.
            override fun onError(call: Call, error: Any) {
                runOnUiThread {
                    LoadingView.stop()
                    groupAdapter.clear()
                    employeeListForIndex.clear()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        menu?.let {
            completeItem=it.findItem(R.id.task_complete)
            // Enables the complete item when members were passed in through SELECTED_MEMBRER, so a
            // preselected list can be confirmed unchanged.
            completeItem.isEnabled=seletectedItems.size > 0
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.task_complete ){
            val resultIntent=Intent()
            // Returns the chosen employees as an array in selection order. Other items, such as
            // home, fall through to the default handling.
            resultIntent.putExtra(REQUREST_MEMBER_LIST, seletectedItems.toTypedArray() as Serializable)
            setResult(Activity.RESULT_OK,resultIntent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        /**
         * Always marks the call as CALLING_FROM_ADD_CHAT. The chosen members come back through
         * onActivityResult with the given request code.
         */
        fun startForResult(activity: Activity, code:Int, requestType:String, selectedEvsavikEmployeeWithQB: List<EvsavikEmployeeWithQB>){
            var intent= Intent(activity, ChooseManagerActivity::class.java)
                .apply {
                    putExtra(REQUEST_TYPE,requestType)
                    // Copied into an ArrayList because Intent extras need a Serializable value,
                    // and onCreate casts it back to ArrayList.
                    putExtra(SELECTED_MEMBRER, ArrayList(selectedEvsavikEmployeeWithQB))
                    putExtra(CALLING_FROM, CALLING_FROM_ADD_CHAT)
                }
            activity.startActivityForResult(intent,code)
        }

    }

}
