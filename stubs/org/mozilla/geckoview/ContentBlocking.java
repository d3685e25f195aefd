// Stand-in for GeckoView (not served by any registry here): reports of content the engine blocked.
package org.mozilla.geckoview;

public class ContentBlocking {
    public static class BlockEvent {
        public final String uri;
        public final int categories;

        public BlockEvent(String uri, int categories) {
            this.uri = uri;
            this.categories = categories;
        }
    }

    public interface Delegate {
        void onContentBlocked(GeckoSession session, BlockEvent event);
    }
}
