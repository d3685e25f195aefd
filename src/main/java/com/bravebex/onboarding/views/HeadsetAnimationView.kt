/*
 * Marks the headset animation screen's view with BaseMvpView's progress calls only.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface HeadsetAnimationView : BaseMvpView
