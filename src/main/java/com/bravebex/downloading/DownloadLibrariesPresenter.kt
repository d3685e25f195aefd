/*
 * Starts the library download every time the presenter resumes and sends the result to the view.
 * Success and failure are moved onto the UI thread.
 */
package com.bravebex.downloading

import android.content.Context

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.application.loading.RemoteLibrariesDownloader
import com.bravebex.main.BaseMvpPresenter

import org.jetbrains.anko.runOnUiThread

class DownloadLibrariesPresenter: BaseMvpPresenter<DownloadLibrariesView>() {

    override fun onResume() {
        super.onResume()
        // Without a view or a context, no download is started.
        val downloadLibrariesView = view?: return
        val context = context?: return

        RemoteLibrariesDownloader(context) {
            // Progress goes to the view directly, with no switch to the UI thread here.
            downloadLibrariesView.onProgressChanged(it)
        }.ensureLibrariesDownloaded().success {
            context.runOnUiThread {
                // Reports the finished download to ApplicationConfiguration before the view moves
                // on.
                ApplicationConfiguration.onLibraryDownloaded(this, true)
                downloadLibrariesView.openNextFragment()
            }
        }.fail {
            context.runOnUiThread {
                downloadLibrariesView.showError()
            }
        }
    }
}
