/*
 * Wraps GLES20 framebuffer calls, and all of them need a current GL context. create attaches a
 * color texture and a depth texture to a new framebuffer. Begin redirects drawing into that
 * framebuffer, End restores the default framebuffer, and destroy deletes the framebuffer.
 */
package com.bravebex.texture_bridge

import android.opengl.GLES20

object FBO {

    fun create(textureId: Int, textureDepthId: Int): Int {
        val fb = IntArray(1)
        // generate

        GLES20.glGenFramebuffers(1, fb, 0)
        val id = fb[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)

        // associate the texture with FBO as color[0]
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0)

        // associate the depth texture
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, textureDepthId, 0)

        // Rebinding 0 leaves the default framebuffer active, so create does not change where later
        // draws go.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return id
    }

    fun destroy(fboId: Int): Int {
        GLES20.glDeleteFramebuffers(1, intArrayOf(fboId), 0)
        // Returning 0 lets a caller overwrite its stored id with "no framebuffer".
        return 0
    }

    fun Begin(fboId: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId)
        // Index and vertex buffers are unbound so that later draws read client-side arrays.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        Texture.checkGlError("glBindBuffer GL_ARRAY_BUFFER 0")
    }

    fun End() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }
}
