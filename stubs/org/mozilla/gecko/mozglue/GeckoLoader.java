// Stand-in for GeckoView's GeckoLoader (not served by any registry here): holds the folder the Gecko libraries load from.
package org.mozilla.gecko.mozglue;

public final class GeckoLoader {
    public static String customLibraryPath;
}
