package stub

import com.google.gson.JsonParser
import java.net.URLEncoder
import stub.Data.t

const val FILES = "https://mis.example/files/"
const val AUTH_WRONG = "{\"Message\":\"Auth Wrong\"}"

fun q(s: String) = "\"" + clean(s) + "\""
fun arr(l: List<Any>) = gson.toJson(l)
fun pic(e: Map<String, String>?) = "https://mis.example/EmpImg/${e?.get("User_HRNO") ?: "0"}.jpg"

/** Any of yyyy/MM/dd, yyyy-MM-dd, yyyyMMdd (with or without a time) as yyyy/MM/dd; "" when none. */
fun day(s: String?): String {
    val m = Regex("(\\d{4})[-/]?(\\d{1,2})[-/]?(\\d{1,2})").find(s ?: "") ?: return ""
    val (y, mo, d) = m.destructured
    return "%s/%02d/%02d".format(y, mo.toInt(), d.toInt())
}

/** Rows of a page: StartRowIndex 0/20/40 (exclusive) or 1/21 (inclusive) up to EndRowIndex. */
fun <T> page(r: Req, l: List<T>): List<T> {
    val s = r.p("StartRowIndex").toIntOrNull() ?: return l
    val e = r.p("EndRowIndex").toIntOrNull() ?: Int.MAX_VALUE
    return l.filterIndexed { i, _ -> i + 1 > s - s % 2 && i + 1 <= e }
}

/** Stores the request's files; returns (stored name, original name) pairs. */
fun store(r: Req) = r.files.map { (fn, b) ->
    val name = "u${uploads.size + 1}_" + fn.substringAfterLast('/').replace(Regex("[^\\w.\\-]"), "_")
    uploads[name] = b; name to fn
}

fun attach(row: Row, files: List<Pair<String, String>>) {
    for ((s, o) in files) {
        row["AttFileName"] = listOf(row["AttFileName"] ?: "", s).filter { it.isNotEmpty() }.joinToString(",")
        row["AttFileName_Ori"] = listOf(row["AttFileName_Ori"] ?: "", o).filter { it.isNotEmpty() }.joinToString(",")
    }
}

object Evs {
    fun compName(e: Row?) = Data.comp(e?.get("Comp"))?.get("Name") ?: ""
    fun deptRow(e: Row?) = t("depts").firstOrNull { it["ID2"] == e?.get("Dept2") && it["ID3"] == (e?.get("Dept3") ?: "") }
    fun deptName(e: Row?) = deptRow(e)?.let { it["Name3"]!!.ifEmpty { it["Name2"]!! } } ?: ""
    fun name(acc: String?) = Data.emp(acc)?.get("user_name") ?: ""
    fun ericId(acc: String?) = Data.emp(acc)?.get("EricID")?.takeIf { it != "0" } ?: ""
    fun empOut(e: Row) = pick(e, "User_Account,user_mail,user_name,user_ename,user_dept_name1,user_dept_name2,user_ext,User_HRNO,EmpPic",
        mapOf("user_dept_name1" to compName(e), "user_dept_name2" to deptName(e), "EmpPic" to pic(e)))
    /** The account named by "company-name-account" or an account. */
    fun acc(s: String) = s.substringAfterLast('-').trim()
    fun ci(a: String?, b: String?) = a.equals(b, true)

    /** A is B's manager, directly or higher up. */
    fun manages(a: String, b: Row?): Boolean {
        var e = b; var n = 0
        while (e != null && n++ < 10) { if (ci(e["Manager"], a)) return true; e = Data.emp(e["Manager"]) }
        return false
    }

    fun notify(to: String?, kind: String, f: Map<String, String>) {
        if (to.isNullOrEmpty() || f["CreatedBy"] != null && f["CreatedBy"] == Data.emp(to)?.get("user_name")) return
        t("notices").add((mapOf("ND_ID" to Data.nextId("notices", "ND_ID"), "Account" to (to ?: ""), "Kind" to kind,
            "CreatedDate" to Data.now("MM/dd/yyyy hh:mm:ss a"), "RecordDate" to Data.now("MM/dd/yyyy hh:mm:ss a")) + f).toMutableMap())
    }

    fun activity(projId: String?, me: Row, subject: String) {
        if (projId.isNullOrEmpty() || projId == "0") return
        t("activities").add(mutableMapOf("Proj_ID" to projId, "DataType" to "Job", "RefID" to projId, "Active_Subject" to subject,
            "CreatedDate" to Data.now(), "CreatedBy" to me["user_name"]!!, "OwnerCompany" to me["Comp"]!!,
            "ImgURL" to "https://mis.example/EmpImg/", "Emp_ImgFile" to "${me["User_HRNO"]}.jpg"))
    }

    fun job(id: String) = t("jobs").firstOrNull { it["JI_ID"] == id }
    fun proj(id: String) = t("projects").firstOrNull { it["Proj_ID"] == id }
    fun projJobs(id: String) = t("jobs").filter { it["Proj_ID"] == id }
    fun progress(j: Row) = j["Job_Progress"]?.toDoubleOrNull() ?: 0.0
    fun statusIn(status: String, want: String) = when (want.lowercase()) {
        "", "all" -> true
        "unrun" -> status in listOf("Temp", "Wait", "Confirm", "Reject")
        else -> ci(status, want)
    }

    /** The project's list row, with the counts of its jobs. */
    fun projRow(p: Row, extra: Map<String, String> = emptyMap()): Map<String, String> {
        val js = projJobs(p["Proj_ID"]!!)
        return mapOf("Cnt_Finish" to js.count { it["Proj_Status"] == "Finish" }.toString(), "Cnt_Total" to js.size.toString(),
            "JobCount" to js.size.toString(), "FinishJobCount" to js.count { it["Proj_Status"] == "Finish" }.toString(),
            "WaitJobCount" to js.count { it["Proj_Status"] == "Wait" }.toString(), "Item_Name" to p["Proj_Name"]!!,
            "JI_ID" to "0", "JobType" to "Proj", "PM_Name" to name(p["PM_Account"]), "FileURL" to FILES) + extra
    }

    fun jobRow(j: Row): Map<String, String> {
        val p = proj(j["Proj_ID"] ?: "0"); val e = Data.emp(j["Response_Account"])
        return mapOf("JobType" to "Job", "Proj_NO" to (p?.get("Proj_NO") ?: ""), "Proj_Name" to (p?.get("Proj_Name") ?: ""),
            "Response_Name" to (e?.get("user_name") ?: ""), "EmpImg" to pic(e), "QB_ID" to ericId(j["Response_Account"]),
            "JR_ID" to (t("returns").lastOrNull { it["RefID"] == j["JI_ID"] }?.get("JR_ID") ?: "0"), "FileURL" to FILES,
            "Cnt_Finish" to "", "Cnt_Total" to "", "PM_Company" to (Data.emp(j["PM_Account"])?.get("Comp") ?: ""))
    }

