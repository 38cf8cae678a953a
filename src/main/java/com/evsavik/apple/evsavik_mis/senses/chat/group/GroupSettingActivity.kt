/*
 * Lets a user rename a group chat and replace its picture, then tells the other members about the
 * change. The group arrives as a parcelable EricDialog extra from startForResult. Picture picks
 * from the camera or gallery come back through onActivityResult, are shown at once and are
 * uploaded through EricChatHelper. A rename starts from the keyboard's send action. After either
 * update succeeds, a system message is posted to the dialog and a push request is sent to the
 * other members. The changeName flag decides whether leaving the screen hands the new name back to
 * the caller. A group without a stored photo gets a picture composed from up to three members'
 * pictures, loaded one after another.
 */
package com.evsavik.apple.evsavik_mis.senses.chat.group

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrListener
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.GROUP_SETTING
import com.evsavik.apple.evsavik_mis.extension.UPDATE_NAME
import com.evsavik.apple.evsavik_mis.extension.bitmapToFile
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.hideKeyboard
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPost
import com.evsavik.apple.evsavik_mis.helper.BitmapComposer
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricUsersHolder
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.helper.eric.getUrl
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_group_setting.*
import me.nereo.multi_image_selector.MultiImageSelector
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Implements the popup's item listener itself, so showPopupMenu can pass this activity as the
 * listener.
 */
class GroupSettingActivity : BasicActivity(), PopupMenu.OnMenuItemClickListener {

    private val TAG: String = GroupSettingActivity::class.java.simpleName
    private val client: OkHttpClient = ServerApi.evsavikHttpClient

    /**
     * Set in onCreate only from the GROUP_SETTING extra; initUi reads it right after, so callers
     * must supply the extra.
     */
    private lateinit var ericDialog: EricDialog

    /**
     * Marker prefixes for the dialog system messages: the name marker is followed by the user's
     * name and the new name in changeDialogName, and the avatar text is sent as it stands after a
     * picture upload.
     */
    val GROUP_NAME_UPDATED = "#@#upupdowndownleftleftrightrightabab-Change-"
    val GROUP_AVATAR_UPDATE = "#@#upupdowndownleftleftrightrightabab 更改了群組圖片"

    /**
     * Becomes true when a rename request is sent and is put back if that request fails;
     * onBackPressed checks it to decide whether to return the name.
     */
    private var changeName: Boolean = false

    /**
     * Holds the paths from the last gallery pick and is cleared before each new result is read.
     */
    private val fileList = mutableListOf<File>()
    /**
     * Collects member pictures in load order for the composed group picture, and is handed whole
     * to BitmapComposer.
     */
    private val bitmaps = mutableListOf<Bitmap>()

    companion object {
        val CAMERA_IMAGE_REQ_CODE = 200
        val GALLERY_IMAGE_REQ_CODE = 201

        // The caller gets this screen's result in its onActivityResult under code, with the new
        // name under UPDATE_NAME when a rename went through.
        fun startForResult(activity: Activity, code: Int, dialogId: EricDialog) {
            val intent = Intent(activity, GroupSettingActivity::class.java)
            intent.putExtra(GROUP_SETTING, dialogId)
            activity.startActivityForResult(intent, code)
        }
    }

