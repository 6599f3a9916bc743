// Stand-in for Google Play in-app billing (Purchase of the IabHelper billing helper): not the real
// library. Only the members the app calls are here.
package billing;

/**
 * A bought item. The stand-in never makes one (its purchase flow ends cancelled).
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
