/*
 * Callbacks telling which session id became active and which was killed.
 */
package com.bravebex.browser.wrappers

interface IGeckoSessionListenerWrapperProxy {
    fun OnActiveSessionIdChanged(id: Int)
    fun OnSessionKilled(id: Int)
}
