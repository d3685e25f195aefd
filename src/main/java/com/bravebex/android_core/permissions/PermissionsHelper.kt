/*
 * Reports, for a numeric code, whether one runtime permission is still missing on the current
 * activity: code 1 checks external-storage write access, code 2 checks audio recording, and any
 * other code yields false.
 */
package com.bravebex.android_core.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.bravebex.application.ApplicationConfiguration

@MainThread
object PermissionsHelper {

    /**
     * Read from the application configuration on first use and then kept, so a later activity
     * change is not seen.
     */
    private val activity: Activity
            by lazy { ApplicationConfiguration.currentActivity }

    fun ensurePermission(num: Int): Boolean {
        return when {
            num == 1 -> {
                return ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            }
            num == 2 -> {
                return ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            }
            else -> false
        }
    }

}
