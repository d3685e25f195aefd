/*
 * Shared GL texture helpers and full-screen quad data: four corner positions, matching texture
 * coordinates and six indices forming two triangles. create allocates a texture and sets its
 * sampling, optionally reserving color or depth storage. checkGlError turns any pending GL error
 * into an exception.
 */
package com.bravebex.texture_bridge

import android.graphics.Point
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log

object Texture {
    val TAG = Texture::class.java.simpleName

    var COORDS_PER_VERTEX = 3
    /**
     * 3 floats of 4 bytes each give 12 bytes per vertex; this is computed once, so a later change
     * to COORDS_PER_VERTEX does not update it.
     */
    var vertexStride = COORDS_PER_VERTEX * 4 // 4 bytes per float

    val squareCoords = floatArrayOf(-1.0f, 1.0f, 0.0f, // top left
            -1.0f, -1.0f, 0.0f, // bottom left
            1.0f,-1.0f, 0.0f, // bottom right
            1.0f, 1.0f, 0.0f) // top right


    val uvs = floatArrayOf(0.0f, 0.0f, // tex coord 1, "upside down"
            0.0f, 1.0f, // tex coord 2
            1.0f, 1.0f, // tex coord 3
            1.0f, 0.0f) // tex coord 4


    /**
     * Triangles 0-1-2 and 0-2-3 share the top-left to bottom-right diagonal.
     */
    val drawOrder = shortArrayOf(0, 1, 2, 0, 2, 3) // order to draw vertices
    val identityMatrix = FloatArray(16)

    init {
        Matrix.setIdentityM(identityMatrix, 0)
    }

    fun create(textureType: Int, size: Point? = null, depth: Boolean = false): Int {

        val ids = IntArray(1)

        GLES20.glGenTextures(1, ids, 0)

        val id = ids[0]

        GLES20.glBindTexture(textureType, id)

        checkGlError("glBind")

        // parameters
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        // Without a size no storage is allocated; the null data pointer reserves size.x × size.y
        // texels without uploading pixels.
        if (size != null) {
            if (depth) {
                GLES20.glTexImage2D(textureType, 0, GLES20.GL_DEPTH_COMPONENT, size.x, size.y, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_SHORT, null)
            } else {
                GLES20.glTexImage2D(textureType, 0, GLES20.GL_RGBA, size.x, size.y, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            }
        }

        // Only GL_TEXTURE_2D is unbound; any other texture type is still bound when create
        // returns.
        if (textureType == GLES20.GL_TEXTURE_2D) {
            GLES20.glBindTexture(textureType, 0)
        }

        return id
    }

    fun destroy(textureId: Int): Int {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        return 0
    }

    fun checkGlError(op: String) {
        val error: Int = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError $error")
            throw RuntimeException(op + ": glError " + error)
        }
    }
}
