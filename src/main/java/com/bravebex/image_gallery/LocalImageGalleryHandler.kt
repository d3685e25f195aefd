/*
 * Callbacks from LocalImageGallery, each delivered on the main thread.
 */
package com.bravebex.image_gallery

import androidx.annotation.MainThread

interface LocalImageGalleryHandler {
    @MainThread
    fun onError(errorText: String)
    @MainThread
    fun onImagesReceived()
}
