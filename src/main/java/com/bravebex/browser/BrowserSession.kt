/*
 * Sets up one GeckoSession and switches its activity. startSession must run first: it installs
 * every delegate before open and loadUri, so events from the first load already reach the proxy.
 * It then binds the session's display to the external texture's surface at the configured size,
 * and only after that loads the URL. sleep and awake flip setActive, and close ends the session.
 */
package com.bravebex.browser

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.browser.display.BrowserExternalTexture
import com.bravebex.browser.wrappers.GeckoDelegateWrapperObject
import com.bravebex.browser.wrappers.IGeckoEventHandlerWrapperProxy
import org.mozilla.geckoview.GeckoSession

/**
 * One GeckoSession drawn on the browser's external texture; its events go to the event handler
 * proxy through geckoDelegate.
 */
class BrowserSession(
    private val configuration: BrowserConfiguration,
    eventHandlerProxy: IGeckoEventHandlerWrapperProxy,
    private val browserExternalTexture: BrowserExternalTexture,
    private val url: String
) {
    /**
     * Created along with the object but left unopened until startSession.
     */
    val session = GeckoSession()
    val geckoDelegate = GeckoDelegateWrapperObject(session, eventHandlerProxy)

    fun startSession() {
        session.setContentDelegate(geckoDelegate)
        session.setProgressDelegate(geckoDelegate)
        session.setNavigationDelegate(geckoDelegate)
        session.setContentBlockingDelegate(geckoDelegate)
        session.setMediaDelegate(geckoDelegate)
        session.setPromptDelegate(geckoDelegate)
        session.textInput.setDelegate(geckoDelegate)
        session.open(ApplicationConfiguration.geckoRuntime)
        // The display gets the texture's surface with the width and height from
        // BrowserConfiguration, so pages are laid out at that size.
        session.acquireDisplay().surfaceChanged(
            browserExternalTexture.surface(),
            configuration.width,
            configuration.height
        )
        session.loadUri(url)
    }

    fun sleep() {
        session.setActive(false)
    }

    fun awake() {
        session.setActive(true)
    }

    fun close() {
        session.close()
    }
}
