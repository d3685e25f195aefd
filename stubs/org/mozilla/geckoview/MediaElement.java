// Stand-in for GeckoView (not served by any registry here): a media element of a page.
package org.mozilla.geckoview;

public class MediaElement {
}
