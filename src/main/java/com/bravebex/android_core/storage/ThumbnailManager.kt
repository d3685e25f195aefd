/*
 * Writes thumbnails as JPEG files in a thumbnails folder under applicationDataPath, which must be
 * set before the first path is requested. Drawables and raw pixel buffers are turned into bitmaps
 * and passed to the bitmap overload. That overload compresses at quality 100 and then recycles the
 * bitmap, so callers must not use the bitmap afterwards.
 */
package com.bravebex.android_core.storage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

object ThumbnailManager {

    @JvmStatic
    lateinit var applicationDataPath: String

    /**
     * Created once, on first access; the folder is made only if it is missing.
     */
    private val pathToThumbnails: File by lazy {
        val path: File = File(applicationDataPath).resolve("thumbnails")
        if (!path.exists()) {
            path.mkdir()
        }
        path
    }

    fun storeThumbnail(bitmap: Bitmap, path: File) {
        path.createNewFile()
        val stream = FileOutputStream(path)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        stream.close()
        bitmap.recycle()
    }

    fun storeThumbnail(drawable: Drawable, path: File) {
        val bitmap =
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        storeThumbnail(bitmap, path)
    }

    /**
     * bytes are copied as ARGB_8888 pixels, four bytes per pixel, so they must cover width times
     * height pixels.
     */
    fun storeThumbnail(width: Int, height: Int, bytes: ByteArray, path: File) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        storeThumbnail(bitmap, path)
    }

    fun getThumbnailPath(type: ThumbnailType, mediaId: String): File {
        return pathToThumbnails.resolve(generateThumbnailName(type, mediaId))
    }

    // File-name-safe name built from the sanitized media id plus the id's hash code
    private fun generateThumbnailName(type: ThumbnailType, mediaId: String): String {
        var source = mediaId.replace(Regex("[^a-zA-Z0-9.-]"), "_")
        if (source.startsWith("/") || source.startsWith(".")) {
            source = source.substring(1)
        }
        // Keeps at most 113 characters, leaving room for the hash and the .jpg suffix; for
        // example, a/b c.png becomes a_b_c.png before the hash is added.
        source = source.takeLast(113)
        if (source.startsWith(".")) {
            source = "_" + source.takeLast(116)
        }
        val hashcode = mediaId.hashCode().toString()
        // A negative hash such as -2147483648 has eleven characters, so only its last ten are kept
        // and the sign is dropped.
        val hash =
            if (hashcode.length > 10) hashcode.takeLast(10) else hashcode
        return "${type}_" + source + hash + ".jpg"
    }

}