    fun meeting(id: String) = t("meetings").firstOrNull { it["MRB_ID"] == id }
    fun roomNames(m: Row) = m["MR_ID"]!!.split(',').mapNotNull { id -> t("rooms").firstOrNull { it["MR_ID"] == id.trim() }?.get("MR_Name") }.joinToString(",")
    fun attends(m: Row, a: String) = listOf(m["Meeting_Chairman_Account"], m["Meeting_Recorder_Account"], m["BookingOwner_Account"]).any { ci(it, a) } ||
        m["Conferee"]!!.split(',').any { ci(acc(it), a) }
    fun useStatus(m: Row) = when {
        m["Meeting_Cancel"] == "1" -> "cancel"
        m["IsFinish"] == "1" || m["StartDate"]!! + " " + m["EndTime"] < Data.now("yyyy/MM/dd HH:mm") -> "finish"
        else -> "running"
    }
    /** MeetingData / RoomBookingPerDate: PascalCase keys as MeetingRecord has, plus the lower-camel names the app reads. */
    fun camel(m: Map<String, String>) = m + m.filterKeys { it[0].isUpperCase() && it.contains('_') && !it.startsWith("MR") }
        .mapKeys { it.key[0].lowercase() + it.key.substring(1) } + m.filterKeys { !it.contains('_') && it[0].isUpperCase() }.mapKeys { it.key[0].lowercase() + it.key.substring(1) }

    fun recordOf(id: String) = t("records").lastOrNull { it["MRB_ID"] == id }

    fun kpiScore(acc: String, year: String): Double? = kpiRate(t("kpiValues").filter { ci(it["User_Account"], acc) && it["BelongYear"] == year })?.let { it * 100 }

    /** A month's rate as the app computes a month's score (GetValue × PercentOf summed over its items), averaged over the months with values. */
    fun kpiRate(vs: List<Row>): Double? = if (vs.isEmpty()) null else vs.sumOf { v ->
        v["GetValue"]!!.toDouble() * (t("kpiItems").firstOrNull { it["KPI_ID"] == v["KPI_ID"] }?.get("PercentOf")?.toDoubleOrNull() ?: 0.0)
    } / vs.map { it["BelongMonth"] }.distinct().size

    val open = setOf("auth/login", "login", "auth/getauth_byhrno", "employee/savepwd_byhrno", "checkcode/checkmail", "checkcode", "contact", "login/getversion")

