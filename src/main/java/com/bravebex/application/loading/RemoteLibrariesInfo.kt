/*
 * Describes the native libraries that are fetched remotely, where the downloaded obb and zip files
 * live, and how the libraries are loaded. The VLC list gains Android-version-specific entries, and
 * remoteLibraries joins it with the Gecko list. Only the VLC set is loaded, either by name from
 * the app's own library path or from librariesDirectory. The secondary constructor builds each
 * DownloadedFileInfo from a CDN base URL, a target directory, a filename and a key string.
 */
package com.bravebex.application.loading

import android.content.Context
import android.os.Build
import com.bravebex.application.ApplicationConfiguration
import java.io.File

class RemoteLibrariesInfo(val context: Context,
                          override val obb: DownloadedFileInfo,
                          override val zip: DownloadedFileInfo)
    : IRemoteLibrariesInfo {
    /**
     * Built once per instance, so the SDK checks run at construction. On SDK 19 it adds anw.18 and
     * iomx.19, on SDK 22 only anw.21, and on SDK 23 or later neither.
     */
    private val remoteVlcLibraries: List<RemoteLibrary> = listOf(
            RemoteLibrary("c++_shared"),
            RemoteLibrary("vlc"),
            RemoteLibrary("vlcjni")) + getAnwLibraryName() + getIomLibraryName()

    private val remoteGeckoLibraries: List<RemoteLibrary> = listOf(
                RemoteLibrary("freebl3"),
                RemoteLibrary("lgpllibs"),
                RemoteLibrary("mozavcodec"),
                RemoteLibrary("mozavutil"),
                RemoteLibrary("nss3"),
                RemoteLibrary("nssckbi"),
                RemoteLibrary("plugin-container"),
                RemoteLibrary("softokn3"),
                RemoteLibrary("xul"))


    /**
     * Points at the VLC list only, so the Gecko libraries appear in remoteLibraries but are never
     * loaded by this class.
     */
    private val manuallyLoadedLibraries: List<RemoteLibrary> = remoteVlcLibraries

    companion object {
        /**
         * The getter reads the bravebex.cdn system property on every access and falls back to a
         * fixed default base URL.
         */
        private val cdnUrl: String
            get() = System.getProperty("bravebex.cdn", "https://cdn.example/apps/unity/assets/")
    }

    override val librariesDirectory: File = ApplicationConfiguration.remoteLibrariesFolder(context)

    override val remoteLibraries: List<RemoteLibrary>
        get() = remoteVlcLibraries + remoteGeckoLibraries

    /**
     * Each URL is the base plus the filename joined as plain text, so the base must end with a
     * slash. The obb goes to context.obbDir and the zip to the app's external files directory.
     */
    constructor(context: Context,
                obbFilename: String,
                zipFilename: String)
            : this(context,
            DownloadedFileInfo(
                    cdnUrl + obbFilename,
                    context.obbDir,
                    obbFilename,
            "LATEST_DOWNLOADED_OBB"),
            DownloadedFileInfo(
                    cdnUrl + zipFilename,
                    context.getExternalFilesDir(null),
                    zipFilename,
            "LATEST_DOWNLOADED_ZIP"))

    /**
     * The Boolean that load returns is ignored, so a library that fails to load does not stop the
     * loop or raise an error.
     */
    override fun loadLibrariesInMemory(remote: Boolean) {
        if (!remote) {
            for (library in manuallyLoadedLibraries) {
                library.load()
            }
        } else {
            // The directory is created if it is missing, but the result of mkdirs is not checked.
            // Each load then returns false if the file is absent.
            if (!librariesDirectory.exists()) {
                librariesDirectory.mkdirs()
            }

            for (library in manuallyLoadedLibraries) {
                library.load(librariesDirectory)
            }
        }
    }

    private fun getIomLibraryName(): List<RemoteLibrary> {
        return if (Build.VERSION.SDK_INT <= 19) listOf(RemoteLibrary("iomx.19"))
        else listOf()
    }

    private fun getAnwLibraryName(): List<RemoteLibrary> {
        return if (Build.VERSION.SDK_INT <= 20) listOf(RemoteLibrary("anw.18"))
        else if (Build.VERSION.SDK_INT < 23) listOf(RemoteLibrary("anw.21"))
        else listOf()
    }
}
