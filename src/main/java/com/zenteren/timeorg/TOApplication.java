/*
 * Keeps the single Application instance reachable through a static field, runs the in-app purchase
 * and restore flows, and stores the resulting feature unlocks as boolean flags in the
 * "TimeOrgPreferences" shared preferences. StartPurchaseFeature records the calling context and
 * activity, builds a new IabHelper and starts its asynchronous setup. The setup listener then uses
 * mFeature to launch a purchase for one SKU or an inventory query. Each completion listener checks
 * the result, writes the matching flag, closes the helper and clears inBuyAction. The
 * isXxxAvailable methods read those flags, and the premium flag also unlocks backup and export;
 * callers can poll inBuyAction, resultBuyAction and lastPurchaseError to follow a running flow.
 */
package com.zenteren.timeorg;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import com.zenteren.timeorg.util.IabBroadcastReceiver;
import com.zenteren.timeorg.util.IabHelper;
import com.zenteren.timeorg.util.IabResult;
import com.zenteren.timeorg.util.Inventory;
import com.zenteren.timeorg.util.Purchase;

public class TOApplication extends Application implements IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * Assigned in onCreate, so it stays null until the platform has created the application
	 * object.
	 */
	public static TOApplication gMainApp = null;    

	boolean RestartFromSettings = false;
	
    /**
     * Set on the failure paths; an empty string marks a purchase result that failed or came back
     * without a Purchase, as opposed to a verification or SKU mismatch.
     */
    public String lastPurchaseError;
    /**
     * True from StartPurchaseFeature until a completion listener or a failed launch clears it;
     * callers can poll it to tell whether a flow is still running.
     */
    public Boolean inBuyAction = false;
    /**
     * Reset to false at the start of every flow and set true only after a matching SKU purchase or
     * a successful inventory query.
     */
    public Boolean resultBuyAction = false;
    
    /**
     * Registered only after helper setup succeeds and unregistered in CloseHelper, so it lives
     * only as long as a single flow.
     */
    IabBroadcastReceiver mBroadcastReceiver = null;
    
    /**
     * SKU identifiers passed to launchPurchaseFlow and checked against purchase.getSku() and the
     * restored inventory.
     */
    static final String TO_PREMIUM  = "premium";
    static final String TO_BACKUP   = "backup";
    static final String TO_EXPORT   = "export";
    
    /**
     * Written by StartPurchaseFeature and read once by the setup listener to choose which step
     * runs next.
     */
    private String mFeature;
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	gMainApp = this;
    }
    
    public boolean isFullVersionAvailable(Context inContext)
    {
    	// A missing key yields false, so a fresh install reports no full version until a purchase
    	// or restore writes the flag.
    	SharedPreferences settings = inContext.getSharedPreferences("TimeOrgPreferences", 0);
    	boolean fullVersionAvailable = settings.getBoolean("com.zenteren.timeorg.noads", false);
    	
    	return fullVersionAvailable;
    }

    /**
     * The premium flag is checked first; for example, with only "noads" set this returns true even
     * though "exportsupport" was never written.
     */
    public boolean isExportAvailable(Context inContext)
    {
    	SharedPreferences settings = inContext.getSharedPreferences("TimeOrgPreferences", 0);
    	boolean featureAvailable = settings.getBoolean("com.zenteren.timeorg.noads", false);
    	if(!featureAvailable)
    	{
    		featureAvailable = settings.getBoolean("com.zenteren.timeorg.exportsupport", false);
    	}
    	return featureAvailable;
    }
  
    public boolean isBackupAvailable(Context inContext)
    {
    	SharedPreferences settings = inContext.getSharedPreferences("TimeOrgPreferences", 0);
    	boolean featureAvailable = settings.getBoolean("com.zenteren.timeorg.noads", false); 
    	if(!featureAvailable)
    	{
    		featureAvailable = settings.getBoolean("com.zenteren.timeorg.backupsupport", false);
    	}
    	return featureAvailable;
    }
    
    /**
     * Both are kept from StartPurchaseFeature until the next call; the activity hosts the purchase
     * flow and the toasts, while the context supplies the preferences and the device ID.
     */
    private TOMainActivity mMainActivity = null;
	private Context mPurchaseContext = null;

    /**
     * The flow is asynchronous: this only resets the status fields and starts helper setup, and
     * the outcome arrives later through the listeners below.
     */
    public void StartPurchaseFeature(Context inContext, String inFeature, TOMainActivity inMainActivity)
    {
    	inBuyAction = true;
    	resultBuyAction = false;
    	mMainActivity = inMainActivity;
  	mPurchaseContext = inContext;
  	
        mFeature = inFeature;
        SetupBuyHelper();
    }
    
    /**
     * Nulls each reference after releasing it, so repeated calls do nothing; every terminal path
     * calls it, which leaves mHelper null once a flow has ended.
     */
    private void CloseHelper()
    {
    	if(mBroadcastReceiver != null)
    	{
    		unregisterReceiver(mBroadcastReceiver);
    		mBroadcastReceiver = null;
    	}
    	   
        if (mHelper != null) 
        {
        	mHelper.disposeWhenFinished();
        	mHelper = null;
        }
  }

    // The helper object
    public IabHelper mHelper;

    /**
     * Handed to every IabHelper built in SetupBuyHelper.
     */
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
    // Developer payload sent with the current purchase
    String mPayload = "";
    
    // Request codes for the purchase flow
    static final int RC_REQUEST_PREMIUM = 10001;
    /**
     * One request code per SKU, passed to launchPurchaseFlow together with mMainActivity.
     */
    static final int RC_REQUEST_BACKUP = 10002;
    static final int RC_REQUEST_EXPORT = 10003;

    /**
     * A fresh helper is built for every flow because CloseHelper disposes of the previous one; the
     * setup result arrives in mSetupfinishListener.
     */
    private void SetupBuyHelper()
    {
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.startSetup(mSetupfinishListener);
    }
    
    /**
     * Returns false when the helper is already gone or another asynchronous operation is running;
     * the setup listener then clears inBuyAction and resultBuyAction itself.
     */
    private Boolean FinishBuyFullVersion()
    {
    	if (mHelper == null) return false;

    	String payload = "";
		// The device's ANDROID_ID becomes the developer payload and is kept in mPayload, so
		// verifyDeveloperPayLoad can later require the returned purchase to carry this same value.
		payload = Settings.Secure.getString(mPurchaseContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
   
        mPayload = payload;
        
    	try
        {
    		mHelper.launchPurchaseFlow(mMainActivity, TO_PREMIUM, RC_REQUEST_PREMIUM, mPremiumPurchaseFinishedListener, payload);
        }
        catch(IabHelper.IabAsyncInProgressException e)
        {
        	lastPurchaseError = "Error launching purchase flow. Another operation is in progress.";
        	// Disposing of the helper here ends the flow, since no purchase listener will ever be
        	// called for it.
        	CloseHelper();
        	return false;
        }
    	
    	return true;
    }
    
    /**
     * Same steps as FinishBuyFullVersion, but for the backup SKU, its own request code and
     * mBackupPurchaseFinishedListener.
     */
    private Boolean FinishBuyBackupFeature()
    {
    	if (mHelper == null) return false;

    	String payload = "";
		payload = Settings.Secure.getString(mPurchaseContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );

        mPayload = payload;
        
    	try
        {
            mHelper.launchPurchaseFlow(mMainActivity, TO_BACKUP, RC_REQUEST_BACKUP, mBackupPurchaseFinishedListener, payload);
        }
        catch(IabHelper.IabAsyncInProgressException e)
        {
        	lastPurchaseError = "Error launching purchase flow. Another operation is in progress.";
        	CloseHelper();
        	return false;
        }
    	
    	return true;
    }
    
    /**
     * Same steps again for the export SKU, answered by mExportPurchaseFinishedListener.
     */
    private Boolean FinishBuyExportFeature()
    {
    	if (mHelper == null) return false;
    	
    	String payload = "";
		payload = Settings.Secure.getString(mPurchaseContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
   
        mPayload = payload;
        
    	try
        {
            mHelper.launchPurchaseFlow(mMainActivity, TO_EXPORT, RC_REQUEST_EXPORT, mExportPurchaseFinishedListener, payload);
        }
        catch(IabHelper.IabAsyncInProgressException e)
        {
        	lastPurchaseError = "Error launching purchase flow. Another operation is in progress.";
        	
        	CloseHelper();
        	return false;
        }
    	
    	return true;
    }

    @Override
    public void receivedBroadcast() 
    {
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayLoad(Purchase p)
    {
    	// A purchase passes only when its payload is non-null and exactly equals mPayload, the
    	// device ID captured when this flow was launched.
    	String payload = p.getDeveloperPayload();
        
        // Check if payload has been changed since beginning of purchase
        // so that message cannot be replayed.
        if(payload == null) return false;
        
        if(payload.equals(mPayload) == false)
        {
        	return false;
        }
        
        return true;
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPremiumPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
       @Override
       public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
       {
            // Each exit path closes the helper before clearing inBuyAction, so a caller that sees
            // the flow end finds no helper or receiver left behind.
            if (result.isFailure() || purchase == null) 
            {
            	CloseHelper();
            	lastPurchaseError = "";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
           
            if(verifyDeveloperPayLoad(purchase) == false)
            {
            	CloseHelper();
            	lastPurchaseError = "Error purchasing: Wrong verification code.";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
            
            // On an SKU mismatch resultBuyAction keeps the false value set at the start, nothing
            // is stored, and the code still falls through to close the helper and end the flow.
            if(purchase.getSku().equals(TO_PREMIUM))
            {
            	resultBuyAction = true;
            }
            else
            {
            	lastPurchaseError = "Error purchasing: Wrong purchase data.";
            }
           
            if(resultBuyAction == true)
            {
              	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                // commit writes synchronously, so the flag is already stored before inBuyAction
                // turns false and a polling caller rereads it.
                editor.putBoolean("com.zenteren.timeorg.noads", true);
                editor.commit();
            } 
          
            CloseHelper();
            if(resultBuyAction == true)
            {
            	Toast.makeText(mMainActivity, getResources().getString(R.string.thankyou), Toast.LENGTH_SHORT).show();
            }
            inBuyAction = false;
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mBackupPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
       @Override
       public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
       {
            // Same steps as the premium listener, except that a match unlocks only
            // "backupsupport".
            if (result.isFailure() || purchase == null) 
            {
            	CloseHelper();
            	lastPurchaseError = "";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
           
            if(verifyDeveloperPayLoad(purchase) == false)
            {
            	CloseHelper();
            	lastPurchaseError = "Error purchasing: Wrong verification code.";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
            
            if(purchase.getSku().equals(TO_BACKUP))
            {
            	resultBuyAction = true;
            }
            else
            {
            	lastPurchaseError = "Error purchasing: Wrong purchase data.";
            }
           
            if(resultBuyAction == true)
            {
              	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("com.zenteren.timeorg.backupsupport", true);
                editor.commit();   
            } 
           
            CloseHelper();
            if(resultBuyAction == true)
            {
                Toast.makeText(mMainActivity, getResources().getString(R.string.thankyou_backup), Toast.LENGTH_SHORT).show();
            }
            inBuyAction = false;
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mExportPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
       @Override
       public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
       {
            // Same steps again, but a match unlocks only "exportsupport".
            if (result.isFailure() || purchase == null) 
            {
            	CloseHelper();
            	lastPurchaseError = "";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
           
            if(verifyDeveloperPayLoad(purchase) == false)
            {
            	CloseHelper();
            	lastPurchaseError = "Error purchasing: Wrong verification code.";
            	resultBuyAction = false;
            	inBuyAction = false;
            	return;
            }
            
            if(purchase.getSku().equals(TO_EXPORT))
            {
            	resultBuyAction = true;
            }
            else
            {
            	lastPurchaseError = "Error purchasing: Wrong purchase data.";
            }
           
            if(resultBuyAction == true)
            {
              	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("com.zenteren.timeorg.exportsupport", true);
                editor.commit();
            } 
           
            CloseHelper();
            
            if(resultBuyAction == true)
            {
                Toast.makeText(mMainActivity, getResources().getString(R.string.thankyou_export), Toast.LENGTH_SHORT).show();
            }
            inBuyAction = false;
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // Restores earlier purchases by asking the helper for the owned items.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            if (result.isFailure()) 
            {
            	lastPurchaseError = "Error asking purchase items. Please try again later.";
            	resultBuyAction = false;
            } 
            else 
            {
                // Flags are only ever set, never cleared: with an inventory holding only the
                // backup SKU, "backupsupport" becomes true and the other two flags keep their
                // stored values.
                if(inventory.hasPurchase(TO_PREMIUM))
                {
                	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                    SharedPreferences.Editor editor = settings.edit();
                	editor.putBoolean("com.zenteren.timeorg.noads", true);
                    editor.commit();
                }
                if(inventory.hasPurchase(TO_BACKUP))
                {
                	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                    SharedPreferences.Editor editor = settings.edit();
                	editor.putBoolean("com.zenteren.timeorg.backupsupport", true);
                    editor.commit();
                }
                if(inventory.hasPurchase(TO_EXPORT))
                {
                	SharedPreferences settings = mPurchaseContext.getSharedPreferences("TimeOrgPreferences", 0);
                    SharedPreferences.Editor editor = settings.edit();
                	editor.putBoolean("com.zenteren.timeorg.exportsupport", true);
                    editor.commit();
                }
                
                // Counts as success even when nothing is owned, so the restore toast is shown for
                // an empty inventory too.
                resultBuyAction = true;
            }

            CloseHelper();
            
            if(resultBuyAction == true)
            {
                Toast.makeText(mMainActivity, getResources().getString(R.string.restore_done), Toast.LENGTH_SHORT).show();
            }
            inBuyAction = false;
        }
    };
  
    
    /**
     * Returns false when the helper is gone or busy, and the caller then clears the status fields.
     */
    private Boolean FinishRestoreAction()
    {
    	if (mHelper == null) return false;

        try
        {
        	mHelper.queryInventoryAsync(mReceivedInventoryListener);
        }
        catch(IabHelper.IabAsyncInProgressException e)
        {
        	lastPurchaseError = "Error launching purchase flow. Another operation is in progress.";
        	CloseHelper();
        	return false;
        }
        
    	return true;
    }
  
    IabHelper.OnIabSetupFinishedListener mSetupfinishListener = new IabHelper.OnIabSetupFinishedListener() 
    {
		// Runs once per flow after SetupBuyHelper's asynchronous setup completes.
		public void onIabSetupFinished(IabResult result) 
		{
		   if (result.isSuccess()) 
		   {
              // Listen for purchase updates once the helper is set up
              mBroadcastReceiver = new IabBroadcastReceiver(TOApplication.this);
              IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
              registerReceiver(mBroadcastReceiver, broadcastFilter);
			  // mFeature is checked against four literals; if it matches none of them, nothing is
			  // launched and inBuyAction stays true.
			  if(mFeature == "noads")
		      {
				  if(FinishBuyFullVersion() == false)
				  {
					  resultBuyAction = false;
					  inBuyAction = false;
				  }
		      }
		      else
		      if(mFeature == "backupsupport")
		      {
				  if(FinishBuyBackupFeature() == false)
				  {
					  resultBuyAction = false;
					  inBuyAction = false;
				  }
		      }
		      else
		      if(mFeature == "exportsupport")
		      {
				  if(FinishBuyExportFeature() == false)
				  {
					  resultBuyAction = false;
					  inBuyAction = false;
				  }
		      }
		      else
		      if(mFeature == "restore")
		      {
				  if(FinishRestoreAction() == false)
				  {
					  resultBuyAction = false;
					  inBuyAction = false;
				  }
		      }
		   }
		   else
		   {
           	  // A failed setup closes the helper, which unregisters no receiver because none was
           	  // registered, and puts the helper's message into lastPurchaseError.
           	  CloseHelper();
           	  lastPurchaseError = "Error: "+result.getMessage();
           	  resultBuyAction = false;
           	  inBuyAction = false;
           }
		}   
    };
}
