/*
 * Shows two headset images the user taps to choose between, and forwards each tap to the
 * presenter. The view method setHeadsetType(force, type) applies a choice: it toggles the two
 * underline views, asks the shared ScaleToggleAnimator to pick the matching image, then reports
 * the type to listener. Outside code selects a type through the one-argument setHeadsetType, which
 * goes through the presenter rather than touching views directly. The animator is stopped when the
 * layout turns invisible or gone, and it is released on detach.
 */
package com.bravebex.onboarding.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.bravebex.main.BaseMvpLayout
import com.bravebex.main.R
import com.bravebex.main.setVisible
import com.bravebex.onboarding.animation.ScaleToggleAnimator
import com.bravebex.onboarding.presenters.HeadsetSelectionPresenter
import com.bravebex.onboarding.views.HeadsetSelectionView

class HeadsetSelectionLayout : BaseMvpLayout<HeadsetSelectionView, HeadsetSelectionPresenter>, HeadsetSelectionView {
    /**
     * Set only in the constructors; once onDetachedFromWindow nulls it, the ?. calls that pick or
     * stop do nothing.
     */
    private var scaleToggleAnimator: ScaleToggleAnimator? = null
    var listener: ((Int) -> Unit)? = null

    override val baseView get() = this

    /**
     * The three constructors repeat the same inflate, click wiring and animator setup, so a change
     * here must be made in all of them.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.layout_headset_selection, this)
        findViewById<ImageView?>(R.id.daydreamImageView)?.setOnClickListener(DaydreamClickListener())
        findViewById<ImageView?>(R.id.cardboardImageView)?.setOnClickListener(CardboardClickListener())
        scaleToggleAnimator = ScaleToggleAnimator(listOf(
                findViewById<ImageView?>(R.id.daydreamImageView),
                findViewById<ImageView?>(R.id.cardboardImageView)
        ))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.layout_headset_selection, this)
        findViewById<ImageView?>(R.id.daydreamImageView)?.setOnClickListener(DaydreamClickListener())
        findViewById<ImageView?>(R.id.cardboardImageView)?.setOnClickListener(CardboardClickListener())
        scaleToggleAnimator = ScaleToggleAnimator(listOf(
                findViewById<ImageView?>(R.id.daydreamImageView),
                findViewById<ImageView?>(R.id.cardboardImageView)
        ))
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.layout_headset_selection, this)
        findViewById<ImageView?>(R.id.daydreamImageView)?.setOnClickListener(DaydreamClickListener())
        findViewById<ImageView?>(R.id.cardboardImageView)?.setOnClickListener(CardboardClickListener())
        scaleToggleAnimator = ScaleToggleAnimator(listOf(
                findViewById<ImageView?>(R.id.daydreamImageView),
                findViewById<ImageView?>(R.id.cardboardImageView)
        ))
    }

    override fun createPresenter(): HeadsetSelectionPresenter {
        return HeadsetSelectionPresenter()
    }

    override fun onInvisibleToWindow() {
        super.onInvisibleToWindow()
        scaleToggleAnimator?.stop()
    }

    override fun onGoneToWindow() {
        scaleToggleAnimator?.stop()
        super.onGoneToWindow()
    }

    override fun onDetachedFromWindow() {
        scaleToggleAnimator?.clean()
        scaleToggleAnimator = null
        super.onDetachedFromWindow()
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    // Headset types: 0 - cardboard, 1 - daydream
    override fun setHeadsetType(force: Boolean, headsetType: Int) {
        // Each line view is shown only for its own type, so a value other than 0 or 1 hides both.
        findViewById<View?>(R.id.daydreamLineView)?.setVisible(headsetType == 1)
        findViewById<View?>(R.id.cardboardLineView)?.setVisible(headsetType == 0)
        // There is no else branch: an unknown type picks no image but is still passed to listener
        // below.
        when (headsetType) {
            0 -> {
                scaleToggleAnimator?.pickView(force, findViewById<ImageView?>(R.id.cardboardImageView))
            }
            1 -> {
                scaleToggleAnimator?.pickView(force, findViewById<ImageView?>(R.id.daydreamImageView))
            }
        }
        listener?.invoke(headsetType)
    }

    /**
     * Hands the type to the presenter rather than changing views itself; only the two-argument
     * override above touches the views and listener.
     */
    fun setHeadsetType(headsetType: Int) {
        presenter.setCurrentHeadsetType(headsetType)
    }

    /**
     * Inner classes, so each click can reach the layout's presenter.
     */
    inner class DaydreamClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            presenter.onDaydreamImageClick()
        }
    }

    inner class CardboardClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            presenter.onCardboardImageClick()
        }
    }
}
