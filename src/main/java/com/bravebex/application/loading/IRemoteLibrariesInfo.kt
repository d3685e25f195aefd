/*
 * Contract for the zip and expansion downloads, the library folder and list, and loading.
 */
package com.bravebex.application.loading

import java.io.File

interface IRemoteLibrariesInfo {
    val zip: DownloadedFileInfo
    val obb: DownloadedFileInfo
    val librariesDirectory: File
    val remoteLibraries: List<RemoteLibrary>

    fun loadLibrariesInMemory(remote: Boolean)
}
