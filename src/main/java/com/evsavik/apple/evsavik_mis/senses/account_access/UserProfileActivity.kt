/*
 * Shows the signed-in employee's profile, lets them edit the English name and extension and pick a
 * new photo, then saves the changes to the server. onCreate reads the Employee and initializeUI
 * fills the views, loading the current picture with Glide. The photo button opens a menu that
 * starts ImagePicker, and onActivityResult keeps the returned file, shows it and sets
 * hasPhotoModified. The finish button sends the name and extension; when the photo changed, the
 * upload follows the name response, and every server response ends by reopening LoginActivity.
 * OkHttp callbacks run off the main thread, so their UI work goes through runOnUiThread.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.jaeger.library.StatusBarUtil
import com.evsavik.apple.R as AppR
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.MEDIA_TYPE_JPG
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Implements the menu listener itself so showPopupMenu can register this activity for the camera
 * and gallery items.
 */
class UserProfileActivity : LoginBasicActivity(), PopupMenu.OnMenuItemClickListener {

    /**
     * onActivityResult does not read the request code, so results from both request codes are
     * handled the same way.
     */
    private val CAMERA_IMAGE_REQ_CODE = 333
    private val GALLERY_IMAGE_REQ_CODE = 338
    /**
     * Only assigned in onActivityResult, just before hasPhotoModified becomes true, so the upload
     * never reads it uninitialised.
     */
    private lateinit var smallCompressImage: File
    private var selectedPhotoUri: Uri? = null
    private val TAG = UserProfileActivity::class.java.simpleName
    private var hasOriginalPicture = false
    /**
     * Chooses the save path in the finish button: true sends name and extension and then the
     * photo, false sends only name and extension.
     */
    private var hasPhotoModified = false
    private lateinit var employee: Employee
    /**
     * Holds the employee's value until finish is pressed, then the trimmed field text; this is the
     * value sent to the server.
     */
    private lateinit var ext: String
    private lateinit var englishName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        StatusBarUtil.setTransparent(this)
        // The starting intent must carry an Employee under "current_user"; if it is missing the
        // cast throws and the screen cannot open.
        employee = intent.getSerializableExtra("current_user") as Employee
        englishName = employee.user_ename
        ext = employee.user_ext
        Log.d(TAG, employee.empPic)
        initializeUI()
    }

    private fun initializeUI() {
        findViewById<TextView>(AppR.id.userprofile_id_tv).text = employee.user_mail
        findViewById<TextView>(AppR.id.userprofile_chinesename_tv).text = employee.user_name
        findViewById<EditText>(AppR.id.userprofile_englishname_et).setText(employee.user_ename)
        findViewById<EditText>(AppR.id.userprofile_chatname_tv).setText(employee.user_name)
        findViewById<TextView>(AppR.id.userprofile_company_tv).text = employee.user_dept_name1
        findViewById<TextView>(AppR.id.userprofile_dept_tv).text = employee.user_dept_name2
        findViewById<EditText>(AppR.id.userprofile_ext_et).setText(employee.user_ext)

        if (isValidContextForGlide(this)) {
            Glide.with(this)
                    .load(employee.empPic)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide go on and show the error drawable.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Set only when the current picture loads; failures leave it false.
                            hasOriginalPicture = true
                            return false
                        }

                    })
                    .placeholder(R.drawable.chat_profilepic_one)
                    .error(R.drawable.chat_profilepic_one)
                    .into(findViewById<CircleImageView>(AppR.id.userprofile_profile_photo))
        }

        (findViewById<Button>(AppR.id.userprofile_add_photo_btn)).setOnClickListener {
            showPopupMenu(it)
        }
        (findViewById<Button>(AppR.id.userprofile_finish_btn)).setOnClickListener {
            // Trimmed so that surrounding spaces, for example " Tom ", are sent as "Tom".
            englishName = findViewById<EditText>(AppR.id.userprofile_englishname_et).text.toString().trim()
            ext = findViewById<EditText>(AppR.id.userprofile_ext_et).text.toString().trim()
            if (hasPhotoModified) updateEnglishNameAndExt()
            else updateEnglishNameOnly()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any successful pick, from camera or gallery, takes this path.
        if (resultCode == Activity.RESULT_OK) {

            try {
                // The upload later reads this File (the picker returns a file:// URI), so it is set
                // together with the URI on every successful pick.
                smallCompressImage = File(data?.data!!.path!!)
                // data was already dereferenced above, so it is known to be non-null here.
                selectedPhotoUri = data.data!!
                setProfileImage(selectedPhotoUri!!)
            } catch (npe: NullPointerException) {
                npe.printStackTrace()
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPopupMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener(this)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.avatar_profile_menu, popup.menu)
        popup.show()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.avatar_camera -> {
                ImagePicker.with(this)
                        .provider(ImageProvider.CAMERA)
                        .compress(100)
                        .start(CAMERA_IMAGE_REQ_CODE)
                return true
            }
            R.id.avatar_gallery -> {
                ImagePicker.with(this)
                        .galleryOnly()
                        .maxResultSize(100, 100)
                        .start(GALLERY_IMAGE_REQ_CODE)
                return true
            }
        }
        // Unhandled menu items are left for the default handling.
        return false
    }

    private fun setProfileImage(photoUri: Uri) {
        // Decodes on the main thread; the size limits set in onMenuItemClick keep this bitmap
        // small.
        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, photoUri)
        findViewById<CircleImageView>(AppR.id.userprofile_profile_photo).setImageBitmap(bitmap)
        hasPhotoModified = true
    }


    private fun upLoadPhotoToServer() {

        val url = "${YAMANIAPI}/api/Employee/SaveEmpImg"
        // The server file name is the HR number plus ".jpg", for example HR number 1024 gives
        // "1024.jpg".
        val filename = "${this.employee.user_HRNO}.jpg"
        val headers = Headers.Builder().apply {
            // Removes every double quote from the header, so a token stored as "abc" with quotes
            // gives "Bearer abc".
            add("Authorization", "Bearer ${MainActivity.evsavikToken}".replace("\"", ""))
        }.build()
        // Sends the picked file as the multipart form part "image" with the JPEG media type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", filename, RequestBody.create(MEDIA_TYPE_JPG, smallCompressImage))
                .build()
        val request = Request.Builder().apply {
            url(url)
            headers(headers)
            post(body)
        }.build()
        Log.d(TAG, "start to upload image to server")
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, response.getResponseBodyString())
                // Any response, whatever its status code, leads to the login screen.
                goToLoginActivity()
            }

            // A failed upload is reported with a short message and the screen stays open.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this@UserProfileActivity, "Photo upload failed", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun updateEnglishNameOnly() {
        // FieldName is sent empty; both values are URL-encoded, so "Tom Lee" becomes Tom%20Lee.
        val url = "${YAMANIAPI}/api/Employee?FieldName=&" +
                "EName=${Uri.encode(englishName)}&" +
                "PhoneExt=${Uri.encode(ext)}"
        val request = urlRequestBuilderForPut(url)
        Log.d(TAG, "start to modify ext and english name")
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this@UserProfileActivity, "Update failed", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                val resString = response.getResponseBodyString()
                Log.d(TAG, resString)
                // Any response, whatever its status code, ends on the login screen, because no
                // photo has to follow on this path.
                goToLoginActivity()
            }
        })
    }

    //Update english name And Ext
    private fun updateEnglishNameAndExt() {
        // Builds the same request as updateEnglishNameOnly; only what follows the response
        // differs.
        val url = "${YAMANIAPI}/api/Employee?FieldName=&" +
                "EName=${Uri.encode(englishName)}&" +
                "PhoneExt=${Uri.encode(ext)}"
        val request = urlRequestBuilderForPut(url)
        Log.d(TAG, "start to modify ext and english name")
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this@UserProfileActivity, "Update failed", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                val resString = response.getResponseBodyString()
                Log.d(TAG, resString)
                // The photo upload starts only after the name and extension response, so the two
                // requests never run at the same time.
                sucessToUpdate()
            }
        })
    }

    private fun sucessToUpdate() {
        // Starts the upload from the main thread; the flag is true here because finish only calls
        // updateEnglishNameAndExt when a photo was picked.
        runOnUiThread {
            if (hasPhotoModified)
                upLoadPhotoToServer()
        }
    }

    private fun goToLoginActivity() {
        runOnUiThread {
            val nextActivity = Intent(this@UserProfileActivity, LoginActivity::class.java).apply {
                // Starting LoginActivity in a cleared task removes this screen from the back
                // stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(nextActivity)
            // Closes this screen once LoginActivity has been started.
            finish()
        }
    }

}
