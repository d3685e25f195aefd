package com.bravebex.image_gallery

import android.graphics.Bitmap
import com.bravebex.intents.PlayerHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class BitmapDecoderTest : PlayerHost() {
    private var loaded = 0
    private val decoder = BitmapDecoder(object : BitmapDecoderListener {
        override fun onLoaded() { loaded++ }
        override fun onError(errorText: String) = throw AssertionError(errorText)
    })

    @Test
    fun decodesPngBytesAndDownsamplesALargeJpegFile() {
        val png = ByteArrayOutputStream().also { bitmap(30, 20) { _, _ -> 0xFF555555.toInt() }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        decoder.decodeBytes(png.toByteArray())
        await { loaded == 1 }
        assertEquals(listOf(30, 20, 2400), listOf(decoder.bitmapWidth, decoder.bitmapHeight, decoder.bitmapBytes!!.size))
        assertArrayEquals(byteArrayOf(0x55, 0x55, 0x55, -1), decoder.bitmapBytes!!.copyOf(4))

        val jpeg = storage.resolve("big.jpg").write(bitmap(5000, 16) { x, _ -> -x }, Bitmap.CompressFormat.JPEG)
        decoder.decodeFile(jpeg.path)
        await { loaded == 2 }
        assertEquals(listOf(2500, 8, 2500 * 8 * 4), listOf(decoder.bitmapWidth, decoder.bitmapHeight, decoder.bitmapBytes!!.size))
    }
}
