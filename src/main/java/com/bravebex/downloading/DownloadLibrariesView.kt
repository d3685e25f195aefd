/*
 * Callbacks the download presenter uses to update its screen.
 */
package com.bravebex.downloading

import com.bravebex.main.BaseMvpView

interface DownloadLibrariesView: BaseMvpView {
    fun isDaydream():Boolean
    fun onProgressChanged(percentage: Int)
    fun openNextFragment()
    fun showError()
}
