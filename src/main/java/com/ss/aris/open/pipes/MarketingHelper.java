/*
 * decrypt hands back exactly the argument it was given, null included.
 */
package com.ss.aris.open.pipes;

public class MarketingHelper {

    public static String decrypt(String raw) {
        // The referrer encryption scheme is unknown, so the text is returned unchanged.
        return raw;
    }
}
