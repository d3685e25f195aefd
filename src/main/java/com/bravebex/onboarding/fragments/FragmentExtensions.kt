package com.bravebex.onboarding.fragments

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Fragment 1.0.0 has no requireView(); this gives the fragments here the view or throws like it.
 */
internal fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
