/*
 * Fetches, decodes and stores contact photos as JPEG files in the app's external pictures folder.
 * downloadImage pulls a profile picture by uid from the graph URL and decodes it at full size, and
 * saveImage writes a bitmap at quality 90. saveImageFromUri resolves a content uri to a file path
 * and downscales it through decodeScaledBitmap and calculateInSampleSize. It then applies the EXIF
 * rotation, saves at quality 80 and returns a file uri, falling back to the input uri on failure.
 * Both save paths name the file img_<name>.jpg, so saving twice under one name overwrites the
 * file.
 */
package com.calrera.bdayreminder.helpers

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

class ImageManager {
    /**
     * Filled with the caller's name, so "42" becomes img_42.jpg.
     */
    private val fileNameFormat = "img_%1\$s.jpg"
    private val imageDirectory = "alfred_images"
    private val noMediaFileName = ".nomedia"
    // The host is the setting "facebook.graph.url" (a system property), Facebook's own by default.
    private val facebookPhotoUrlFormat = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/%1\$s/picture?type=large"

    fun downloadImage(uid: String): Bitmap? {
        try {
            logError("Downloading image for uid:$uid")
            val userImageURL: URL = URL(String.format(facebookPhotoUrlFormat, uid))
            val inputStream = BufferedInputStream(userImageURL.openStream(), 1024)
            // use closes the stream whether or not decoding succeeds; undecodable data and any
            // exception both come back as null.
            return inputStream.use { stream ->
                return@use decodeStream(stream)
            }
        } catch (ex: Exception) {
            logInfo("Image downloading failed for:$uid")
            return null
        }
    }

    private fun decodeStream(stream: InputStream): Bitmap? {
        return BitmapFactory.decodeStream(stream, null, createDecodeOptions())
    }

    private fun createDecodeOptions(): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        // A sample size of 1 decodes at full resolution.
        options.inSampleSize = 1
        options.inPurgeable = true
        options.inInputShareable = true
        return options
    }

    fun saveImage(context: Context, bitmap: Bitmap, filename: String): String? {
        try {
            // Uses the same naming as compressAndSave, so both paths overwrite each other's file
            // for the same name.
            val fileName = String.format(fileNameFormat, filename)
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val myImageFile = File(directory, fileName)
            FileOutputStream(myImageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            return myImageFile.path
        } catch (ex: Exception) {
            logInfo("Image saving failed for:$filename")
            return null
        }
    }

    fun saveImageFromUri(context: Context, uri: Uri, filename: String): String {
        try {
            val filePath = getFilePathFromUri(context, uri)
            val bitmap = decodeScaledBitmap(filePath!!)
            val savedFilePath = bitmap?.let { compressAndSave(context, it, filename) }
            // A null or empty saved path, for example when decoding yields null, falls back to the
            // original uri string.
            return if (savedFilePath.isNullOrEmpty()) {
                uri.toString()
            } else {
                Uri.fromFile(File(savedFilePath)).toString()
            }
        } catch (e: Exception) {
            // Any exception from resolving, decoding or saving, including a missing file path,
            // also returns the input uri unchanged.
            return uri.toString()
        }
    }

    private fun compressAndSave(context: Context, bitmap: Bitmap, filename: String): String? {
        try {
            val fileName = String.format(fileNameFormat, filename)
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val myImageFile = File(directory, fileName)
            FileOutputStream(myImageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            }
            return myImageFile.path
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        // Returns null when the provider gives no cursor or no rows; the cursor is closed on both
        // paths.
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(projection[0])
            val picturePath = cursor.getString(columnIndex)
            cursor.close()
            return picturePath
        }
        cursor?.close()
        return null
    }

    private fun decodeScaledBitmap(filePath: String): Bitmap? {
        var bitmap: Bitmap?
        var bitmapScale: Bitmap? = null
        val options = BitmapFactory.Options()
        // The first pass only reads the dimensions into outWidth and outHeight; no pixels are
        // decoded.
        options.inJustDecodeBounds = true
        bitmap = BitmapFactory.decodeFile(filePath, options)

        val dstHeight = 300.0f
        val dstWidth = 200.0f
        var height: Int = options.outHeight
        var width: Int = options.outWidth
        val aspect = width.toFloat() / height
        val dstAspect = dstWidth / dstHeight

        // Fits the image inside 200 wide by 300 high while keeping its aspect ratio. For example,
        // 4000 wide by 3000 high has aspect 1.33, which is above 0.67, so it becomes 200 wide by
        // 150 high. Images already within both limits keep their size.
        if (height > dstHeight || width > dstWidth) {
            if (aspect < dstAspect) {
                width = (width * (dstHeight / height)).toInt()
                height = dstHeight.toInt()
            } else if (aspect > dstAspect) {
                height = (height * (dstWidth / width)).toInt()
                width = dstWidth.toInt()
            } else {
                width = dstWidth.toInt()
                height = dstHeight.toInt()
            }
        }

        // For the 4000x3000 example with a 200x150 target, this yields 20.
        options.inSampleSize = calculateInSampleSize(options, width, height)
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            bitmap = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        try {
            // Blank ARGB target of the fitted size that the decoded image is drawn onto.
            bitmapScale = width.let { Bitmap.createBitmap(it, height, Bitmap.Config.ARGB_8888) }
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // The ratios use outWidth and outHeight as left by the second decode, and the matrix
        // scales about the canvas center so the drawn image stays centered.
        val ratioX = width.toFloat() / options.outWidth
        val ratioY = height.toFloat() / options.outHeight
        val middleX = width / 2.0f
        val middleY = height / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(bitmapScale!!)
        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(bitmap!!, middleX - bitmap.width / 2, middleY - bitmap.height / 2,
                Paint(Paint.FILTER_BITMAP_FLAG))

        try {
            val exif = ExifInterface(filePath)
            val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)
            val matrix = Matrix()
            // Only the three rotation tags rotate the image; any other value leaves an identity
            // matrix and the image unrotated.
            when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
            }
            bitmapScale = Bitmap.createBitmap(bitmapScale, 0, 0,
                    bitmapScale.width, bitmapScale.height, matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmapScale
    }

    /**
     * Picks the smaller of the rounded height and width ratios, then raises it until the sampled
     * pixel count is at most twice the target area. For 4000x3000 to 200x150, both ratios round to
     * 20, and 12,000,000/400 = 30,000 is within 60,000, so 20 stands.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = Math.round(height.toFloat() / reqHeight)
            val halfWidth: Int = Math.round(width.toFloat() / reqWidth)

            if (halfHeight < halfWidth) {
                inSampleSize = halfHeight
            } else {
                inSampleSize = halfWidth
            }
        }
        val totalPixels: Float = (width * height).toFloat()
        val totalReqPixelsCap: Float = (reqWidth * reqHeight * 2).toFloat()

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }
        return inSampleSize
    }
}
