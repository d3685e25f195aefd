/*
 * Holds the headset type the user has picked: 0 for the cardboard image and 1 for the daydream
 * image. It pushes each real change to the view, and repeated values are ignored. It starts at -1,
 * so any first selection of 0 or 1 reaches the view.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpLayoutPresenter
import com.bravebex.onboarding.views.HeadsetSelectionView

class HeadsetSelectionPresenter : BaseMvpLayoutPresenter<HeadsetSelectionView>() {
    private var headsetType = HEADSET_IDLE

    private fun setHeadsetType(value: Int) {
        headsetType = value
    }

    fun setCurrentHeadsetType(headsetType: Int) {
        // The first argument to the view is true here, when the type is set by the caller, and
        // false in the two image click handlers.
        if (this.headsetType != headsetType) {
            setHeadsetType(headsetType)
            getView()?.setHeadsetType(true, headsetType)
        }
    }

    fun onDaydreamImageClick() {
        if (headsetType != 1) {
            setHeadsetType(1)
            getView()?.setHeadsetType(false, headsetType)
        }
    }

    fun onCardboardImageClick() {
        if (headsetType != 0) {
            setHeadsetType(0)
            getView()?.setHeadsetType(false, headsetType)
        }
    }

    companion object {
        private const val HEADSET_IDLE = -1
    }
}
