/*
 * Holds process-wide state: the Gecko runtime, the current activity and the remote library info,
 * all lateinit, so each must be assigned before it is read.
 */
package com.bravebex.application

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.bravebex.application.loading.RemoteLibrariesInfo
import com.bravebex.browser.CrashHandler
import java.io.File
import org.mozilla.gecko.mozglue.GeckoLoader
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

@SuppressLint("StaticFieldLeak")
object ApplicationConfiguration {

    lateinit var geckoRuntime: GeckoRuntime
    lateinit var currentActivity: Activity
    lateinit var remoteLibrariesInfo: RemoteLibrariesInfo

    /**
     * The library path must be set before the libraries are loaded.
     */
    fun onLibraryDownloaded(context: Context, split: Boolean) {
        setupGeckoLoader(context, split)
        remoteLibrariesInfo.loadLibrariesInMemory(split)
    }

    /**
     * Backed by the app-private remote_libraries directory.
     */
    fun remoteLibrariesFolder(context: Context): File {
        return context.getDir("remote_libraries", Context.MODE_PRIVATE)
    }

    /**
     * When split is false, the loader path is left unchanged.
     */
    fun setupGeckoLoader(context: Context, split: Boolean) {
        if (split) {
            val remoteLibrariesFolder = remoteLibrariesFolder(context)
            GeckoLoader.customLibraryPath = remoteLibrariesFolder.absolutePath
        }
    }

    /**
     * Assigns geckoRuntime, with the content process hint off and remote debugging and console
     * output on.
     */
    fun startGeckoRuntime(context: Context) {
        val runtimeSettings = GeckoRuntimeSettings.Builder()
            .useContentProcessHint(false)
            .remoteDebuggingEnabled(true)

            .consoleOutput(true)
            .crashHandler(CrashHandler::class.java)
            .build()
        geckoRuntime = GeckoRuntime.create(context, runtimeSettings)
    }
}