    fun handle(r: Req, path: String): Any? {
        val pl = path.lowercase().trimEnd('/')
        val me = Data.user(r.token)
        if (me == null && pl !in open) return AUTH_WRONG
        val my = me?.get("User_Account") ?: ""
        return when (pl) {
            // ---- login / account ----
            "auth/login" -> {
                val e = t("employees").firstOrNull { ci(it["user_mail"], r.p("email")) }
                // the test servers take the password with the ".test" that chose them
                when { e == null -> "Account not found"; e["Password"] != r.p("password").removeSuffix(".test") -> "Wrong password"; else -> q(Data.newToken(e)) }
            }
            "login" -> {
                val e = t("employees").firstOrNull { ci(it["User_HRNO"], r.p("HRNO")) }
                when {
                    e == null -> "[[Account not found]]"
                    e["Password"] != r.p("PWD") -> "[[Wrong password]]"
                    else -> "[[" + gson.toJson(mapOf("Comp" to e["Comp"], "TalkID" to ericId(e["User_Account"]),
                        "Token" to if (e["NeedReset"] == "1") "" else Data.newToken(e), "User_Name" to e["user_name"])) + "]]"
                }
            }
            "auth/getauth_byhrno" -> {
                val e = t("employees").firstOrNull { ci(it["User_HRNO"], r.p("HRNO")) }
                when { e == null -> "Account not found"; e["Password"] != r.p("Password") -> "Wrong password"
                    e["NeedReset"] == "1" -> "\"\""; else -> q(Data.newToken(e)) }
            }
            "employee", "employee/get_usehrno" -> when {
                r.method == "GET" -> arr(listOf(empOut(me!!)))
                r.p("Password_New").isNotEmpty() ->
                    if (me!!["Password"] != r.p("Password_Old")) q("Wrong password") else { me["Password"] = r.p("Password_New"); "\"\"" }
                else -> { me!!["user_ename"] = r.p("EName"); me["user_ext"] = r.p("PhoneExt"); q("ok") }
            }
            "employee/savepwd_byhrno" -> {
                val e = t("employees").firstOrNull { ci(it["User_HRNO"], r.p("HRNO")) } ?: return q("Account not found")
                e["Password"] = r.p("Password_New"); e["NeedReset"] = "0"
                if (r.p("TalkID").isNotEmpty()) e["EricID"] = r.p("TalkID")
                q(Data.newToken(e))
            }
            "checkcode/checkmail" -> if (t("companies").any { c -> r.p("mail").endsWith("@" + c["Domain"], true) }) "true" else "This mail is not a company address"
            "checkcode" -> {
                val mail = r.p("mail"); val e = t("employees").firstOrNull { ci(it["user_mail"], mail) }
                if (r.p("CheckCode").isEmpty()) {
                    if (e == null) return "No such account"
                    t("codes").removeIf { ci(it["mail"], mail) }
                    t("codes").add(mutableMapOf("mail" to mail, "CheckCode" to (100000 + (Math.random() * 900000).toInt()).toString())); "true"
                } else if (e != null && t("codes").any { ci(it["mail"], mail) && it["CheckCode"] == r.p("CheckCode") }) {
                    e["Password"] = r.p("newPwd"); t("codes").removeIf { ci(it["mail"], mail) }; q("ok")
                } else { send(r.ex, 400, q("Wrong code").toByteArray()); Unit }
            }
            "employee/saveqbid" -> { me!!["EricID"] = r.p("QuickBloxID"); q("ok") }
            "employee/saveempimg" -> { r.files.firstOrNull()?.let { uploads["EmpImg/${me!!["User_HRNO"]}.jpg"] = it.second }; q("ok") }
            "contact" -> { t("contacts").add(mutableMapOf("mail" to r.p("mail"), "subject" to r.p("subject"), "context" to r.p("context"))); q("ok") }
            "login/getversion" -> q(Data.config.get("Android_Version").asString)

            // ---- employees / organisation ----
            "employee/getcompanylist" -> arr(t("companies").map { pick(it, "co_ename0") })
            "employee/getdeptlist" -> {
                val c = Data.comp(r.p("company"))?.get("co_ename0")
                val ds = t("depts").filter { it["Comp"] == c && (r.p("DeptLevel") != "1" || it["ID3"] == "") }
                arr(ds.map { mapOf("User_Dept_ID2" to it["ID2"]!!, "User_Dept_Name2" to it["Name2"]!!, "user_dept_ID3" to it["ID3"]!!, "User_Dept_Name3" to it["Name3"]!!) })
            }
            "employee/getlist" -> {
                val c = Data.comp(r.p("company"))?.get("co_ename0"); val d = r.p("Dept"); val k = r.p("Keyword")
                arr(t("employees").filter { e ->
                    (c == null || e["Comp"] == c) && (d.isEmpty() || deptRow(e)?.let { it["Name2"] == d || it["Name3"] == d } == true) &&
                        (k.isEmpty() || listOf("user_name", "user_ename", "User_Account", "User_HRNO").any { e[it]!!.contains(k, true) }) &&
                        (r.p("IncludeSelf") == "1" || e !== me)
                }.map { e -> mapOf("company" to e["Comp"]!!, "User_Account" to e["User_Account"]!!, "User_Name" to e["user_name"]!!,
                    "User_EName" to e["user_ename"]!!, "QuickBlox_ID" to ericId(e["User_Account"]), "EmpPic" to pic(e)) })
            }
            "employee/getemployee_checkchief" -> {
                val s = Data.emp(r.p("StaffAccount"))
                if (me!!["Chief"] == "1" || s === me || manages(my, s)) "\"\"" else q("no authorize")
            }
            "employee/getemployeehrno" -> q(pic(Data.emp(acc(r.p("Employee")))))
            "employee/getdeptlist_formanager" -> {
                val c = Data.comp(r.p("DataCompany"))?.get("co_ename0") ?: me!!["Comp"]
                arr(t("depts").filter { it["Comp"] == c && (me!!["Chief"] == "1" || ci(it["Manager"], my)) }
                    .map { mapOf("User_Dept_ID2" to it["ID2"]!!, "User_Dept_Name2" to it["Name2"]!!, "User_Dept_ID3" to it["ID3"]!!, "User_Dept_Name3" to it["Name3"]!!) })
            }
            "employee/getemplist_formanager", "employee/getemplist_forkpidept" -> {
                val d = r.p("DataDept", "KPIDept"); val c = Data.comp(r.p("DataCompany"))?.get("co_ename0")
                arr(t("employees").filter { e -> (c == null || e["Comp"] == c) && (d == e["Dept2"] || d == e["Dept2"] + "/" + e["Dept3"] || d == e["Dept3"]) }
                    .map { pick(it, "User_Account,User_Name,EmpPic", mapOf("User_Name" to it["user_name"]!!, "EmpPic" to pic(it))) })
            }
            "employee/getfakeaccount" -> q("匿名" + me!!["User_HRNO"])

            // ---- jobs / projects ----
            "job/getlist" -> {
                val st = r.p("DataStatus"); val mng = ci(r.p("ListType"), "Mng")
                val jobs = t("jobs").filter { j ->
                    statusIn(j["Proj_Status"]!!, st) && if (mng) ci(j["PM_Account"], my) && !ci(j["Response_Account"], my) else ci(j["Response_Account"], my)
                }.map { pick(it, JOBLIST, jobRow(it)) }
                val projs = t("projects").filter { p -> statusIn(p["Proj_Status"]!!, st) &&
                    (ci(p["PM_Account"], my) || !mng && projJobs(p["Proj_ID"]!!).any { ci(it["Response_Account"], my) }) }.map { pick(it, JOBLIST, projRow(it)) }
                arr(projs + jobs)
            }
            "job/getjobdata" -> arr(listOfNotNull(job(r.p("JI_ID"))).map { pick(it, JOBDATA, jobRow(it)) })
            "job/getreturndata" -> {
                val rs = t("returns").filter { it["RefID"] == r.p("JI_ID") }.reversed()
                if (rs.isEmpty()) "null" else "[" + rs.joinToString(",") { j ->
                    "{'Return_Subject':'${clean(j["Return_Subject"]!!).replace(",", "，").replace("'", "’")}'," +
                        gson.toJson(pick(j, RETURNDATA, mapOf("FileURL" to FILES, "JobOwner" to name(job(r.p("JI_ID"))?.get("Response_Account"))))).substring(1)
                } + "]"
            }
            "job/savestatus_runjob" -> { job(r.p("JI_ID"))?.let { it["Proj_Status"] = "Running"; it["DateS_Real"] = day(r.p("StartDate")).ifEmpty { Data.now("yyyy/MM/dd") } }; q("ok") }
            "job/saveprogress" -> {
                val j = job(r.p("JI_ID")) ?: return q("No such job")
                val id = Data.nextId("returns", "JR_ID"); val pr = r.p("Progress").ifEmpty { "0" }
                t("returns").add(mutableMapOf("JR_ID" to id, "RefID" to j["JI_ID"]!!, "Return_Subject" to r.p("Subject"), "Return_Context" to r.p("Context"),
                    "Return_Progress" to pr, "CreatedDate" to Data.now(), "CreatedBy" to me!!["user_name"]!!))
                j["Job_Progress"] = "%.2f".format(pr.toDouble())
                if (pr.toDouble() >= 100) { j["Proj_Status"] = "Finish"; j["DateE_Real"] = Data.now("yyyy/MM/dd") }
                else if (j["Proj_Status"] != "Running") j["Proj_Status"] = "Running"
                activity(j["Proj_ID"], me, "${j["Item_Name"]}「${r.p("Subject")} $pr%」")
                notify(j["PM_Account"], "Job", mapOf("JobType" to "Notify", "Item_Name" to j["Item_Name"]!!, "NotifySubject" to "進度回報",
                    "NotifyContext" to r.p("Subject"), "RefID" to j["JI_ID"]!!, "CreatedBy" to me["user_name"]!!, "NotifyItem_Detail" to "Job_Progress"))
                q(id)
            }
            "job/savefile" -> {
                val files = store(r); val id = r.p("Ref_ID")
                val row = when { ci(r.p("FileType2"), "Response") -> t("returns").firstOrNull { it["JR_ID"] == id }
                    ci(r.p("FileType1"), "Proj") -> proj(id); else -> job(id) }
                row?.let { attach(it, files) }; q("ok")
            }
            "job/reviseprogress" -> {
                job(r.p("JI_ID"))?.let { j -> j["Job_Progress"] = "%.2f".format(r.p("ReviseProgress").toDoubleOrNull() ?: 0.0)
                    // the detail reads a job's progress from its latest return: the revision is one
                    t("returns").add(mutableMapOf("JR_ID" to Data.nextId("returns", "JR_ID"), "RefID" to j["JI_ID"]!!, "Return_Subject" to "進度修正", "Return_Context" to r.p("Reason"),
                        "Return_Progress" to r.p("ReviseProgress"), "CreatedDate" to Data.now(), "CreatedBy" to me!!["user_name"]!!))
                    if (progress(j) < 100 && j["Proj_Status"] == "Finish") j["Proj_Status"] = "Running"
                    notify(j["Response_Account"], "Job", mapOf("JobType" to "Notify", "Item_Name" to j["Item_Name"]!!, "NotifySubject" to "進度修正",
                        "NotifyContext" to r.p("Reason"), "RefID" to j["JI_ID"]!!, "CreatedBy" to me!!["user_name"]!!, "NotifyItem_Detail" to "Job_Revise")) }
                q("ok")
            }
            "job/savestatus_interrupt" -> {
                val why = r.p("InterruptReason")
                val js = if (r.p("JI_ID").let { it == "0" || it.isEmpty() }) projJobs(r.p("Proj_ID")).also { proj(r.p("Proj_ID"))?.let { p -> p["Proj_Status"] = "Interrupt"; p["Interrupt_Reason"] = why } }
                    else listOfNotNull(job(r.p("JI_ID")))
                js.forEach { it["Proj_Status"] = "Interrupt"; it["Interrupt_Reason"] = why }; q("ok")
            }
            "job/savestatus_confirm" -> {
                val j = job(r.p("JI_ID")) ?: return q("No such job")
                val ok = r.p("IsConfirm").toBoolean()
                j["Proj_Status"] = if (ok) "Confirm" else "Reject"; j["ConfirmDate"] = Data.now(); if (!ok) j["Interrupt_Reason"] = r.p("RejectReason")
                t("notices").removeIf { it["Kind"] == "Job" && it["RefID"] == j["JI_ID"] && ci(it["Account"], my) && it["JobType"] != "Notify" }
                notify(j["PM_Account"], "Job", mapOf("JobType" to "Notify", "Item_Name" to j["Item_Name"]!!, "NotifySubject" to if (ok) "接受任務" else "拒絕任務",
                    "NotifyContext" to r.p("RejectReason"), "RefID" to j["JI_ID"]!!, "CreatedBy" to me!!["user_name"]!!, "NotifyItem_Detail" to "Job_Confirm"))
                q("ok")
            }
            "job/savejob", "job/savemeetingjob" -> {
                val id = r.p("JI_ID").takeIf { it != "0" && it.isNotEmpty() }
                val j = id?.let { job(it) } ?: mutableMapOf<String, String>("JI_ID" to Data.nextId("jobs", "JI_ID"), "Proj_Status" to "", "Job_Progress" to "0.00",
                    "CreatedDate" to Data.now(), "CreatedBy" to my, "PM_Account" to my, "CreatedCompany" to me!!["Comp"]!!).also { t("jobs").add(it) }
                for (k in listOf("Proj_ID", "Item_Name", "Item_Context", "Response_Account", "Response_Company", "Response_Name", "IsAssign", "NeedConfirm", "MRB_ID"))
                    j[k] = r.p(k).ifEmpty { if (k.endsWith("ID")) "0" else "" }
                j["DateS_Prelim"] = day(r.p("PrelimDate_S")); j["DateE_Prelim"] = day(r.p("PrelimDate_E")); j["ModifiedDate"] = Data.now(); j["ModifiedBy"] = me!!["user_name"]!!
                val self = ci(j["Response_Account"], my)
                if (id == null) {
                    j["Proj_Status"] = when { self -> "Running"; proj(j["Proj_ID"]!!)?.get("Proj_Status") == "Temp" -> "Temp"; j["NeedConfirm"] == "true" -> "Wait"; else -> "Confirm" }
                    if (!self && j["Proj_Status"] != "Temp") notify(j["Response_Account"], "Job", mapOf("JobType" to if (j["Proj_Status"] == "Wait") "Job" else "Notify",
                        "Proj_Name" to (proj(j["Proj_ID"]!!)?.get("Proj_Name") ?: ""), "Item_Name" to j["Item_Name"]!!, "DateS_Prelim" to j["DateS_Prelim"]!!,
                        "DateE_Prelim" to j["DateE_Prelim"]!!, "NotifySubject" to "新任務", "NotifyContext" to j["Item_Context"]!!, "RefID" to j["JI_ID"]!!,
                        "CreatedBy" to me["user_name"]!!, "CreatedCompany" to me["Comp"]!!, "NotifyItem_Detail" to "Job_Assign"))
                    activity(j["Proj_ID"], me, "新增任務「${j["Item_Name"]}」")
                }
                q(j["JI_ID"]!!)
            }
            "job/savestatus_rejecttowait" -> { job(r.p("JI_ID"))?.set("Proj_Status", "Wait"); q("ok") }
            "job/getprojlist" -> arr(t("projects").filter { p -> p["Proj_Status"] != "Finish" && p["Proj_Status"] != "Interrupt" &&
                (ci(p["PM_Account"], my) || projJobs(p["Proj_ID"]!!).any { ci(it["Response_Account"], my) }) }.map { pick(it, "Proj_ID,Proj_NO,SecretLevel,Proj_Name") })
            "job/getprojdata" -> arr(listOfNotNull(proj(r.p("Proj_ID"))).map { p ->
                pick(p, PROJDATA, projRow(p, mapOf("AttFileName_Ori" to p["AttFileName_Ori"]!!.split(',').joinToString(",") { URLEncoder.encode(it, "UTF-8") }))) })
            "job/getproj_jobdata" -> arr(projJobs(r.p("Proj_ID")).filter { statusIn(it["Proj_Status"]!!, r.p("DataStatus")) }.map { pick(it, PROJJOB, jobRow(it) + ("Response_Account" to name(it["Response_Account"]))) })
            "job/getprojactivedata" -> arr(t("activities").filter { it["Proj_ID"] == r.p("Proj_ID") }.reversed()
                .map { pick(it, "DataType,RefID,Active_Subject,CreatedDate,CreatedBy,ModifiedDate,ModifiedBy,UID,OwnerCompany,ImgURL,Emp_ImgFile") })
            "job/getmeetinglist" -> arr(t("meetings").filter { it["Proj_ID"] == r.p("Proj_ID") }.map { m -> pick(m, "MRB_ID,StartDate,StartTime,EndTime,Meeting_Subject,MR_NO",
                mapOf("MR_NO" to m["MR_ID"]!!.split(',').mapNotNull { id -> t("rooms").firstOrNull { it["MR_ID"] == id }?.get("MR_NO") }.joinToString(","))) })
            "job/savestatus_temptowait" -> {
                val p = proj(r.p("Proj_ID")) ?: return q("No such project")
                if (p["Proj_Status"] == "Temp") p["Proj_Status"] = "Running"
                val js = projJobs(p["Proj_ID"]!!).filter { it["Proj_Status"] == "Temp" }
                js.forEach { j -> j["Proj_Status"] = "Wait"
                    notify(j["Response_Account"], "Job", mapOf("JobType" to "Job", "Proj_Name" to p["Proj_Name"]!!, "Item_Name" to j["Item_Name"]!!,
                        "DateS_Prelim" to j["DateS_Prelim"]!!, "DateE_Prelim" to j["DateE_Prelim"]!!, "NotifySubject" to "新任務", "NotifyContext" to j["Item_Context"]!!,
                        "RefID" to j["JI_ID"]!!, "CreatedBy" to me!!["user_name"]!!, "CreatedCompany" to me["Comp"]!!, "NotifyItem_Detail" to "Job_Assign")) }
                arr(js.map { pick(it, "Proj_ID,Proj_Name,JI_ID,Item_Name,Response_Account,QB_ID", mapOf("Proj_Name" to p["Proj_Name"]!!, "QB_ID" to ericId(it["Response_Account"]))) })
            }
            "job/saveproj_chatroomid" -> { proj(r.p("Proj_ID"))?.set("ChatRoom_ID", r.p("ChatRoomID")); q("ok") }
            "job/saveproject" -> {
                val id = r.p("Proj_ID").takeIf { it != "0" && it.isNotEmpty() }; val nm = r.p("Proj_Name")
                if (t("projects").any { it["Proj_Name"] == nm && it["Proj_ID"] != id }) return q("This project is exist.")
                val p = id?.let { proj(it) } ?: mutableMapOf<String, String>().also { p -> val n = Data.nextId("projects", "Proj_ID")
                    p += mapOf("Proj_ID" to n, "Proj_NO" to "P" + Data.now("yyyy") + n.padStart(3, '0'), "Proj_Status" to "Temp", "PM_Account" to my,
                        "PM_Company" to me!!["Comp"]!!, "CreatedDate" to Data.now(), "ChatRoom_ID" to "", "AttFileName" to "", "AttFileName_Ori" to "", "Interrupt_Reason" to "")
                    t("projects").add(p) }
                p["Proj_Name"] = nm; p["SecretLevel"] = r.p("SecretLevel").ifEmpty { "N" }; q(p["Proj_ID"]!!)
            }
            "job/savestatus_finish" -> { proj(r.p("Proj_ID"))?.set("Proj_Status", "Finish"); q("ok") }
            "job/getmanagerlist" -> {
                val isProj = r.p("DataType").startsWith("p", true); val st = r.p("ItemStatus")
                val c = Data.comp(r.p("DataCompany"))?.get("co_ename0"); val d = r.p("DataDept"); val a = r.p("DataEmpAccount")
                val s = day(r.p("Prelim_DateS")); val e = day(r.p("Prelim_DateE"))
                fun who(acc: String?) = Data.emp(acc)?.let { x -> (c == null || x["Comp"] == c) && (d.isEmpty() || d == x["Dept2"] || d == x["Dept2"] + "/" + x["Dept3"]) &&
                    (a.isEmpty() || ci(a, acc)) && (me!!["Chief"] == "1" || ci(acc, my) || manages(my, x)) } == true
                fun dates(x: Row) = (s.isEmpty() || x["DateE_Prelim"]!! >= s) && (e.isEmpty() || x["DateS_Prelim"]!! <= e)
                val order = when (r.p("OrderBy")) { "DateS" -> "DateS_Prelim"; "DateE" -> "DateE_Prelim"; else -> "ModifiedDate" }
                if (isProj) arr(t("projects").filter { who(it["PM_Account"]) && statusIn(it["Proj_Status"]!!, st) }.map { p ->
                    val js = projJobs(p["Proj_ID"]!!); val pm = Data.emp(p["PM_Account"])
                    pick(p, MGRLIST, projRow(p, mapOf("Response_Account" to p["PM_Account"]!!, "Response_Name" to (pm?.get("user_name") ?: ""), "Response_Company" to (pm?.get("Comp") ?: ""),
                        "DateS_Prelim" to (js.minOfOrNull { it["DateS_Prelim"]!! } ?: ""), "DateE_Prelim" to (js.maxOfOrNull { it["DateE_Prelim"]!! } ?: ""),
                        "ModifiedDate" to (p["CreatedDate"] ?: ""), "EmpImg" to pic(pm)))) }.filter { dates(it.toMutableMap()) }.sortedByDescending { it[order] })
                else arr(t("jobs").filter { who(it["Response_Account"]) && statusIn(it["Proj_Status"]!!, st) && dates(it) }.sortedByDescending { it[order] }
                    .map { pick(it, "JI_ID,Item_Name,Response_Account,Response_Name,Response_Company,DateS_Prelim,DateE_Prelim,Proj_Name,Proj_Status,ModifiedDate,JR_ID,EmpImg,Job_Progress", jobRow(it)) })
            }

            // ---- meetings ----
            "meeting/getmeetinglist" -> {
                val owner = r.p("Owner") == "1"; val st = r.p("UseStatus")
                arr(page(r, t("meetings").filter { m -> (if (owner) ci(m["BookingOwner_Account"], my) else attends(m, my)) && (st.isEmpty() || ci(useStatus(m), st)) }
                    .sortedByDescending { it["StartDate"] + it["StartTime"] }).mapIndexed { i, m ->
                    pick(m, "num,MRB_ID,StartDate,StartTime,EndTime,Meeting_Subject,MR_Name", mapOf("num" to (i + 1).toString(), "MR_Name" to roomNames(m).replace("&", "&amp;"))) })
            }
            "meeting/getbookingdate_onperiod" -> {
                val s = day(r.p("Period_S")); val e = day(r.p("Period_E"))
                arr(t("meetings").filter { it["Meeting_Cancel"] != "1" && it["StartDate"]!! >= s && (e.isEmpty() || it["StartDate"]!! <= e) }
                    .map { it["StartDate"]!! }.distinct().sorted().map { mapOf("MeetingDate" to it) })
            }
            "meeting/getmeetingdata_oneday_eachroom" -> arr(t("meetings").filter { it["Meeting_Cancel"] != "1" && it["StartDate"] == day(r.p("MeetingDate")) }
                .flatMap { m -> m["MR_ID"]!!.split(',').mapNotNull { id -> t("rooms").firstOrNull { it["MR_ID"] == id } }.map { room ->
                    val o = Data.emp(m["BookingOwner_Account"])
                    camel(mapOf("MRB_ID" to m["MRB_ID"]!!, "MR_ID" to room["MR_ID"]!!, "MR_NO" to room["MR_NO"]!!, "MR_Company" to room["MR_Company"]!!,
                        "BookingOwner" to "${o?.get("Comp")}-${o?.get("user_name")}", "MeetingPurpose" to m["MeetingPurpose"]!!, "StartDate" to m["StartDate"]!!,
                        "StartTime" to m["StartTime"]!!, "EndTime" to m["EndTime"]!!, "EmpPic" to pic(o))) } })
            "meeting/getmeetingdata_purpose" -> arr(t("purposes").map { pick(it, "PurposeTxt,PurposeEn") })
            "meeting/getroom" -> arr(t("rooms").filter { rm -> r.p("Room_ID").let { it == "0" || it.isEmpty() || it == rm["MR_ID"] } &&
                r.p("Video").let { it == "-1" || it.isEmpty() || it == rm["VideoEqu"] } && r.p("Company").let { it.isEmpty() || ci(it, rm["MR_Company"]) } }
                .map { pick(it, "MR_ID,MR_NO,MR_Name,MR_Company,VideoEqu,CapacityCnt,Wireless_Network,Wired_Network,ProjectorType,WhiteboardType,Computer,RoomImgPath") })
            "meeting/savebookingdata" -> {
                val id = r.p("MRB_ID").takeIf { it != "0" && it.isNotEmpty() }; val d = day(r.p("StartDate")); val s = r.p("StartTime"); val e = r.p("EndTime")
                val rooms = r.p("MR_ID").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                if (t("meetings").any { m -> m["MRB_ID"] != id && m["Meeting_Cancel"] != "1" && m["StartDate"] == d && m["StartTime"]!! < e && s < m["EndTime"]!! &&
                        m["MR_ID"]!!.split(',').any { it in rooms } }) return q("Duplicate booking")
                val m = id?.let { meeting(it) } ?: mutableMapOf<String, String>("MRB_ID" to Data.nextId("meetings", "MRB_ID"), "Meeting_Cancel" to "0", "IsFinish" to "0",
                    "BookingOwner_Account" to my, "BookingOwner_Name" to me!!["user_name"]!!, "BookingOwner_Company" to me["Comp"]!!, "BookingDate" to Data.now("yyyy/MM/dd"),
                    "CreatedDate" to Data.now(), "AttFileName" to "", "AttFileName_Ori" to "", "CancelReason" to "", "Temporary_Conferee" to "", "Conferee_Absent" to "").also { t("meetings").add(it) }
                m += mapOf("MR_ID" to rooms.joinToString(","), "MeetingPurpose_NO" to r.p("PurposeNO"), "MeetingPurpose" to r.p("Purpose"), "StartDate" to d, "EndDate" to d,
                    "StartTime" to s, "EndTime" to e, "Meeting_Subject" to r.p("Meeting_Subject"), "Conferee" to r.p("Conferee"), "Conferee_Outside" to r.p("Conferee_Outsite"),
                    "Proj_ID" to r.p("Proj_ID").ifEmpty { "0" }, "ModifiedDate" to Data.now())
                for (k in listOf("Chairman", "Recorder")) for (f in listOf("Account", "Name", "Company")) m["Meeting_${k}_$f"] = r.p("${k}_$f")
                (m["Conferee"]!!.split(',').map { acc(it) } + m["Meeting_Chairman_Account"]!! + m["Meeting_Recorder_Account"]!!).filter { it.isNotEmpty() && !ci(it, my) }.distinct()
                    .forEach { notify(it, "Meeting", mapOf("MeetingDate" to "$d $s", "Meeting_Subject" to m["Meeting_Subject"]!!, "NotifyType" to if (id == null) "New" else "Change",
                        "CreatedDate" to Data.now("yyyy/MM/dd HH:mm"), "RefID" to m["MRB_ID"]!!, "EmpImg" to pic(me))) }
                q(m["MRB_ID"]!!)
            }
            "meeting/savefile" -> { meeting(r.p("MRB_ID"))?.let { attach(it, store(r)) }; q("ok") }
            "meeting/cancelbooking" -> {
                val m = meeting(r.p("MRB_ID")) ?: return q("No such booking")
                m["Meeting_Cancel"] = "1"; m["CancelReason"] = r.p("Reason")
                m["Conferee"]!!.split(',').map { acc(it) }.filter { it.isNotEmpty() && !ci(it, my) }.forEach { notify(it, "Meeting", mapOf("MeetingDate" to "${m["StartDate"]} ${m["StartTime"]}",
                    "Meeting_Subject" to m["Meeting_Subject"]!!, "NotifyType" to "Cancel", "CreatedDate" to Data.now("yyyy/MM/dd HH:mm"), "RefID" to m["MRB_ID"]!!, "EmpImg" to pic(me))) }
                q("ok")
            }
            "meeting/getmeetingdata" -> arr(listOfNotNull(meeting(r.p("MRB_ID"))).map { m ->
                val rec = recordOf(m["MRB_ID"]!!); val p = proj(m["Proj_ID"] ?: "0")
                camel(pick(m, MEETINGREC, mapOf("MR_Name" to roomNames(m), "Proj_Name" to (p?.get("Proj_Name") ?: ""), "FileURL" to FILES)) +
                    mapOf("RecordStatus" to (rec?.get("SaveStatus") ?: ""), "RecordLastModifyDate" to (rec?.get("LastModifyDate") ?: ""),
                        "Temporary_Conferee" to (rec?.get("Temporary_Conferee") ?: ""))) })
            "meeting/getrecord" -> arr(listOfNotNull(meeting(r.p("MRB_ID"))).map { m ->
                val rec = recordOf(m["MRB_ID"]!!) ?: emptyMap(); val p = proj(m["Proj_ID"] ?: "0")
                pick(m, MEETINGREC + ",SaveStatus,MRB_RID,MeetingContext,LastModifyDate,MultiRoom_Booking,Lasttime_ID,Temporary_Conferee,Conferee_Absent", rec +
                    mapOf("FileURL" to FILES, "MR_Name" to roomNames(m), "Proj_NO" to (p?.get("Proj_NO") ?: ""), "Proj_Name" to (p?.get("Proj_Name") ?: ""), "SecretLevel" to (p?.get("SecretLevel") ?: ""),
                        "MRB_RID" to (rec["MRB_RID"] ?: "0"))) })
            "meeting/saverecorddata" -> {
                val m = meeting(r.p("MRB_ID")) ?: return q("No such booking")
                val rec = t("records").firstOrNull { it["MRB_RID"] == r.p("MRB_RID") && it["MRB_RID"] != "0" }
                    ?: mutableMapOf("MRB_RID" to Data.nextId("records", "MRB_RID"), "MRB_ID" to m["MRB_ID"]!!, "AttFileName" to "", "AttFileName_Ori" to "").also { t("records").add(it) }
                rec += mapOf("Conferee_Absent" to r.p("Conferee_Absent"), "Temporary_Conferee" to r.p("Temp_Conferee"), "MeetingContext" to r.p("MeetingContext"),
                    "SaveStatus" to r.p("SaveStatus"), "LastModifyDate" to Data.now())
                if (ci(r.p("SaveStatus"), "Save")) m["IsFinish"] = "1"
                q(rec["MRB_RID"]!!)
            }
            "meeting/savefile_meetingrecord" -> { t("records").firstOrNull { it["MRB_RID"] == r.p("MRB_RID") }?.let { attach(it, store(r)) }; q("ok") }
            "meeting/getjoblist" -> arr(t("jobs").filter { it["MRB_ID"] == r.p("MRB_ID") }.map { pick(it, PROJJOB.removeSuffix(",QB_ID"), jobRow(it) + ("Response_Account" to name(it["Response_Account"]))) })

            // ---- KPI ----
            "kpi/getkpiitem" -> arr(t("kpiItems").filter { it["BelongTo"] == me!!["Dept2"] || it["BelongTo"] == "" }.map { pick(it, KPIITEM) })
            "kpi/getkpimngdeptitem" -> arr(t("kpiItems").filter { i -> t("depts").any { (it["ID3"] == r.p("DeptNO") || it["ID2"] == r.p("DeptNO")) && it["ID2"] == i["BelongTo"] } }.map { pick(it, KPIITEM) })
            "kpi/getkpi_score" -> q(kpiScore(r.p("User_Account").ifEmpty { my }, r.p("DataYear"))?.let { "%.1f".format(it) } ?: "no data")
            "kpi/getkpi_monthvalue" -> arr(t("kpiValues").filter { ci(it["User_Account"], r.p("User_Account").ifEmpty { my }) && it["BelongYear"] == r.p("DataYear") }.map { v ->
                val i = t("kpiItems").firstOrNull { it["KPI_ID"] == v["KPI_ID"] } ?: emptyMap()
                pick(v, "BelongYear,BelongMonth,KPI_ID,KPI_Item,KPI_Desc,UseQuarter,PercentOf,StdValue,GetValue", i + mapOf("UseQuarter" to ((v["BelongMonth"]!!.toInt() - 1) / 3 + 1).toString())) })
            "kpi/getkpi_quartervalue" -> {
                val a = r.p("User_Account").ifEmpty { my }; val y = r.p("DataYear")
                arr((1..4).mapNotNull { qn ->
                    val vs = t("kpiValues").filter { ci(it["User_Account"], a) && it["BelongYear"] == y && (it["BelongMonth"]!!.toInt() - 1) / 3 + 1 == qn }
                    kpiRate(vs)?.let { sc -> mapOf("Item" to "Q$qn", "Score" to "%.1f".format(sc * 100), "Rate" to "%.4f".format(sc)) }
                })
            }
            "kpi/getkpi_stage" -> {
                val y = r.p("DataYear"); val d = r.p("Dept")
                val who = if (d.isEmpty()) listOf(me!!) else t("employees").filter { it["Dept2"] == d || it["Dept3"] == d }
                val sc = who.mapNotNull { e -> kpiScore(e["User_Account"]!!, y)?.let { e to it } }
                val bands = listOf("A" to 90, "B" to 80, "C" to 70, "D" to 60, "E" to 50, "F" to Int.MIN_VALUE)
                arr(bands.mapIndexed { i, (st, min) ->
                    // a stage runs from its bound up to the bound of the stage above it: A has no top, F no bottom (it reads "<=50")
                    val max = if (i == 0) Int.MAX_VALUE else bands[i - 1].second; val inb = sc.filter { it.second >= min && it.second < max }
                    mapOf("Stage" to st, "stdv_Max" to (if (i == 0) min else max).toString(), "stdv_Min" to (if (st == "F") max else min).toString(),
                        "users" to if (d.isEmpty()) (if (inb.isNotEmpty()) "v" else "") else inb.joinToString(",") { it.first["user_name"]!! },
                        "users_no" to inb.joinToString(",") { it.first["User_HRNO"]!! }, "users_Score" to inb.joinToString(",") { "%.1f".format(it.second) },
                        "ImgURL" to "https://mis.example") })
            }
            "kpi/getkpidept_formanager" -> arr(t("depts").filter { ci(it["Manager"], my) || me!!["Chief"] == "1" }
                .map { mapOf("DeptID" to it["ID3"]!!.ifEmpty { it["ID2"]!! }, "DeptName" to it["Name3"]!!.ifEmpty { it["Name2"]!! }) })

            // ---- notices ----
            "notification/getnotifylist_job" -> arr(page(r, mine(my, "Job")).map { pick(it, "JobType,Proj_Name,Item_Name,DateS_Prelim,DateE_Prelim,RecordDate,CreatedBy,CreatedCompany,NotifySubject,NotifyContext,RefID,EmpImg,ND_ID,NotifyItem_Detail", mapOf("EmpImg" to (it["EmpImg"] ?: pic(t("employees").firstOrNull { e -> e["user_name"] == it["CreatedBy"] })))) })
            "notification/getnotifylist_meeting" -> arr(page(r, mine(my, "Meeting")).map { pick(it, "MeetingDate,Meeting_Subject,NotifyType,CreatedDate,RefID,EmpImg,ND_ID") })
            "notification/getnotifylist_others" -> arr(page(r, mine(my, "Others")).map { pick(it, "NotifySubject,NotifyContext,CreatedDate,RefID,ND_ID") })
            "notification/deletenotify" -> if (t("notices").removeIf { it["ND_ID"] == r.p("ND_ID") && ci(it["Account"], my) }) "true" else q("This notice can not be deleted")
            "notification" -> { t("pushes").add(mutableMapOf("From" to my, "Type" to r.p("Type"), "NotifyType" to r.p("NotifyType"), "Comp" to r.p("Comp"),
                "Subject" to r.p("Subject"), "Msg" to r.p("Msg"), "Receiver" to r.p("Receiver"))); q("ok") }

            // ---- forms ----
            "form/getformunsigndata" -> arr(page(r, t("forms").filter { ci(it["Signer"], my) && it["Sign_Status"] == "" }).mapIndexed { i, f ->
                pick(f, "num,Comp,FRL_ID,FR_ID,Applicant,Apply_Date,Form_ID,Form_NO,Form_Name,Description,FLow_Status,Sign_List,IsAgent,Agent,CreatedDate,URL", mapOf("num" to "${i + 1}")) })
            "form/form_signing" -> {
                val f = t("forms").firstOrNull { it["FR_ID"] == r.p("FR_ID") && ci(it["Signer"], my) } ?: return q("No such form")
                f["Sign_Status"] = r.p("SignStatus"); f["SignCommand"] = r.p("SignCommand"); f["Sign_Date"] = Data.now("yyyyMMdd"); f["FLow_Status"] = r.p("SignStatus")
                notify(Data.emp(f["Applicant_Account"])?.get("User_Account"), "Others", mapOf("NotifySubject" to "${f["Form_Name"]} ${r.p("SignStatus")}",
                    "NotifyContext" to r.p("SignCommand"), "RefID" to f["FR_ID"]!!)); q("ok")
            }
            "form/getform" -> arr(t("formTypes").map { pick(it, "WT_Type,WT_NO,WT_Name_TC") })
            "form/getformsigndata" -> {
                val items = r.p("FormItem").split(',').filter { it.isNotEmpty() }; val st = r.p("Sign_Status"); val k = r.p("Keyword")
                val s = r.p("Sign_Date_S").ifEmpty { "0" }; val e = r.p("Sign_Date_E").ifEmpty { "99999999" }
                arr(page(r, t("forms").filter { f -> ci(f["Signer"], my) && f["Sign_Status"] != "" && (items.isEmpty() || f["WT_NO"] in items) &&
                    (st.isEmpty() || ci(f["Sign_Status"], st)) && f["Sign_Date"]!! in s..e && (k.isEmpty() || listOf("Form_Name", "Applicant", "context", "Form_NO").any { f[it]!!.contains(k, true) }) })
                    .mapIndexed { i, f -> pick(f, "num,comp,FRL_ID,FR_ID,Applicant,Apply_Date,Form_ID,Form_NO,Form_Name,context,sign_Status,CreatedDate,URL",
                        mapOf("num" to "${i + 1}", "comp" to f["Comp"]!!, "sign_Status" to f["Sign_Status"]!!)) })
            }

            // ---- more tab ----
            "bulletin" -> {
                val today = Data.now("yyyy/MM/dd"); val exp = r.p("Expire") == "1"
                arr(page(r, t("bulletins").filter { (it["bu_edate"]!! < today) == exp }.sortedByDescending { it["bu_sdate"] }).mapIndexed { i, b ->
                    pick(b, "num,bu_no,bu_subject,bu_context,bu_date,bu_sdate,bu_edate,bu_target,bu_file,Bu_FileName,bu_PublishDept", mapOf("num" to "${i + 1}")) })
            }
            "paper" -> {
                val ps = t("papers").sortedByDescending { it["PublishDate"] }
                if (r.p("DataYear").isNotEmpty()) arr(ps.filter { it["PublishDate"]!!.startsWith(r.p("DataYear")) }.map {
                    pick(it, "DataMonth,PP_ID,PaperType_NO,PaperType_Name,Paper_Subject,Author,PictureFile_Main,PublishDate", mapOf("DataMonth" to it["PublishDate"]!!.substring(5, 7))) })
                else arr(ps.filter { it["PublishDate"]!! >= day(r.p("PublishDate_S").ifEmpty { "19000101" }) && it["PublishDate"]!! <= day(r.p("PublishDate_E").ifEmpty { "29991231" }) }
                    .map { pick(it, "PP_ID,PaperType_Name,Paper_Subject,Context_Text,Author,PictureFile_Main,PublishDate") })
            }
            "docmng/getlist" -> {
                val st = r.p("Status"); val k = r.p("ItemName")
                val js = t("jobs").filter { (ci(it["Response_Account"], my) || ci(it["PM_Account"], my)) && statusIn(it["Proj_Status"]!!, st) && it["Item_Name"]!!.contains(k, true) }
                    // a task row has Proj_ID 0, as a project row has JI_ID 0: the app sends RefID=Proj_ID unless it is 0
                    .map { pick(it, "JobType,JI_ID,Proj_ID,Proj_NO,Item_Name", jobRow(it) + ("Proj_ID" to "0")) }
                val ps = t("projects").filter { p -> (ci(p["PM_Account"], my) || projJobs(p["Proj_ID"]!!).any { ci(it["Response_Account"], my) }) && statusIn(p["Proj_Status"]!!, st) &&
                    p["Proj_Name"]!!.contains(k, true) }.map { pick(it, "JobType,JI_ID,Proj_ID,Proj_NO,Item_Name", projRow(it)) }
                arr(ps + js)
            }
            "docmng/getfilelist" -> {
                val id = r.p("RefID"); val isProj = ci(r.p("ItemType"), "Proj")
                val rows = if (isProj) listOfNotNull(proj(id)) + projJobs(id).flatMap { j -> listOf(j) + t("returns").filter { it["RefID"] == j["JI_ID"] } }
                    else listOfNotNull(job(id)) + t("returns").filter { it["RefID"] == id }
                var n = 0
                arr(rows.flatMap { x -> x["AttFileName"].orEmpty().split(',').zip(x["AttFileName_Ori"].orEmpty().split(',')).filter { it.first.isNotEmpty() } }
                    .filter { it.second.contains(r.p("SearchString"), true) }
                    .map { (s, o) -> mapOf("JF_ID" to "${++n}", "FileURL" to FILES, "FileName" to s, "FileName_Ori" to o) })
            }
            "welfare/getlist" -> arr(t("welfare").filter { ci(it["DataType"], r.p("DataType")) }.map { pick(it, "WF_ID,ImgName_Logo,DataItem") })
            "welfare/getdata" -> arr(t("welfare").filter { it["WF_ID"] == r.p("WF_ID") }.map { pick(it, "item_Subject,ImgName_Context,Context,AttachFileName,DateS,DateE,URLPath") })

            // ---- schedule ----
            "schedule/getmain" -> {
                val f = java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"); val e = day(r.p("DateE")); val ev = events(my)
                // every day of the range (a week is seven rows, as the calendar counts them)
                arr(generateSequence(java.time.LocalDate.parse(day(r.p("DateS")), f)) { it.plusDays(1) }.map { it.format(f) }.takeWhile { it <= e }.toList().map { d ->
                    fun n(type: String) = ev.count { it["StartDate"] == d && it["ItemType"] == type }.let { if (it == 0) "" else "$it" }
                    mapOf("DateValue" to d, "Meeting" to n("Meeting"), "Project" to n("Proj"), "Job" to n("Job")) })
            }
            "schedule/getdata_oneday" -> arr(events(my).filter { it["StartDate"] == day(r.p("DateValue")) })
            else -> when {
                pl.startsWith("paper/") -> t("papers").firstOrNull { it["PP_ID"] == path.substringAfter('/') }?.let { p ->
                    gson.toJson(pick(p, "PaperType_Name,Paper_Subject,Author,PublishDate,PictureFile_Main") + mapOf("Context" to JsonParser.parseString(p["Context"] ?: "[]")))
                } ?: "{}"
                else -> { send(r.ex, 404, q("No such API: $path").toByteArray()); Unit }
            }
        }
    }

