// Stand-in for Google Play Billing: the app's SKUs with prices; a purchase is paid only for a sku a test marked paid.
package com.ss.berris.billingstub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PlayStore {
    public static final int USER_CANCELED = 1;

    private static final Map<String, String[]> SKUS = new HashMap<>();
    private static final Set<String> PAID = new HashSet<>();
    private static int orders = 0;

    static {
        add("premium_single", "inapp", "$0.99");
        add("premium_vip", "inapp", "$4.99");
        add("premium_vip_discount", "inapp", "$2.99");
        add("premium_vip_original", "inapp", "$9.99");
        add("premium_monthly", "subs", "$1.99");
    }

    private PlayStore() {
    }

    private static void add(String sku, String type, String price) {
        SKUS.put(sku, new String[]{type, price});
    }

    /** Tests only: the next purchases of this sku are paid. */
    public static synchronized void markPaid(String sku) {
        PAID.add(sku);
    }

    /** Tests only: every purchase ends unpaid again. */
    public static synchronized void reset() {
        PAID.clear();
    }

    /** The price of a listed sku of that type ("inapp" or "subs"), or null. */
    public static String price(String sku, String type) {
        String[] s = SKUS.get(sku);
        return s != null && s[0].equals(type) ? s[1] : null;
    }

    /** The price of a listed sku, or null. */
    public static String price(String sku) {
        String[] s = SKUS.get(sku);
        return s == null ? null : s[1];
    }

    /** The order id of a paid purchase, or null when the purchase ended unpaid. */
    public static synchronized String purchase(String sku) {
        // No purchase screen is shown: the result depends only on markPaid, whereas Play Billing
        // asks the user to pay.
        if (!SKUS.containsKey(sku) || !PAID.contains(sku)) return null;
        return "GPA.3300-0000-0000-" + (10000 + ++orders);
    }
}
