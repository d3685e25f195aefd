/*
 * Shows the progress and failure of the library download, and moves the onboarding flow on when
 * the download finishes. The presenter reports percentages through onProgressChanged, a failure
 * through showError and success through openNextFragment.
 */
package com.bravebex.downloading

import android.annotation.SuppressLint
import android.graphics.Color
import android.widget.TextView

import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.R
import com.bravebex.vr.OnboardingActivity

class DownloadLibrariesFragment: BaseMvpFragment<DownloadLibrariesView, DownloadLibrariesPresenter>(), DownloadLibrariesView {
    override val baseView: DownloadLibrariesFragment = this
    override val contentResId: Int = R.layout.fragment_download_libraries

    override fun createPresenter(): DownloadLibrariesPresenter {
        return DownloadLibrariesPresenter()
    }

    /**
     * Assumes the host is an OnboardingActivity; any other host makes this cast throw.
     */
    override fun isDaydream(): Boolean = (activity as OnboardingActivity).isDaydream

    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(percentage: Int) {
        // Only multiples of ten update the label: 37 is skipped, while 40 shows "40 %".
        if (percentage % 10 == 0) {
            view!!.findViewById<TextView>(R.id.progressText)?.text = "$percentage %"
        }
    }

    /**
     * If the host is not an OnboardingActivity, the activity is finished instead.
     */
    override fun openNextFragment() {
        (baseActivity as? OnboardingActivity)?.onNextFragment() ?: baseActivity.finish()
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun showError() {
        // The label turns red and its progress text is replaced by the message.
        view!!.findViewById<TextView>(R.id.progressText)?.setTextColor(Color.RED)
        view!!.findViewById<TextView>(R.id.progressText)?.text = "Can't load program files"
    }
}
