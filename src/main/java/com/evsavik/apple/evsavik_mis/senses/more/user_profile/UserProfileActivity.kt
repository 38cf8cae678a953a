/*
 * Shows and edits the signed-in employee's profile: the avatar, the English name and the chat
 * display name, plus links to password change and logout. onCreate takes the current employee and
 * chat user from static fields on MainActivity, so those must be set before this screen opens;
 * initialUi then fills the views and wires every listener. A new avatar goes from the popup menu
 * to ImagePicker, then onActivityResult and setProfileImage, which shows an editor overlay; the
 * confirm button renders the preview to JPEG bytes and posts them as multipart form data. Name
 * edits are applied locally first and rolled back when the request fails. Network callbacks arrive
 * off the main thread, so their view work is wrapped in runOnUiThread.
 */
package com.evsavik.apple.evsavik_mis.senses.more.user_profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.view.drawToBitmap

import com.bumptech.glide.Glide
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.hideKeyboard
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_other_section_user_profile.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

class UserProfileActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * Handles the avatar popup built by showPopupMenu. Both options open ImagePicker with output
     * capped at 300x300, and the result comes back through onActivityResult; returning false for
     * any other id leaves the click unhandled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.avatar_camera -> {
                ImagePicker.with(this)
                        .provider(ImageProvider.CAMERA)
                        .maxResultSize(300, 300)
                        .start(CAMERA_IMAGE_REQ_CODE)
                return true
            }

            R.id.avatar_gallery -> {
                ImagePicker.with(this)
                        .galleryOnly()
                        .maxResultSize(300, 300)
                        .start(GALLERY_IMAGE_REQ_CODE)
                return true
            }

            else -> return false
        }
    }

    /**
     * One shared HTTP client, used both for the English-name PUT and for the avatar upload.
     */
    private val client = ServerApi.evsavikHttpClient
    private var selectedPhotoUri: Uri? = null
    private var smallCompressImage: File? = null
    /**
     * Assigned by the confirm button just before upLoadPhotoToServer reads it; calling the upload
     * any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var byteArray: ByteArray
    private lateinit var userDataManager: UserDataManager
    private lateinit var nameMenu: PopupMenu
    /**
     * Always two entries, the Chinese name at index 0 and the English name at index 1; the
     * English-name paths rewrite index 1 so the chat-name choices stay in step.
     */
    private lateinit var nameMenuList: MutableList<String>
    private var fieldName = ""
    private var eName = ""
    /**
     * eName holds the value being edited, while savedEName holds the last value the server
     * answered for (or the initial one) and is what a failed update restores.
     */
    private var savedEName = ""
    private var phoneExt = ""

    private lateinit var currentUser: Employee
    private lateinit var ericUser : EricUser

    /**
     * Passed to ImagePicker.start; onActivityResult never looks at requestCode, so camera and
     * gallery results take the same path.
     */
    private val GALLERY_IMAGE_REQ_CODE = 982
    private val CAMERA_IMAGE_REQ_CODE = 981

    private val TAG = UserProfileActivity::class.java.simpleName
    /**
     * Preference key under which logout stores an empty password.
     */
    private val LOGIN_PASSWORD = "password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_section_user_profile)
        // The !! throws a NullPointerException if MainActivity has not loaded these profiles yet.
        currentUser = MainActivity.currentEmployeeProfile!!
        ericUser = MainActivity.currentEricUser!!
        userDataManager = UserDataManager(this)
        // Anchored to the chat-name view; its items are rebuilt on every click.
        nameMenu = PopupMenu(this, profile_chatroom_name)
        nameMenuList = mutableListOf<String>(currentUser.user_name, currentUser.user_ename)


        // The avatar editor stays hidden until a photo has been picked
        avatar_bg_1.visibility = View.INVISIBLE
        avatar_bg_2.visibility = View.INVISIBLE

        initialAppBar()
        initialUi()
    }

    /**
     * setCustomView must run before the title is set, because tvTitle lives in the inflated
     * abs_layout.
     */
    private fun initialAppBar() {
        supportActionBar?.run {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        tvTitle.text = getString(R.string.personal_profile)

    }

    private fun initialUi() {
        // Glide loads only when the context is still usable, and falls back to the bundled
        // drawable when the image fails to load.
        if (this.isValidContextForGlide()) {
            Glide.with(this)
                    .load(currentUser.empPic)
                    .error(R.drawable.chat_profilepic_one)
                    .into(profile_photo)
        }

        change_avatar_btn.setOnClickListener {
            showPopupMenu(it)
        }

        profile_account_tv.text = currentUser.user_mail
        profile_chinese_name_tv.text = currentUser.user_name
        fieldName = currentUser.user_name

        profile_engilsh_name.setText(currentUser.user_ename)
        eName = currentUser.user_ename
        savedEName = eName

        phoneExt = currentUser.user_ext

        profile_chatroom_name.text = ericUser.name

        // Only the Send action commits, updating the model and menu list before the request goes
        // out; any other action returns false so default IME handling still runs.
        profile_engilsh_name.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                eName = v.text.toString()
                currentUser.user_ename = eName

                nameMenuList[1] = eName
                updateEnglishName()
                return@setOnEditorActionListener true
            }
            false
        }


        profile_chatroom_name.setOnClickListener {
            // add appends, so without this clear each click would stack another copy of both
            // names.
            nameMenu.menu.clear()
            nameMenuList.forEach {
                nameMenu.menu.add(it)
            }
            nameMenu.show()
        }


        nameMenu.setOnMenuItemClickListener {
            val newName = it.title.toString()
            // The chosen name is written to the view first because updateQbFullName reads the new
            // name from it.
            profile_chatroom_name.text = newName
            updateQbFullName()
            return@setOnMenuItemClickListener true
        }


        profile_comp_tv.text = currentUser.user_dept_name1

        profile_dept_tv.text = currentUser.user_dept_name2

        profile_changepwd.setOnClickListener {
            startActivity(Intent(this, ModifyPasswordActivity::class.java))
        }

        logout_btn.setOnClickListener {
            // Clearing the stored password and starting LoginActivity with CLEAR_TASK|NEW_TASK
            // empties the back stack, so Back cannot return to signed-in screens.
            userDataManager.saveUserPassword(LOGIN_PASSWORD, "")
            Intent(this, LoginActivity::class.java)
                    .also {
                        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(it)
                        finish()
                    }
        }

        cancel_btn.setOnClickListener {
            avatar_bg_1.visibility = View.INVISIBLE
            avatar_bg_2.visibility = View.INVISIBLE
        }

        com_btn.setOnClickListener {
            // drawToBitmap captures the preview exactly as it is laid out on screen; the main
            // avatar shows the new bitmap at once, and only a failed upload reloads the old
            // picture.
            val newPorileImageView = profile_photo_2.drawToBitmap()
            profile_photo.setImageBitmap(newPorileImageView)
            byteArray = btimapToBtyes(newPorileImageView)
            upLoadPhotoToServer()

            avatar_bg_1.visibility = View.INVISIBLE
            avatar_bg_2.visibility = View.INVISIBLE
        }
    }

    /**
     * Mutates the shared MainActivity.currentEricUser in place, so other readers see the new name
     * before the server confirms it; previousName is kept to undo it on error.
     */
    private fun updateQbFullName() {
        val currentQbUser = MainActivity.currentEricUser!!
        val previousName = currentQbUser.name
        Log.d(TAG, "before udpate name: $currentQbUser")
        currentQbUser.name = profile_chatroom_name.text.toString()
        Log.d(TAG, "after udpate name: $currentQbUser")
        EricChatHelper.updateEricUser(currentQbUser, object : EricEntityCallback<EricUser> {

            override fun onSuccess(qbUser: EricUser?) {
                runOnUiThread {
                    // Stores the name the server returned; qbUser!! throws if the callback passes
                    // null.
                    MainActivity.currentEricUser!!.name = qbUser!!.name
                    Toast.makeText(this@UserProfileActivity, "Update Succeed", Toast.LENGTH_SHORT)
                            .show()
                }
            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()
                runOnUiThread {
                    currentQbUser.name = previousName
                    profile_chatroom_name.text = previousName
                    Toast.makeText(this@UserProfileActivity, "Update Failed", Toast.LENGTH_SHORT)
                            .show()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow is routed through onBackPressed so both exits behave the same.
        if (item?.itemId == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    /**
     * Any result other than OK or ImagePicker's error code, cancellation included, shows "Task
     * Cancelled". A missing data URI raises the NullPointerException caught below, so nothing is
     * shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The File is built from the URI's string form, not from a file-system path.
                smallCompressImage = File(data?.data?.toString() ?: throw NullPointerException())
                selectedPhotoUri = data?.data ?: throw NullPointerException()
                setProfileImage(selectedPhotoUri!!)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }


    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        // The activity itself is the listener, so the menu's clicks arrive in onMenuItemClick.
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.menuInflater.inflate(R.menu.avatar_profile_menu, popupMenu.menu)
        popupMenu.show()
    }

    /**
     * Decodes the full image on the main thread and reveals the editor overlay; cancel_btn and
     * com_btn hide it again.
     */
    private fun setProfileImage(photoUri: Uri) {
        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, photoUri)
        avatar_bg_1.visibility = View.VISIBLE
        avatar_bg_2.visibility = View.VISIBLE
        profile_photo_2.setImageBitmap(bitmap)
    }

    /**
     * Measures with UNSPECIFIED mode so the view takes its content size, lays it out at the origin
     * and draws it onto a transparent ARGB_8888 bitmap; a view measuring 120x80 yields a 120x80
     * bitmap.
     */
    private fun convertToBitmap(view: View): Bitmap {
        val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.measure(measureSpec, measureSpec)

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(
                view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun updateEnglishName() {
        // Captured so that a response commits the name that was actually sent, even if eName
        // changes while the request is in flight.
        val requestedEName = eName
        // The name is URL-encoded but the extension is appended as is; "Ann Lee" is sent as
        // EName=Ann%20Lee.
        val updateUrl = "$YAMANIAPI/api/Employee?" +
                "FieldName=EName" +
                "&EName=${Uri.encode(eName)}" +
                "&PhoneExt=$phoneExt"
        println(updateUrl)
        urlRequestBuilderForPut(updateUrl).let {
            client.newCall(it).enqueue(object : Callback {
                // onResponse runs for any HTTP status, so the sent name becomes savedEName
                // whenever the server answers; only transport failures reach the rollback below.
                override fun onResponse(call: Call, response: Response) {
                    println(response.getResponseBodyString())
                    runOnUiThread { savedEName = requestedEName }
                    dismissKeyboard()
                }

                // Restores every copy of the English name (field, model, menu entry and text box)
                // to the last value the server answered for.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        eName = savedEName
                        currentUser.user_ename = savedEName
                        nameMenuList[1] = savedEName
                        profile_engilsh_name.setText(savedEName)
                        Toast.makeText(this@UserProfileActivity, "Update Failed", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            })
        }
    }

    /**
     * Called from the OkHttp callback thread, so the keyboard is hidden on the UI thread.
     */
    private fun dismissKeyboard() {
        runOnUiThread {

            hideKeyboard(profile_engilsh_name)
        }

    }

    /**
     * Encodes as JPEG at quality 100 and holds the whole result in memory.
     */
    fun btimapToBtyes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val myByte = stream.toByteArray()
        return myByte
    }

    /**
     * The file name comes from the HR number, so user_HRNO "A123" uploads as "A123.jpg" in the
     * form part "image". A successful answer is only logged; a failure reloads the old avatar and
     * shows a toast.
     */
    private fun upLoadPhotoToServer() {
        val url = "$YAMANIAPI/api/Employee/SaveEmpImg"
        val userFileName = "${currentUser.user_HRNO}.jpg"

        // Strips any double quotes from the token, so a stored value of "abc" in quotes becomes
        // Bearer abc.
        val accessToken = "Bearer ${MainActivity.evsavikToken}".replace("\"", "")

        val headers = Headers.Builder()
                .add("Authorization", accessToken)
                .build()

        val myRequestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                "image",
                userFileName,
                ProgressRequestBody(
                        "image/*".toMediaTypeOrNull(),
                        byteArray
                )
        ).build()


        val request = Request.Builder()
                .url(url)
                .headers(headers)
                .post(myRequestBody)
                .build()

        Log.d(TAG, "start to upload image to server")

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                println("--- onFailure ---")
                runOnUiThread {
                    if (this@UserProfileActivity.isValidContextForGlide()) {
                        Glide.with(this@UserProfileActivity)
                                .load(currentUser.empPic)
                                .error(R.drawable.chat_profilepic_one)
                                .into(profile_photo)
                    }
                    Toast.makeText(this@UserProfileActivity, "Upload Failed", Toast.LENGTH_SHORT)
                            .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, response.getResponseBodyString())
            }

        })

    }

    /**
     * A request body over an in-memory byte array; contentLength reports the array size, so OkHttp
     * can send an exact Content-Length, and writeTo writes the whole array in a single call.
     */
    class ProgressRequestBody(private val contentType: MediaType?, private val file: ByteArray) :
            RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return file.size.toLong()
        }

        override fun writeTo(sink: BufferedSink) {

            try {
                contentLength()
                sink.write(file)
            } catch (ignored: Exception) {

            }
        }


    }


}
