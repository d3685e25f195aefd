/*
 * Keeps BrowserSession objects under ids chosen by the caller, with at most one active session.
 * Most changes are posted to the current activity's UI thread, so these calls return before they
 * take effect. initConfiguration must run first, because it starts the Gecko runtime and builds
 * the configuration and texture that every session shares. When a session is started or switched
 * to, the previous one is put to sleep, input moves to the new one, and the listener gets the new
 * id.
 */
package com.bravebex.browser.wrappers

import android.util.SparseArray

import androidx.annotation.Keep

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.browser.BrowserConfiguration
import com.bravebex.browser.BrowserSession
import com.bravebex.browser.display.BrowserExternalTexture
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

@Keep
class BrowserWrapperObject : AbstractBrowserWrapperObject() {
    private var sessionListener: IGeckoSessionListenerWrapperProxy? = null
    private var eventHandlerWrapperProxy: IGeckoEventHandlerWrapperProxy? = null
    private lateinit var browserExternalTexture: BrowserExternalTexture
    private lateinit var browserConfiguration: BrowserConfiguration
    /**
     * Created once and pointed at whichever session is active, so a caller can keep the object
     * that getInputInteraction returns.
     */
    private val inputInteractionWrapper =
        GeckoInputInteractionWrapperObject(ApplicationConfiguration.currentActivity)

    private var activeBrowserSession: BrowserSession? = null
    /**
     * The 8 is only an initial capacity, and the array grows as more sessions are added.
     */
    private val browserSessions = SparseArray<BrowserSession>(8)
    /**
     * -1 means no session is active; killSession sets it back to -1 when the active session is
     * killed.
     */
    private var activeSessionId = -1

    override fun initConfiguration(
        w: Int, h: Int, initUrl: String,
        textureBridgeId: String,
        eventHandlerWrapperProxy: IGeckoEventHandlerWrapperProxy,
        sessionListener: IGeckoSessionListenerWrapperProxy,
        lifecycleProxy: IBrowserLifecycleWrapperProxy,
        pool: ExternalTexturesPoolWrapperObject,
        proxy: ITextureIdListenerWrapperProxy) {
        ApplicationConfiguration.currentActivity.runOnUiThread {
            ApplicationConfiguration.startGeckoRuntime(ApplicationConfiguration.currentActivity)
            browserConfiguration = BrowserConfiguration(w, h)
            // Every session started later gets this same texture and configuration.
            browserExternalTexture = BrowserExternalTexture(
                pool,
                proxy,
                lifecycleProxy
            )
            this.sessionListener = sessionListener
            this@BrowserWrapperObject.eventHandlerWrapperProxy = eventHandlerWrapperProxy
            browserExternalTexture.prepare(w, h)
        }
    }

    override fun startNewSessionAsync(sessionId: Int, explicitUrl: String) {
        ApplicationConfiguration.currentActivity.runOnUiThread {
            // The old session sleeps but stays in the map, so setActiveSessionId can wake it
            // later.
            activeBrowserSession?.sleep()
            activeBrowserSession = BrowserSession(
                browserConfiguration,
                eventHandlerWrapperProxy!!,
                browserExternalTexture,
                explicitUrl
            )
            activeBrowserSession!!.startSession()
            activeSessionId = sessionId
            browserSessions.put(activeSessionId, activeBrowserSession)
            inputInteractionWrapper.setBrowserSession(activeBrowserSession)
            sessionListener?.OnActiveSessionIdChanged(activeSessionId)
        }
    }

    override fun setActiveSessionId(sessionToAwake: Int) {
        // This check runs on the caller's thread before anything is posted, so an unknown id
        // returns at once without telling the listener.
        if (browserSessions.indexOfKey(sessionToAwake) < 0)
            return
        ApplicationConfiguration.currentActivity.runOnUiThread {
            val newSession = browserSessions.get(sessionToAwake)
            // Choosing the session that is already active changes nothing and sends no callback.
            if (activeBrowserSession == newSession)
                return@runOnUiThread
            activeSessionId = sessionToAwake
            // For example, with session 1 active, switching to 2 puts 1 to sleep, wakes 2, moves
            // input to 2 and reports 2.
            activeBrowserSession?.sleep()
            activeBrowserSession = newSession
            activeBrowserSession?.awake()
            inputInteractionWrapper.setBrowserSession(activeBrowserSession)
            sessionListener?.OnActiveSessionIdChanged(activeSessionId)
        }
    }

    override fun getActiveSessionId(): Int {
        return activeSessionId
    }

    override fun killSession(sessionId: Int) {
        ApplicationConfiguration.currentActivity.runOnUiThread {
            if (browserSessions.indexOfKey(sessionId) < 0)
                return@runOnUiThread
            // Killing the active session leaves no session active, and no other session is woken
            // in its place.
            if (browserSessions.get(sessionId) == activeBrowserSession) {
                inputInteractionWrapper.setBrowserSession(null)
                activeBrowserSession = null
                activeSessionId = -1
            }
            // The session is closed before it is removed, and the listener hears about it only
            // after both steps.
            browserSessions.get(sessionId)?.close()
            browserSessions.remove(sessionId)
            sessionListener?.OnSessionKilled(sessionId)
        }
    }

    override fun getInputInteraction(): AbstractGeckoInputInteractionWrapperObject {
        return inputInteractionWrapper
    }

    /**
     * Returns null when no session is active.
     */
    override fun getDelegateBridge(): GeckoDelegateWrapperObject? {
        return activeBrowserSession?.geckoDelegate
    }

    override fun loadUrl(url: String) {
        // Navigation runs directly on the caller's thread and does nothing when no session is
        // active.
        activeBrowserSession?.session?.loadUri(url)
    }

    override fun back() {
        activeBrowserSession?.session?.goBack()
    }

    override fun forward() {
        activeBrowserSession?.session?.goForward()
    }
}
