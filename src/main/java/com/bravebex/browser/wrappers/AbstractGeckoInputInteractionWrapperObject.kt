/*
 * Declares how pointer, hover and scroll events in float coordinates reach a browser session.
 * setBrowserSession chooses the target session, and null detaches input.
 */
package com.bravebex.browser.wrappers

import com.bravebex.browser.BrowserSession

abstract class AbstractGeckoInputInteractionWrapperObject {
    abstract fun sendMoveEvent(x: Float, y: Float, isDown: Boolean)
    abstract fun sendTouchDownEvent(x: Float, y: Float)
    abstract fun sendTouchUpEvent(x: Float, y: Float)
    abstract fun sendHoverEnterEvent(x: Float, y: Float)
    abstract fun sendHoverExitEvent(x: Float, y: Float)
    abstract fun sendScrollEvent(scrollX: Float, scrollY: Float)
    abstract fun setBrowserSession(browserSession: BrowserSession?)
}
