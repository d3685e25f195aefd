/*
 * Lists what the permissions presenter can ask of its screen: setting and refreshing the
 * permission rows, enabling the request button, asking the system, and opening dialogs, terms,
 * policy or the next step.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView
import com.bravebex.onboarding.models.PermissionItem

interface PermissionsView : BaseMvpView {
    fun setPermissions(permissions: List<PermissionItem>)
    fun updatePermissions()
    fun setRequestButtonEnable(enabled: Boolean)
    fun requestPermissions(permissions: List<String>)
    fun shouldShowRequestPermissionRationale(permission: String): Boolean
    fun showGoToApplicationInfoDialog()
    fun showContinueDialog()
    fun showTerms()
    fun showPolicy()
    fun openNextFragment()
}
