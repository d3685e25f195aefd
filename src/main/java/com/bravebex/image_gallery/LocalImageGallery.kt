/*
 * Builds a snapshot of the device's images on a background thread and exposes it as two serialized
 * protobuf byte arrays. requestImages first queries one row per image bucket, then queries each
 * bucket's images, caching a mini thumbnail file for any image that lacks one. Both lists are
 * encoded into bucketBytes and then imageBytes, and only after both are set is
 * handler.onImagesReceived posted to the UI thread; failures go to handler.onError instead.
 * Callers should read the arrays after that callback, since each call overwrites them from its own
 * worker thread.
 */
package com.bravebex.image_gallery

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.annotation.Keep
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.image_gallery.data.nano.PhotoGallery
import com.google.protobuf.nano.CodedOutputByteBufferNano
import kotlin.concurrent.thread

class LocalImageGallery(
        val handler: LocalImageGalleryHandler
) {
    /**
     * Encoded BucketInfoDataList from the last run that got past the bucket query; it stays null
     * until then and keeps its old value if a later run fails there.
     */
    var bucketBytes: ByteArray? = null
        private set
    /**
     * Encoded ImageInfoDataList, assigned right after bucketBytes in the same run so both describe
     * the same buckets.
     */
    var imageBytes: ByteArray? = null
        private set

    /**
     * Maps each caller-chosen key to the cursor index of the named column; a column absent from
     * the cursor maps to -1, so the later !! lookups only guard against keys not passed here.
     */
    private fun extractColumns(cursor: Cursor, vararg list: Pair<String, String>): Map<String, Int> = list
            .map { it.first to cursor.getColumnIndex(it.second) }
            .toMap()

    @Keep
    fun requestImages() {
        // Every handler call from this thread goes through runOnUiThread to match the @MainThread
        // contract.
        thread {
            val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val contentResolver = ApplicationConfiguration.currentActivity.contentResolver

            var bucketCursor: Cursor? = null
            var buckets: ArrayList<PhotoGallery.BucketInfoData>? = null
            try {
                // The selection closes the WHERE clause early to group the rows by bucket
                bucketCursor = contentResolver.query(contentUri,
                        arrayOf(
                                MediaStore.Images.ImageColumns.BUCKET_ID,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATE_TAKEN,
                                BaseColumns._ID
                        ),
                        "1) GROUP BY 1,(2",
                        null,
                        "MAX(${MediaStore.Images.ImageColumns.DATE_TAKEN}) DESC"
                )

                if (bucketCursor != null) {
                    FdLog.i("ListingImages", "query count = " + bucketCursor.count)
                    // Capacity is the row count, one row per bucket; buckets is assigned before
                    // the loop, so rows read before a failure still get processed below.
                    val data = ArrayList<PhotoGallery.BucketInfoData>(bucketCursor.count)
                    buckets = data
                    if (bucketCursor.moveToFirst()) {
                        val columns = extractColumns(bucketCursor,
                                "rid" to BaseColumns._ID,
                                "name" to MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                "id" to MediaStore.Images.ImageColumns.BUCKET_ID
                        )

                        do {
                            val item = PhotoGallery.BucketInfoData()
                            // rid is the _ID of one image row from the bucket's group and becomes
                            // the key images use to point back at their bucket.
                            item.rid = bucketCursor.getLong(columns["rid"]!!)
                            item.name = bucketCursor.getString(columns["name"]!!)
                            item.id = bucketCursor.getString(columns["id"]!!)
                            data.add(item)
                        } while (bucketCursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                val message = "Error on retrieving bucket list.\n"+
                        " Exception info: " + e + "\n" +
                        " StackTrace: " + e.stackTrace
                // If this failure came before buckets was assigned, the error is the only outcome
                // and onImagesReceived is never posted.
                FdLog.e(message)
                ApplicationConfiguration.currentActivity.runOnUiThread { handler.onError(message) }
            } finally {
                if (bucketCursor != null && !bucketCursor.isClosed) {
                    bucketCursor.close()
                }
            }

            // Reached whenever the bucket query returned a cursor; sorting by rid replaces the
            // query's date order, so rids 12, 5, 30 become 5, 12, 30.
            buckets?.let { bucketList ->
                bucketList.sortBy { it.rid }

                val images = ArrayList<PhotoGallery.ImageInfoData>()
                // One query per bucket, matching its string id with newest images first; images
                // from all buckets are appended in bucket order.
                for (bucket in bucketList) {
                    var imageCursor: Cursor? = null
                    try {
                        imageCursor = contentResolver.query(contentUri,
                                arrayOf(
                                        BaseColumns._ID,
                                        MediaStore.Images.ImageColumns.DATA,
                                        MediaStore.Images.ImageColumns.WIDTH,
                                        MediaStore.Images.ImageColumns.HEIGHT,
                                        MediaStore.Images.ImageColumns.DISPLAY_NAME
                                ),
                                "${MediaStore.Images.ImageColumns.BUCKET_ID} = ?",
                                arrayOf(bucket.id),
                                "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC"
                        )
                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            val columns = extractColumns(
                                    imageCursor,
                                    "rid" to BaseColumns._ID,
                                    "w" to MediaStore.Images.ImageColumns.WIDTH,
                                    "h" to MediaStore.Images.ImageColumns.HEIGHT,
                                    "data" to MediaStore.Images.ImageColumns.DATA,
                                    "title" to MediaStore.Images.ImageColumns.DISPLAY_NAME
                            )

                            do {
                                val item = PhotoGallery.ImageInfoData()
                                item.rid = imageCursor.getLong(columns["rid"]!!)
                                item.bucketRowId = bucket.rid
                                item.dataPath = imageCursor.getString(columns["data"]!!)
                                item.title = imageCursor.getString(columns["title"]!!)
                                item.width = imageCursor.getInt(columns["w"]!!)
                                item.height = imageCursor.getInt(columns["h"]!!)

                                // The path comes from the image's file path, so the same image
                                // maps to the same cached file on every run.
                                val thumbFile = item.dataPath
                                        .let {
                                            ThumbnailManager.getThumbnailPath(
                                                    ThumbnailType.GALLERY,
                                                    it)
                                        }

                                // Only missing thumbnails are generated; repeat runs reuse files
                                // written earlier and skip the MediaStore call.
                                if (!thumbFile.exists()) {
                                    val thumb = MediaStore.Images.Thumbnails.getThumbnail(
                                            contentResolver,
                                            item.rid,
                                            MediaStore.Images.Thumbnails.MINI_KIND,
                                            null)
                                    ThumbnailManager.storeThumbnail(
                                            thumb,
                                            thumbFile)
                                }
                                item.thumbnailUrl = thumbFile.absolutePath
                                images.add(item)
                            } while (imageCursor.moveToNext())
                        }
                    } catch (e: Exception) {
                        // An error in one bucket is reported and the loop continues, so images
                        // already added from that bucket stay in the list.
                        val message = "Error on retrieving image list for bucket " + bucket.name + ".\n" +
                                " Exception info: " + e + "\n" +
                                " StackTrace: " + e.stackTrace
                        FdLog.e(message)
                        ApplicationConfiguration.currentActivity.runOnUiThread { handler.onError(message) }
                    } finally {
                        if (imageCursor != null && !imageCursor.isClosed) {
                            imageCursor.close()
                        }
                    }
                }

                val bucketInfoList = PhotoGallery.BucketInfoDataList().apply {
                    list = bucketList.toTypedArray()
                }
                // The array is sized exactly to serializedSize and writeTo fills it in place, so
                // no trimming is needed.
                bucketBytes = ByteArray(bucketInfoList.serializedSize).apply {
                    bucketInfoList.writeTo(CodedOutputByteBufferNano.newInstance(this))
                }
                val imageInfoList = PhotoGallery.ImageInfoDataList().apply {
                    list = images.toTypedArray()
                }
                imageBytes = ByteArray(imageInfoList.serializedSize).apply {
                    imageInfoList.writeTo(CodedOutputByteBufferNano.newInstance(this))
                }

                // Posted only after both arrays are assigned; with zero buckets it still fires,
                // with two empty encoded lists.
                ApplicationConfiguration.currentActivity.runOnUiThread { handler.onImagesReceived() }
            }
        }
    }
}
