/*
 * Shows a dialog whose title and content come from fragment arguments. The positive button opens
 * the system application-details settings for this app. The negative button only closes the
 * dialog.
 */
package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.main.R

class GoToApplicationInfoDialog : DialogFragmentWithContext() {
    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        return MaterialDialog.Builder(context)
            .canceledOnTouchOutside(false)
            .title(argumentsOrBundle.getString(ARGUMENT_KEY_TITLE))
            .content(argumentsOrBundle.getString(ARGUMENT_KEY_CONTENT))
            .positiveText(getString(R.string.base_ok_title))
            .negativeText(getString(R.string.base_cancel_title))
            .onPositive { dialog, which -> goToSettings() }
            .build()
    }

    private fun goToSettings() {
        val myAppSettings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context?.packageName))
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        // The flags setter replaces any existing flags, so FLAG_ACTIVITY_NEW_TASK is the only one
        // set.
        myAppSettings.flags = FLAG_ACTIVITY_NEW_TASK
        startActivity(myAppSettings)
    }

    companion object {
        const val ARGUMENT_KEY_TITLE = "title"
        const val ARGUMENT_KEY_CONTENT = "content"
        /**
         * Title and content go into the fragment's arguments Bundle, so they survive the fragment
         * being recreated. onCreateDialog reads them back through argumentsOrBundle under the same
         * keys.
         */
        fun newInstance(title: String = "", content: String = ""): GoToApplicationInfoDialog {
            val dialog = GoToApplicationInfoDialog()
            val arguments = Bundle()
            arguments.putString(ARGUMENT_KEY_TITLE, title)
            arguments.putString(ARGUMENT_KEY_CONTENT, content)
            dialog.arguments = arguments
            return dialog
        }
    }
}
