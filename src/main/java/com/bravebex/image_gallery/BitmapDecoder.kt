/*
 * Decodes an image, from a byte array or a file path, on a new background thread into raw pixel
 * bytes plus width and height. Each attempt reads only the bounds, picks a power-of-two sample
 * size to fit a size limit, decodes, copies the pixels out and recycles the bitmap. On
 * OutOfMemoryError the limit shrinks and the attempt repeats. Results are published on the current
 * activity's UI thread, fields first, then the listener.
 */
package com.bravebex.image_gallery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.Keep
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.max

class BitmapDecoder(
    val listener: BitmapDecoderListener?
) {

    /**
     * Reset when a decode starts and set only on the UI thread, together with the size and pixel
     * fields.
     */
    @Keep var loaded = false
    @Keep var isError = false

    @Keep var bitmapWidth: Int = 0
    @Keep var bitmapHeight: Int = 0
    /**
     * Raw pixels in the bitmap's own format, with no header; not cleared when a later decode
     * starts or fails.
     */
    @Keep var bitmapBytes: ByteArray? = null

    @Keep
    fun decodeBytes(rawBytes: ByteArray) {
        loaded = false
        isError = false

        // The call returns at once; two calls run two threads that may publish in either order.
        thread(start = true) {
            var bitmap: Bitmap? = null
            var inSampleSize = 1
            var decoded = false

            var width = 0
            var height = 0
            var bytes: ByteArray? = null
            var maxSize = 4096

            // Only an OutOfMemoryError leads to another pass; a null decode leaves via the break
            // below.
            while(!decoded && maxSize > 256) {
                try {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                    // pixels are allocated.
                    BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
                    inSampleSize = 1
                    var size = max(options.outHeight, options.outWidth)
                    // Each halving doubles inSampleSize, as the decoder takes powers of 2: a
                    // 10000 px longest side with limit 4096 halves twice, giving 4.
                    while(size > maxSize) {
                        size /= 2
                        inSampleSize *= 2
                    }
                    options.inSampleSize = inSampleSize
                    options.inJustDecodeBounds = false
                    bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
                    // Set once a full decode returns, which ends the retry loop. Bytes that are no
                    // image decode to null, which is reported as an error below.
                    decoded = true

                    val byteBuffer = ByteBuffer.allocate((bitmap ?: break).byteCount)
                    bitmap.copyPixelsToBuffer(byteBuffer)

                    width = options.outWidth
                    height = options.outHeight
                    bytes = byteBuffer.array()

                    // The variable stays non-null after recycling, which is what the success check
                    // after the loop tests.
                    if(!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                } catch (e: OutOfMemoryError) {
                    // Shrinks the limit to three quarters in integer maths: 4096, 3072, 2304,
                    // 1728, down to 306, whose next value, 229, ends the loop after ten failed
                    // passes.
                    maxSize *= 3
                    maxSize = maxSize shr 2

                    // The bitmap may already be set if the buffer allocation failed; nulling it
                    // makes a final failure take the error branch.
                    bitmap?.recycle()
                    System.gc()
                    bitmap = null
                }
            }

            if(bitmap != null) {

                ApplicationConfiguration.currentActivity.runOnUiThread {
                    loaded = true
                    bitmapWidth = width
                    bitmapHeight = height
                    bitmapBytes = bytes

                    listener?.onLoaded()
                }
            } else {
                // An unreadable image and running out of passes both end here, with the same
                // message.
                ApplicationConfiguration.currentActivity.runOnUiThread {
                    isError = true
                    listener?.onError("Not enough memory to load bitmap data")
                }
            }
        }
    }

    @Keep
    fun decodeFile(path: String) {
        loaded = false
        isError = false

        // Same steps as decodeBytes, reading from the path and also logging each OutOfMemoryError.
        thread(start = true) {
            var bitmap: Bitmap? = null
            var inSampleSize = 1
            var decoded = false

            var width = 0
            var height = 0
            var bytes: ByteArray? = null
            var maxSize = 4096

            while(!decoded && maxSize > 256) {
                try {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)
                    inSampleSize = 1
                    var size = max(options.outHeight, options.outWidth)
                    while(size > maxSize) {
                        size /= 2
                        inSampleSize *= 2
                    }
                    options.inSampleSize = inSampleSize
                    options.inJustDecodeBounds = false
                    bitmap = BitmapFactory.decodeFile(path, options)
                    decoded = true

                    val byteBuffer = ByteBuffer.allocate((bitmap ?: break).byteCount)
                    bitmap.copyPixelsToBuffer(byteBuffer)

                    width = options.outWidth
                    height = options.outHeight
                    bytes = byteBuffer.array()

                    if(!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                } catch (e: OutOfMemoryError) {
                    FdLog.e(e)

                    maxSize *= 3
                    maxSize = maxSize shr 2

                    bitmap?.recycle()
                    System.gc()
                    bitmap = null
                }
            }

            if(bitmap != null) {

                ApplicationConfiguration.currentActivity.runOnUiThread {
                    loaded = true
                    bitmapWidth = width
                    bitmapHeight = height
                    bitmapBytes = bytes

                    listener?.onLoaded()
                }
            } else {
                ApplicationConfiguration.currentActivity.runOnUiThread {
                    isError = true
                    listener?.onError("Not enough memory to load bitmap data")
                }
            }
        }
    }
}
