/*
 * Callbacks that BitmapDecoder delivers on the main thread after a decode.
 */
package com.bravebex.image_gallery

import androidx.annotation.MainThread

interface BitmapDecoderListener {

    @MainThread
    fun onLoaded()

    @MainThread
    fun onError(errorText: String)
}
