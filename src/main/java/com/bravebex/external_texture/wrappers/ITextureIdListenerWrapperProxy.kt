package com.bravebex.external_texture.wrappers

/**
 * Implemented on the Unity side; told the GL id of a texture once it exists.
 */
interface ITextureIdListenerWrapperProxy {
    fun ready(textureId: Int)
}
