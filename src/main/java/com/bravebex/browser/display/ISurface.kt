/*
 * Exposes an Android Surface to any implementer, such as BrowserExternalTexture.
 */
package com.bravebex.browser.display

import android.view.Surface

interface ISurface {
    fun surface(): Surface
}
