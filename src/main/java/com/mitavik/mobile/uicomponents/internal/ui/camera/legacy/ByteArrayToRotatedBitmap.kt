/*
 * Decodes an encoded image byte array into an ARGB_8888 bitmap, then rotates it by the given
 * orientation angle.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.IOException

@Throws(IOException::class)
private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    // A new bitmap is built with the rotation applied and filtering on, so width and height swap
    // at 90 and 270, e.g. 640x480 turned by 90 becomes 480x640.
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}

/**
 * Returns null if the bytes cannot be decoded, and any orientation other than 90, 180 or 270,
 * including 0, leaves the bitmap unrotated.
 */
fun getRotatedBitmapFromByteArray(orientation: Int, data: ByteArray): Bitmap? {
    val options = BitmapFactory.Options()
    options.inPreferredConfig = Bitmap.Config.ARGB_8888
    var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
    if (bitmap != null) {
        try {
            when (orientation) {
                90 -> bitmap = rotateImage(bitmap, 90f)
                180 -> bitmap = rotateImage(bitmap, 180f)
                270 -> bitmap = rotateImage(bitmap, 270f)
            }
        } catch (e: IOException) {
            return null
        }
    }
    return bitmap
}
