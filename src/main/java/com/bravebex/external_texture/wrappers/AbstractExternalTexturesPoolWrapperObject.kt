package com.bravebex.external_texture.wrappers

import com.bravebex.external_texture.RenderThread

abstract class AbstractExternalTexturesPoolWrapperObject {
    /**
     * Unity calls this on its render thread every frame.
     */
    @RenderThread
    abstract fun render()
}
