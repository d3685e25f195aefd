/*
 * Declares the browser operations an implementation provides: one-time setup, starting, switching
 * and killing sessions by integer id, and navigation on the active session.
 */
package com.bravebex.browser.wrappers

import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

abstract class AbstractBrowserWrapperObject {
    abstract fun startNewSessionAsync(sessionId: Int, explicitUrl: String)
    abstract fun setActiveSessionId(sessionToAwake: Int)
    abstract fun getActiveSessionId(): Int
    abstract fun killSession(sessionId: Int)
    abstract fun getDelegateBridge(): GeckoDelegateWrapperObject?
    abstract fun getInputInteraction(): AbstractGeckoInputInteractionWrapperObject?
    abstract fun loadUrl(url: String)
    abstract fun back()
    abstract fun forward()
    /**
     * In BrowserWrapperObject this must run before startNewSessionAsync, because that method uses
     * the configuration, texture and event handler set here.
     */
    abstract fun initConfiguration(w: Int, h: Int, initUrl: String, textureBridgeId: String, eventHandlerWrapperProxy: IGeckoEventHandlerWrapperProxy, sessionListener: IGeckoSessionListenerWrapperProxy, lifecycleProxy: IBrowserLifecycleWrapperProxy, pool: ExternalTexturesPoolWrapperObject, proxy: ITextureIdListenerWrapperProxy)
}
