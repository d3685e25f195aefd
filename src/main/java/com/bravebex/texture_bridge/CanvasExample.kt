/*
 * Registers a 500x500 producer that draws a yellow disc with two black dots, bobbing up and down,
 * onto the supplied SurfaceTexture. It then stops after five seconds. The volatile `worked` flag
 * links the timer thread started by createProducer and the render thread started by
 * onTextureChanged. The timer clears the flag and unregisters, and the render loop finishes its
 * current frame, exits and releases the surface.
 */
package com.bravebex.texture_bridge

import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.annotation.Keep
import kotlin.concurrent.thread

class CanvasExample : TextureProducer {

    @Keep
    fun createProducer() {
        TextureBridge.registerProducer("CANVAS_EXAMPLE",this, 500, 500)
        thread {
            Thread.sleep(5000)
            worked = false
            TextureBridge.unregisterProducer("CANVAS_EXAMPLE")
        }
    }

    override fun onTextureChanged(surfaceTexture: SurfaceTexture) {
        surface = Surface(surfaceTexture)
        thread {
            val size = 500
            while(worked) {
                t++
                val y = (Math.sin(t.toDouble()) * (size/5)).toFloat()
                val paint = Paint()
                surfaceTexture.setDefaultBufferSize(size, size)
                val canvas = surface.lockCanvas(null)
                canvas.drawColor(Color.BLACK)
                paint.color = Color.YELLOW
                // Worked numbers: disc centre (250, 250+y) radius 200; dots at x 200 and 300, y
                // 200+y, radius 40.
                canvas.drawCircle((size / 2).toFloat(), (size / 2 + y), (size / 5 * 2).toFloat(), paint)
                paint.color = Color.BLACK
                canvas.drawCircle((size / 5 * 2).toFloat(), (size / 5 * 2 + y), (size / 25 * 2).toFloat(), paint)
                canvas.drawCircle((size / 5 * 3).toFloat(), (size / 5 * 2 + y), (size / 25 * 2).toFloat(), paint)
                surface.unlockCanvasAndPost(canvas)
                Thread.sleep(100)
            }
            surface.release()
        }
    }

    private var t = 0

    private lateinit var surface : Surface
    @Volatile
    private var worked = true
}
