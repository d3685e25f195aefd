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
            val entries = zip.entries().toList().filter { !it.isDirectory && File(it.name).name in filenames }
            val total = entries.sumOf { it.size }.toDouble()
            var unpacked = 0L
            val buffer = ByteArray(64 * 1024)
            entries.forEach { entry ->
                zip.getInputStream(entry).use { input ->
                    File(info.librariesDirectory, File(entry.name).name).outputStream().use { output ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            unpacked += count
                            progress.unzipProgress(unpacked / total)
                        }
                    }
                }
            }
        }
        progress.unzipProgress(1.0)
    }
}
