/*
 * Tests BitmapDecoder through listener counters awaited on the main looper. Decoded pixels come
 * out at 4 bytes each in R, G, B, A order, large images are subsampled so the width stays within
 * 2500, and unreadable input is reported through onError.
 */
package com.bravebex.image_gallery

import android.graphics.Bitmap
import com.bravebex.intents.PlayerHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class BitmapDecoderTest : PlayerHost() {
    private var loaded = 0
    private var errors = 0
    private val decoder = BitmapDecoder(object : BitmapDecoderListener {
        override fun onLoaded() { loaded++ }
        override fun onError(errorText: String) { errors++ }
    })

    @Test
    fun decodesPngBytesAndDownsamplesALargeJpegFile() {
        // 30×20 pixels at 4 bytes each gives 2400 bytes.
        val png = ByteArrayOutputStream().also { bitmap(30, 20) { _, _ -> 0xFF555555.toInt() }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        decoder.decodeBytes(png.toByteArray())
        await { loaded == 1 }
        assertEquals(listOf(30, 20, 2400), listOf(decoder.bitmapWidth, decoder.bitmapHeight, decoder.bitmapBytes!!.size))
        // The opaque gray 0xFF555555 comes out as its three colour bytes followed by alpha 0xFF,
        // shown as -1.
        assertArrayEquals(byteArrayOf(0x55, 0x55, 0x55, -1), decoder.bitmapBytes!!.copyOf(4))

        val jpeg = storage.resolve("big.jpg").write(bitmap(5000, 16) { x, _ -> -x }, Bitmap.CompressFormat.JPEG)
        decoder.decodeFile(jpeg.path)
        await { loaded == 2 }
        // 5000×16 is halved to 2500×8, which is 80000 bytes.
        assertEquals(listOf(2500, 8, 2500 * 8 * 4), listOf(decoder.bitmapWidth, decoder.bitmapHeight, decoder.bitmapBytes!!.size))
        assertEquals(0, errors)
    }

    @Test
    fun staysWithinTheLimitAndReportsWhatIsNoImage() {
        val wide = storage.resolve("wide.png").write(bitmap(20000, 4) { _, _ -> -1 })
        decoder.decodeFile(wide.path)
        await { loaded == 1 }
        decoder.decodeBytes(wide.readBytes())
        await { loaded == 2 }
        // A 20000×4 image comes out 2500 wide with 2500 pixels in all, so it is one row high.
        assertEquals(listOf(2500, 2500), listOf(decoder.bitmapWidth, decoder.bitmapBytes!!.size / 4))
        decoder.decodeBytes(ByteArray(9))
        await { errors == 1 }
        decoder.decodeFile(storage.resolve("missing.png").path)
        await { errors == 2 }
        // After the two failures the decoder reports an error and nothing loaded.
        assertTrue(decoder.isError && !decoder.loaded)
    }
}
