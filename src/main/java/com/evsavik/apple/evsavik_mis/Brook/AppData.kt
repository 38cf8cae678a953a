/*
 * Holds app-wide mutable globals shared across screens: the main and current activity references,
 * device and mode flags, the user's token and HR identity, the chat title and the company list.
 * Every screen reads and writes them directly.
 */
package com.evsavik.apple.evsavik_mis.Brook

import androidx.appcompat.app.AppCompatActivity
import com.evsavik.apple.evsavik_mis.api.ApiClass
import com.evsavik.apple.evsavik_mis.senses.event.AddContentActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

/**
 * Being lateinit, this throws UninitializedPropertyAccessException if it is read before an
 * activity assigns it.
 */
public lateinit var _mainActivity:MainActivity
public var _currentActivity: AppCompatActivity? = null
public var _isPad:Boolean = false
/**
 * Also lateinit, so it must be set before any read.
 */
public lateinit var _firebaseToken:String
public var _addContentActivity:AddContentActivity? = null
public var _modeHRNO:Boolean = false
var _versionUpdate: Boolean = false //確定APP版本已更新
/**
 * A single ApiClass is created when this file's globals are first loaded and shared by all
 * callers.
 */
var _apiClass: ApiClass = ApiClass() //API 類別
var _tokenKey: String = "" //使用者 token key
var _account_HRNO: String = ""
var _name_HRNO: String = ""
var _chatTitle: String = ""
var _companyList: MutableList<String> = mutableListOf()
var _createProject:Boolean = false

// Callers read and write some globals by their Java accessor names; the JVM names avoid the
// properties' own accessors.
@JvmName("mainActivity") fun get_mainActivity() = _mainActivity
@JvmName("currentActivity") fun set_currentActivity(activity: AppCompatActivity?) { _currentActivity = activity }
@JvmName("isPad") fun get_isPad() = _isPad
@JvmName("modeHRNO") fun get_modeHRNO() = _modeHRNO
@JvmName("apiClass") fun get_apiClass() = _apiClass
@JvmName("tokenKey") fun get_tokenKey() = _tokenKey
@JvmName("tokenKey") fun set_tokenKey(tokenKey: String) { _tokenKey = tokenKey }
@JvmName("accountHRNO") fun get_account_HRNO() = _account_HRNO
@JvmName("nameHRNO") fun get_name_HRNO() = _name_HRNO
@JvmName("companyList") fun get_companyList() = _companyList
