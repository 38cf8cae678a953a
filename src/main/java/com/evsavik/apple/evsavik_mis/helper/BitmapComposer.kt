/*
 * Composes two or three source bitmaps into one 100x100 tile on a white background. The first
 * image is center-cropped to 49x100 and placed at the left edge. The right half holds either a
 * second 49x100 strip at x=50 or two 49x49 squares stacked at y=0 and y=50. Callers pick the merge
 * method that matches the list size.
 */
package com.evsavik.apple.evsavik_mis.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.ThumbnailUtils

class BitmapComposer(
    val bitmaps : List<Bitmap>,
    val context: Context) {

    // 裁減置中 49x100
    fun cropCenter(bm: Bitmap): Bitmap {
        return ThumbnailUtils.extractThumbnail(bm, 49, 100)
    }

    // 裁減置中 1:1
    fun cropCenterForSqure(bm: Bitmap): Bitmap {
        return ThumbnailUtils.extractThumbnail(bm, 49, 49)
    }

    fun mergedTwoBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888)
        // Needs at least two bitmaps; bitmaps[1] throws IndexOutOfBoundsException otherwise.
        val bitmap_first : Bitmap = cropCenter(bitmaps[0])
        val bitmap_second : Bitmap = cropCenter(bitmaps[1])

        val mCanvas = Canvas(bitmap)
        // The white fill shows through column 49 between the tiles, and through row 49 in the
        // three-image layout.
        mCanvas.drawRGB(255, 255, 255)
        mCanvas.drawBitmap(bitmap_first,0.0f,0.0f, null)
        mCanvas.drawBitmap(bitmap_second,50.0f,0.0f, null)
        return bitmap

    }

    fun mergedThreeBitmap() : Bitmap {
        val bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888)
        val bitmap_first : Bitmap = cropCenter(bitmaps[0])
        val bitmap_second : Bitmap = cropCenterForSqure(bitmaps[1])
        // Needs at least three bitmaps in the list.
        val bitmap_third : Bitmap = cropCenterForSqure(bitmaps[2])

        val mCanvas = Canvas(bitmap)
        mCanvas.drawRGB(255, 255, 255)
        mCanvas.drawBitmap(bitmap_first,0.0f,0.0f, null)
        mCanvas.drawBitmap(bitmap_second,50.0f,0.0f, null)
        mCanvas.drawBitmap(bitmap_third,50.0f,50.0f, null)
        return bitmap

    }


}
