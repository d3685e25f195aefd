/*
 * Runs VR onboarding as fragments in one frame: permissions first, then library download, then
 * orientation. Each onNextFragment call bumps fragmentIndex, so the first call shows the download
 * step, the second the orientation step, and any later call changes nothing.
 */
package com.bravebex.vr

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.downloading.DownloadLibrariesFragment
import com.bravebex.intents.IntentFilterHelper
import com.bravebex.ioc.IEnrichableActivity
import com.bravebex.main.BaseActivity
import com.bravebex.main.R
import com.bravebex.onboarding.fragments.OrientationFragment
import com.bravebex.onboarding.fragments.PermissionsFragment

abstract class OnboardingActivity : BaseActivity(), IEnrichableActivity {

    abstract var isDaydream: Boolean

    var fragmentIndex: Int = 0

    override fun getLayoutId() = R.layout.activity_single_frame

    override fun createFragment(): Fragment? {
        return PermissionsFragment.newInstance()
    }

    override fun onCreate(inState: Bundle?) {
        // The remote-video filter is prepared before super.onCreate, while the current activity is
        // recorded only after it.
        IntentFilterHelper.initializeRemoteVideoFilter(intent)
        super.onCreate(inState)
        ApplicationConfiguration.currentActivity = this
    }

    fun onNextFragment() {
        fragmentIndex++
        if (fragmentIndex == 1) {
            replaceFragment(DownloadLibrariesFragment(), true)
        }
        if (fragmentIndex == 2) {
            replaceFragment(OrientationFragment.newInstance(), true)
        }
    }
}
