/*
 * Checks that the stereo-layout recognizer tells side-by-side, top-bottom and mono frames apart,
 * and that a path with no video leaves the last result alone. Each fake video registers a 6-second
 * duration and one 128×64 frame at 3 s. The frame is built from a grid of random opaque 8-pixel
 * blocks, and whichever half repeats the other sets the expected mode.
 */
package com.bravebex.local_video

import android.media.MediaMetadataRetriever
import com.bravebex.intents.PlayerHost
import com.bravebex.local_video.data.nano.LocalVideo.RecognizerResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.util.Random

class LocalVideoTypeDetectionHandlerTest : PlayerHost() {
    /**
     * These are 128 opaque colours for a 16×8 grid of 8-pixel blocks; the fixed seed makes every
     * run draw the same frame.
     */
    private val blocks = Random(3).let { r -> IntArray(16 * 8) { r.nextInt() or 0xFF000000.toInt() } }

    private fun video(name: String, x: (Int) -> Int, y: (Int) -> Int): String {
        val path = storage.resolve(name).path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
        // The frame time is in microseconds, at half the duration. x and y map each pixel to the
        // block it copies, so x % 64 repeats the left half on the right.
        ShadowMediaMetadataRetriever.addFrame(path, 3_000_000, bitmap(128, 64) { px, py -> blocks[y(py) / 8 * 16 + x(px) / 8] })
        return path
    }

    @Test
    fun recognizeGivesEachModeAndNothingForAPathThatCannotBeOpened() {
        var results = 0
        val handler = LocalVideoTypeDetectionHandler()
        val listener = object : LocalVideoTypeDetectionResultListener { override fun onResult() { results++ } }
        val videos = mapOf(
                video("sbs.mp4", { it % 64 }, { it }) to RecognizerResult.SIDE_BY_SIDE,
                video("tb.mp4", { it }, { it % 32 }) to RecognizerResult.TOP_BOTTOM,
                video("mono.mp4", { it }, { it }) to RecognizerResult.MONO)
        for ((path, mode) in videos) {
            handler.recognize(path, listener)
            // mapOf keeps insertion order, so the nth video is done once the nth callback has
            // arrived.
            await { results == videos.keys.indexOf(path) + 1 }
            assertEquals(mode, handler.resultArray.toRecognizerResult().mode)
        }
        val last = handler.resultArray
        handler.recognize(storage.resolve("missing.mp4").path, listener)
        // The sleep gives the failed recognition time to run before asserting that it produced no
        // callback and no new result.
        Thread.sleep(500)
        await { true }
        assertEquals(3, results)
        assertEquals(last, handler.resultArray)
    }
}
