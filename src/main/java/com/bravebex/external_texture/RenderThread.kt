package com.bravebex.external_texture

/**
 * Marks methods that run on Unity's render thread, the one holding the GL context.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class RenderThread