    fun mine(my: String, kind: String) = t("notices").filter { ci(it["Account"], my) && it["Kind"] == kind }.reversed()

    /** Calendar events: my meetings (by start day), my jobs and projects (by their planned start day). */
    fun events(my: String): List<Map<String, String>> =
        t("meetings").filter { it["Meeting_Cancel"] != "1" && attends(it, my) }.map { m ->
            mapOf("ItemType" to "Meeting", "Ref_ID" to m["MRB_ID"]!!, "StartDate" to m["StartDate"]!!, "EndDate" to m["EndDate"]!!, "StartTime" to m["StartTime"]!!,
                "EndTime" to m["EndTime"]!!, "Subject" to m["Meeting_Subject"]!!, "MR_NO" to m["MR_ID"]!!.split(',').mapNotNull { id -> t("rooms").firstOrNull { it["MR_ID"] == id }?.get("MR_NO") }.joinToString(","),
                "MR_Name" to roomNames(m), "Proj_Name" to (proj(m["Proj_ID"] ?: "0")?.get("Proj_Name") ?: ""), "Permission" to if (ci(m["BookingOwner_Account"], my)) "1" else "0")
        } + t("jobs").filter { ci(it["Response_Account"], my) && it["Proj_Status"] !in listOf("Finish", "Interrupt") }.map { j ->
            mapOf("ItemType" to "Job", "Ref_ID" to j["JI_ID"]!!, "StartDate" to j["DateS_Prelim"]!!, "EndDate" to j["DateE_Prelim"]!!, "StartTime" to "", "EndTime" to "",
                "Subject" to j["Item_Name"]!!, "MR_NO" to "", "MR_Name" to "", "Proj_Name" to (proj(j["Proj_ID"]!!)?.get("Proj_Name") ?: ""), "Permission" to "1")
        } + t("projects").filter { ci(it["PM_Account"], my) && it["Proj_Status"] !in listOf("Finish", "Interrupt") }.mapNotNull { p ->
            val js = projJobs(p["Proj_ID"]!!); val s = js.minOfOrNull { it["DateS_Prelim"]!! } ?: return@mapNotNull null
            mapOf("ItemType" to "Proj", "Ref_ID" to p["Proj_ID"]!!, "StartDate" to s, "EndDate" to (js.maxOfOrNull { it["DateE_Prelim"]!! } ?: s), "StartTime" to "", "EndTime" to "",
                "Subject" to p["Proj_Name"]!!, "MR_NO" to "", "MR_Name" to "", "Proj_Name" to p["Proj_Name"]!!, "Permission" to "1")
        }

