/*
 * Main-thread callback signalling that local video type detection finished.
 */
package com.bravebex.local_video

import androidx.annotation.MainThread

interface LocalVideoTypeDetectionResultListener {
    @MainThread
    fun onResult()
}
