package com.bravebex.external_applications.wrappers

/**
 * Implemented on the Unity side; called on the UI thread once a result array is ready.
 */
interface IApplicationManagerWrapperProxy {
    fun onResult()
}
