// Stand-in for Fast Android Networking (com.androidnetworking, not served by any registry here): file downloads only.
package com.androidnetworking

import com.androidnetworking.common.ANRequest
import java.util.Collections

object AndroidNetworking {
    internal val runningTags: MutableSet<Any?> = Collections.synchronizedSet(HashSet())

    fun download(url: String, dirPath: String, fileName: String) = ANRequest.DownloadBuilder(url, dirPath, fileName)

    fun isRequestRunning(tag: Any): Boolean = runningTags.contains(tag)
}
