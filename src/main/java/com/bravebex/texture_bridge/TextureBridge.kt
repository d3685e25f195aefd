/*
 * Keeps an external OES texture and the SurfaceTexture that streams into it, for each producer
 * name, in a concurrent map. Registering creates both, sizes the buffer and hands the surface to
 * the producer. Unregistering removes the entry, releases the surface and then destroys the
 * texture.
 */
package com.bravebex.texture_bridge

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES

import java.util.concurrent.ConcurrentHashMap

/**
 * Named producers draw into a SurfaceTexture streaming into an external GL texture.
 */
object TextureBridge {

    private class Entry(val textureId: Int, val surfaceTexture: SurfaceTexture)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun registerProducer(name: String, producer: TextureProducer, width: Int, height: Int) {
        val textureId = Texture.create(GL_TEXTURE_EXTERNAL_OES)
        val surfaceTexture = SurfaceTexture(textureId)
        surfaceTexture.setDefaultBufferSize(width, height)
        entries[name] = Entry(textureId, surfaceTexture)
        producer.onTextureChanged(surfaceTexture)
    }

    fun unregisterProducer(name: String) {
        // An unknown name returns at once and releases nothing.
        val entry = entries.remove(name) ?: return
        entry.surfaceTexture.release()
        Texture.destroy(entry.textureId)
    }
}
