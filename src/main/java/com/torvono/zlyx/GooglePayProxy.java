/*
 * Wraps a Play Billing client for one activity and reports purchases back through a
 * GooglePay2Unity callback. The constructor builds the client and starts an asynchronous
 * connection; recharge then queries product details, caches them and launches the purchase flow
 * for the requested product. Results arrive in mPurchasesUpdatedListener, which hands each
 * purchase to the callback, reports its price from the cache that recharge filled, then consumes
 * it or re-queries subscriptions. onReQueryPurchaess replays purchases the user already owns
 * through the same callback.
 */
package com.torvono.zlyx;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GooglePayProxy {


    /**
     * Receives every purchase and price event; the listener calls it directly, so it must be set
     * before any purchase result arrives.
     */
    GooglePay2Unity gp2u;

    String TAG = "UNITY_GOOGLE_PAY";
    BillingClient mBillingClient;
    Activity mActivityRef;
    
    /**
     * In-app product details cached by recharge, at most one entry per SKU; PayFinish reads prices
     * from here.
     */
    List<SkuDetails> skudList;
    /**
     * Only the latest non-INAPP detail seen is kept, and the listener compares against it to
     * decide between consuming and re-querying.
     */
    SkuDetails subsSkuDetails;
    /**
     * The connection started here completes asynchronously, so a recharge call made right after
     * construction can find the client not ready and be dropped.
     */
    public GooglePayProxy(Activity activity,GooglePay2Unity _gp2u) {
        mActivityRef = activity;
        gp2u = _gp2u;
        init();
    }

    /**
     * Calling this again replaces the client and empties the price cache, so purchases arriving
     * afterwards report no price until recharge runs again.
     */
    public void init() {
        mBillingClient = BillingClient.newBuilder(mActivityRef).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();
        skudList =  new ArrayList<SkuDetails>();
        ConnectionGoogle();
    }

    /**
     * Only starts a connection when the client is not ready, and the setup result is only logged;
     * nothing here retries, recharge calls this again when it finds the client unready.
     */
    public void ConnectionGoogle() {
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult bR) {
                    if (bR != null) {
                        if(bR.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            Log.i(TAG, "onBillingSetupFinished==ok");
                        }else{
                            Log.w(TAG, "onBillingSetupFinished--error==" + bR.getDebugMessage() + "====" + bR.getResponseCode());
                        }
                    }
                    else{
                        Log.w(TAG, "billingResult ==== null");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected");
                    Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.w(TAG, "mBillingClient.isReady()  false");
        }
    }

    /**
     * Replaces an entry with the same SKU or appends; for example, adding new details for b to [a,
     * b] overwrites index 1 instead of growing the list.
     */
    private void skudListAdd(List<SkuDetails> list ,SkuDetails skuItem){
        for (int i = 0; i < list.size() ; i++)
        {
            if(list.get(i).getSku().equals(skuItem.getSku())){
                list.set(i,skuItem);
                return;
            }
        }
         list.add(skuItem)  ;
    }

    /**
     * If the client is not ready the request is not queued, it only triggers a reconnect, so the
     * caller must call again; uID and gameOrderId travel with the purchase as account and profile
     * ids.
     */
    public void recharge(final String shopId,String uID,String gameOrderId,Boolean isInApp) {
        if (mBillingClient.isReady()) {

            List<String> skuList = new ArrayList<>();

            skuList.add(shopId);
            // This fixed second SKU is always queried too, so its details get cached even when it
            // is not the product being bought.
            skuList.add("gas");
            String skuType;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
           if(isInApp){
               skuType = BillingClient.SkuType.INAPP;
            params.setSkusList(skuList).setType(skuType);
           }
            else{
                skuType = BillingClient.SkuType.SUBS;
               params.setSkusList(skuList).setType(skuType);
           }
            // Runs asynchronously; every returned detail updates the caches, but only the one
            // whose SKU equals shopId starts a purchase flow.
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {

                                    if(skuDetails.getType().equals(BillingClient.SkuType.INAPP)){
                                        Log.i(TAG, "BillingClient.SkuType.INAPP " + skuDetails.getSku());
                                        skudListAdd(skudList,skuDetails);
                                    }                                        
                                    else{
                                        subsSkuDetails= skuDetails;
                                    }

                                    // If shopId is not among the results, no flow starts and the
                                    // user sees nothing.
                                    if (shopId.equals(skuDetails.getSku())) {
                                        Log.i(TAG, "sku can buy ");
                                        Log.i(TAG, skuDetails.toString());
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(uID).setObfuscatedProfileId(gameOrderId).build();

                                        BillingResult launchResult = mBillingClient.launchBillingFlow(mActivityRef, billingFlowParams);
                                        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A failed query or null list is only logged, and the user gets no
                                // message.
                                Log.w(TAG, "goods search fail");
                            }
                        }
                    });
        }
        else
        {
            ConnectionGoogle();
        }

    }

    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Per purchase the order is fixed: raw JSON, signature and order id go to the
                // callback first, then the price event, then consume or re-query.
                for (Purchase purchase : purchases) { //开发商进行用户权益发放
                    Log.i(TAG, "PurchaseToken->" + purchase.getPurchaseToken());
                    gp2u.FinishPay(purchase.getOriginalJson() ,purchase.getSignature(),purchase.getOrderId());
					// Sends a price event only if recharge cached this SKU as INAPP earlier in the
					// session.
					PayFinish(purchase.getSku());
                    // Consumed unless it is the cached subscription; subscriptions are re-queried
                    // instead.
                    if (subsSkuDetails == null || !subsSkuDetails.getSku().equals(purchase.getSku())) {// 消耗非订阅类商品
						consume(purchase);
					} else {
						// The re-query calls FinishPay again for every purchased subscription, so
						// the callback can receive the same subscription twice.
						queryPurchases(BillingClient.SkuType.SUBS);
					}
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {//取消购买

                // Cancellation gets its own message; every other non-OK code falls through to the
                // generic connection error.
                Toast.makeText(mActivityRef, mActivityRef.getString(R.string.user_canceled), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivityRef, mActivityRef.getString(R.string.google_connect_error), Toast.LENGTH_LONG).show();
            }
        }
    };

	
	/**
	 * Linear search of the INAPP cache; price micros are divided by one million, so 1990000
	 * becomes 1.99. Subscriptions and uncached SKUs produce no event.
	 */
	private void PayFinish(String sku)
	{
        Log.i(TAG, " PayFinish!!!! ");
		for (SkuDetails skuDetails : skudList) {  
            Log.i(TAG, " PayFinish " +  skuDetails.getSku());
			if(skuDetails.getSku().equals(sku))
			{
                gp2u.FinishPayEvent(skuDetails.getTitle(),skuDetails.getPriceCurrencyCode() ,skuDetails.getPriceAmountMicros() / 1000000f,sku);
                Log.i(TAG, "title = " + skuDetails.getTitle() +" CurrencyCode = " + skuDetails.getPriceCurrencyCode() + "Price = " + (skuDetails.getPriceAmountMicros() / 1000000f) + "sku = " + sku);
				break;
			}
		}		
	}

    // 消耗非订阅类商品
    private void consume(Purchase purchase) {
        // Consumption uses the purchase token; the outcome is only logged, and a failed consume is
        // not retried here.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {

                Log.e(TAG, "onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchase.getPurchaseToken());
                Log.w(TAG, "-->" + outToken);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "consume  success ");
                }
            }
        });
    }


    /**
     * Replays owned purchases of both types through FinishPay; in-app ones are consumed after
     * reporting, subscriptions are only reported.
     */
    public void onReQueryPurchaess()
    {
        Log.w(TAG, "onReQueryPurchaess");
        queryPurchases(BillingClient.SkuType.INAPP);
        queryPurchases(BillingClient.SkuType.SUBS);
    }

    /**
     * Only PURCHASED entries are reported, so pending purchases are skipped until a later query.
     */
    private void queryPurchases(String type)
    {
        Log.w(TAG, "queryPurchases  " + type);
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(type);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        // A null list makes this a no-op.
        if(purchases != null)
        {
            for (Purchase purchase : purchases) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    Log.w(TAG, "json   " +  purchase.getOriginalJson());
                    gp2u.FinishPay(purchase.getOriginalJson() ,purchase.getSignature(),purchase.getOrderId());
                    if(BillingClient.SkuType.INAPP.equals(type))
                        consume(purchase);
                }
            }
        }

    }

}
