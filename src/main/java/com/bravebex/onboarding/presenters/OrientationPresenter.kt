/*
 * Drives the orientation step of onboarding and keeps the headset type. The type is 1 only when
 * the view reports a daydream device and 0 otherwise. attachView sets the starting type. Every
 * onResume checks the screen orientation and, when the device is not in portrait, opens VR
 * straight away with the current type. The other click handlers only forward to matching view
 * actions.
 */
package com.bravebex.onboarding.presenters

import android.content.res.Configuration

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.OrientationView

class OrientationPresenter : BaseMvpPresenter<OrientationView>() {
    var headsetType = HEADSET_IDLE
        set(value) {
            field = if (view?.isDaydream == true) {
                value
            }
            else {
                0
            }
        }

    override fun attachView(v: OrientationView) {
        super.attachView(v)
        // The headset choice is offered only on daydream devices, and the starting type follows
        // the same test.
        v.setHeadsetSelection(view?.isDaydream ?: false)
        headsetType = if(view?.isDaydream == true) {
            1
        }
        else {
            0
        }
        v.setHeadsetType(headsetType)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this screen in landscape opens VR again.
        checkOrientation()
        view?.setHeadsetType(headsetType)
    }

    fun onSkipClick() {
        view?.openVr(headsetType)
    }

    fun onMobileClick() {
        view?.startMobileFragments()
    }

    fun onBackClick() {
        view?.onBack()
    }

    fun onForumButtonClick() {
        view?.showForum()
    }

    fun onSettingsButtonClick() {
        view?.openSettings()
    }

    fun onUsingControllerClick() {
        view?.showQRTutorial()
    }

    fun onHeadsetChanged(headsetType: Int) {
        // Equal values do nothing, so the view is not sent the same type twice.
        if (this.headsetType != headsetType) {
            this.headsetType = headsetType
            view?.setHeadsetType(headsetType)
        }
    }

    fun checkOrientation() {
        context?.let {
            // Any orientation other than portrait opens VR. Without a context nothing happens.
            if (it.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                view?.openVr(headsetType)
            }
        }
    }

    companion object {
        private const val HEADSET_IDLE = -1
    }
}
