/*
 * Scans device folders on a background thread and keeps one entry per distinct file that the
 * metadata reader accepts. It then reads metadata for those files in parallel on a shared cached
 * thread pool. Once every metadata promise resolves, it releases the reader and attaches the
 * results by index. It serializes the list into resultArray and calls the listener on the UI
 * thread, so callers read resultArray inside onResult. The reader and the executor are created
 * lazily and shared by all calls.
 */
package com.bravebex.local_video

import android.app.Activity
import androidx.annotation.Keep
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.executeSafe
import com.bravebex.local_video.components.LocalFolderList
import com.bravebex.local_video.components.VideoMetadataReader
import com.bravebex.local_video.data.nano.LocalVideo
import com.google.protobuf.nano.CodedOutputByteBufferNano
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then

class LocalVideoSearchHandler {
    @Keep
    fun findLocalVideosRequestEvent(
            listener: LocalVideoSearchResultListener,
            pathToThumbnails: String) {
        thread {
            // local function to cache files to prevent of duplicate task for metadata reading
            val cacheKeyBuilder =
                    { length: Long, lastModified: Long, name: String ->
                        String.format(Locale.ENGLISH, "%d:%d:%s", length, lastModified, name)
                    }
            val list = ArrayList<LocalVideo.LocalVideoFileData>(100)
            val folderList = LocalFolderList.findDeviceFolders()
            val existingFiles = HashSet<String>()
            folderList.forEach { folderPath ->
                val folder = File(folderPath)
                val files = folder.listFiles()
                // listFiles returns null when the path is not a readable directory, so such
                // folders are skipped.
                if (files != null) {
                    for (file in files) {
                        // For example, a 1024-byte file modified at 1000 and named a.mp4 gives
                        // "1024:1000:a.mp4", so the same file found in two scanned folders is
                        // handled once.
                        val cacheKey = cacheKeyBuilder.invoke(file.length(), file.lastModified(), file.name)
                        if (existingFiles.contains(cacheKey)) {
                            continue
                        }

                        // The key is recorded even when the reader rejects the file, so later
                        // copies are skipped without another check.
                        existingFiles.add(cacheKey)
                        if (reader.canReadMetadata(file)) {
                            val data = LocalVideo.LocalVideoFileData()
                            data.path = file.absolutePath
                            val parentFile = file.parentFile
                            data.folder = parentFile.absolutePath
                            list.add(data)
                        }
                    }
                }
            }
            val promiseList =
                    ArrayList<Promise<LocalVideo.LocalVideoFileMetadata, Exception>>(list.size)
            list.forEach { data ->
                promiseList.add(getVideoMetadataRequestEvent(data.path))
            }
            // all keeps the input order, so metadataList[i] belongs to list[i]; read failures
            // resolve with empty metadata instead of rejecting.
            all(promiseList)
                    .then { metadataList ->
                        reader.release()
                        for (i in list.indices) {
                            val data = list[i]
                            data.metadata = metadataList[i]
                        }
                        val dataList = LocalVideo.LocalVideoFileDataList()
                        dataList.list = list.toTypedArray()
                        // The buffer is sized exactly to serializedSize so writeTo fills it
                        // completely; each search replaces the previous array.
                        resultArray = ByteArray(dataList.serializedSize)
                        dataList.writeTo(CodedOutputByteBufferNano.newInstance(resultArray))
                        activity.runOnUiThread {
                            listener.onResult()
                        }
                    }
        }
    }

    /**
     * Reads on the executor and returns at once; the 512x288 defaults set the thumbnail size
     * passed to the reader.
     */
    fun getVideoMetadataRequestEvent(mediaPath: String, thumbnailWidth: Int = 512, thumbnailHeight: Int = 288): Promise<LocalVideo.LocalVideoFileMetadata, Exception> {
        val deferred = deferred<LocalVideo.LocalVideoFileMetadata, Exception>()
        executor.executeSafe {
            val file = File(mediaPath)

            // A file VLC can't read keeps its place in the list, with empty metadata.
            val metadata = try {
                reader.readMetadata(file, thumbnailWidth, thumbnailHeight)
            } catch (e: Exception) {
                FdLog.e(e)
                null
            }
            deferred.resolve(metadata ?: LocalVideo.LocalVideoFileMetadata())
        }
        return deferred.promise
    }

    /**
     * Blocking variant run on the caller's thread with fixed 512x288 thumbnails; exceptions from
     * the reader are not caught here.
     */
    fun getVideoMetadataRequestEventSync(mediaPath: String?): LocalVideo.LocalVideoFileMetadata? {
        val file = File(mediaPath)
        return reader.readMetadata(file, 512, 288, true)
    }

    /**
     * Looked up anew on every access, so it follows whichever activity is current.
     */
    internal val activity: Activity
        get() = ApplicationConfiguration.currentActivity

    /**
     * Null until the first search completes.
     */
    var resultArray: ByteArray? = null

    /**
     * Built on first use with the activity current at that moment.
     */
    private val reader: VideoMetadataReader by lazy {
        VideoMetadataReader(activity)
    }

    private val executor: ExecutorService by lazy {
        Executors.newCachedThreadPool()
    }
}
