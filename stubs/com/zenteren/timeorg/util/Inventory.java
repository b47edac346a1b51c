/*
 * STAND-IN for the in-app billing service (see IabHelper): the products the user owns.
 */
package com.zenteren.timeorg.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase p)
    {
        mPurchases.put(p.getSku(), p);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchases.containsKey(sku);
    }
}
