// Stand-in for Google Play in-app billing (Inventory of the IabHelper billing helper): not the real
// library. Only the members the app calls are here.
package billing;

/**
 * The items the user owns. The stand-in's inventory holds no purchase.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