    /**
     * Handles the two items of R.menu.avatar_menu; returning true marks the click as handled, and
     * any other item returns false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.avatar_camera -> {
                // Camera capture goes through ImagePicker with compress(100), and its result comes
                // back under CAMERA_IMAGE_REQ_CODE.
                ImagePicker.with(this)
                    .provider(ImageProvider.CAMERA)
                    .compress(100)
                    .start(CAMERA_IMAGE_REQ_CODE)
                return true
            }
            R.id.avatar_gallery -> {
                openAlbum()
                return true
            }
            else -> return false
        }
    }

    /**
     * Picks are handled only on RESULT_OK and only for the two request codes;
     * ImagePicker.RESULT_ERROR shows the picker's own error text, and any other result code,
     * cancel included, shows "Task Cancelled".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_IMAGE_REQ_CODE) {
                // The gallery selector returns its chosen paths as a string list under the key
                // "select_result".
                val stringArrayListExtra = data!!.getStringArrayListExtra("select_result")
                if (stringArrayListExtra != null) {
                    fileList.clear()
                    for (path in stringArrayListExtra) {
                        fileList.add(File(path))
                    }
                    // count(1) limits the selection to one image, so only the first file is
                    // shown and uploaded.
                    setProfileImage(Uri.fromFile(fileList[0]))
                    uploadImageToServer(fileList[0])
                }
            } else if (requestCode == CAMERA_IMAGE_REQ_CODE) {
                val filePath = data?.data!!.toString().replace("file://", "")
                val file = File(filePath)
                val photoUri = data?.data!!
                setProfileImage(photoUri)
                uploadImageToServer(file)
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Without storage read permission it only asks for it, with request code 0, and returns
     * without opening the selector.
     */
    private fun openAlbum() {
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            val selector = MultiImageSelector.create()
            // A limit of one in multi mode still delivers the pick as a list of paths.
            selector.count(1)
            selector.multi()
            selector.showCamera(false)
            selector.start(this, GALLERY_IMAGE_REQ_CODE)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),0)
        }
    }

    /**
     * While the upload runs, a spinner shows and the window ignores touches. Both callbacks switch
     * to the UI thread before touching views. A successful upload posts a system message, then a
     * push. Failures after the upload are only logged.
     */
    private fun uploadImageToServer(file: File) {
        startRotationProgress()
        EricChatHelper.updateEricDialogPhoto(ericDialog, file, object: EricEntityCallback<EricDialog> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@GroupSettingActivity, "Error...", Toast.LENGTH_LONG).show()
                    endRotationProgress()
                }
            }

            override fun onSuccess(mEricDialog: EricDialog?) {
                runOnUiThread {
                    endRotationProgress()
                    Toast.makeText(this@GroupSettingActivity, R.string.group_picture_updated, Toast.LENGTH_SHORT).show()
                    // Runs only when the server returns the dialog, and member IDs are taken from
                    // that returned copy.
                    mEricDialog?.let {
                        EricChatHelper.createDialogSystemMessage(it, GROUP_AVATAR_UPDATE, object : EricEntityCallback<EricMessage> {
                            override fun onSuccess(ericMessage: EricMessage?) {
                                runOnUiThread {
                                    try {
                                        // Guarded because callPushNotification force-unwraps
                                        // MainActivity's current user and profile and indexes the
                                        // recipient list.
                                        val qbIds = getQbIdsFromEricDialog(it)
                                        callPushNotification(qbIds)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            override fun onError(e: Exception?) {
                                e?.printStackTrace()
                            }
                        })
                    }
                }
            }

        })
    }

    /**
     * Decodes the full picked image through the content resolver on the calling thread before
     * showing it.
     */
    private fun setProfileImage(photoUri: Uri) {
        val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver,photoUri)
        val circleImageView = avatar
        // a load of the old picture that Glide resumes when this screen starts again would draw over the pick
        Glide.with(this).clear(circleImageView!!)
        circleImageView.setImageBitmap(bitmap)
    }

    /**
     * Order matters: layout first, then the dialog extra, then initialAppBar and initUi, which
     * both need the layout and initUi also needs ericDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_setting)

        // Locks portrait only below Android O; newer versions keep the default orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val config = SlidrConfig.Builder()
            .listener(object : SlidrListener {
                // Closing by swipe goes through onBackPressed, so a finished rename is still
                // returned to the caller.
                override fun onSlideClosed(): Boolean {
                    this@GroupSettingActivity.onBackPressed()
                    return false
                }

                override fun onSlideChange(percent: Float) {
                }

                override fun onSlideOpened() {
                }

                override fun onSlideStateChanged(state: Int) {
                }

            }).build()

        Slidr.attach(this, config)

        val intent = intent
        if (intent != null) {
            val parcelable : EricDialog? = intent.getParcelableExtra(GROUP_SETTING)
            if (parcelable != null) {
                ericDialog = parcelable
            }
        }

        initialAppBar()
        initUi()
    }

    private fun initialAppBar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.abs_layout_title_2_words)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.elevation = 0F

        // tvTitle sits in the custom action bar view set just above, so this lookup must come
        // after setCustomView.
        val tvTitle : AppCompatTextView = findViewById(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.setting)
    }

    private fun initUi() {
        dialogname_et.setText(ericDialog.name)
        // A stored photo URL loads straight into the avatar with a fallback drawable; without one
        // the picture is composed from member pictures.
        if (ericDialog.photo != null) {
            if (isValidContextForGlide(this)){
                Glide.with(this).load(ericDialog.photo).error(R.drawable.chat_profilepic_one).into(avatar)
            }
        } else {
            println("")
            handleComposeGroupImage(ericDialog, avatar)
        }


        // Only the IME send action starts a rename; a blank or whitespace-only name is consumed
        // with no request sent.
        dialogname_et.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (dialogname_et.text.toString().trim().isEmpty()) {
                    return@OnEditorActionListener true
                }
                hideKeyboard(dialogname_et)
                changeDialogName()

                return@OnEditorActionListener true
            }
            false
        })

        // The clear button starts hidden; if shown, it only empties the name field.
        clear_btn.visibility = View.GONE
        clear_btn.setOnClickListener {
            dialogname_et.setText("")
        }

        edit_picture.text = resources.getString(R.string.edit)
        edit_picture.setOnClickListener { view ->
            showPopupMenu(view)
        }
    }

    /**
     * One occupant gets that user's picture loaded directly; two occupants are composed from both;
     * three or more use only the first three. A user missing from EricUsersHolder throws at the
     * !!, which is caught and logged, leaving the view as it was.
     */
    private fun handleComposeGroupImage(dialog: EricDialog, viewHolder: ImageView) {
        val occupant = dialog.occupant
        val users = mutableListOf<Int>()
        when (occupant.size) {
            1 -> {
                val ericOccupant = occupant[0]
                try {
                    val ericUser = EricUsersHolder.getUserById(ericOccupant.user_id)!!
                    val imageUrl = getUrl(ericUser)
                    if (isValidContextForGlide(this)){
                        Glide.with(this).load(imageUrl).error(R.drawable.chat_profilepic_one).into(viewHolder)
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
            2 -> {
                users.add(occupant[0].user_id)
                users.add(occupant[1].user_id)
                loadBitmaps(users, viewHolder)
            }
            else -> {
                users.add(occupant[0].user_id)
                users.add(occupant[1].user_id)
                users.add(occupant[2].user_id)
                loadBitmaps(users, viewHolder)
            }
        }
    }

    /**
     * Loads one picture per call as a 100x100 bitmap and calls itself again from the Glide
     * callback until users is empty, then composes. Loads run one at a time, so bitmaps keeps the
     * users order, e.g. [7, 9, 12] loads 7, then 9, then 12, then merges three.
     */
    private fun loadBitmaps(users: MutableList<Int>, imageView: ImageView) {
        // Removing from the caller's list is what moves the chain forward; users.size is the
        // number still to load.
        val id = users.removeAt(0)
        try {
            val ericUser = EricUsersHolder.getUserById(id)!!
            val imageUrl = getUrl(ericUser)
            if (isValidContextForGlide(this)) {
                Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .error(R.drawable.chat_profilepic_one)
                    .override(100, 100)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // A failed load still takes a slot, using the fallback drawable as a
                            // bitmap, so the composed picture keeps its member count.
                            bitmaps.add(errorDrawable!!.toBitmap())
                            if (users.size > 0) {
                                loadBitmaps(users, imageView)
                            } else {
                                composeImage(imageView)
                            }

                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            bitmaps.add(resource)
                            if (users.size > 0) {
                                loadBitmaps(users, imageView)
                            } else {
                                composeImage(imageView)
                            }
                        }

                    })
            }
        } catch (e: NullPointerException) {
            // A user missing from EricUsersHolder ends the chain here, so no composed picture is
            // drawn.
            e.printStackTrace()
        }
    }

    /**
     * More than two bitmaps are merged three-way, otherwise two-way; the result is also written
     * out through bitmapToFile.
     */
    private fun composeImage(imageView: ImageView) {
        val composer = BitmapComposer(bitmaps, this)
        val output = if (bitmaps.size > 2) composer.mergedThreeBitmap() else composer.mergedTwoBitmap()
        imageView.setImageBitmap(output)
        bitmapToFile(output, this)
    }

    private fun showPopupMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener(this)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.avatar_menu, popup.menu)
        popup.show()
    }

    /**
     * An unchanged name returns early with no request. The local dialog name and the changeName
     * flag are set before the server replies, and are put back if the update fails.
     */
    private fun changeDialogName() {
        // The old name is kept so the failure callback can put it back.
        val name = ericDialog.name
        if (name == dialogname_et.text.toString()) {
            return
        }
        val newName = dialogname_et.text.toString()
        ericDialog.name = newName

        // Keeping the earlier flag means a failed rename after an earlier successful one still
        // leaves the flag true, so that earlier name is still returned.
        val wasChanged = changeName
        changeName = true

        EricChatHelper.updateEricDialogName(ericDialog, newName, object : EricEntityCallback<EricDialog> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
                runOnUiThread {
                    ericDialog.name = name
                    changeName = wasChanged
                }
            }

            override fun onSuccess(mEricDialog: EricDialog?) {
                runOnUiThread {
                    Toast.makeText(this@GroupSettingActivity, R.string.update_group_dialog_name, Toast.LENGTH_SHORT).show()
                    // The system message joins the marker, the current user's name, a fixed phrase
                    // and the new name.
                    val message = "$GROUP_NAME_UPDATED${MainActivity.currentEricUser!!.name} 更改群組名稱為$newName"
                    mEricDialog?.let {
                        EricChatHelper.createDialogSystemMessage(it, message, object : EricEntityCallback<EricMessage> {
                            override fun onSuccess(ericMessage: EricMessage?) {
                                runOnUiThread {
                                    try {
                                        val qbIds = getQbIdsFromEricDialog(it)
                                        callPushNotification(qbIds)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            override fun onError(e: Exception?) {
                                e?.printStackTrace()
                            }
                        })
                    }
                }
            }

        })
    }

    /**
     * Only sets RESULT_OK with the current name; it has to run before the activity finishes for
     * the caller to receive it.
     */
    private fun sendDialogName() {
        Log.d(TAG, "sendDialogName is called")
        val intent = Intent()
        intent.putExtra(UPDATE_NAME, ericDialog.name)
        this.setResult(RESULT_OK, intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.home) {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed so it is in place when the activity
        // finishes.
        if (changeName) {
            sendDialogName()
        }
        super.onBackPressed()
        finish()
    }

    /**
     * The up arrow takes the same path as back, so a rename is returned here too.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    /**
     * Paired with endRotationProgress, which stops the spinner and lets the window take touches
     * again.
     */
    private fun startRotationProgress() {
        avatar_rotateloading.start()
        this.window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
    }

    fun endRotationProgress() {
        avatar_rotateloading.stop()
        this.window.clearFlags(FLAG_NOT_TOUCHABLE)
    }

    /**
     * Drops the current user from the recipients, comparing against original_id parsed as an Int
     * when it is not empty and against id otherwise. The rest are joined with commas, e.g. [3, 5,
     * 8] with current user 5 gives "3,8". The request is sent as a POST, and its reply is only
     * logged.
     */
    fun callPushNotification(qbIds: List<Int>) {

        // 通知顯示
        val user_dept_name1 = MainActivity.currentEmployeeProfile!!.user_dept_name1

        val ids = qbIds.filterNot {
            if (MainActivity.currentEricUser!!.original_id.isNotEmpty()) {
                it == MainActivity.currentEricUser!!.original_id.toInt()
            } else {
                it == MainActivity.currentEricUser!!.id
            }
        }

        var idd = if (ids.size > 1)ids.joinToString(",") else ids[0].toString()

        val pushToUniversal = resources.getString(R.string.group_changed_push)

        // The text values are URL-encoded into the query string; the subject and message both
        // carry the same localized text.
        val url = YAMANIAPI + "/api/Notification?Type=QBID&NotifyType=Talk&Comp=" + Uri.encode(user_dept_name1) + "&Subject=" + Uri.encode(pushToUniversal) + "&Msg=" + Uri.encode(pushToUniversal) + "&Receiver=" + idd
        val request = urlRequestBuilderForPost(url)

        // enqueue runs the call off the main thread; a failure is only printed and nothing is
        // retried.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val response = getResponseBodyString(response)
                Log.d(TAG, response)
            }
        })

    }

}
