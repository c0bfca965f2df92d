package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** Results of a store: the product list and the end of each purchase. */
interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
