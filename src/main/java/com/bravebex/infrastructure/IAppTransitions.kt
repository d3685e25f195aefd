/*
 * Declares the navigation entry points an implementation must provide, each taking the calling
 * activity; only openCategoryInterests requires a BaseActivity, and its preselected categories
 * default to none.
 */
package com.bravebex.infrastructure

import android.app.Activity
import com.bravebex.main.BaseActivity

interface IAppTransitions {
    fun openVrShell(activity: Activity)
    fun openCategoryInterests(activity: BaseActivity, categoriesSelectedByDefault: Set<String> = emptySet())
    fun openFlat(activity: Activity)
    fun openSettings(activity: Activity, openPermissions: Boolean)
    fun openVr(activity: Activity, isCardboardForced: Boolean)
    fun openDaydream(activity: Activity)
    fun openMobileShellLoginOnly(activity: Activity)
    fun openMobileShell(activity: Activity)
}
