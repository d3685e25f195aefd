package com.bravebex.application.loading

/**
 * Progress of each download step, every value from 0 to 1.
 */
interface ILoaderProgress {
    fun updateObbProgress(progress: Double)
    fun updateZipProgress(progress: Double)
    fun unzipProgress(progress: Double)

    interface ILoaderProgressObserver {
        fun observe(percentage: Int)
    }
}
