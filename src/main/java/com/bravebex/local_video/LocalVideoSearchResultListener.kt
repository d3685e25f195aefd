/*
 * Main-thread callback signalling that a local video search finished.
 */
package com.bravebex.local_video

import androidx.annotation.MainThread

interface LocalVideoSearchResultListener {
    @MainThread
    fun onResult()
}
