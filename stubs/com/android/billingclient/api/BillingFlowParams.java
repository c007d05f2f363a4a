/* Stand-in for Google Play Billing's BillingFlowParams; see BillingClient. */
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails skuDetails;
    String accountId;
    String profileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            params.profileId = profileId;
            return this;
        }

        /**
         * Unlike the library, no check; its build() throws when no SkuDetails is set.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
