/*
 * Looks up MediaStore columns for an image or video named by a content or file URI. Both public
 * methods go through getItemAttributes, which returns one string per requested column in request
 * order; every entry stays null when no row matches, the scheme is unsupported or the query
 * throws. Callers read results by index, so their column arrays and indices must stay aligned.
 */
package com.bravebex.intents

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.image_gallery.data.nano.PhotoGallery

object OpenFileUtils {
    private val TAG = OpenFileUtils::class.java.simpleName

    /**
     * Resolved on first use from whatever activity is current then, and reused for every later
     * query.
     */
    private val contentResolver: ContentResolver by lazy {
        ApplicationConfiguration.currentActivity.contentResolver
    }

    fun getExternalImageModel(itemUri: Uri, searchSpace: Uri): PhotoGallery.ImageInfoData? {
        // Indices 0 to 4 below follow this column order.
        val data: Array<String?> = getItemAttributes(itemUri, searchSpace, arrayOf("_id", "_data", "width", "height", "_display_name"))
        val dataModel = PhotoGallery.ImageInfoData()
        // Null when no row was found, because unread fields stay null; an unknown size stays 0.
        dataModel.rid = (data[0] ?: return null).toLong()
        dataModel.dataPath = data[1]
        dataModel.width = data[2]?.toInt() ?: 0
        dataModel.height = data[3]?.toInt() ?: 0
        dataModel.title = data[4]
        return dataModel
    }

    fun getExternalVideoModel(itemUri: Uri, searchSpace: Uri): String? {
        val data = getItemAttributes(itemUri, searchSpace, arrayOf("_data"))
        // The file path, or null when nothing was found.
        return data[0]
    }

    private fun getItemAttributes(itemUri: Uri, searchSpace: Uri, attributes: Array<String>): Array<String?> {
        val resultArray = arrayOfNulls<String>(attributes.size)
        val cursor: Cursor?
        try {
            when {
                itemUri.scheme.equals("content", ignoreCase = true) -> {
                    cursor = contentResolver.query(itemUri, attributes, null, null, null)
                }
                itemUri.scheme.equals("file", ignoreCase = true) -> {
                    cursor = contentResolver.query(searchSpace, attributes, "_data=? ", arrayOf(itemUri.path), null)
                }
                else -> {
                    cursor = null
                }
            }
            cursor?.use { c ->
                if (c.count > 0 && c.moveToFirst()) {
                    for (i in attributes.indices) {
                        resultArray[i] = c.getString(c.getColumnIndexOrThrow(attributes[i]))
                    }
                }
            }
        } catch (e: Exception) {
            // Columns already read before the failure are still returned.
            FdLog.e(TAG, e)
        }

        return resultArray
    }
}
