package com.bravebex.external_texture

/**
 * asSurface: the producer draws through a Surface made from the SurfaceTexture (browser, video
 * players), so a frame is latched only when one is available; otherwise (camera preview) every
 * update() latches. asSingleView: the producer (a video decoder) sizes the buffers itself;
 * otherwise a Surface producer gets videoWidth x videoHeight as the default buffer size.
 */
class ExternalTextureConfiguration(
    asSurface: Boolean = false,
    asSingleView: Boolean = false,
    videoWidth: Int = 0,
    videoHeight: Int = 0
) {
    val useFrameAvailableListener = asSurface
    val useDefaultSizes = asSurface && !asSingleView
    val defaultWidth = videoWidth
    val defaultHeight = videoHeight
}
