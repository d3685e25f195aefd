/*
 * Layout presenter base that keeps the context and view handed over by BaseMvpLayout and mirrors
 * window visibility in isVisible, which is true only after the window was last reported visible.
 * hostTag becomes 1 once attached, and by default no state is saved.
 */
package com.bravebex.main

import android.content.Context
import android.os.Bundle

abstract class BaseMvpLayoutPresenter<T : BaseMvpView> {

    private var view: T? = null

    var context: Context? = null
        private set

    var hostTag = 0
        private set

    var handlerTag = 0

    protected var hasStickyEvents: Boolean = false
    protected var isVisible: Boolean = false

    fun getView(): T? {
        return view
    }

    open fun addView(context: Context, v: T) {
        this.context = context
        view = v
    }

    open fun onAttachedToWindow() {
        hostTag = 1
    }

    open fun onVisibleToWindow() {
        isVisible = true
    }

    open fun onGoneToWindow() {
        isVisible = false
    }

    open fun onInvisibleToWindow() {
        isVisible = false
    }

    open fun onDetachedFromWindow() {

    }

    open fun onRestoreInstanceState(state: Bundle?) {

    }

    open fun onSaveInstanceState(): Bundle? {
        return null
    }
}
