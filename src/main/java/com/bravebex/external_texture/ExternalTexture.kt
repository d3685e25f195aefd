/*
 * Owns one external OES texture and the SurfaceTexture that feeds it, driven by repeated update()
 * calls on the render thread. The first update creates both and posts the ready callbacks to the
 * UI thread. Later updates latch frames with updateTexImage, either on every call or only after
 * the frame-available listener has set a flag. recycle() only raises a flag, and a later update
 * deletes the texture, releases the SurfaceTexture and sets released.
 */
package com.bravebex.external_texture

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*

import androidx.annotation.MainThread

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

class ExternalTexture(
    private val surfaceTextureListener: SurfaceTextureListener,
    private val textureIdListener: ITextureIdListenerWrapperProxy,
    private val configuration: ExternalTextureConfiguration
) {

    private lateinit var surfaceTexture: SurfaceTexture
    private var textureId = 0
    /**
     * Only update() reads or writes this, so it needs no volatile.
     */
    private var initTrigger = true
    // Set on other threads, read by update() on the render thread.
    @Volatile
    private var frameTrigger = false
    @Volatile
    private var recycleTrigger = false
    /**
     * The pool reads this after each update and drops the texture once it turns true.
     */
    var released = false
        private set

    @MainThread
    fun recycle() {
        recycleTrigger = true
    }

    @RenderThread
    fun update() {
        // The first call only creates the texture, so no frame is latched on that call.
        if (initTrigger) {
            init()
            initTrigger = false
            return
        }

        if (configuration.useFrameAvailableListener) {
            // A latched frame returns early, so a pending recycle waits until the next update that
            // has no new frame.
            if (frameTrigger) {
                surfaceTexture.updateTexImage()
                frameTrigger = false
                return
            }
        } else {
            // Without the listener, a frame is latched on every call, whether or not a new one
            // arrived.
            surfaceTexture.updateTexImage()
        }

        if (recycleTrigger) {
            release()
            recycleTrigger = false
            return
        }
    }

    @RenderThread
    private fun init() {
        val textures = IntArray(1)
        glGenTextures(1, textures, 0)
        textureId = textures.first()

        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE.toFloat())
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE.toFloat())
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())

        // The SurfaceTexture is bound to the texture id generated above, so it must be created
        // after that id exists.
        surfaceTexture = SurfaceTexture(textureId)

        if (configuration.useDefaultSizes) {
            surfaceTexture.setDefaultBufferSize(
                configuration.defaultWidth,
                configuration.defaultHeight
            )
        }

        if (configuration.useFrameAvailableListener) {
            surfaceTexture.setOnFrameAvailableListener {
                frameTrigger = true
            }
        }

        // Listeners get the surface and id only after both exist, and they are called on the UI
        // thread.
        ApplicationConfiguration.currentActivity.runOnUiThread {
            surfaceTextureListener.ready(surfaceTexture)
            textureIdListener.ready(textureId)
        }
    }

    @RenderThread
    private fun release() {
        glDeleteTextures(1, intArrayOf(textureId), 0)
        surfaceTexture.release()
        released = true
    }
}
