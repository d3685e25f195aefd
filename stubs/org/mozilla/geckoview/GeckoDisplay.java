// Stand-in for GeckoView (not served by any registry here): the surface a session draws on; it renders nothing.
package org.mozilla.geckoview;

import android.view.Surface;

public class GeckoDisplay {
    private Surface surface;
    private int width;
    private int height;

    public void surfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }
}
