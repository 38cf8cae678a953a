/*
 * Wraps DownloadManager. downloadManager enqueues a Wi-Fi-only download and records both the
 * manager and the download id. downloadPercent then queries that id, so it must only be called
 * after downloadManager, or the lateinit manager throws. The remaining helpers inspect or delete
 * paths through checkFile and find the external storage root.
 */
package com.evsavik.apple.evsavik_mis.Brook

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.superlht.htloading.view.HTLoading
import java.io.File

class Brook_DownLoad() {
    /**
     * Stays -1 until downloadManager enqueues a request.
     */
    var id: Long = -1
    lateinit var downloadManager:DownloadManager
    lateinit var _HTLoading: HTLoading

    fun downloadManager(_context:Context, _url:String, _fileName:String):Long {

        //define the download request
        val request = DownloadManager.Request(Uri.parse(_url))
        // Downloads run only over Wi-Fi and wait while on mobile data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)

        //set a notification in Notification Bar while downloading and after completion
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle(_fileName)
        request.setDescription("下載完成後請點擊打開")
        request.setAllowedOverRoaming(true)

        //set the download directory to Environment.DIRECTORY_DOWNLOADS
        // and the local file within your package directory
        request.setDestinationInExternalFilesDir(
            _context,
            Environment.DIRECTORY_DOWNLOADS, _fileName
        )
        // setDestinationUri below replaces the destination set just above, so the file actually
        // lands in the external cache directory.
        var _file = File(_context.externalCacheDir, _fileName)
        System.out.println(_file.absolutePath)
        request.setDestinationUri(Uri.fromFile(_file))

        //get the DownloadManager service
        downloadManager = _context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // start download and return its id
        id = downloadManager.enqueue(request)
        return id
    }

    /**
     * Returns true when the path is missing or is not a directory, and false only for an existing
     * directory.
     */
    fun File.checkFile():Boolean{
        return if (!exists()){
            true
        } else{
            if (!isDirectory){
                true
            }else{
                false
            }
        }
    }

    fun getRootDir():String{
        // Stays empty when external storage is not mounted.
        var str = ""
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val path =
                Environment.getExternalStorageDirectory()
            str = path.absolutePath
        }

        return str
    }

    fun delFile(dirpath: String): Boolean {
        val file = File(dirpath)
        // Because of checkFile, delete is attempted only on an existing directory. A missing path
        // or a regular file returns false without deleting.
        if (file.checkFile()) return false
        return file.delete()
    }

    fun check(dirpath: String): Boolean {
        val file = File(dirpath)
        // True only when the path exists and is a directory.
        return !file.checkFile()
    }

    fun downloadPercent(): Int {
        var progress = 0
        // When no row matches the id, the cursor is empty and 0 is returned.
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(id))
        if (cursor.moveToFirst()) {
            // Percent is bytes so far times 100 divided by the total, so 512000 of 2048000 gives
            // 25. DownloadManager reports the total as -1 until the size is known; until then the
            // progress stays 0.
            val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            if (total > 0) progress = ((cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                * 100) / total).toInt()
            System.out.println(progress)
        }
        cursor.close()
        return progress
    }
}
