package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface HeadsetSelectionView : BaseMvpView {
    /**
     * Headset types: 0 - cardboard, 1 - daydream. force applies the change at once, without
     * animation.
     */
    fun setHeadsetType(force: Boolean, headsetType: Int)
}
