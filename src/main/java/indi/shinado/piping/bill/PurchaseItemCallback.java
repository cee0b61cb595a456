/*
 * Reports purchase outcomes. Only onItemPurchased must be implemented; the other two default to
 * doing nothing.
 */
package indi.shinado.piping.bill;

public interface PurchaseItemCallback {
    void onItemPurchased(String sku);

    default void onPurchasesUpdated(PurchaseItem item) {
    }

    default void onPurchaseCancelled(PurchaseItem item, int code) {
    }
}
