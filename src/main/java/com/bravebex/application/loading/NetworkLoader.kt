/*
 * Ensures that a file is downloaded once and returns a promise for it. Calls with an empty URL, or
 * with a URL whose request is already running, fail at once. The download is skipped when default
 * shared preferences hold the expected file name under the info's tag and the file exists.
 * Otherwise the AndroidNetworking callbacks resolve or reject the promise. Progress is reported as
 * a fraction, ending at 1.0 on either path.
 */
package com.bravebex.application.loading

import android.content.Context
import android.preference.PreferenceManager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import java.io.File
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NetworkLoader {

    fun ensureFileDownloaded(
        context: Context,
        info: DownloadedFileInfo,
        progress: (Double) -> Unit
    ): Promise<Unit, Exception> {
        if (info.url.isEmpty()) {
            return Promise.ofFail(IllegalArgumentException("empty url"))
        }
        // The URL is also the request tag, set below, so a second call for the same running URL
        // fails instead of starting a duplicate.
        if (AndroidNetworking.isRequestRunning(info.url)) {
            return Promise.ofFail(IllegalStateException("already running"))
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Downloads again if the recorded name differs from info.filename or the file is missing
        // from the destination.
        if (sharedPreferences.getString(info.sharedPreferencesTag, "") != info.filename || !File(info.destination, info.filename).exists()) {
            val deferred = deferred<Unit, Exception>()

            AndroidNetworking.download(info.url, info.destination.absolutePath, info.filename)
                .setTag(info.url)
                .setPercentageThresholdForCancelling(99)
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(object : DownloadProgressListener {
                    override fun onProgress(bytesDownloaded: Long, totalBytes: Long) {
                        progress(bytesDownloaded.toDouble() / totalBytes.toDouble())
                    }
                })
                .startDownload(object : DownloadListener {
                    override fun onDownloadComplete() {
                        progress(1.0)
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                        // The name is recorded only after success, so a failed download is
                        // attempted again on the next call.
                        sharedPreferences.edit().putString(info.sharedPreferencesTag, info.filename).apply()

                        deferred.resolve(Unit)
                    }

                    override fun onError(error: ANError) {
                        deferred.reject(Exception(error))
                    }
                })
            return deferred.promise
        } else {
            // Reports full progress at once, so combined progress can still reach 100.
            progress.invoke(1.0)
            return Promise.ofSuccess(Unit)
        }
    }
}
