/*
 * Runs the onboarding permissions screen, showing permission rows from PermissionsAdapter and
 * relaying each checkbox change to PermissionsPresenter. The request button asks the presenter,
 * which calls back requestPermissions. The system result returns through
 * onRequestPermissionsResult to the presenter, which then decides whether to refresh the list,
 * show the continue or app-info dialog, or move on. Policy and terms labels render HTML from
 * string resources and open their pages in a browser.
 */
package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravebex.infrastructure.tools.HtmlUtils
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.R
import com.bravebex.onboarding.adapters.PermissionsAdapter
import com.bravebex.onboarding.dialogs.ContinueWithoutPermissionsDialog
import com.bravebex.onboarding.dialogs.GoToApplicationInfoDialog
import com.bravebex.onboarding.models.PermissionItem
import com.bravebex.onboarding.presenters.PermissionsPresenter
import com.bravebex.onboarding.views.PermissionsView
import com.bravebex.vr.OnboardingActivity

import org.jetbrains.anko.browse

/**
 * A basic class represents onboarding permissions screen
 */
open class PermissionsFragment : BaseMvpFragment<PermissionsView, PermissionsPresenter>(), PermissionsView {

    /**
     * One adapter instance holds the permission rows for the fragment's whole life; the presenter
     * fills it through setPermissions.
     */
    private val adapter by lazy {
        PermissionsAdapter()
    }

    override val baseView: PermissionsFragment = this

    override val contentResId: Int = R.layout.fragment_permissions

    override fun createPresenter(): PermissionsPresenter = PermissionsPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val policyButton = requireView().findViewById<TextView>(R.id.policyButton)
        // The string resource holds HTML markup, converted to a Spanned so it shows as formatted
        // text.
        policyButton.text = HtmlUtils.fromHtmlToSpanned(getString(R.string.permissions_policy))

        policyButton.setOnClickListener { presenter.onPolicyButtonClick() }

        val usageButton =requireView().findViewById<TextView>(R.id.usageButton)
        usageButton.text = HtmlUtils.fromHtmlToSpanned(getString(R.string.usage_policy))

        usageButton.setOnClickListener { presenter.onTermsButtonClick() }
        requireView().findViewById<Button>(R.id.requestButton).setOnClickListener { presenter.onRequestButtonClick() }
        requireView().findViewById<Button>(R.id.skipButton).setOnClickListener { presenter.onSkipButtonClick() }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Each row toggle passes its permission name and new checked state to the presenter.
        adapter.setListener(object : PermissionsAdapter.OnPermissionsSelectionListener {
            override fun onPermissionSelectionChanged(permission: String, checked: Boolean) {
                presenter.onPermissionSelectionChanged(permission, checked)
            }
        })

        val introMessage = requireView().findViewById<TextView>(R.id.permissionsIntroMessage)
        // Always shows the single-app message.
        introMessage.text = getString(R.string.permissions_message_single_app)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only results tagged with this screen's request code are handled. Only the permission
        // names are passed on; grantResults are not forwarded.
        if (requestCode == REQUEST_CODE_PERMISSIONS_VR_ONBOARDING) {
            presenter.onPermissionResult(permissions.toList())
        }
    }

    override fun showTerms() {
        baseActivity.browse("http://vrapp.example/terms-condition.html")
    }

    override fun showPolicy() {
        baseActivity.browse("http://vrapp.example/privacy-policy.html")
    }

    override fun setPermissions(permissions: List<PermissionItem>) {
        adapter.setPermissions(permissions)
    }

    override fun updatePermissions() {
        // Redraws every row after the presenter changes item state in place.
        adapter.notifyDataSetChanged()
    }

    override fun setRequestButtonEnable(enabled: Boolean) {
        val requestButton = requireView().findViewById<Button>(R.id.requestButton)
        requestButton.isEnabled = enabled
    }

    override fun requestPermissions(permissions: List<String>) {
        // Uses the fragment's own request, so the result comes back to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(permissions.toTypedArray(), REQUEST_CODE_PERMISSIONS_VR_ONBOARDING)
    }

    override fun showProgress() = Unit

    override fun hideProgress() = Unit

    override fun openNextFragment() {
        // Advances the onboarding flow when hosted by OnboardingActivity; any other host is simply
        // finished.
        val activity = baseActivity as? OnboardingActivity
        if (activity != null) {
            activity.onNextFragment()
        } else {
            baseActivity.finish()
        }
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        // Per the platform, this is true after an earlier denial without "don't ask again", and
        // false on first request or once requests are blocked.
        return ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permission)
    }

    override fun showContinueDialog() {
        // Both dialogs use childFragmentManager, so they are tied to this fragment's lifecycle.
        ContinueWithoutPermissionsDialog()
            .show(childFragmentManager, ContinueWithoutPermissionsDialog::class.java.canonicalName)
    }

    override fun showGoToApplicationInfoDialog() {
        val dialogTitle = getString(R.string.base_permissions_app_info_dialog_title)
        val dialogContent = getString(R.string.base_permissions_app_info_dialog_content)

        GoToApplicationInfoDialog.newInstance(dialogTitle, dialogContent)
            .show(childFragmentManager, "go_to_settings_confirmation")
    }

    companion object {
        /**
         * Tags this screen's permission requests so that onRequestPermissionsResult can recognise
         * them.
         */
        const val REQUEST_CODE_PERMISSIONS_VR_ONBOARDING = 9471

        fun newInstance() = PermissionsFragment()
    }
}
