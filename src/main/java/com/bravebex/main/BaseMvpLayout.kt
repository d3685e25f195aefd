/*
 * Frame layout that owns a presenter and forwards its view lifecycle to it. The presenter is built
 * in the constructor, receives the context and view when inflation finishes, and then gets attach,
 * window visibility and detach calls. Saved state packs the subclass's values, the superclass
 * state and the presenter's bundle into one Bundle, and restore unpacks them in the same roles.
 */
package com.bravebex.main

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

abstract class BaseMvpLayout<K : BaseMvpView, T : BaseMvpLayoutPresenter<K>> : FrameLayout {

    val presenter: T

    protected val baseActivity: BaseActivity
        get() {
            // Uses the context itself or the base context of one wrapper layer; any other case
            // throws ClassCastException.
            return context as? BaseActivity ?: (context as ContextWrapper).baseContext as BaseActivity
        }

    protected abstract val baseView: K

    /**
     * createPresenter runs before the subclass's properties are initialized, so it must not read
     * them.
     */
    init {
        presenter = createPresenter()
    }

    protected abstract fun createPresenter(): T

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Called only after inflation from XML, so a layout built in code never hands its presenter
     * the context or view.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        presenter.addView(context, baseView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        presenter.onAttachedToWindow()
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        // Subclass hooks run before the presenter when becoming visible, and after it when
        // becoming invisible or gone.
        when (visibility) {
            View.VISIBLE -> {
                onVisibleToWindow()
                presenter.onVisibleToWindow()
            }

            View.INVISIBLE -> {
                presenter.onInvisibleToWindow()
                onInvisibleToWindow()
            }

            View.GONE -> {
                presenter.onGoneToWindow()
                onGoneToWindow()
            }
        }
    }

    final override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // Subclass values share the bundle's top level with the two reserved keys, so they must
        // not use __superState or __presenterState.
        onSaveInstanceState(bundle)
        val superState = super.onSaveInstanceState()
        if (superState != null) {
            bundle.putParcelable("__superState", superState)
        }
        val presenterState = presenter.onSaveInstanceState()
        if (presenterState != null) {
            bundle.putParcelable("__presenterState", presenterState)
        }
        return bundle
    }

    final override fun onRestoreInstanceState(state: Parcelable?) {
        // A state that is not a Bundle goes straight to the superclass; the presenter receives
        // null when it saved nothing.
        if (state == null || state !is Bundle) {
            super.onRestoreInstanceState(state)
        } else {
            onRestoreInstanceState(state)
            presenter.onRestoreInstanceState(state.getBundle("__presenterState"))
            super.onRestoreInstanceState(state.getParcelable("__superState"))
        }
    }

    override fun onDetachedFromWindow() {
        presenter.onDetachedFromWindow()

        super.onDetachedFromWindow()
    }

    open fun onVisibleToWindow() {

    }

    open fun onInvisibleToWindow() {

    }

    open fun onGoneToWindow() {

    }

    fun setHandlerTag(handlerTag: Int) {
        presenter.handlerTag = handlerTag
    }

    open fun onSaveInstanceState(state: Bundle) {

    }

    open fun onRestoreInstanceState(state: Bundle) {

    }
}
