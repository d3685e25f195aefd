package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpLayoutPresenter
import com.bravebex.onboarding.views.HeadsetAnimationView

/**
 * The animation lives in the layout, so this presenter only keeps the base lifecycle.
 */
class HeadsetAnimationPresenter : BaseMvpLayoutPresenter<HeadsetAnimationView>()
