/*
 * A callback with a single notice that the browser is ready.
 */
package com.bravebex.browser.wrappers

interface IBrowserLifecycleWrapperProxy {
    fun onBrowserReady()
}
