package app.engine;

/**
 * Told the end of an in-app purchase: its result and the purchase.
 */
public interface PurchaseListener {
    void onPurchaseFinished(Object result, Object purchase) throws Throwable;
}
