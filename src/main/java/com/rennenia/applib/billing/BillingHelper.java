/*
 * Wraps Google Play in-app billing for up to three configured products: ad removal, premium and
 * promotional premium. The constructor checks Play Services once and stores the outcome in
 * billing_supported, which gates binding, unbinding and purchase launches. bindService builds the
 * billing helper and, once setup succeeds, queries the inventory for every non-empty SKU. The
 * inventory and purchase callbacks both funnel into onPurchaseStateChange, which writes the owned
 * flag into Settings and informs the optional listener. The host activity must forward results to
 * handleActivityResult, and should call bindService before purchases and unbindService when done.
 */
package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.applib.utils.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class BillingHelper {

	/**
	 * Request code attached to every purchase launch; the activity result carrying it has to be
	 * passed to handleActivityResult.
	 */
	private static final int RC_REQUEST = 10001;
	/**
	 * Counter key handed to Settings.countingTrigger when Play Services are missing, disabled or
	 * outdated.
	 */
	public static String BILLING_NOT_SUPPORTED_TRIGGER = "billing_trigger";
	
    private boolean debug = false;

	private ArrayList<String> additionalSkuList;
	private IabHelper iabHelper;
	private Context context;
	
	final private String TAG = "BillingHelper";
	private String skuRemoveAds;
	private String skuPremiumVersion;
	private String skuPremiumVersionPromo;
	private String publicKey;
	/**
	 * Becomes true only in a successful setup callback; every use of iabHelper other than setup
	 * checks it first.
	 */
	protected boolean isSetup;
	private BillingListener listener;

	private boolean billing_supported = false;
	/**
	 * Kept from the last availability check so showBillingNotSupported can pick the prompt without
	 * querying again.
	 */
	private int result_code;
	
	public BillingHelper(Context context, BillingConfig conf) {
		this(context, conf, null);
	}
	
	/**
	 * The listener may be null, since every listener call checks for it; the context must be an
	 * Activity for purchases and Play prompts because it is cast.
	 */
	public BillingHelper(Context context, BillingConfig conf, BillingListener listener){
		this.context = context;
		this.skuRemoveAds = conf.getAdBlockSKU();
		this.skuPremiumVersion = conf.getPremiumVersionSKU();
		this.skuPremiumVersionPromo = conf.getPremiumVersionPromoSKU();
		this.publicKey = conf.getPublicKey();		
		this.listener = listener;
        Log.d("AppLibBilling", "skuPremiumVersion: " + skuPremiumVersion);
        // Runs the availability check now so later calls can rely on billing_supported; a null
        // context leaves billing disabled.
        isBillingSupported();		

        if(!billing_supported){ 
        	if(debug) Log.d(TAG,"Billing not supported!");        	
        }
	}
    public void bindService() {
    
        if(!billing_supported){ 
        	if(debug) Log.d(TAG,"Billing not supported!");        	
        }else{
	    	try{ 	
	    		
	    		if(debug) Log.d(TAG,"initGooglePlayBillingService()"); 
				// Setup is asynchronous, so isSetup stays false and purchases do nothing until the
				// callback below runs.
				iabHelper = new IabHelper(context, publicKey);        		
		        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {		

					@Override
		            public void onIabSetupFinished(IabResult result)
		            {
		                if (!result.isSuccess())
		                {
		                	if(debug) Log.d(TAG,"Problem setting up In-app Billing: " + result);
		                	isSetup = false;
		                }
		                else 
		                {
		                	isSetup = true;
		                	// Rebuilt on each successful setup and holds only non-empty SKUs; with
		                	// only a premium SKU configured it holds one entry.
		                	additionalSkuList = new ArrayList<String>();
		                	if(skuRemoveAds!=null && !skuRemoveAds.isEmpty()){
		                		additionalSkuList.add(skuRemoveAds);
		                	}
		                	if(skuPremiumVersion!=null && !skuPremiumVersion.isEmpty()){
		                		additionalSkuList.add(skuPremiumVersion);
		                		Log.d("AppLibBilling", "Adding premium to sku list");
		                	}
		                	if(skuPremiumVersionPromo!=null && !skuPremiumVersionPromo.isEmpty()){
		                		additionalSkuList.add(skuPremiumVersionPromo);
		                		Log.d("AppLibBilling", "Adding premium to sku list");
		                	}
		                	
			                try {		               
			                	// If this throws, setup still counts as done but no inventory
			                	// callback arrives, so the listener never gets
			                	// onFinishSynchronousConnection.
			                	iabHelper.queryInventoryAsync(true, additionalSkuList, queryInventoryFinishedListener);
							} catch (Exception ex) {		
				                Log.d("AppLibBilling", "Query inventory failed: "+ex.toString());
				                if(debug) Log.d(TAG,"Sth's null - query Inventory failed");
							}		                	
							
		                }
		            }
		        });   				
			} catch (Exception exc) { 	 
				isSetup = false;
				exc.printStackTrace();
			}
        }
    }

    public void unbindService() {
        
        if(!billing_supported){ 
        	if(debug) Log.d(TAG,"Billing not supported!");        	
        }else{
        	try{
				// Disposes only a helper that finished setup; the reference is cleared either way,
				// so a later purchase asks the listener to reconnect.
				if (iabHelper != null && isSetup) iabHelper.dispose();
	    		iabHelper = null;       	

        	 }catch (Exception Ex){
        		 Ex.printStackTrace();
        	 }
    	}
    }
    
	public void launchPurchaseFlowAdBlock(){
		launchPurchaseFlow(skuRemoveAds);
	}

	public void launchPurchaseFlowPremiumVersion(){
		launchPurchaseFlow(skuPremiumVersion);
	}
	
	public void launchPurchaseFlowPremiumPromoVersion(){
		launchPurchaseFlow(skuPremiumVersionPromo);
	}
	
	/**
	 * Unsupported billing shows a Play prompt, a missing helper asks the listener to reconnect,
	 * and a helper still setting up ignores the request.
	 */
	private void launchPurchaseFlow(String sku) {		
		if(!billing_supported){ 
			 if(debug) Log.d(TAG,"Billing not supported!");     
			 showBillingNotSupported();
	        }else{
					if (iabHelper == null){
						if (listener != null) {
							listener.onRequestSynchronousConnection();
						}
					}else{
						try{
							if (isSetup){		
					             iabHelper.launchPurchaseFlow((Activity) context, sku, RC_REQUEST, purchaseProductFinishedListener, "kjghuig");
							}
						}catch (Exception Ex) { }
					}
	        }				
	}
	
	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
         
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            // A failed query only logs; the listener is not notified.
            if ((result == null) || result.isFailure() || (inv == null))
            {            	
                if(debug)Log.d(TAG, "query inventory failed"+ (result != null ? result.getMessage() : ""));
            }
            else { 
            	// Each configured SKU is written even when not owned, so a product missing from
            	// the inventory clears its Settings flag.
            	try { 
            			obtainPurchaseState(skuRemoveAds, inv);
            			obtainPurchaseState(skuPremiumVersion, inv);
            			obtainPurchaseState(skuPremiumVersionPromo, inv);
            		}catch (Exception Ex){ } 
            	// Kept in its own try so an error while storing purchase states does not stop the
            	// SKU details from being delivered.
            	try {	
            			obtainSkuDetails(skuRemoveAds, inv);
            			obtainSkuDetails(skuPremiumVersion, inv);
            			obtainSkuDetails(skuPremiumVersionPromo, inv);
            		} catch (Exception Ex) { }
            		
                    if (listener != null) {
                        // Always true here, because failed queries took the branch above.
                        listener.onFinishSynchronousConnection(result.isSuccess());
                    }
                }
	        }
	    
	    };	
	    
	   
	    private IabHelper.OnIabPurchaseFinishedListener purchaseProductFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	            {
	                @Override
	                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	                {
	                    if ((result == null) || result.isFailure() || (purchase == null))
	                    {
	                        // failed purchases are not reported here
	                    }
	                    else {
	                            // Only a purchase whose state equals 0 is stored as owned.
	                            onPurchaseStateChange( purchase.getSku(), (purchase.getPurchaseState()==0));
	                    }
	                }
	            };

	         


    /**
     * Skips unconfigured products, so an empty SKU never triggers a Settings write or a listener
     * call.
     */
    private void obtainPurchaseState(String sku, Inventory inv) {
        if ((sku==null || sku.isEmpty()) || (inv==null)) return;
        Purchase purchase = inv.getPurchase(sku);             
        onPurchaseStateChange(sku, ((purchase!=null) && (purchase.getPurchaseState()==0)));    
    }
    
    private void obtainSkuDetails(String sku, Inventory inv) {
        if ((sku==null || sku.isEmpty()) || (inv==null)) return;
        SkuDetails skuDetails = inv.getSkuDetails(sku);
        if( (skuDetails!=null) && (listener != null) ){
        	listener.onObtainedSkuDetails(skuDetails);
        }  
    }    
    
    /**
     * The if-else chain stores only the first matching flag, so a SKU configured as both premium
     * and promo updates only the premium setting. An unknown SKU changes no setting but still
     * reaches the listener.
     */
    private void onPurchaseStateChange(String sku, boolean puchased) {
        if (sku==null || sku.isEmpty()) {return;}
        if(context!=null){
	        if (sku.equals(skuRemoveAds)) {
	            Settings.setAdBlocked(context, puchased);
	        } else if (sku.equals(skuPremiumVersion)) { 
	            Settings.setPremiumVersion(context, puchased);
	        }else if (sku.equals(skuPremiumVersionPromo)) { 
	            Settings.setPremiumVersionPromo(context, puchased);
	        }
        }
        if (listener != null) {
            listener.onPurchaseStateChange(sku, puchased);
        }
    }

    /**
     * True only when a set-up helper consumed the result; otherwise, or on an exception, false
     * tells the caller to handle it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { 
    	boolean result = false;
    	try {
			if (iabHelper != null && isSetup && iabHelper.handleActivityResult(requestCode, resultCode, data)) 
				result = true;
    	}  catch (Exception Ex) { result = false; }
    	return result;        
    }    
    
    public void flagEndAsync(){
    	if (iabHelper!=null && isSetup) iabHelper.flagEndAsync();
    }
    
    /**
     * Public, so calling it again overwrites both billing_supported and result_code. When a
     * fixable failure (missing, disabled, outdated) counts up to the trigger of 3, a non-forced
     * Play prompt is shown; any other failure code only disables billing.
     */
    public boolean isBillingSupported(){
    	if (context == null) {
    		billing_supported = false;
    		return false;
    	}else{
    		result_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    		if(result_code == ConnectionResult.SUCCESS){
    			billing_supported = true;
    			return true;
    		}else{
    			if(result_code == ConnectionResult.SERVICE_MISSING|| result_code ==ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED||
    					result_code ==ConnectionResult.SERVICE_DISABLED){  
    				if(Settings.countingTrigger(context, BILLING_NOT_SUPPORTED_TRIGGER, 3)){
		    			Settings.updatePlay((Activity)context, false);
    				}
    			}
    			billing_supported = false;
    			return false;
    		}
    	}
    }
    
	private void showBillingNotSupported(){
		// Unlike the counted prompt during the check, a purchase attempt shows the prompt with
		// true on each try, and only for the same three codes.
		if(result_code == ConnectionResult.SERVICE_MISSING|| result_code ==ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED||
				result_code ==ConnectionResult.SERVICE_DISABLED)
			Settings.updatePlay((Activity)context, true);
	}    

	/**
	 * onRequestSynchronousConnection fires when a purchase is attempted with no helper;
	 * onFinishSynchronousConnection fires after the inventory has been processed.
	 */
	public static interface BillingListener {
	    public void onFinishSynchronousConnection(boolean response);
	    public void onObtainedSkuDetails(SkuDetails sku);
	    public void onPurchaseStateChange(String sku, boolean puchased);
	    public void onRequestSynchronousConnection();


	}

	/**
	 * Affects only the messages tagged with TAG; those tagged AppLibBilling are logged regardless.
	 */
	public void setDebug(boolean set){ 
		debug = set;
	}
}
