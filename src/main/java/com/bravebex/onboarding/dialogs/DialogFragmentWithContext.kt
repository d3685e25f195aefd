/*
 * A base for dialog fragments that need a non-null Context. The sealed onCreateDialog passes the
 * fragment's context to the subclass's two-argument version, and throws IllegalStateException when
 * there is none.
 */
package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

abstract class DialogFragmentWithContext : DialogFragment() {

  val argumentsOrBundle: Bundle
    get() = arguments ?: Bundle()

  final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    context?.let { return onCreateDialog(savedInstanceState, it) }
        ?: throw IllegalStateException("DialogFragmentWithContext $this hasn't context")
  }

  abstract fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog
}
