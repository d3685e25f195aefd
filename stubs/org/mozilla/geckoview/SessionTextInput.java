// Stand-in for GeckoView (not served by any registry here): text typed into the session's focused input.
package org.mozilla.geckoview;

import android.view.KeyEvent;

public final class SessionTextInput {
    private final GeckoSession session;
    private final StringBuilder text = new StringBuilder();
    private GeckoSession.TextInputDelegate delegate;

    SessionTextInput(GeckoSession session) {
        this.session = session;
    }

    public void setDelegate(GeckoSession.TextInputDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * keyCode and repeatCount are ignored and no key reaches a page; only the event's characters
     * are appended.
     */
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        String characters = event.getCharacters();
        if (characters == null) {
            return false;
        }
        text.append(characters);
        if (delegate != null) {
            delegate.updateSelection(session, text.length(), text.length(), -1, -1);
        }
        return true;
    }
}
