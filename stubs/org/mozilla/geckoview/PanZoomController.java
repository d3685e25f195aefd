// Stand-in for GeckoView (not served by any registry here): takes a session's touch and motion input and keeps the latest copies.
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class PanZoomController {
    private static final int KEPT_EVENTS = 32;
    private final GeckoSession session;
    private final ArrayDeque<MotionEvent> received = new ArrayDeque<>();

    PanZoomController(GeckoSession session) {
        this.session = session;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return receive(event);
    }

    // Hover and scroll events only; touches go through onTouchEvent.
    public boolean onMotionEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_SCROLL:
                return receive(event);
            default:
                return false;
        }
    }

    public List<MotionEvent> getReceivedEvents() {
        return new ArrayList<>(received);
    }

    private boolean receive(MotionEvent event) {
        // Callers recycle their events, so a copy is kept.
        received.addLast(MotionEvent.obtain(event));
        if (received.size() > KEPT_EVENTS) {
            received.removeFirst().recycle();
        }
        return session.isOpen() && session.isActive();
    }
}
