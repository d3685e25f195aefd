package com.bravebex.local_video.components

import android.os.Environment

object LocalFolderList {
    /**
     * Absolute paths of the shared storage root and the public folders where videos are usually
     * kept; the search lists each one without descending into subfolders.
     */
    fun findDeviceFolders(): List<String> {
        val root = Environment.getExternalStorageDirectory()
        return listOf(
                root,
                root.resolve(Environment.DIRECTORY_MOVIES),
                root.resolve(Environment.DIRECTORY_DOWNLOADS),
                root.resolve(Environment.DIRECTORY_DCIM),
                root.resolve(Environment.DIRECTORY_DCIM).resolve("Camera")
        ).map { it.absolutePath }
    }
}
