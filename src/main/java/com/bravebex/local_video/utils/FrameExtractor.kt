package com.bravebex.local_video.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import com.bravebex.local_video.data.nano.LocalVideo
import kotlin.math.abs

/**
 * Finds a video's stereo layout by comparing the halves of a few frames: in a side-by-side video
 * the left half looks like the right one, in a top-bottom video the top half like the bottom one.
 */
class FrameExtractor {

    private val retriever = MediaMetadataRetriever()

    /**
     * Throws when the file cannot be opened.
     */
    fun open(path: String) {
        retriever.setDataSource(path)
    }

    /**
     * Throws when no frame can be taken from the video.
     */
    fun detect(): LocalVideo.RecognizerResult {
        val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
        var sideBySide = 0.0
        var topBottom = 0.0
        var frames = 0
        // Frames at 1/6, 2/6 ... 5/6 of the duration, which skips black first and last frames.
        for (i in 1..FRAME_COUNT) {
            val frame = retriever.getFrameAtTime(durationUs * i / (FRAME_COUNT + 1), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: continue
            val w = frame.width
            val h = frame.height
            sideBySide += halvesDifference(frame, w / 2, h, w / 2, 0)
            topBottom += halvesDifference(frame, w, h / 2, 0, h / 2)
            frame.recycle()
            frames++
        }
        check(frames > 0) { "No frame could be extracted" }
        sideBySide /= frames
        topBottom /= frames

        val result = LocalVideo.RecognizerResult()
        result.mode = when {
            sideBySide < MATCH_THRESHOLD && sideBySide * DISTINCT_RATIO < topBottom -> LocalVideo.RecognizerResult.SIDE_BY_SIDE
            topBottom < MATCH_THRESHOLD && topBottom * DISTINCT_RATIO < sideBySide -> LocalVideo.RecognizerResult.TOP_BOTTOM
            else -> LocalVideo.RecognizerResult.MONO
        }
        return result
    }

    fun close() {
        retriever.release()
    }

    /**
     * Mean absolute difference, from 0 to 1 over the RGB channels, between the width x height area
     * at the frame's corner and the same area moved by (dx, dy), both shrunk to GRID x GRID cells.
     */
    private fun halvesDifference(frame: Bitmap, width: Int, height: Int, dx: Int, dy: Int): Double {
        if (width == 0 || height == 0) return 1.0
        val first = shrink(frame, 0, 0, width, height)
        val second = shrink(frame, dx, dy, width, height)
        var sum = 0L
        for (i in first.indices) {
            sum += abs(first[i] - second[i])
        }
        return sum / (first.size * 255.0)
    }

    /**
     * RGB means of GRID x GRID cells, each averaged from SAMPLES x SAMPLES pixels, so that small
     * shifts between the eyes' pictures weigh little.
     */
    private fun shrink(frame: Bitmap, left: Int, top: Int, width: Int, height: Int): IntArray {
        val steps = GRID * SAMPLES
        val cells = IntArray(GRID * GRID * 3)
        for (sy in 0 until steps) {
            val y = top + sy * height / steps
            for (sx in 0 until steps) {
                val pixel = frame.getPixel(left + sx * width / steps, y)
                val cell = ((sy / SAMPLES) * GRID + sx / SAMPLES) * 3
                cells[cell] += Color.red(pixel)
                cells[cell + 1] += Color.green(pixel)
                cells[cell + 2] += Color.blue(pixel)
            }
        }
        for (i in cells.indices) {
            cells[i] /= SAMPLES * SAMPLES
        }
        return cells
    }

    companion object {
        private const val FRAME_COUNT = 5
        private const val GRID = 16
        private const val SAMPLES = 4
        // Halves match when they differ by less than 8% on average, and by at most half as much
        // as the halves along the other axis, so plain uniform frames stay mono.
        private const val MATCH_THRESHOLD = 0.08
        private const val DISTINCT_RATIO = 2
    }
}
