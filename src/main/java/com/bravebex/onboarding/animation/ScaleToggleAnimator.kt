/*
 * Enlarges one chosen view from a fixed list to toggleScale and returns every other non-null view
 * to scale 1, either at once or by animation. Each pickView first cancels and forgets all running
 * animators, so a new pick supersedes the previous one. Animated changes run through
 * ValueAnimators kept in the animators map, keyed by view. After clean drops the list, pickView
 * only cancels animations and returns.
 */
package com.bravebex.onboarding.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

class ScaleToggleAnimator constructor(views: List<View?>?) {
    private val animators = HashMap<View, Animator>()
    private var views: List<View?>?
    var duration: Long = 300
    var toggleScale = 1.2f
    fun stop() {
        clearAnimators()
    }

    fun clean() {
        views = null
    }

    /**
     * force true sets the final scales at once, and false animates from each view's current scale.
     * A null pickedView returns after cancelling, leaving views where the cancel listeners put
     * them.
     */
    fun pickView(force: Boolean, pickedView: View?) {
        clearAnimators()
        if (pickedView == null || views == null) return
        for (view in views!!) {
            if (view == pickedView) {
                if (force) {
                    view!!.scaleX = toggleScale
                    view.scaleY = toggleScale
                } else {
                    scale(view!!, toggleScale)
                }
            } else {
                if (force) {
                    if (view != null) {
                        view.scaleX = INITIAL_SCALE
                    }
                    if (view != null) {
                        view.scaleY = INITIAL_SCALE
                    }
                } else {
                    if (view != null) {
                        scale(view, INITIAL_SCALE)
                    }
                }
            }
        }
    }

    private fun clearAnimators() {
        for (animator in animators.values) {
            animator.cancel()
        }
        animators.clear()
    }

    private fun scale(view: View, targetScale: Float) {
        // The smaller axis is the start. For example, scaleX 1.2 and scaleY 1.0 start at 1.0. If
        // the start already equals the target, no animator is made, even when the other axis
        // differs.
        val startScale = Math.min(view.scaleX, view.scaleY)
        if (startScale == targetScale) {
            return
        }
        val animator = ValueAnimator.ofFloat(startScale, targetScale)
        animator.duration = duration
        animator.addUpdateListener { animation ->
            try {
                view.scaleX = animation.animatedValue as Float
                view.scaleY = animation.animatedValue as Float
            } catch (e: Exception) {
                try {
                    animator.listeners!!.clear()
                    animator.cancel()
                } catch (ignored: Exception) {
                }
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                view.scaleX = startScale
                view.scaleY = startScale
            }

            override fun onAnimationEnd(animation: Animator?) {
                view.scaleX = targetScale
                view.scaleY = targetScale
            }

            // Cancelling snaps to the target, so a later pickView finishes the interrupted move
            // before starting a new one from there.
            override fun onAnimationCancel(animation: Animator?) {
                view.scaleX = targetScale
                view.scaleY = targetScale
            }

            override fun onAnimationRepeat(animation: Animator?) {}
        })
        animator.start()
        // Stored only after start(), so clearAnimators can cancel the animator on the next pick.
        animators[view] = animator
    }

    init {
        this.views = views
    }

    companion object {
        private const val INITIAL_SCALE = 1f
    }
}
