/*
 * Runs the library setup chain on a worker thread and reports the outcome through a Kovenant
 * promise: download the zip, then the obb, then unpack with ZipLoader. Percentages from each
 * download go to the matching ILoaderProgress method. Every resolve or reject of the deferred is
 * posted to the UI thread through runOnUiThread.
 */
package com.bravebex.application.loading

import android.content.Context
import com.bravebex.application.ApplicationConfiguration
import kotlin.concurrent.thread
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import org.jetbrains.anko.runOnUiThread

class RemoteLibrariesDownloader(val context: Context,
                                val info: IRemoteLibrariesInfo,
                                val progress: ILoaderProgress)  {
    /**
     * Takes the file info from ApplicationConfiguration and wraps the plain lambda in an
     * ILoaderProgressObserver so LoaderProgress can call it.
     */
    constructor(context: Context, progressObserver: (Int) -> Unit) : this(
            context,
            ApplicationConfiguration.remoteLibrariesInfo,
            LoaderProgress(context, object : ILoaderProgress.ILoaderProgressObserver {
                override fun observe(percentage: Int) {
                    progressObserver(percentage)
                }
            }))

    // Downloads the zip, then the obb, then unpacks the libraries on a background thread
    fun ensureLibrariesDownloaded(): Promise<Unit, Exception> = deferred<Unit, Exception>().apply {
        val networkLoader = NetworkLoader()
        val zipLoader = ZipLoader(info, progress)

        thread {
            // This catch only sees exceptions thrown while setting up the chain; failures inside
            // the chain reach the fail handlers instead.
            try {
                networkLoader.ensureFileDownloaded(
                        context,
                        info.zip,
                        { percentage ->
                            progress.updateZipProgress(percentage)
                        }).then {
                    // The obb download starts only after the zip promise succeeds, so a zip
                    // failure skips it and is rejected by the outer fail.
                    networkLoader.ensureFileDownloaded(
                            context,
                            info.obb,
                            { percentage ->
                                progress.updateObbProgress(percentage)
                            }).then {
                        // Unzipping happens only after both downloads succeed, and resolve is
                        // called only if unzipLibraries returns normally.
                        zipLoader.unzipLibraries()
                        context.runOnUiThread {
                            resolve(Unit)
                        }
                    }.fail { e -> context.runOnUiThread { reject(e) } }
                }.fail { e -> context.runOnUiThread { reject(e) } }
            } catch (e: Exception) {
                context.runOnUiThread {
                    reject(e)
                }

            }
        }
    }.promise
}
