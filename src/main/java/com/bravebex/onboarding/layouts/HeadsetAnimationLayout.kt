/*
 * Runs a looping demo in which the smartphone image moves to a point derived from the headset
 * image's center and the smartphone's bottom, then moves back. The animator is built only once the
 * layout becomes visible to its window. It is kept in the single animation field, and it is
 * cancelled and dropped whenever the layout turns invisible or gone, so at most one set drives the
 * image at a time.
 */
package com.bravebex.onboarding.layouts

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import com.bravebex.main.BaseMvpLayout
import com.bravebex.main.R
import com.bravebex.main.bottomCoords
import com.bravebex.main.centerCoords
import com.bravebex.main.delta
import com.bravebex.main.repeatInfinite
import com.bravebex.onboarding.presenters.HeadsetAnimationPresenter
import com.bravebex.onboarding.utils.Utils
import com.bravebex.onboarding.views.HeadsetAnimationView

class HeadsetAnimationLayout :
        BaseMvpLayout<HeadsetAnimationView, HeadsetAnimationPresenter>,
        HeadsetAnimationView {
    /**
     * Null whenever the layout is not visible; every path that replaces or clears it cancels the
     * old set first.
     */
    private var animation: AnimatorSet? = null
    override val baseView: HeadsetAnimationLayout get() {
        return this
    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_headset_animation, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_headset_animation, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.layout_headset_animation, this)
    }

    override fun createPresenter(): HeadsetAnimationPresenter {
        return HeadsetAnimationPresenter()
    }

    override fun onVisibleToWindow() {
        super.onVisibleToWindow()
        // Posting defers building to a later turn of the UI thread, so the view positions read by
        // createAnimator are taken after this callback returns.
        post {
            // The layout may have been hidden, or shown again, before this runs.
            animation?.cancel()
            // Rechecking visibility here means a hide that lands between post and run leaves the
            // field null instead of starting an animation on a hidden layout.
            animation = if (windowVisibility == VISIBLE) createAnimator() else null
            animation?.start()
        }
    }

    override fun onInvisibleToWindow() {
        animation?.cancel()
        animation = null
        super.onInvisibleToWindow()
    }

    override fun onGoneToWindow() {
        animation?.cancel()
        animation = null
        super.onGoneToWindow()
    }

    private fun createAnimator(): AnimatorSet {
        val zeroPoint = PointF(0f, 0f)
        val smartphoneImageView = findViewById<ImageView>(R.id.smartphoneImageView)
        val headsetImageView = findViewById<ImageView>(R.id.headsetImageView)
        val viewCenter = headsetImageView.centerCoords()
        val corner = smartphoneImageView.bottomCoords()
        // Both points are read once at build time, so a later layout change only takes effect the
        // next time the layout becomes visible.
        val endPoint = viewCenter.delta(corner)
        val animationSet = AnimatorSet()
        // One cycle lasts 2000 + 1000 + 1500 + 1000 = 5500 ms: pause, move from the zero offset to
        // endPoint, pause, move back.
        animationSet.playSequentially(
                Utils.createDelayAnimator(2_000),
                Utils.createMovementAnimator(smartphoneImageView, zeroPoint, endPoint, 1_000),
                Utils.createDelayAnimator(1_500),
                Utils.createMovementAnimator(smartphoneImageView, endPoint, zeroPoint, 1_000)
        )
        animationSet.repeatInfinite()
        return animationSet
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }
}