    const val JOBLIST = "JobType,JI_ID,Proj_ID,Proj_NO,Item_Name,DateS_Prelim,DateE_Prelim,Cnt_Finish,Cnt_Total,JR_ID,Proj_Status,Job_Progress"
    const val JOBDATA = "FileURL,AttFileName_Ori,AttFileName,PM_Account,PM_Company,JI_ID,Proj_NO,Item_Name,Item_Context,Proj_Status,Response_Account,Response_Company,Response_Name,IsAssign,SendDate_ConfNotice,ConfirmDate,Interrupt_Reason,DateS_Prelim,DateE_Prelim,DateS_Real,DateE_Real,CreatedDate,CreatedBy,ModifiedDate,ModifiedBy,UID,Proj_ID,FinishDate,CreatedCompany,MRB_ID"
    const val RETURNDATA = "FileURL,AttFileName_Ori,AttFileName,JR_ID,RefID,Return_Context,Return_Progress,CreatedDate,CreatedBy,ModifiedDate,ModifiedBy,UID,JobOwner"
    const val PROJDATA = "FileURL,AttFileName_Ori,AttFileName,Proj_NO,Proj_Name,SecretLevel,Proj_Status,PM_Account,PM_Company,PM_Name,Interrupt_Reason,CreatedDate,ChatRoom_ID,JobCount,FinishJobCount,WaitJobCount"
    const val PROJJOB = "JI_ID,Item_Name,Response_Company,Response_Account,Response_Name,Proj_Status,DateS_Prelim,DateE_Prelim,DateS_Real,DateE_Real,JR_ID,Job_Progress,EmpImg,QB_ID"
    const val MGRLIST = "Proj_ID,Proj_Name,JI_ID,Item_Name,Response_Account,Response_Name,Response_Company,DateS_Prelim,DateE_Prelim,Proj_Status,ModifiedDate,Cnt_Finish,Cnt_Total,EmpImg"
    const val KPIITEM = "KPI_ID,KPI_Item,KPI_Desc,BelongTo,PercentOf,StdValue"
    const val MEETINGREC = "FileURL,AttFileName_Ori,AttFileName,MRB_ID,MR_ID,MR_Name,MeetingPurpose_NO,MeetingPurpose,BookingDate,StartDate,StartTime,EndDate,EndTime,BookingOwner_Account,BookingOwner_Name,BookingOwner_Company,Meeting_Chairman_Account,Meeting_Chairman_Name,Meeting_Chairman_Company,Meeting_Recorder_Account,Meeting_Recorder_Name,Meeting_Recorder_Company,Conferee,Conferee_Outside,Meeting_Subject,IsFinish,CreatedDate,CreatedBy,ModifiedDate,ModifiedBy,uid,Meeting_Cancel,CancelReason,Meeting_Type,Proj_ID,Proj_NO,Proj_Name,SecretLevel,SendMeetingNotice_Times,SendMeetingNotice_Date,SendRecordNotice_Times,SendRecordNotice_Date,SendFinishNotice_Times,SendFinishNotice_Date"
}
