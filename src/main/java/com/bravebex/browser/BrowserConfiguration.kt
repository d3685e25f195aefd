package com.bravebex.browser

/**
 * Size in pixels that every session of the browser is drawn at.
 */
class BrowserConfiguration(val width: Int, val height: Int)
