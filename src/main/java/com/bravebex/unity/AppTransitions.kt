/*
 * Implements the app's screen transitions for this build: only openDaydream and openVr act, each
 * starting its VR player activity through Anko's startActivity and finishing the calling activity;
 * the remaining transitions return without doing anything.
 */
package com.bravebex.unity

import android.app.Activity
import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseActivity
import com.bravebex.vr.CardboardActivity
import com.bravebex.vr.DaydreamActivity
import org.jetbrains.anko.startActivity

class AppTransitions : IAppTransitions {

    override fun openMobileShellLoginOnly(activity: Activity) {
    }

    override fun openMobileShell(activity: Activity) {
    }

    override fun openVrShell(activity: Activity) {
    }

    override fun openDaydream(activity: Activity) {
        activity.startActivity<DaydreamActivity>()
        // Finishing after the start removes the caller from the back stack, so leaving VR does not
        // return to it.
        activity.finish()
    }

    override fun openVr(activity: Activity, isCardboardForced: Boolean) {
        activity.startActivity<CardboardActivity>()
        activity.finish()
    }

    override fun openFlat(activity: Activity) {
    }

    override fun openSettings(activity: Activity, openPermissions: Boolean) {
    }

    override fun openCategoryInterests(activity: BaseActivity, categoriesSelectedByDefault: Set<String>) {
    }
}
