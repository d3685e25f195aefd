/*
 * Declares the player contract: start a file, pause, resume, seek, read time, duration and state,
 * and release; the pool and proxy are passed through, not stored.
 */
package com.bravebex.local_video.wrappers

import com.bravebex.external_texture.wrappers.AbstractExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

abstract class AbstractVlcPlayerWrapperObject(
    pool: AbstractExternalTexturesPoolWrapperObject,
    proxy: ITextureIdListenerWrapperProxy
) {
    abstract fun playCurrentFile(filePath: String, isHls: Boolean)

    abstract fun pause()

    abstract fun play()

    abstract fun position(): Long

    abstract fun setPosition(position: Long)

    abstract fun duration(): Long

    abstract fun playing(): Boolean

    abstract fun release()

}
