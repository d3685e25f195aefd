/*
 * Shows the app's manifest permissions that are not granted yet and lets the user pick which ones
 * to request. onCreate builds the list once, with a title and a cause for each item. Each onResume
 * drops the ones granted since then and moves to the next screen when none remain.
 * onRequestButtonClick either asks for the checked ones or points to the app info dialog.
 * onPermissionResult records that they were asked, and this lets the next click tell a first
 * request from a blocked one. Between onStart and onStop the presenter is registered on EventBus,
 * and onEvent handles the continue dialog's answer.
 */
package com.bravebex.onboarding.presenters

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.main.R
import com.bravebex.onboarding.events.ContinueDialogEvent
import com.bravebex.onboarding.models.PermissionItem
import com.bravebex.onboarding.views.PermissionsView

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.Constants
import `in`.bravebex.launcher.setProperty

class PermissionsPresenter : BaseMvpPresenter<PermissionsView>() {
    private var permissions: List<PermissionItem> = emptyList()
    /**
     * These are never listed, even when requested in the manifest and not granted.
     */
    private val excludePermissions = listOf(
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "com.android.vending.BILLING",
        "com.google.android.c2dm.permission.RECEIVE"
    )

    /**
     * Built on first access from the current context. If context is null then, every title is null
     * and shows as an empty string.
     */
    private val permissionTitle by lazy {
        mapOf(
            "android.permission.READ_EXTERNAL_STORAGE" to context?.getString(R.string.base_permission_storage_title),
            "android.permission.CAMERA" to context?.getString(R.string.base_permission_camera_title),
            "android.permission.RECORD_AUDIO" to context?.getString(R.string.base_permission_record_audio_title),
            "android.permission.READ_CONTACTS" to context?.getString(R.string.base_permission_contacts_title)
        )
    }

    private val permissionCause by lazy {
        mapOf(
            "android.permission.READ_EXTERNAL_STORAGE" to context?.getString(R.string.base_permission_storage_cause),
            "android.permission.CAMERA" to context?.getString(R.string.base_permission_camera_cause),
            "android.permission.RECORD_AUDIO" to context?.getString(R.string.base_permission_record_audio_cause),
            "android.permission.READ_CONTACTS" to context?.getString(R.string.base_permission_contacts_cause)
        )
    }

    override fun onCreate(context: Context) {
        super.onCreate(context)
        // This runs once. Later resumes only narrow this list, so the items keep their checked
        // state.
        permissions = getAllPermissions(context)
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            // Drops permissions granted since the last resume, for example in the system settings.
            permissions = getFilteredPermissions(it)
        }

        // When nothing is left to ask, onboarding moves on, and the view still gets the empty
        // list.
        if (permissions.isEmpty()) {
            view?.openNextFragment()
        }

        view?.setPermissions(permissions)
    }

    /**
     * The presenter only receives ContinueDialogEvent while started.
     */
    override fun onStart() = EventBus.getDefault().register(this)

    override fun onStop() = EventBus.getDefault().unregister(this)

    fun onSkipButtonClick() {
        view?.openNextFragment()
    }

    fun onTermsButtonClick() {
        view?.showTerms()
    }

    fun onPolicyButtonClick() {
        view?.showPolicy()
    }

    fun onPermissionResult(permissions: List<String>) {
        context?.let {
            val editor = PreferenceManager.getDefaultSharedPreferences(it).edit()

            // Stored under the permission name itself, with the default preferences file shared by
            // all permissions.
            for (permission in permissions) {
                // Remember that this permission has already been requested
                editor.putBoolean(permission, true)
            }

            editor.apply()
        }

        // Re-enables the button that onRequestButtonClick disabled before asking.
        view?.setRequestButtonEnable(true)
    }

    fun onRequestButtonClick() {
        // These are the items the user left checked. If none are checked, the step is skipped
        // without requesting anything.
        val selected = permissions.filter { it.checked }

        if (selected.isEmpty()) {
            view?.openNextFragment()
        } else {
            context?.setProperty(Constants.PERMISSIONS_SHOWN, true)
            view?.setRequestButtonEnable(false)

            var showRationale: Boolean

            if (selected.isNotEmpty()) {
                showRationale = true

                // A permission that was requested before and needs no rationale can only be granted in the app settings
                for (permission in selected) {
                    // A permission may be asked if the system wants a rationale for it or it was
                    // never recorded as requested. The first one that fails ends the loop. For
                    // example, CAMERA already stored as true, with no rationale after a permanent
                    // denial, gives false.
                    showRationale = view?.shouldShowRequestPermissionRationale(permission.permission) ?: false ||
                            !PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(permission.permission, false)

                    if (!showRationale) {
                        break
                    }
                }
            } else {
                showRationale = true
            }

            // All checked permissions are requested together only if each one passed. Otherwise
            // the user is sent to the app settings dialog, and the button is enabled again.
            if (showRationale) {
                view?.requestPermissions(selected.map { it.permission })
            } else {
                view?.setRequestButtonEnable(true)
                view?.showGoToApplicationInfoDialog()
            }
        }
    }

    fun onPermissionSelectionChanged(permission: String, checked: Boolean) {
        // Changes every item with that name in place, then sends the whole list again.
        val items = permissions.filter { it.permission == permission }
        items.forEach { it.checked = checked }

        view?.setPermissions(permissions)
    }

    fun onEvent(event: ContinueDialogEvent) {
        // A confirm moves to the next screen. Any other answer asks the view to refresh the
        // permissions.
        when {
            event.confirm -> {
                view?.openNextFragment()
            }
            else -> {
                view?.updatePermissions()
            }
        }
    }

    private fun getAllPermissions(context: Context): List<PermissionItem> {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS
        )
        // If the package declares no permissions, the array is null and this gives an empty list.
        val requestedPermissions = packageInfo?.requestedPermissions?.toList() ?: emptyList()

        // Keeps only the permissions still to ask. For example, if CAMERA and BILLING are
        // requested and CAMERA is not granted, this yields one CAMERA item. Names with no title or
        // cause entry still appear, with empty strings.
        return requestedPermissions
            .filterNot { excludePermissions.contains(it) || isGranted(context, it) }
            .map { permission ->
                val title = permissionTitle[permission] ?: ""
                val cause = permissionCause[permission] ?: ""

                PermissionItem(permission, title, cause)
            }
    }

    /**
     * Same test as getAllPermissions, reapplied to the existing items so their checked flags
     * survive.
     */
    private fun getFilteredPermissions(context: Context) = permissions.filterNot {
        excludePermissions.contains(it.permission) || isGranted(context, it.permission)
    }

    private fun isGranted(context: Context, permission: String) = ContextCompat
        .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
