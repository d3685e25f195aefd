/*
 * Builds single-finger touchscreen MotionEvents from plain coordinates and feeds them to the
 * pan-zoom controller of the current browser session's GeckoSession. Each send method posts its
 * work to the UI thread, writes x and y (and pressure or scroll axes) into the shared one-element
 * pointerCoords array, builds an event with generateEvent, dispatches it, then recycles it. Touch
 * down records downTime, which is stamped on every event until the next down. Down ends hovering
 * before the touch starts and up resumes it afterwards. Until a session is set, events are built
 * and recycled but reach nothing.
 */
package com.bravebex.browser.wrappers

import android.content.Context
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.bravebex.browser.BrowserSession
import org.jetbrains.anko.runOnUiThread

class GeckoInputInteractionWrapperObject(
        private val context: Context,
        private val deviceId: Int = 0
) : AbstractGeckoInputInteractionWrapperObject() {
    /**
     * Null until setBrowserSession is called; while it is null, the safe calls skip every
     * dispatch.
     */
    private var browserSession: BrowserSession? = null
    /**
     * Uptime of the most recent touch down, passed as downTime to every generated event, hover and
     * scroll included; it is 0 before the first down.
     */
    private var downTime: Long = 0

    /**
     * One pointer with id 0, reused for every event; generateEvent passes a pointer count of 1, so
     * only index 0 is read.
     */
    private val pointerProperties = Array(1) {
        MotionEvent.PointerProperties().apply {
            id = 0
            toolType = MotionEvent.TOOL_TYPE_FINGER
        }
    }

    /**
     * Shared mutable state: each send method overwrites x and y before building its event, and any
     * pressure or axis value set here carries into every later event until it is changed again.
     */
    private val pointerCoords = Array(1) {
        MotionEvent.PointerCoords().apply {
            toolMajor = 2.0f
            toolMinor = 2.0f
            touchMajor = 2.0f
            touchMinor = 2.0f
        }
    }

    override fun setBrowserSession(browserSession: BrowserSession?) {
        this.browserSession = browserSession
    }

    /**
     * Only the event time is taken fresh. Meta state, button state, precisions, edge flags and
     * flags are all 0, so events differ only in action, timestamp and the current coords. The
     * caller must recycle the result.
     */
    private fun generateEvent(
            action: Int
    ): MotionEvent = MotionEvent.obtain(
            downTime,
            SystemClock.uptimeMillis(),
            action,
            1,
            pointerProperties,
            pointerCoords,
            0,
            0,
            0.0f,
            0.0f,
            deviceId,
            0,
            InputDevice.SOURCE_TOUCHSCREEN,
            0
    )

    override fun sendHoverEnterEvent(x: Float, y: Float) {
        context.runOnUiThread {
            pointerCoords[0].x = x
            pointerCoords[0].y = y

            val event = generateEvent(MotionEvent.ACTION_HOVER_ENTER)
            browserSession?.session?.panZoomController?.onMotionEvent(event)
            event.recycle()
        }
    }

    override fun sendMoveEvent(x: Float, y: Float, isDown: Boolean) {
        context.runOnUiThread {
            pointerCoords[0].x = x
            pointerCoords[0].y = y

            val event = generateEvent(if (isDown) {
                MotionEvent.ACTION_MOVE
            } else {
                MotionEvent.ACTION_HOVER_MOVE
            })
            // A move while pressed is a touch event, as down and up are.
            if (isDown) {
                browserSession?.session?.panZoomController?.onTouchEvent(event)
            } else {
                browserSession?.session?.panZoomController?.onMotionEvent(event)
            }
            event.recycle()
        }
    }

    override fun sendHoverExitEvent(x: Float, y: Float) {
        context.runOnUiThread {
            pointerCoords[0].x = x
            pointerCoords[0].y = y

            val event = generateEvent(MotionEvent.ACTION_HOVER_EXIT)
            browserSession?.session?.panZoomController?.onMotionEvent(event)
            event.recycle()
        }
    }

    override fun sendTouchDownEvent(x: Float, y: Float) {
        context.runOnUiThread {
            // Resetting downTime here ties this down, the moves that follow and the matching up
            // into one gesture.
            downTime = SystemClock.uptimeMillis()

            pointerCoords[0].x = x
            pointerCoords[0].y = y
            // This stays at 1.0 through later ACTION_MOVE events until sendTouchUpEvent sets it
            // back to 0.
            pointerCoords[0].pressure = 1.0f
            // End hovering before the touch starts
            var event = generateEvent(MotionEvent.ACTION_HOVER_EXIT)
            browserSession?.session?.panZoomController?.onMotionEvent(event)
            event.recycle()

            event = generateEvent(MotionEvent.ACTION_DOWN)
            browserSession?.session?.panZoomController?.onTouchEvent(event)
            event.recycle()
        }
    }

    override fun sendTouchUpEvent(x: Float, y: Float) {
        context.runOnUiThread {
            pointerCoords[0].x = x
            pointerCoords[0].y = y
            // Zero pressure also carries into the hover enter sent below and into later hover
            // moves.
            pointerCoords[0].pressure = 0.0f

            var event = generateEvent(MotionEvent.ACTION_UP)
            browserSession?.session?.panZoomController?.onTouchEvent(event)
            event.recycle()

            // Resume hovering after the touch ends
            event = generateEvent(MotionEvent.ACTION_HOVER_ENTER)
            browserSession?.session?.panZoomController?.onMotionEvent(event)
            event.recycle()
        }
    }

    override fun sendScrollEvent(scrollX: Float, scrollY: Float) {

        this.context.runOnUiThread {
            // The scroll deltas travel as axis values on the shared coords, at whatever x and y
            // the last call left there.
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, scrollX)
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scrollY)

            val event = generateEvent(MotionEvent.ACTION_SCROLL)
            browserSession?.session?.panZoomController?.onMotionEvent(event)
            event.recycle()

            // The axes are cleared after dispatch so that later move, hover or touch events do not
            // repeat the scroll.
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, 0.0f)
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 0.0f)
        }
    }
}
