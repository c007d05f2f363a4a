/*
 * Stand-in for Google Play Billing's BillingClient (library 3.x), for building and testing
 * without Google Play: only the members that GooglePayProxy calls. It serves the products in
 * products.json and answers unpaid (a canceled purchase) unless a test calls payNextFlow.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, and build() checks neither this call nor a listener. The
         * library's build() throws if pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final List<SkuDetails> products = new ArrayList<>();
    /** Owned purchases and their sku types. */
    private final Map<Purchase, String> owned = new LinkedHashMap<>();
    private BillingClientStateListener stateListener;
    private boolean ready;
    private boolean nextFlowPaid;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                products.add(new SkuDetails(list.getJSONObject(i).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json", e);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This always reports OK on the next main-looper pass and never fails, unlike the library,
     * which binds to the Play Store service.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(OK_RESULT);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(OK_RESULT, found));
    }

    /**
     * No purchase screen opens: unless payNextFlow was called, this reports USER_CANCELED, and it
     * returns OK either way.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (nextFlowPaid) {
            nextFlowPaid = false;
            Purchase purchase = own(params.skuDetails, Purchase.PurchaseState.PURCHASED, params.accountId, params.profileId);
            mainHandler.post(() -> listener.onPurchasesUpdated(OK_RESULT, List.of(purchase)));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return OK_RESULT;
    }

    private Purchase own(SkuDetails details, int purchaseState, String accountId, String profileId) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .toString();
            Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))));
            owned.put(purchase, details.getType());
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        owned.forEach((purchase, type) -> {
            if (type.equals(skuType)) {
                list.add(purchase);
            }
        });
        return new Purchase.PurchasesResult(list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        int code = owned.keySet().removeIf(purchase -> purchase.getPurchaseToken().equals(token))
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code, ""), token));
    }

    /** For tests: the next flow is paid; without this call it is canceled. */
    public void payNextFlow() {
        nextFlowPaid = true;
    }

    /** For tests: the account already owns a purchase of sku, in a Purchase.PurchaseState. */
    public void own(String sku, int purchaseState) {
        for (SkuDetails details : products) {
            if (details.getSku().equals(sku)) {
                own(details, purchaseState, null, null);
            }
        }
    }

    /** For tests: the service drops the connection. */
    public void dropConnection() {
        // This method exists only in this stub, and it calls the listener synchronously.
        ready = false;
        stateListener.onBillingServiceDisconnected();
    }
}
