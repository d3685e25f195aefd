/*
 * Builds a warning dialog that tapping outside does not close. The answer is not returned to the
 * caller. Instead, it is posted on the default EventBus as a ContinueDialogEvent: true for the
 * positive button and false for the negative one.
 */
package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.main.R
import com.bravebex.onboarding.events.ContinueDialogEvent

import de.greenrobot.event.EventBus

class ContinueWithoutPermissionsDialog : DialogFragmentWithContext() {
    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        return MaterialDialog.Builder(context)
            .canceledOnTouchOutside(false)
            .title(getString(R.string.base_warning_dialog_title))
            .content(getString(R.string.base_not_all_permissions_enabled_message))
            .positiveText(getString(R.string.base_continue_dialog_positive))
            .negativeText(getString(R.string.base_continue_dialog_negative))
            .onPositive { dialog, which -> EventBus.getDefault().post(ContinueDialogEvent(true)) }
            .onNegative { dialog, which -> EventBus.getDefault().post(ContinueDialogEvent(false)) }
            .build()
    }
}
