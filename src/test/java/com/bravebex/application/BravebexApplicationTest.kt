/*
 * Checks that remote-library download info exists once the application has been created. The zip
 * is downloaded to the external files folder and the obb to the obb folder, each with its own
 * preference key. Libraries go to the remote_libraries folder. The expected URL base holds only
 * while the bravebex.cdn property is unset, which DownloadLibrariesTest clears after its tests.
 */
package com.bravebex.application

import com.bravebex.HostTest
import com.bravebex.application.loading.DownloadedFileInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BravebexApplicationTest : HostTest() {
    @Test
    fun onCreatePreparesRemoteLibrariesInfo() {
        val info = ApplicationConfiguration.remoteLibrariesInfo
        val cdn = "https://cdn.example/apps/unity/assets/"
        val zip = "remote-libraries-1-armeabi-v7a.zip"
        val obb = "main.5010001.in.bravebex.browserlauncher.obb"
        // The info holds the Application object itself as its context.
        assertSame(app, info.context)
        assertEquals(DownloadedFileInfo(cdn + zip, app.getExternalFilesDir(null)!!, zip, "LATEST_DOWNLOADED_ZIP"), info.zip)
        assertEquals(DownloadedFileInfo(cdn + obb, app.obbDir, obb, "LATEST_DOWNLOADED_OBB"), info.obb)
        assertEquals(app.getDir("remote_libraries", 0), info.librariesDirectory)
    }
}
