/*
 * Merges the expansion download, zip download and unzip fractions into one whole percentage, which
 * is posted to the observer on the UI thread only when it changes.
 */
package com.bravebex.application.loading

import android.content.Context
import org.jetbrains.anko.runOnUiThread

class LoaderProgress(private val context: Context, private val progressObserver: ILoaderProgress.ILoaderProgressObserver): ILoaderProgress {
    var obbProgress = 0.0
    var zipProgress = 0.0
    var unzipProgress = 0.0
    /**
     * Because this starts at 0, an initial 0% is never posted.
     */
    private var oldPercentage = 0

    override fun updateObbProgress(progress: Double) {
        obbProgress = progress
        update()
    }

    override fun updateZipProgress(progress: Double) {
        zipProgress = progress
        update()
    }

    override fun unzipProgress(progress: Double) {
        unzipProgress = progress
        update()
    }

    private fun update() {
        // Each stage weighs equally: obb 1.0, zip 0.5 and unzip 0 give 100*1.5/3 = 50.
        val percentage = (100 * (zipProgress + obbProgress + unzipProgress) / 3).toInt()

        if (percentage != oldPercentage) {
            oldPercentage = percentage
            context.runOnUiThread {
                progressObserver.observe(percentage)
            }
        }
    }
}
