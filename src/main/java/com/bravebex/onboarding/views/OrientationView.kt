/*
 * Declares what an orientation screen must support: headset type and selection, opening settings,
 * QR tutorial and forum, launching VR, and going back.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface OrientationView : BaseMvpView{
    val isDaydream: Boolean
    fun startMobileFragments()
    fun setHeadsetType(headsetType: Int)
    fun setHeadsetSelection(isDaydream: Boolean)
    fun openSettings()
    fun showQRTutorial()
    fun showForum()
    fun openVr(headsetType: Int)
    fun onBack()
}
