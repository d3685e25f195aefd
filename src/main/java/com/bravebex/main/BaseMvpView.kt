package com.bravebex.main

/**
 * The view contract every MVP view implements.
 */
interface BaseMvpView {
    fun showProgress()
    fun hideProgress()
}
