/*
 * STAND-IN for the in-app billing service (see IabHelper): one bought product.
 */
package com.zenteren.timeorg.util;

public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * Built from sku and payload alone; the real class parses them from the store's purchase JSON.
     */
    public Purchase(String sku, String developerPayload)
    {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }
}
