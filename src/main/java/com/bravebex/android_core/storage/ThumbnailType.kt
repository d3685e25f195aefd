package com.bravebex.android_core.storage

/**
 * Prefix of a thumbnail's file name, telling which kind of media it was made for.
 */
enum class ThumbnailType {
    GALLERY,
    EXTERNALAPPS,
    LOCALVIDEO
}
