// Stand-in for Fast Android Networking's DownloadProgressListener (not served by any registry here).
package com.androidnetworking.interfaces

interface DownloadProgressListener {
    /**
     * totalBytes is -1 when the server sends no length.
     */
    fun onProgress(bytesDownloaded: Long, totalBytes: Long)
}
