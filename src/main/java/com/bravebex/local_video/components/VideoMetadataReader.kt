package com.bravebex.local_video.components

import android.app.Activity
import android.net.Uri
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.local_video.data.nano.LocalVideo
import java.io.File
import java.util.Locale
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.util.Extensions
import org.videolan.libvlc.util.VLCUtil

/**
 * Reads a video's duration, size, title and thumbnail through VLC. Reads share one LibVLC
 * instance, created on first use and freed by release(); a sync read uses its own instance and
 * frees it before returning.
 */
class VideoMetadataReader(val activity: Activity) {

    private var sharedLibVLC: LibVLC? = null

    private fun obtainLibVLC(): LibVLC = synchronized(this) {
        sharedLibVLC ?: LibVLC(activity).also { sharedLibVLC = it }
    }

    fun canReadMetadata(file: File): Boolean =
            file.isFile && Extensions.VIDEO.contains("." + file.extension.lowercase(Locale.ENGLISH))

    /**
     * Returns null when VLC cannot parse the file. The thumbnail is made only when no file for
     * this path exists yet in ThumbnailManager's folder, and only once that folder is known.
     */
    fun readMetadata(file: File, width: Int, height: Int, sync: Boolean = false): LocalVideo.LocalVideoFileMetadata? {
        val libVLC = if (sync) LibVLC(activity) else obtainLibVLC()
        val media = Media(libVLC, file.absolutePath)
        try {
            if (!media.parse(Media.Parse.ParseLocal)) {
                return null
            }
            val metadata = LocalVideo.LocalVideoFileMetadata()
            metadata.title = media.getMeta(Media.Meta.Title) ?: file.nameWithoutExtension
            metadata.duration = media.duration
            for (i in 0 until media.trackCount) {
                val track = media.getTrack(i)
                if (track is Media.VideoTrack) {
                    metadata.width = track.width
                    metadata.height = track.height
                    break
                }
            }

            // The thumbnails folder is known once Unity has set the data path; an earlier read
            // (a video opened with the app at a cold start) gives its metadata without a thumbnail.
            val thumbFile = try {
                ThumbnailManager.getThumbnailPath(ThumbnailType.LOCALVIDEO, file.absolutePath)
            } catch (e: UninitializedPropertyAccessException) {
                return metadata
            }
            if (!thumbFile.exists()) {
                // VLC returns the frame as width*height*4 RGBA bytes.
                val bytes = VLCUtil.getThumbnail(libVLC, Uri.fromFile(file), width, height)
                if (bytes != null) {
                    ThumbnailManager.storeThumbnail(width, height, bytes, thumbFile)
                }
            }
            if (thumbFile.exists()) {
                metadata.thumbnailUrl = thumbFile.absolutePath
            }
            return metadata
        } finally {
            media.release()
            if (sync) {
                libVLC.release()
            }
        }
    }

    fun release() {
        synchronized(this) {
            sharedLibVLC?.release()
            sharedLibVLC = null
        }
    }
}
