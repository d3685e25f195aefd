package com.bravebex.application.loading

import java.io.File
import java.util.zip.ZipFile

/**
 * Unpacks the remote libraries from the downloaded zip into the libraries directory. Entries are
 * matched by file name wherever they sit in the zip; everything else is skipped.
 */
class ZipLoader(private val info: IRemoteLibrariesInfo, private val progress: ILoaderProgress) {

    fun unzipLibraries() {
        val filenames = info.remoteLibraries.map { it.filename }.toSet()
        ZipFile(File(info.zip.destination, info.zip.filename)).use { zip ->
            val entries = zip.entries().toList()
            entries.forEachIndexed { index, entry ->
                val name = File(entry.name).name
                if (!entry.isDirectory && name in filenames) {
                    zip.getInputStream(entry).use { input ->
                        File(info.librariesDirectory, name).outputStream().use { input.copyTo(it) }
                    }
                }
                progress.unzipProgress((index + 1).toDouble() / entries.size)
            }
        }
        progress.unzipProgress(1.0)
    }
}
