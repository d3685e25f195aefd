/*
 * At process start, creates the remote library info with an expansion file name and a zip archive
 * name, before any activity reads it.
 */
package com.bravebex.application

import android.app.Application
import com.bravebex.application.loading.RemoteLibrariesInfo

class BravebexApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApplicationConfiguration.remoteLibrariesInfo = RemoteLibrariesInfo(
            this,
            "main.5010001.in.bravebex.browserlauncher.obb",
            "remote-libraries-1-armeabi-v7a.zip"
        )
    }
}
