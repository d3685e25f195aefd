/*
 * Opens a file with a FrameExtractor on a new thread, detects its video mode and stores the
 * serialized result in resultArray. It then notifies the listener on the UI thread. On any
 * exception the error is logged and the listener is not called. The extractor is closed in every
 * case.
 */
package com.bravebex.local_video

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.local_video.utils.FrameExtractor
import java.io.File
import kotlin.concurrent.thread

class LocalVideoTypeDetectionHandler {
    fun recognize(filePath: String, listener: LocalVideoTypeDetectionResultListener) {
        thread {
            val file = File(filePath)
            var mediaExtractor: FrameExtractor? = null
            try {
                mediaExtractor = FrameExtractor()
                val path = file.absolutePath
                mediaExtractor.open(path)
                val start = System.currentTimeMillis()
                val mode = mediaExtractor.detect()

                // Serialized through the RecognizerResult extension, which gives an empty array
                // for a null result.
                resultArray = mode.toByteArray()
                ApplicationConfiguration.currentActivity.runOnUiThread {
                    listener.onResult()
                }
                // The time covers detection and serialization, measured after the UI callback is
                // posted.
                FdLog.d(TAG, "extracted mode $mode for ${System.currentTimeMillis() - start} ms")
            } catch (e: Exception) {
                FdLog.e(TAG, e)
            } finally {
                mediaExtractor?.close()
            }
        }
    }

    /**
     * Starts empty and holds only the most recent detection result.
     */
    var resultArray: ByteArray = ByteArray(0)

    companion object {
        val TAG: String = LocalVideoTypeDetectionHandler::class.java.simpleName
    }
}
