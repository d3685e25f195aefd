// Stand-in for GeckoView (not served by any registry here): an answer to a load or popup request.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
