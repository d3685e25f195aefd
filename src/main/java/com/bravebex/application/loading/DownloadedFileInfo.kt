/*
 * Describes one download: URL, target folder, file name and preferences key.
 */
package com.bravebex.application.loading

import java.io.File

data class DownloadedFileInfo(
        val url: String,
        val destination: File,
        val filename: String,
        val sharedPreferencesTag: String
)
