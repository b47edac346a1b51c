/*
 * STAND-IN for the in-app billing service (see IabHelper): the outcome of a billing call.
 */
package com.zenteren.timeorg.util;

public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // The message is kept as given; the real class appends the response description to it.
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String getMessage()
    {
        return mMessage;
    }
}
