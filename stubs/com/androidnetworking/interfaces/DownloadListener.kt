// Stand-in for Fast Android Networking's DownloadListener (not served by any registry here).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

interface DownloadListener {
    fun onDownloadComplete()
    fun onError(error: ANError)
}
