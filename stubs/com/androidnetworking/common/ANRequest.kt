// Stand-in for Fast Android Networking's ANRequest (not served by any registry here): an HTTP download on its own thread.
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Listeners are called on the download thread, not the main thread.
 */
class ANRequest private constructor(private val builder: DownloadBuilder) {
    private var progressListener: DownloadProgressListener? = null

    fun setDownloadProgressListener(listener: DownloadProgressListener): ANRequest {
        progressListener = listener
        return this
    }

    fun startDownload(listener: DownloadListener) {
        AndroidNetworking.runningTags.add(builder.tag)
        thread(name = "download ${builder.url}") {
            val file = File(builder.dirPath, builder.fileName)
            val error = try {
                download(file)
                null
            } catch (e: Exception) {
                file.delete()
                e as? ANError ?: ANError(e.toString(), e)
            }
            AndroidNetworking.runningTags.remove(builder.tag)
            if (error == null) listener.onDownloadComplete() else listener.onError(error)
        }
    }

    private fun download(file: File) {
        val connection = URL(builder.url).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            // A non-2xx response gives an ANError holding only this message, while the library's
            // ANError also carries the response code and body.
            if (code !in 200..299) throw ANError("HTTP $code from ${builder.url}")
            val totalBytes = connection.contentLengthLong
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var bytesDownloaded = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        bytesDownloaded += count
                        progressListener?.onProgress(bytesDownloaded, totalBytes)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    class DownloadBuilder(internal val url: String, internal val dirPath: String, internal val fileName: String) {
        internal var tag: Any? = null

        fun setTag(tag: Any): DownloadBuilder {
            this.tag = tag
            return this
        }

        // Nothing here cancels a download, so there is no threshold to guard.
        fun setPercentageThresholdForCancelling(percentage: Int): DownloadBuilder = this

        // Each download runs on its own thread, so priorities have nothing to order.
        fun setPriority(priority: Priority): DownloadBuilder = this

        fun build() = ANRequest(this)
    }
}
