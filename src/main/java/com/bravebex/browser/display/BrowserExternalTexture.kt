/*
 * Wraps a SurfaceTexture from the external texture pool in an Android Surface for the browser.
 * prepare asks the pool for a texture and registers this object as its listener; the pool then
 * calls ready, which builds the Surface and reports readiness to the lifecycle proxy.
 */
package com.bravebex.browser.display

import android.graphics.SurfaceTexture
import android.view.Surface

import com.bravebex.browser.wrappers.IBrowserLifecycleWrapperProxy
import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.ExternalTextureHandle
import com.bravebex.external_texture.SurfaceTextureListener
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

class BrowserExternalTexture(
    private val pool: ExternalTexturesPoolWrapperObject,
    private val proxy: ITextureIdListenerWrapperProxy,
    private val lifecycleProxy: IBrowserLifecycleWrapperProxy) : ISurface, SurfaceTextureListener {
    /**
     * Set only in ready, so calling surface() before ready throws for an uninitialized lateinit
     * property.
     */
    private lateinit var surface: Surface
    private var handle: ExternalTextureHandle? = null

    override fun surface(): Surface {
        return surface
    }

    override fun ready(surfaceTexture: SurfaceTexture) {
        surface = Surface(surfaceTexture)
        lifecycleProxy.onBrowserReady()
    }

    fun prepare(width: Int, height: Int) {
        // The first two flags are passed as true and false, and the size matches the browser width
        // and height.
        handle = pool.obtain(this, proxy, ExternalTextureConfiguration(true, false, width, height))
    }
}
