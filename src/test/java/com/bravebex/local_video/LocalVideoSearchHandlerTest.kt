/*
 * Checks which files the local video scan accepts and what it reports for them, using PlayerHost's
 * storage root and activity. The scan reports through a listener. scan() waits for the single
 * result callback, then decodes the handler's result bytes as a LocalVideoFileDataList, so each
 * test sees exactly what the handler published.
 */
package com.bravebex.local_video

import android.os.Environment
import com.bravebex.intents.PlayerHost
import com.bravebex.local_video.components.VideoMetadataReader
import com.bravebex.local_video.data.nano.LocalVideo
import com.bravebex.vr.ParsedMedia
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

class LocalVideoSearchHandlerTest : PlayerHost() {
    private fun scan(): List<LocalVideo.LocalVideoFileData> {
        var results = 0
        val handler = LocalVideoSearchHandler()
        handler.findLocalVideosRequestEvent(object : LocalVideoSearchResultListener { override fun onResult() { results++ } }, "")
        // Waits until the listener has fired once; resultArray is read only after that.
        await { results == 1 }
        return LocalVideo.LocalVideoFileDataList.parseFrom(handler.resultArray).list.toList()
    }

    @Test
    fun folderListingWithNoReadableVideoGivesAnEmptyList() {
        val movies = storage.resolve(Environment.DIRECTORY_MOVIES)
        movies.resolve("clip.mp4").mkdirs()
        val notes = movies.resolve("notes.txt").apply { writeText("x") }
        val clip = storage.resolve("DCIM/Camera/CLIP.MKV").apply { parentFile!!.mkdirs(); writeText("x") }
        val reader = VideoMetadataReader(activity)
        // A directory named clip.mp4 and a .txt file are rejected, while an upper-case .MKV is
        // accepted, so the extension check ignores case.
        assertEquals(listOf(false, false, true), listOf(movies.resolve("clip.mp4"), notes, clip).map { reader.canReadMetadata(it) })
        // Removing the only accepted file leaves nothing for the scan to list.
        clip.delete()
        assertEquals(0, scan().size)
    }

    // VLC runs instrumented (its library loads do nothing); ParsedMedia stands for its native parser
    @Test
    @Config(instrumentedPackages = ["org.videolan.libvlc"], shadows = [ParsedMedia::class])
    fun videoWhoseMetadataCantBeReadIsListedWithoutIt() {
        val clip = storage.resolve(Environment.DIRECTORY_MOVIES).resolve("broken.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        // The clip holds only text, yet it is still listed, with an empty title and zero duration.
        val video = scan().single()
        assertEquals(listOf(clip.path, "", 0L), listOf(video.path, video.metadata.title, video.metadata.duration))
    }
}
