/*
 * Runs the onboarding screen where the user sets up or picks a VR headset, and forwards every
 * click to OrientationPresenter. The presenter calls back through the OrientationView methods to
 * launch VR or settings, go back, open the forum, or switch between setup mode and
 * headset-selection mode. The left-hand icon pair is chosen once from the fragment arguments.
 * Screen rotation is unlocked only while the fragment is started, and each configuration change
 * asks the presenter to re-check the orientation.
 */
package com.bravebex.onboarding.fragments

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.R
import com.bravebex.main.setVisible
import com.bravebex.onboarding.layouts.HeadsetSelectionLayout
import com.bravebex.onboarding.presenters.OrientationPresenter
import com.bravebex.onboarding.views.OrientationView
import com.bravebex.unity.AppTransitions
import com.bravebex.vr.OnboardingActivity

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.browse

class OrientationFragment : BaseMvpFragment<OrientationView, OrientationPresenter>(), OrientationView {
    /**
     * Created on first use, so only openVr and openSettings ever build it.
     */
    private val transitions by lazy { AppTransitions() }

    /**
     * Casts the host activity on every read, so any host other than OnboardingActivity throws
     * ClassCastException.
     */
    override val isDaydream: Boolean
        get() = (baseActivity as OnboardingActivity).isDaydream

    override val baseView: OrientationFragment = this

    override val contentResId: Int = R.layout.fragment_orientation

    override fun createPresenter(): OrientationPresenter = OrientationPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Safe calls skip any view missing from the layout, and each action has an icon and a text
        // view that both route to the same presenter call.
        view.findViewById<Button>(R.id.startupSkipView)?.setOnClickListener { presenter.onSkipClick() }
        view.findViewById<ImageButton>(R.id.mobileButtonView)?.setOnClickListener { presenter.onMobileClick() }
        view.findViewById<TextView>(R.id.mobileTextView)?.setOnClickListener { presenter.onMobileClick() }
        view.findViewById<ImageButton>(R.id.arrowBackButtonView)?.setOnClickListener { presenter.onBackClick() }
        view.findViewById<TextView>(R.id.arrowBackTextView)?.setOnClickListener { presenter.onBackClick() }
        view.findViewById<ImageView>(R.id.forumImageView)?.setOnClickListener { presenter.onForumButtonClick() }
        view.findViewById<Button>(R.id.startupForumButtonView)?.setOnClickListener { presenter.onForumButtonClick() }

        // Only ICON_FLAT and ICON_BACK make a pair visible; ICON_EMPTY or any other value leaves
        // both pairs untouched. For example, newInstance(ICON_BACK) shows the arrow button and its
        // label.
        arguments?.let {
            when (it.getInt(LEFT_ICON_KEY)) {
                ICON_FLAT -> {
                    requireView().findViewById<ImageButton>(R.id.mobileButtonView)?.setVisible(true)
                    requireView().findViewById<TextView>(R.id.mobileTextView)?.setVisible(true)
                }

                ICON_BACK -> {
                    requireView().findViewById<ImageButton>(R.id.arrowBackButtonView)?.setVisible(true)
                    requireView().findViewById<TextView>(R.id.arrowBackTextView)?.setVisible(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Headset type 1 stands for Daydream, 0 for any other headset
        presenter.headsetType = if (isDaydream) 1 else 0
    }

    override fun startMobileFragments() {

    }

    override fun showQRTutorial() {

    }

    override fun onStart() {
        super.onStart()
        // Lets the screen rotate freely while this fragment is started.
        baseActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onStop() {
        // Locks the host back to portrait before the stop propagates, so the following screens
        // start out in portrait.
        baseActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // newConfig is ignored, and the presenter decides what the current orientation means.
        presenter.checkOrientation()
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }

    override fun showForum() {
        baseActivity.browse("http://forum.vrapp.example/")
    }

    override fun showProgress() = Unit

    override fun hideProgress() = Unit

    override fun openVr(headsetType: Int) {
        // A headset type of 1 launches Daydream; any other value opens the generic VR transition
        // with true.
        if (headsetType == 1) {
            transitions.openDaydream(baseActivity)
        } else {
            transitions.openVr(baseActivity, true)
        }
    }

    override fun openSettings() {
        transitions.openSettings(baseActivity, false)
    }

    override fun setHeadsetType(headsetType: Int) {
        // The selection layout is only updated on a Daydream host, where it is the visible mode.
        if (isDaydream) {
            requireView().findViewById<HeadsetSelectionLayout>(R.id.headsetSelectionLayout)?.setHeadsetType(headsetType)
        }
    }

    override fun setHeadsetSelection(isDaydream: Boolean) {
        // Swaps the title and which layout is shown. The change listener is attached only in
        // selection mode and cleared otherwise, so a hidden layout never reports headset changes.
        if (isDaydream) {
            requireView().findViewById<TextView>(R.id.setupTextView)?.text = getString(R.string.onboarding_orientation_select_title)
            requireView().findViewById<View>(R.id.headsetSetupLayout)?.setVisible(false)
            requireView().findViewById<HeadsetSelectionLayout>(R.id.headsetSelectionLayout)?.setVisible(true)
            requireView().findViewById<HeadsetSelectionLayout>(R.id.headsetSelectionLayout)
                ?.listener = { headsetType: Int -> presenter.onHeadsetChanged(headsetType) }
        } else {
            requireView().findViewById<TextView>(R.id.setupTextView)?.text = getString(R.string.onboarding_orientation_setup_title)
            requireView().findViewById<View>(R.id.headsetSetupLayout)?.setVisible(true)
            requireView().findViewById<HeadsetSelectionLayout>(R.id.headsetSelectionLayout)?.setVisible(false)
            requireView().findViewById<HeadsetSelectionLayout>(R.id.headsetSelectionLayout)?.listener = null
        }
    }

    companion object {
        private const val LEFT_ICON_KEY = "leftIcon"
        const val ICON_EMPTY = 0
        const val ICON_FLAT = 1
        const val ICON_BACK = 2

        /**
         * Defaults to 0, which is ICON_EMPTY, so no left icon is shown.
         */
        fun newInstance(leftIcon: Int = 0) = OrientationFragment().apply {
            arguments = bundleOf(LEFT_ICON_KEY to leftIcon)
        }
    }
}
