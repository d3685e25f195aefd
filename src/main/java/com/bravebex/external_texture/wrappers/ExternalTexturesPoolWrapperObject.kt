/*
 * Keeps every texture made by obtain() in a list that render() walks on the render thread,
 * updating each texture and dropping it once released. The copy-on-write list lets the main thread
 * add textures while the render thread iterates, because forEach walks a snapshot and removal
 * during the loop is allowed.
 */
package com.bravebex.external_texture.wrappers

import androidx.annotation.MainThread

import com.bravebex.external_texture.ExternalTexture
import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.ExternalTextureHandle
import com.bravebex.external_texture.RenderThread
import com.bravebex.external_texture.SurfaceTextureListener

import java.util.concurrent.CopyOnWriteArrayList

class ExternalTexturesPoolWrapperObject() : AbstractExternalTexturesPoolWrapperObject() {

    private val textures = CopyOnWriteArrayList<ExternalTexture>()

    @RenderThread
    override fun render() {
        textures.forEach {
            it.update()
            // A texture leaves the list on the same pass in which its update() released it.
            if (it.released) textures.remove(it)
        }
    }

    @MainThread
    fun recycle(texture: ExternalTexture) {
        // render() releases the texture on a later update(), then drops it from the list.
        texture.recycle()
    }

    @MainThread
    fun obtain(
        surfaceTextureListener: SurfaceTextureListener,
        textureIdListener: ITextureIdListenerWrapperProxy,
        textureConfiguration: ExternalTextureConfiguration
    ): ExternalTextureHandle {
        val texture = ExternalTexture(surfaceTextureListener, textureIdListener, textureConfiguration)
        textures += texture
        return ExternalTextureHandle(surfaceTextureListener, textureIdListener, texture, this)
    }
}
